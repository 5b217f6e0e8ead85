/*
 * Stands in for geotools' org.geotools.data.shapefile.ShapefileDataStore (geotools is served by no
 * reachable registry): a small reader of an ESRI shapefile (.shp main file) and the dBase III
 * table (.dbf) beside it, written from the two file formats. The .shx index is not needed. Only the
 * members the project calls.
 */
package org.geotools.data.shapefile;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * A shapefile given by the URL of its .shp; the .dbf of the same name lies beside it. Files are
 * read whole at each getFeatures() call and closed at once.
 */
public class ShapefileDataStore {

	/** Charset of dBase strings and field names unless set */
	private static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

	private URL _url;
	private Charset _charset;

	public ShapefileDataStore(URL url) {
		_url = url;
		_charset = DEFAULT_CHARSET;
	}

	/**
	 * The charset that decodes the C (character) fields and the field names of the .dbf.
	 */
	public void setStringCharset(Charset charset) {
		_charset = charset;
	}

	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource() {
		return new FeatureSource<SimpleFeatureType, SimpleFeature>() {

			@Override
			public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures()
					throws IOException {
				final List<SimpleFeature> features = readFeatures();
				return new FeatureCollection<SimpleFeatureType, SimpleFeature>() {

					@Override
					public FeatureIterator<SimpleFeature> features() {
						final Iterator<SimpleFeature> itr = features.iterator();
						return new FeatureIterator<SimpleFeature>() {

							@Override
							public boolean hasNext() {
								return itr.hasNext();
							}

							@Override
							public SimpleFeature next() {
								return itr.next();
							}

							@Override
							public void close() {
							}
						};
					}
				};
			}
		};
	}

	/**
	 * Releases the store; the stand-in holds no file open between calls.
	 */
	public void dispose() {
	}

	/**
	 * Pairs the i-th shape of the .shp with the i-th row of the .dbf; rows marked deleted are
	 * skipped with their shapes.
	 */
	private List<SimpleFeature> readFeatures() throws IOException {
		String path = _url.toString();
		if (!path.toLowerCase(Locale.ROOT).endsWith(".shp")) {
			throw new IOException("not a .shp file: " + _url);
		}
		List<Geometry> shapes = ShpReader.read(readAll(_url), new GeometryFactory());

		// the .dbf in the case of the .shp extension first, then in the other case
		String base = path.substring(0, path.length() - 3);
		boolean upper = path.endsWith(".SHP");
		byte[] dbf;
		try {
			dbf = readAll(new URL(base + (upper ? "DBF" : "dbf")));
		} catch (FileNotFoundException exp) {
			dbf = readAll(new URL(base + (upper ? "dbf" : "DBF")));
		}
		DbfReader table = new DbfReader(dbf, _charset);

		if (shapes.size() != table.numRecords()) {
			throw new IOException(String.format("%s: %d shapes but %d dBase records", _url,
					shapes.size(), table.numRecords()));
		}
		List<SimpleFeature> features = new ArrayList<SimpleFeature>(shapes.size());
		for (int i = 0; i < shapes.size(); i++) {
			if (!table.isDeleted(i)) {
				features.add(new ShapefileFeature(shapes.get(i), table.getNames(), table
						.readRecord(i)));
			}
		}
		return features;
	}

	private static byte[] readAll(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) >= 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * One shape with its dBase row.
	 */
	private static class ShapefileFeature implements SimpleFeature {

		private Geometry __geometry;
		private String[] __names;
		private Object[] __values;

		ShapefileFeature(Geometry geometry, String[] names, Object[] values) {
			__geometry = geometry;
			__names = names;
			__values = values;
		}

		@Override
		public Object getDefaultGeometry() {
			return __geometry;
		}

		@Override
		public Object getAttribute(String name) {
			for (int i = 0; i < __names.length; i++) {
				if (__names[i].equals(name)) {
					return __values[i];
				}
			}
			return null;
		}
	}
}
