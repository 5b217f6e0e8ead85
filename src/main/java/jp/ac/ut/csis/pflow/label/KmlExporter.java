/*
 * Writes KML files for viewing point sets, trips and routes on a map. Each public export builds a
 * JDOM document through the Kml helper, adds placemarks or point-and-line groups, and passes the
 * document to one writer that serialises it as pretty-printed UTF-8. Groups come from
 * genPointLine, which draws one placemark per point plus a line through them, styled by a KmlStyle
 * entry. Write errors are printed, not thrown.
 */
package jp.ac.ut.csis.pflow.label;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;
import jp.ac.ut.csis.pflow.tools.Kml;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class KmlExporter {

	/**
	 * Each constant bundles the values Kml.createStyle needs: id, line width, colour and icon
	 * path; placemarks refer to a style by its id, so each Document defines the style whose id its
	 * placemarks use.
	 */
	protected enum KmlStyle {
		GPS("gps", 4, Color.YELLOW, "http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png"), 
		PT("pt", 4, Color.RED, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png"), 
		CDR("cdr", 4, Color.BLUE, "http://maps.google.com/mapfiles/kml/paddle/blu-circle.png"),
		STAY("stay", 4, Color.WHITE, "http://maps.google.com/mapfiles/kml/paddle/wht-circle.png"),
		RES("res", 4, Color.GREEN, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png");

		private String __id;
		private Color __col;
		private int __width;
		private String __path;

		KmlStyle(String id, int lineWidth, Color col, String iconpath) {
			this.__id = id;
			this.__col = col;
			this.__width = lineWidth;
			this.__path = iconpath;
		}

		protected String getId() {
			return this.__id;
		}

		protected int getLineWidth() {
			return this.__width;
		}

		protected Color getColor() {
			return this.__col;
		}

		protected String getPath() {
			return this.__path;
		}

	}


	private static final Logger LOGGER = Logger.getLogger("global");

	public static final SimpleDateFormat SDF_TS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static void exportPointsAsKml(File file, List<STPoint> points) {
		LOGGER.info("Generating KML");

		KmlStyle style = KmlStyle.STAY;

		Document kmldoc = Kml.createKML();
		Element root = kmldoc.getRootElement();

		Element elm = Kml.createDocument("points").addContent(
				Kml.createStyle(style.getId(), style.getColor(),
						style.getLineWidth(), style.getPath()));

		root.addContent(elm);
		
		// Points sit 500 above ground, higher than the 200 used by genPointLine, so these markers
		// float above any drawn lines.
		final double h = 500.0;
		for (STPoint point: points) {
			// A point with a single timestamp is labelled by it; otherwise it is treated as an
			// interval and labelled start - end.
			String time = point.isTimeStamp()?
					SDF_TS.format(point.getTimeStamp()) :
						SDF_TS.format(point.getDtStart()) + " - " + SDF_TS.format(point.getDtEnd());
			elm.addContent(Kml.createPlacemark(time, true, point.toString()).addContent(Kml.createStyleUrl(KmlStyle.STAY.getId())).addContent(Kml.createPoint(new double[]{point.getLon(), point.getLat(), h}, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION)));
		}

		output(file, kmldoc);
	}

	public static void exportAsKml(File file, List<STPoint> points, List<Trip> trips) {
		LOGGER.info("Generating KML");

		KmlStyle style = KmlStyle.STAY;
		final double h = 500.0;

		Document kmldoc = Kml.createKML();
		Element root = kmldoc.getRootElement();
		// The folder is named after the file with every .kml occurrence removed, e.g. day1.kml
		// gives day1.
		Element fold = Kml.createFolder(file.getName().replace(".kml", ""));
		root.addContent(fold);

		Element elm = Kml.createDocument("points").addContent(
				Kml.createStyle(style.getId(), style.getColor(),
						style.getLineWidth(), style.getPath()));
		fold.addContent(elm);
		
		for (STPoint point: points) {
			String time = point.isTimeStamp()?
					SDF_TS.format(point.getTimeStamp()) :
						SDF_TS.format(point.getDtStart()) + " - " + SDF_TS.format(point.getDtEnd());
			elm.addContent(Kml.createPlacemark(time, true, point.toString()).addContent(Kml.createStyleUrl(KmlStyle.STAY.getId())).addContent(Kml.createPoint(new double[]{point.getLon(), point.getLat(), h}, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION)));
		}

		
		// Trips are numbered from 1 in list order, and all are drawn in the CDR style.
		int t = 1;
		for (Trip trip: trips) {
			fold.addContent(genPointLine(String.valueOf(t++), trip.getTrajectory(), KmlStyle.CDR));
		}

		output(file, kmldoc);
	}

	public static void exportRoutesAsKml(File file, List<List<? extends LonLat>> routes) {
		LOGGER.info("Generating KML");

		Document kmldoc = Kml.createKML();
		Element root = kmldoc.getRootElement();
		Element fold = Kml.createFolder(file.getName().replace(".kml", ""));
		root.addContent(fold);

		// Styles are assigned by position, so at most five routes are drawn and any beyond the
		// fifth are dropped.
		KmlStyle[] styles = new KmlStyle[] { KmlStyle.PT, KmlStyle.RES, KmlStyle.CDR, KmlStyle.GPS, KmlStyle.STAY };

		for (int i = 0, N = routes.size(), K = styles.length; i < N && i < K; i++) {
			fold.addContent(genPointLine(String.valueOf(i + 1), routes.get(i), styles[i]));
		}

		output(file, kmldoc);
	}

	public static void exportKml(File file, Map<String, List<STPoint>> gpslogs,
			Map<String, List<STPoint>> result) {
		LOGGER.info("Generating KML");

		Document kmldoc = Kml.createKML();
		Element root = kmldoc.getRootElement();
		Element fold = Kml.createFolder(file.getName().replace(".kml", ""));
		root.addContent(fold);

		for (Map.Entry<String, List<STPoint>> entry : gpslogs.entrySet()) {
			String key = entry.getKey();
			List<STPoint> trac = entry.getValue();
			// result must hold a list for every key in gpslogs, since genPointLine iterates the
			// list directly.
			List<STPoint> res = result.get(key);

			Element elm = Kml.createFolder(key);

			elm.addContent(genPointLine("GPS", trac, KmlStyle.GPS));
			elm.addContent(genPointLine("RESULT", res, KmlStyle.RES));

			fold.addContent(elm);
		}

		output(file, kmldoc);
	}

	private static void output(File kmlfile, Document doc) {
		OutputStreamWriter osw = null;
		try {
			// The writer uses explicit UTF-8, so the encoding does not depend on the platform
			// default; closing it in finally flushes the output.
			osw = new OutputStreamWriter(
					new FileOutputStream(kmlfile), "UTF-8");
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc, osw);

		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (osw != null)
					osw.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}

	private static Element genPointLine(String title,
			Collection<? extends LonLat> points, KmlStyle style) {

		Element elm = Kml.createDocument(title);
		elm.addContent(Kml.createStyle(style.getId(), style.getColor(),
						style.getLineWidth(), style.getPath()));

		double[] p;
		String key;
		List<double[]> coords = new ArrayList<>();
		for (LonLat point : points) {
			// The same array is used for the placemark and for the line, so the line's vertices
			// match the markers exactly.
			p = new double[] { point.getLon(), point.getLat(), 200.0 };
			// STPoints are titled by their formatted timestamp, and other points by toString.
			key = point instanceof STPoint ?
					SDF_TS.format(STPoint.class.cast(point).getTimeStamp()) :
						point.toString();
			elm.addContent(Kml
					.createPlacemark(key, false, point.toString())
					.addContent(Kml.createStyleUrl(style.getId()))
					.addContent(Kml.createPoint(p, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION)));
			coords.add(p);
		}
		// A final placemark named line joins all coordinates in the collection's iteration order.
		elm.addContent(Kml.createPlacemark("line", false, "line")
				.addContent(Kml.createStyleUrl(style.getId()))
				.addContent(Kml.createLineString(false, true, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION, coords)));

		return elm;
	}
}
