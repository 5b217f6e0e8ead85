/*
 * Writes small CSV and TSV files into a temporary folder and feeds them to DataLoader's loaders.
 * It checks key order, filtering, parsing, grouping by day and sorting. It then writes KML through
 * each KmlExporter method and checks names, coordinates and element counts in the text.
 */
package jp.ac.ut.csis.pflow.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Writes the text as UTF-8 under the temporary root and returns the file.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Builds an expected point from a full date-time string.
	 */
	private static STPoint p(String time, double lon, double lat) throws Exception {
		return new STPoint(SDF.parse(time), lon, lat);
	}

	@Test
	public void testLoaders() throws Exception {
		// The header and the "#c" line yield no entry. u1 appears twice: the later row (139.9,
		// 35.8) wins, but the key keeps its first position, giving the order u1, u2.
		Map<String, LonLat> home = DataLoader.loadHome(write("home.csv", "h,uid,x,lon,lat\n#c\n1,u1,x,139.7,35.6\n2,u2,x,139.8,35.7\n3,u1,x,139.9,35.8\n"));
		assertEquals(Arrays.asList("u1", "u2"), new ArrayList<>(home.keySet()));
		assertEquals(new LonLat(139.9, 35.8), home.get("u1"));

		// columns 2 time, 4 lon, 5 lat; only 2011-11-28 to 12-22, bad times skipped, file order kept
		Map<String, List<STPoint>> gps = DataLoader.loadGpsLogs(write("gps.csv", "h\n1,u,2011-11-28 10:05:00,x,139.71,35.61\n"
				+ "1,u,2011-11-28 10:00:00,x,139.70,35.60\n1,u,2011-11-27 23:59:00,x,139.0,35.0\n1,u,bad,x,139.0,35.0\n1,u,2011-12-01 08:00:00,x,139.8,35.7\n"));
		// The November 27 row and the "bad" row are dropped; December 1 becomes its own day.
		assertEquals(Arrays.asList("2011-11-28", "2011-12-01"), new ArrayList<>(gps.keySet()));
		// The file order is kept within a day, so 10:05 stays before 10:00.
		assertEquals(Arrays.asList(p("2011-11-28 10:05:00", 139.71, 35.61), p("2011-11-28 10:00:00", 139.70, 35.60)), gps.get("2011-11-28"));

		// KDDI: id, in time, lat, lon, out time, lat, lon (tab-separated, d:m:s)
		Map<String, List<STPoint>> cdr = DataLoader.loadCdrLogs(write("cdr.csv", "h\nu\t20111128093000\t35:41:22.5\t139:45:00\t20111129100000\t35:30:00\t139:30:00\n"
				+ "u\t20111127120000\t35:0:0\t139:0:0\t20111128120000\t35:36:0\t139:42:0\n"));
		// Each row gives an in point and an out point, each filed under its own date. The second
		// row's in point (November 27) is out of range, but its out point lands on November 28.
		// The first row's out point makes November 29.
		assertEquals(Arrays.asList("2011-11-28", "2011-11-29"), new ArrayList<>(cdr.keySet()));
		List<STPoint> day = cdr.get("2011-11-28");
		assertEquals(2, day.size());
		assertEquals(SDF.parse("2011-11-28 09:30:00"), day.get(0).getTimeStamp());
		// 35:41:22.5 is 35 + 41/60 + 22.5/3600 = 35.6895833.
		assertEquals(35.6895833, day.get(0).getLat(), 1e-6);
		assertEquals(139.75, day.get(0).getLon(), 1e-9);
		// 139:42:0 and 35:36:0 become 139.7 and 35.6. The day's order is the first row's in point,
		// then the second row's out point.
		assertEquals(p("2011-11-28 12:00:00", 139.7, 35.6).toString(), day.get(1).toString());

		// Dhaka: time, lat, lon in columns 1, 3, 4; days in order, each sorted by time
		Map<String, List<STPoint>> dhaka = DataLoader.loadDhakaCdrLogs(write("d.csv", "h\nu,2012-07-02 08:00:00,c,23.8,90.4\n"
				+ "u,2012-07-01 09:00:00,c,23.7,90.3\nu,2012-07-01 08:00:00,c,23.6,90.2\n"));
		assertEquals(Arrays.asList("2012-07-01", "2012-07-02"), new ArrayList<>(dhaka.keySet()));
		assertEquals(Arrays.asList(p("2012-07-01 08:00:00", 90.2, 23.6), p("2012-07-01 09:00:00", 90.3, 23.7)), dhaka.get("2012-07-01"));
		// A missing file gives an empty map rather than an exception.
		assertTrue(DataLoader.loadDhakaCdrLogs(new File(tmp.getRoot(), "none")).isEmpty());

		DataLoader.PTTrajectory trac = new DataLoader.PTTrajectory();
		trac.addAll(dhaka.get("2012-07-01"));
		// The two points are 0.1° apart in both longitude and latitude, about 15 km.
		assertEquals(15058.35, trac.length(), 1.0);
	}

	@Test
	public void testKmlExporters() throws Exception {
		STPoint stamp = p("2012-07-01 10:00:00", 90.4, 23.7);
		// Passing a start and an end makes a stay that spans time, unlike the single-stamp point.
		STPoint span = new STPoint(SDF.parse("2012-07-01 11:00:00"), SDF.parse("2012-07-01 12:30:00"), 90.5, 23.8);
		File f = new File(tmp.getRoot(), "stays.kml");
		KmlExporter.exportPointsAsKml(f, Arrays.asList(stamp, span));
		String kml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// A single stamp is named by its time, and a span is named "start - end".
		assertTrue(kml.contains("<name>2012-07-01 10:00:00</name>"));
		assertTrue(kml.contains("<name>2012-07-01 11:00:00 - 2012-07-01 12:30:00</name>"));
		assertTrue(kml.contains("<coordinates>90.5,23.8,500.0</coordinates>"));

		List<STPoint> trac = Arrays.asList(p("2012-07-01 10:00:00", 90.4, 23.7), p("2012-07-01 10:40:00", 90.5, 23.8));
		f = new File(tmp.getRoot(), "res.kml");
		// The document is named after the file without its extension. Track coordinates use 7
		// decimals and altitude 200.0.
		KmlExporter.exportAsKml(f, Arrays.asList(stamp, span), Arrays.asList(new Trip(trac)));
		kml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(kml.contains("<name>res</name>"));
		assertTrue(kml.contains("<name>2012-07-01 10:40:00</name>"));
		assertTrue(kml.contains("<coordinates>90.4000000,23.7000000,200.0 90.5000000,23.8000000,200.0</coordinates>"));

		// Six copies of the same route.
		List<List<? extends LonLat>> routes = new ArrayList<>(Collections.nCopies(6, trac));
		KmlExporter.exportRoutesAsKml(f, routes);
		kml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// split returns one piece more than there are tags, so this asserts five "<Document>"
		// tags. Route names reach 5 but never 6.
		assertEquals(6, kml.split("<Document>").length);
		assertTrue(kml.contains("<name>5</name>") && !kml.contains("<name>6</name>"));

		// One day's GPS points and result points are passed as two maps with the same key.
		KmlExporter.exportKml(f, Collections.singletonMap("2012-07-01", trac), Collections.singletonMap("2012-07-01", trac.subList(0, 1)));
		kml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(kml.contains("<name>2012-07-01</name>") && kml.contains("<name>GPS</name>") && kml.contains("<name>RESULT</name>"));
		// Subtracting one turns the piece count into the number of placemarks, which must be five.
		assertEquals(5, kml.split("<Placemark>").length - 1);
	}
}
