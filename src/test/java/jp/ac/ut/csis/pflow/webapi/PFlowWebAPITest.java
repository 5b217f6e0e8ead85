/*
 * Runs the webapi clients against PFlowWebAPIStub, a local HTTP server started once for the whole
 * class on a free port and loaded with station and 98TKY data. Each test opens a session with
 * createSession, calls exec with a parameter map or typed arguments, reads getResult and
 * getDuration, and ends with destroySession. Return code 1 means success and negative codes mean
 * failure. The mains are run with System.out captured. The last two tests use a minimal anonymous
 * AbstractWebAPI with no server behind it, or with a fixed image.
 */
package jp.ac.ut.csis.pflow.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.webapi.stub.PFlowWebAPIStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The webapi clients against the people-flow web API stand-in (stubs/), started on a free local
 * port with the data shipped in stubs/webapi.
 */
public class PFlowWebAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The account the stub accepts. The mains receive it as their two arguments.
	 */
	private static final String USER = "pflow";
	private static final String PASSWORD = "secret";
	/**
	 * Parses and formats the API's times in the default zone.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Static so that stop() can reach it. sessionLostOnTheServer replaces it with a restarted
	 * stub, and stop() then stops that newest one.
	 */
	private static PFlowWebAPIStub _stub;

	/**
	 * Passing port 0 lets the system pick a free port, which getPort reports afterwards.
	 */
	private static PFlowWebAPIStub startStub(int port) throws Exception {
		PFlowWebAPIStub stub = new PFlowWebAPIStub(port, USER, PASSWORD, new File("stubs/webapi/stations.csv"),
				new File("stubs/webapi/98TKY.csv"));
		stub.start();
		return stub;
	}

	@BeforeClass
	public static void start() throws Exception {
		_stub = startStub(0);
		// PFlowAuth reads the property once, when the class is initialised: set it before
		System.setProperty("pflow.webapi.host", "http://localhost:" + _stub.getPort() + "/webapi/");
		// If PFlowAuth had been initialised before the property was set, API_URL would differ and
		// every request would go to another host.
		assertEquals(System.getProperty("pflow.webapi.host"), PFlowAuth.API_URL);
	}

	@AfterClass
	public static void stop() {
		_stub.stop();
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while the main runs. The finally block restores it even
	 * if the main throws. The output is split into lines on \n or \r\n.
	 */
	private static List<String> runMain(Class<?> main, String password) throws Exception {
		PrintStream org = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// Casting to Object passes the array as the one String[] argument instead of spreading
			// it as varargs.
			main.getMethod("main", String[].class).invoke(null, (Object) new String[] { USER, password });
		} finally {
			System.setOut(org);
		}
		return Arrays.asList(buf.toString("UTF-8").split("\r?\n"));
	}

	@Test
	public void mainsPrintResultsWithTheAccountOnly() throws Exception {
		List<String> out = runMain(PFlowGetFlowData.class, PASSWORD);
		// The output has 27 lines: the session and call lines, the records and the duration rows,
		// then the destroy line.
		assertEquals(27, out.size());
		assertEquals("CreateSession : 1", out.get(0));
		assertEquals("GetFlowData : 1", out.get(1));
		assertEquals("487456,1,1,1998-10-01 00:00:00,139.6952,35.662,1,06,13113,02,99,118,123,97", out.get(2));
		assertEquals("2,1998-10-01 08:50:00,1998-10-01 09:30:00,", out.get(22));
		assertEquals("DestroySession : 1", out.get(26));

		// 223310 is too old, 356781 stays (97), 612045 is outside the 1 km box
		assertEquals(Arrays.asList("CreateSession : 1", "GetPIDList : 1", "100234", "487456", "199810010900,2,",
				"DestroySession : 1"), runMain(PFlowGetPIDList.class, PASSWORD));

		out = runMain(PFlowGetRailRoute.class, PASSWORD);
		assertEquals(30, out.size());
		assertEquals("GetRailRoute : 1", out.get(1));
		assertEquals("42(min)", out.get(2));
		assertEquals("柏の葉キャンパス つくばエクスプレス", out.get(3));
		assertEquals("秋葉原 つくばエクスプレス", out.get(15));
		assertEquals("DestroySession : 1", out.get(29));

		out = runMain(PFlowGetSTInterpolatedPoints.class, PASSWORD);
		// The main prints 124 lines, the session and call lines, 121 points (indices 2 to 122) and
		// the destroy line.
		assertEquals(124, out.size()); // 10:00 to 12:00 every minute
		assertEquals("GetSTInterpolatedPoints : 1", out.get(1));
		assertEquals("2013-03-26 10:00:00,139.936895,35.900845", out.get(2));
		assertEquals("2013-03-26 12:00:00,139.762466,35.707887", out.get(122));
		assertEquals("DestroySession : 1", out.get(123));

		// With a wrong password, CreateSession returns -2, and the calls made without a session
		// return -1.
		assertEquals(Arrays.asList("CreateSession : -2", "GetPIDList : -1", "DestroySession : -1"),
				runMain(PFlowGetPIDList.class, "wrong"));
	}

	@Test
	public void flowDataWindowMaxLineAndResearchId() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("ResearchID", "98TKY");
		p.put("PersonID", "487456");
		p.put("StartDate", "19981001");
		p.put("StartTime", "0850");
		p.put("GoalDate", "19981001");
		p.put("GoalTime", "0910");
		p.put("ResultMaxLine", 3);
		PFlowGetFlowData api = new PFlowGetFlowData();
		// Calling exec before createSession returns -1.
		assertEquals(-1, api.exec(p)); // no session
		assertEquals(1, api.createSession(USER, PASSWORD));
		assertEquals(1, api.exec(p));
		// ResultMaxLine 3 cuts the records to three, and the third is at 09:05.
		assertEquals(3, api.getResult().size());
		assertEquals("1998-10-01 09:05:00", SDF.format(api.getResult().get(2).getTimeStamp()));
		// The duration row gives the sub-trip and the time range of the records returned.
		assertEquals(Arrays.asList("2", "1998-10-01 08:50:00", "1998-10-01 09:05:00"),
				Arrays.asList(api.getDuration().get(0)));

		p.put("ResultMaxLine", 100);
		assertEquals(1, api.exec(p));
		assertEquals(4, api.getResult().size()); // up to 09:06, the next is 09:20
		assertEquals("2", api.getResult().get(3).getSubTripNo());

		p.put("ResearchID", "08TKY");
		// An unknown research id returns a negative code and clears the earlier result and
		// duration lists.
		assertTrue(api.exec(p) < 0);
		assertTrue(api.getResult().isEmpty() && api.getDuration().isEmpty());
		assertEquals(1, api.destroySession());
	}

	@Test
	public void pidListWithoutFilters() {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("ResearchID", "98TKY");
		p.put("CenterLongitude", 139.701334);
		p.put("CenterLatitude", 35.658517);
		p.put("DistanceLong", 1);
		p.put("DistanceWide", 1);
		p.put("StartDate", "19981001");
		p.put("StartTime", "0859");
		p.put("GoalDate", "19981001");
		p.put("GoalTime", "0901");
		p.put("TransportOptionCode", 2);
		p.put("SexOptionCode", 2);
		p.put("AgeOptionCode", 2);
		PFlowGetPIDList api = new PFlowGetPIDList();
		assertEquals(1, api.createSession(USER, PASSWORD));
		assertEquals(1, api.exec(p));
		// Option codes of 2 apply no filter, so 223310 and 356781 appear here, although the main's
		// query drops them.
		assertEquals(Arrays.asList("100234", "223310", "356781", "487456"), api.getResult());
		assertEquals(3, api.getDuration().size());
		// Each duration row pairs a time with a count: four people at 09:00, and 0 in the third
		// row.
		assertEquals(Arrays.asList("199810010900", "4"), Arrays.asList(api.getDuration().get(1)));
		assertEquals("0", api.getDuration().get(2)[1]);
		assertEquals(1, api.destroySession());
	}

	@Test
	public void railRouteByStationNames() throws Exception {
		PFlowGetRailRoute api = new PFlowGetRailRoute();
		assertEquals(1, api.createSession(USER, PASSWORD));
		// This exec overload takes the departure time and two station names.
		assertEquals(1, api.exec(SDF.parse("2013-03-26 10:00:00"), "北千住", "上野"));
		assertEquals(Arrays.asList("北千住 常磐線", "南千住 常磐線", "三河島 常磐線", "日暮里 常磐線", "上野 常磐線"), api.getStations());
		List<LonLat> path = api.getResult();
		assertEquals(5, path.size());
		assertEquals(139.7774, path.get(4).getLon(), 1e-9);
		double len = 0;
		for (int i = 1; i < path.size(); i++) {
			len += DistanceUtils.distance(path.get(i - 1), path.get(i));
		}
		// The expected time cost is the summed distance between path points divided by 40000/60
		// per minute, rounded.
		assertEquals(Math.round(len / (40000.0 / 60)), api.getTimeCost());

		// When no route connects the stations, exec returns a negative code and clears both lists.
		assertTrue(api.exec(SDF.parse("2013-03-26 10:00:00"), "北千住", "渋谷") < 0);
		assertTrue(api.getStations().isEmpty() && api.getResult().isEmpty());
		assertEquals(1, api.destroySession());
	}

	@Test
	public void stInterpolatedPointsEndAtDtEnd() throws Exception {
		PFlowGetSTInterpolatedPoints api = new PFlowGetSTInterpolatedPoints();
		assertEquals(1, api.createSession(USER, PASSWORD));
		STPoint dep = new STPoint(SDF.parse("2013-03-26 10:00:00"), 139.70, 35.66);
		STPoint arr = new STPoint(SDF.parse("2013-03-26 10:12:30"), 139.75, 35.71);
		// Points are asked for every 300 seconds between departure and arrival.
		assertEquals(1, api.exec(dep, arr, PFlowGetSTInterpolatedPoints.SearchType.ROAD, 300));
		List<STPoint> points = api.getResult();
		assertEquals(4, points.size()); // 0, 300, 600, 750 s
		assertEquals("2013-03-26 10:05:00", SDF.format(points.get(1).getTimeStamp()));
		// The point is interpolated in a straight line: 139.70 + 0.05 × 300/750 = 139.72.
		assertEquals(139.72, points.get(1).getLon(), 1e-6); // 300/750 of the way
		// The last point sits at the arrival time, even though 750 s is not a multiple of 300.
		assertEquals(arr.getTimeStamp(), points.get(3).getTimeStamp());
		assertEquals(35.71, points.get(3).getLat(), 1e-6);
		assertEquals(1, api.destroySession());
	}

	@Test
	public void sessionLostOnTheServer() throws Exception {
		PFlowGetSTInterpolatedPoints api = new PFlowGetSTInterpolatedPoints();
		assertEquals(1, api.createSession(USER, PASSWORD));
		// a restarted server knows no session
		int port = _stub.getPort();
		// The stub restarts on the same port. The client still holds its session, but the new
		// server has never heard of it.
		_stub.stop();
		_stub = startStub(port);
		STPoint dep = new STPoint(SDF.parse("2013-03-26 10:00:00"), 139.70, 35.66);
		// The codes are below -1, which sets them apart from the -1 returned when the client has
		// no session at all.
		assertTrue(api.exec(dep, dep, PFlowGetSTInterpolatedPoints.SearchType.RAIL) < -1);
		assertTrue(api.getResult().isEmpty());
		assertTrue(api.destroySession() < -1);
		// A fresh session works again on the restarted server.
		assertEquals(1, api.createSession(USER, PASSWORD));
		assertEquals(1, api.destroySession());
	}

	/**
	 * A minimal client with a fixed path, no default parameters and parameters that are always
	 * valid. getImage returns the given image, or falls back to the base class when it is null.
	 */
	private static AbstractWebAPI webAPI(final String path, final Image image) {
		return new AbstractWebAPI() {
			@Override
			protected void initDefaultParameter() {
			}

			@Override
			public String getAPIPath() {
				return path;
			}

			@Override
			public boolean hasValidParameter() {
				return true;
			}

			@Override
			public Image getImage() {
				return image != null ? image : super.getImage();
			}
		};
	}

	@Test
	public void abstractWebAPIWithNoServerGivesNothing() throws Exception {
		// Binding port 0 and closing the socket at once gives a local port that nothing listens
		// on.
		ServerSocket socket = new ServerSocket(0);
		socket.close(); // nothing listens on that port now
		AbstractWebAPI api = webAPI("http://localhost:" + socket.getLocalPort() + "/webapi/none", null);
		// Once the connection fails, every export writes nothing: no XML, no file and no image
		// bytes.
		assertNull(api.getResponse());
		StringWriter xml = new StringWriter();
		api.exportXML(xml);
		api.exportXML(xml, "UTF-8");
		assertEquals("", xml.toString());
		File file = new File(tmp.getRoot(), "response.txt");
		api.exportResponse(file.getPath());
		assertFalse(file.exists());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		api.exportImage(png, "png");
		assertEquals(0, png.size());
	}

	@Test
	public void exportImageReleasesItsCache() throws Exception {
		// ImageIO's cache is pointed at an empty temporary folder. If the folder is empty after
		// the export, the cache file was removed.
		File cache = tmp.newFolder("imagecache");
		ImageIO.setCacheDirectory(cache);
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			webAPI("http://localhost/", new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)).exportImage(png, "png");
			assertEquals(0, cache.list().length);
			// The PNG written out decodes back to the 4-pixel-wide image.
			assertEquals(4, ImageIO.read(new ByteArrayInputStream(png.toByteArray())).getWidth());
		} finally {
			// Setting the cache directory to null hands the choice of cache directory back to
			// ImageIO.
			ImageIO.setCacheDirectory(null);
		}
	}
}
