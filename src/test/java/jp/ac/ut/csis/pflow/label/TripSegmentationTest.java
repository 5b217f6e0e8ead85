/*
 * Builds a synthetic day, a move from A to B and back sampled every 3 minutes, and writes it as a
 * Dhaka CSV or a KDDI TSV. It runs the TestTripSegmentation and TestStayDetection mains with
 * stdout captured and checks the printed stays and trips and the KML written. StayDetection and
 * TripSegmentation are also driven directly to check empty input, merged time windows, LLH export
 * files, trip bounds against stays, and the case of fewer than two stays.
 */
package jp.ac.ut.csis.pflow.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TripSegmentationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Dhaka timestamps and output times use this format; KDDI rows use the compact one below.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat KDDI = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Lets mains that throw checked exceptions be passed as method references.
	 */
	interface Main {
		void run(String[] args) throws Exception;
	}

	/** A person at A (lat0) 06:00-07:57, to B (lat0 + 0.1, 11 km north) by 08:12, at B until 10:00, back at A 10:15-11:57; one point every 3 minutes. */
	private static List<STPoint> day(String date, double lon, double lat0) throws Exception {
		List<STPoint> res = new ArrayList<>();
		long t0 = SDF.parse(date + " 06:00:00").getTime();
		for (int m = 0; m < 360; m += 3) {
			// r is the fraction of the way to B. It is 0 before minute 120 (08:00), rises linearly
			// to 1 at 132 (08:12) and stays 1 through 240 (10:00). It then falls to 0 at 255
			// (10:15); for example, m = 126 gives r = 0.5. The loop stops before 360, so the last
			// point is 11:57, 120 points in all.
			double r = m < 120 ? 0 : m <= 132 ? (m - 120) / 12.0 : m <= 240 ? 1 : m <= 255 ? (255 - m) / 15.0 : 0;
			res.add(new STPoint(new java.util.Date(t0 + m * 60000L), lon, lat0 + 0.1 * r));
		}
		return res;
	}

	/** Dhaka CDR CSV: header, then id, time, cell, lat, lon. */
	private File dhaka(File dir, List<STPoint> points) throws Exception {
		StringBuilder buf = new StringBuilder("id,time,cell,lat,lon\n");
		for (STPoint p : points) {
			// Latitude comes before longitude, to six decimals.
			buf.append(String.format("u1,%s,c,%.6f,%.6f\n", SDF.format(p.getTimeStamp()), p.getLat(), p.getLon()));
		}
		// The file name is always user1.csv, so a later call in the same folder overwrites it.
		File f = new File(dir, "user1.csv");
		Files.write(f.toPath(), buf.toString().getBytes());
		return f;
	}

	/** KDDI CDR TSV: header, then id, in time, lat, lon (d:m:s), out time, lat, lon; two points a row. */
	private void kddi(File dir, List<STPoint> points) throws Exception {
		StringBuilder buf = new StringBuilder("id\tin\tlat\tlon\tout\tlat\tlon\n");
		// Points are paired as in and out; an odd last point would be dropped, so 120 points give
		// 60 rows.
		for (int i = 0; i + 1 < points.size(); i += 2) {
			buf.append("u1");
			for (STPoint p : points.subList(i, i + 2)) {
				buf.append(String.format("\t%s\t%s\t%s", KDDI.format(p.getTimeStamp()), dms(p.getLat()), dms(p.getLon())));
			}
			buf.append("\n");
		}
		// The KDDI file goes in a user1 subfolder, beside any user1.csv already in dir.
		File udir = new File(dir, "user1");
		udir.mkdirs();
		Files.write(new File(udir, "cdr.csv").toPath(), buf.toString().getBytes());
	}

	private static String dms(double deg) {
		// s counts tenths of an arcsecond: 36000 per degree, 600 per minute. For 35.6, s =
		// 1281600, which gives 35, then 21600/600 = 36, then 0.0, so "35:36:0.0". Rounding first
		// keeps binary error out of the fields.
		long s = Math.round(deg * 36000);
		return String.format("%d:%d:%.1f", s / 36000, s % 36000 / 600, s % 600 / 10.0);
	}

	/**
	 * Like the capture in GeomJobsTest, but it passes arguments and returns the whole text
	 * unsplit.
	 */
	private static String run(Main main, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/** Stays printed as "\tstart,end,lon,lat": A, B, A. */
	private static void assertStays(String out, String date, double lat0, String... times) {
		List<String> lines = new ArrayList<>();
		// Splitting on "\n" leaves a trailing "\r" on CRLF output, but only the parsed fields are
		// compared.
		for (String line : out.split("\n")) {
			// Only stay lines start with a tab followed by the date; trip lines start with a tab
			// and "[".
			if (line.startsWith("\t" + date)) {
				lines.add(line);
			}
		}
		assertEquals(out, 3, lines.size());
		double[] lats = { lat0, lat0 + 0.1, lat0 };
		for (int i = 0; i < 3; i++) {
			// trim drops the leading tab. The fields are start, end, lon and lat, and only the
			// latitude is compared, within 0.001.
			String[] f = lines.get(i).trim().split(",");
			assertEquals(date + " " + times[2 * i], f[0]);
			assertEquals(date + " " + times[2 * i + 1], f[1]);
			assertEquals(lats[i], Double.parseDouble(f[3]), 0.001);
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void testTripSegmentationMainsPrintStaysAndTripsAndWriteKml() throws Exception {
		// The test does not create out; the KML read later must be written there by the main.
		File cdr = tmp.newFolder("cdr"), out = new File(tmp.getRoot(), "out");
		List<STPoint> points = day("2012-07-01", 90.4, 23.7);
		// Adds one noon point at A on each of the next six days.
		for (int d = 2; d <= 7; d++) {
			points.add(new STPoint(SDF.parse("2012-07-0" + d + " 12:00:00"), 90.4, 23.7));
		}
		dhaka(cdr, points);
		String text = run(TestTripSegmentation::main, cdr.getPath(), out.getPath());
		assertTrue(text.startsWith("user1.csv"));
		assertStays(text, "2012-07-01", 23.7, "06:00:00", "07:50:00", "08:20:00", "09:50:00", "10:25:00", "12:00:00");
		// Trip trajectories start at the stay's end and continue at one-minute steps (07:50,
		// 07:51), and the zones print as null.
		assertTrue(text.contains("\t[Org=null, Dst=null, Trajectory=[2012-07-01 07:50:00,90.400000,23.700000, 2012-07-01 07:51:00,"));
		assertTrue(text.contains("\t[Org=null, Dst=null, Trajectory=[2012-07-01 09:50:00,90.400000,23.800000, 2012-07-01 09:51:00,"));
		String kml = read(new File(out, "user1.kml"));
		assertTrue(kml.contains("<name>2012-07-01 08:20:00 - 2012-07-01 09:50:00</name>"));
		assertTrue(kml.contains("<name>2</name>"));

		points = day("2011-11-28", 139.7, 35.6);
		for (int d = 29; d <= 34; d++) {
			// d runs 29 to 34, which covers November 29 and 30 and December 1 to 4.
			points.add(new STPoint(SDF.parse(d <= 30 ? "2011-11-" + d + " 12:00:00" : "2011-12-0" + (d - 30) + " 12:00:00"), 139.7, 35.6));
		}
		kddi(cdr, points);
		text = run(TestTripSegmentation::mainKddiCdr, cdr.getPath(), out.getPath());
		assertStays(text, "2011-11-28", 35.6, "06:05:00", "07:55:00", "08:20:00", "09:55:00", "10:20:00", "11:55:00");
		// Only the two trips of the first day show up.
		assertEquals(2, text.split("Trajectory=").length - 1);
		assertTrue(read(new File(out, "user1.kml")).contains("<name>1</name>"));
	}

	@Test
	public void testStayDetectionMainsPrintStaysAndWriteKml() throws Exception {
		File cdr = tmp.newFolder("cdr"), out = new File(tmp.getRoot(), "out");
		dhaka(cdr, day("2012-07-01", 90.4, 23.7));
		String text = run(TestStayDetection::main, cdr.getPath(), out.getPath());
		assertStays(text, "2012-07-01", 23.7, "06:05:00", "07:55:00", "08:20:00", "09:55:00", "10:20:00", "11:55:00");
		String kml = read(new File(out, "user1.kml"));
		// Four pieces means three placemarks, one per stay.
		assertEquals(4, kml.split("<Placemark>").length);

		kddi(cdr, day("2011-11-28", 139.7, 35.6));
		text = run(TestStayDetection::mainKddiCdr, cdr.getPath(), out.getPath());
		assertStays(text, "2011-11-28", 35.6, "06:05:00", "07:55:00", "08:20:00", "09:55:00", "10:20:00", "11:55:00");
		assertTrue(read(new File(out, "user1.kml")).contains("<name>2011-11-28 10:20:00 - 2011-11-28 11:55:00</name>"));
	}

	@Test
	public void testStayDetectionOfNoPointsAndOfOverlappingWindows() throws Exception {
		// An empty point list gives no stays rather than an error.
		assertTrue(new StayDetection().extractStays(new ArrayList<STPoint>()).isEmpty());
		// three 20-minute windows 5 minutes apart at one place: the center spans them all
		List<STPoint> windows = new ArrayList<>();
		long t0 = SDF.parse("2012-07-01 10:00:00").getTime();
		// The windows are 10:00-10:20, 10:05-10:25 and 10:10-10:30, all at one place, so they
		// merge into one centre.
		for (int m = 0; m <= 10; m += 5) {
			windows.add(new STPoint(new java.util.Date(t0 + m * 60000L), new java.util.Date(t0 + (m + 20) * 60000L), 90.4, 23.7));
		}
		STPoint center = new StayDetection().invokeMeanShift(windows, 4000, 1000).keySet().iterator().next();
		// The merged centre takes the earliest start and the latest end of the windows.
		assertEquals(SDF.parse("2012-07-01 10:00:00"), center.getDtStart());
		assertEquals(SDF.parse("2012-07-01 10:30:00"), center.getDtEnd());
	}

	@Test
	public void testLLHSegmentationAndExport() throws Exception {
		File cdr = dhaka(tmp.getRoot(), day("2012-07-01", 90.4, 23.7));
		TripSegmentation detector = new TripSegmentation(20, 5, 4000, 1000, 3);
		// TestLLH.loadDhakaCdr reads the CSV back into points for segment.
		detector.segment(TestLLH.loadDhakaCdr(cdr));
		File out = tmp.newFolder("out");
		TestLLH.exportTrips(out, detector.listStayPoints(), detector.listTrips());
		List<String> stay = Files.readAllLines(new File(out, "stay.csv").toPath());
		// A header, then one row per stay numbered from 1, with times to the second and
		// coordinates to six decimals.
		assertEquals(Arrays.asList("No,start time,end time,lon,lat", "1,2012-07-01 06:00:00,2012-07-01 07:55:00,90.400000,23.700143",
				"2,2012-07-01 08:20:00,2012-07-01 09:55:00,90.400000,23.799857", "3,2012-07-01 10:20:00,2012-07-01 12:00:00,90.400000,23.700143"), stay);
		List<String> trip = Files.readAllLines(new File(out, "trip-2.csv").toPath());
		// A trip file starts with the origin stay's centre at its end time, then the raw points,
		// and ends with the destination stay's centre at its start time.
		assertEquals("1,2012-07-01 09:55:00,90.400000,23.799857", trip.get(1));
		assertEquals("2,2012-07-01 09:57:00,90.400000,23.800000", trip.get(2));
		assertEquals("10,2012-07-01 10:20:00,90.400000,23.700143", trip.get(trip.size() - 1));
		assertTrue(new File(out, "trip-1.csv").exists());
	}

	@Test
	public void testTripBoundsAndTimes() throws Exception {
		List<STPoint> points = day("2012-07-01", 90.4, 23.7);
		TripSegmentation detector = new TripSegmentation(20, 5, 2000, 1000, 3);
		detector.segment(points);
		List<STPoint> stays = detector.listStayPoints();
		List<Trip> trips = detector.listTrips();
		// n stays give n - 1 trips, one between each consecutive pair.
		assertEquals(stays.size() - 1, trips.size());
		for (int i = 0; i < trips.size(); i++) {
			STPoint s0 = stays.get(i), s1 = stays.get(i + 1);
			List<STPoint> trac = trips.get(i).getTrajectory();
			assertEquals(s0, trips.get(i).getOrigin());
			assertEquals(s0.getDtEnd(), trac.get(0).getTimeStamp());
			assertEquals(s1, trips.get(i).getDestination());
			assertEquals(s1.getDtStart(), trac.get(trac.size() - 1).getTimeStamp());
			List<STPoint> between = new ArrayList<>();
			for (STPoint p : points) {
				if (p.getTimeStamp().after(s0.getDtEnd()) && p.getTimeStamp().before(s1.getDtStart())) {
					between.add(p);
				}
			}
			// The inner points must be exactly the raw points strictly between the two stays, with
			// none added or removed.
			assertEquals(between, trac.subList(1, trac.size() - 1));
			// segment leaves zones unset.
			assertEquals(null, trips.get(i).getOriginZone());
		}
	}

	@Test
	public void testFewerThanTwoStaysGiveNoTrips() throws Exception {
		// The first 40 points cover 06:00 to 07:57, all at A, so they form one stay.
		List<STPoint> points = day("2012-07-01", 90.4, 23.7).subList(0, 40);
		TripSegmentation detector = new TripSegmentation(20, 5, 2000, 1000, 3);
		detector.segment(points);
		assertEquals(1, detector.listStayPoints().size());
		assertTrue(detector.listTrips().isEmpty());
		// A second call with no points replaces the earlier results, so both lists are empty
		// afterwards.
		detector.segment(new ArrayList<STPoint>());
		assertTrue(detector.listStayPoints().isEmpty());
		assertTrue(detector.listTrips().isEmpty());
	}
}
