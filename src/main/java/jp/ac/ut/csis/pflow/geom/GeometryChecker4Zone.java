/*
 * Loads every polygon feature from the shapefiles in one directory at construction, then answers
 * which zone a longitude/latitude falls in by scanning those features in turn and reading the zone
 * name from a chosen attribute. assignTripODZone uses that lookup to fill in missing origin and
 * destination zones of trips from their first and last trajectory points. The feature list is
 * built once by the constructor and only read afterwards. An unreadable or absent directory leaves
 * it empty, so every lookup then returns null.
 */
package jp.ac.ut.csis.pflow.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class GeometryChecker4Zone {

	private List<SimpleFeature> _features;
	private GeometryFactory _fac;
	private String _zoneAttr;

	public GeometryChecker4Zone(File shp_dir, String zoneAttribute) {
		// Reads with UTF-8 string decoding; a subclass can override the one-argument
		// extractFeatures to pick another charset.
		_features = extractFeatures(shp_dir);
		_fac = new GeometryFactory();
		_zoneAttr = zoneAttribute;
	}

	public List<Trip> assignTripODZone(List<Trip> trips) {
		for (Trip trip : trips) {
			String orgzone = trip.getOriginZone();
			STPoint origin = trip.getOrigin();
			// Zones already set are kept and only null ones are looked up, so a trip with no
			// trajectory points keeps its null zones.
			if (orgzone == null && origin != null) {
				trip.setOriginZone(getOverlappingZone(origin.getLon(),
						origin.getLat()));
			}

			String dstzone = trip.getDestinationZone();
			STPoint dest = trip.getDestination();
			if (dstzone == null && dest != null) {
				trip.setDestinationZone(getOverlappingZone(dest.getLon(),
						dest.getLat()));
			}
		}
		return trips;
	}

	public String getOverlappingZone(double lon, double lat) {
		// Longitude goes in x and latitude in y, so the shapefile geometries must use the same
		// axis order.
		Point point = _fac.createPoint(new Coordinate(lon, lat));
		for (SimpleFeature sf : _features) {
			Geometry geo = Geometry.class.cast(sf.getDefaultGeometry());
			// The first containing feature wins, so with overlapping zones the result depends on
			// file and feature order. Under JTS semantics a point lying exactly on a zone border
			// is not contained.
			if (geo.contains(point)) {
				Object obj = sf.getAttribute(_zoneAttr);
				return obj == null ? null : obj.toString();
			}
		}
		return null;
	}

	protected List<SimpleFeature> extractFeatures(File dir) {
		return extractFeatures(dir, "UTF-8");
	}

	/**
	 * Returns an empty list when dir is null, missing or not a directory. A read error discards
	 * any features already collected and returns an empty list.
	 */
	protected List<SimpleFeature> extractFeatures(File dir, String charset) {
		if (dir != null && dir.isDirectory()) {
			File[] shpfiles = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File f) {
					return StringUtils.endsWithIgnoreCase(f.getName(), ".shp");
				}

			});
			List<SimpleFeature> list = new ArrayList<SimpleFeature>();
			try {

				for (File f : shpfiles) {
					ShapefileDataStore shapefile = new ShapefileDataStore(f
							.toURI().toURL());
					try {
						shapefile.setStringCharset(Charset.forName(charset));
						FeatureSource<SimpleFeatureType, SimpleFeature> source = shapefile
								.getFeatureSource();
						FeatureCollection<SimpleFeatureType, SimpleFeature> col = source
								.getFeatures();
						FeatureIterator<SimpleFeature> itr = col.features();
						try {
							while (itr.hasNext()) {
								list.add(itr.next());
							}
						} finally {
							itr.close();
						}
					} finally {
						shapefile.dispose();
					}
				}
				return list;

			} catch (MalformedURLException exp) {
				exp.printStackTrace();
				list.clear();
			} catch (IOException exp) {
				exp.printStackTrace();
				list.clear();
			}

			return list;
		}
		return Arrays.asList();
	}

}
