package jp.ac.ut.csis.pflow.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.FanNetwork;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PenaltyLogic on networks that PgNetworkLoader reads: a fan of five routes (FanNetwork) at each
 * main's own coordinates, in its own database and table. A 5% penalty moves each search to the
 * next route, so the five searches give the five routes, the cheapest first.
 */
public class PenaltyRouteDbTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** TestLLH.main reads and writes these paths relative to the project root. */
	private static final File IN_ROOT = new File("input-data"), OUT_ROOT = new File("output-data");
	private static final File IN = new File("input-data/dhaka-cdr/dhakaMonth_1.txt"), OUT = new File("output-data/dhaka-cdr");
	private final boolean inExisted = IN_ROOT.exists(), outExisted = OUT_ROOT.exists();

	@After
	public void cleanUp() {
		IN.delete();
		for (String name : new String[] { "stay.csv", "trip-1.csv", "candidate-1-1.csv", "candidate-1-2.csv", "candidate-1-3.csv", "candidate-1-4.csv",
				"candidate-1-5.csv" }) {
			new File(OUT, name).delete();
		}
		for (File dir : new File[] { IN.getParentFile(), IN_ROOT, OUT, OUT_ROOT }) {
			if (!(dir.getPath().startsWith("input") ? inExisted : outExisted)) dir.delete();
		}
	}

	private static void fan(String db, String table, double x0, double y0, double x1, double y1) throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect(db));
		try {
			FanNetwork.fan(con, table, 1, 2, x0, y0, x1, y1, 0.002, 1000);
		} finally {
			con.close();
		}
	}

	@Test
	public void testPenaltyMethodPrintsFiveRoutesAndTimesThem() throws Exception {
		fan("pgrouting4dhaka", "dhaka_road", 90.252895, 23.997045, 90.2442, 24.025);
		String out = FanNetwork.run(() -> TestPenaltyMethod.main(new String[0])).replace("\r", "");
		for (int k = 0; k < 5; k++) {
			assertTrue(out, out.contains(String.format("node,lon,lat\n1,90.252895,23.997045\n910%d,%.6f,24.011023\n2,90.244200,24.025000\n\n", k,
					90.2485475 + new int[] { 0, -1, 1, -2, 2 }[k] * 0.002)));
		}
		// each route from 10:00 to 12:00, its middle node by its share of the length (route 0: half)
		assertTrue(out, out.contains("\n\n2012-07-01 10:00:00,90.252895,23.997045\n2012-07-01 11:00:00,90.248548,24.011023\n2012-07-01 12:00:00,90.244200,24.025000\n"));
		assertEquals(out, 5, out.split("2012-07-01 12:00:00,").length - 1);

		fan("pgrouting_drm", "drmlink", 139.96925354, 35.86356797, 139.93732452, 35.9033454);
		File kml = tmp.newFile("kashiwa.kml");
		String text = FanNetwork.run(() -> TestPenaltyMethod.sample4Kashiwa(kml));
		assertEquals(text, 5, text.split("node,lon,lat").length - 1);
		String doc = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
		assertEquals(5, doc.split("<name>line</name>").length - 1);
		assertTrue(doc.contains("<name>5</name>") && doc.contains("Point2D.Double[139.95728903, 35.883456685]"));
	}

	/**
	 * A person at A (90.4, 23.7) from 06:00, moving 11 km north from 08:00 to 08:12, at B (90.4,
	 * 23.8) until 12:00; the fan runs from A to B with its middle nodes 0.03° (3 km) apart, so
	 * candidates 2-5 have points beyond 4 km of the trip, 4 and 5 more of them.
	 */
	@Test
	public void testLLHMainScoresFiveCandidatesOfTheFirstTrip() throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect("pgrouting_drm"));
		try {
			FanNetwork.fan(con, "linktable", 1, 2, 90.4, 23.7, 90.4, 23.8, 0.03, 1000);
		} finally {
			con.close();
		}
		StringBuilder cdr = new StringBuilder("id,time,cell,lat,lon\n");
		for (int m = 0; m <= 360; m += 3) {
			double lat = 23.7 + 0.1 * Math.min(1, Math.max(0, (m - 120) / 12.0));
			cdr.append(String.format("u1,2012-07-01 %02d:%02d:00,c,%.6f,90.4\n", 6 + m / 60, m % 60, lat));
		}
		IN.getParentFile().mkdirs();
		OUT_ROOT.mkdirs();
		Files.write(IN.toPath(), cdr.toString().getBytes("UTF-8"));

		String out = FanNetwork.run(() -> TestLLH.main(new String[0]));
		List<Double> scores = new ArrayList<Double>();
		for (String line : out.split("\\R")) {
			if (line.matches("\t\\[\\d\\].*")) scores.add(Double.parseDouble(line.substring(4)));
		}
		assertEquals(out, 5, scores.size());
		// candidate 1 keeps all 10 trip points (07:55-08:20) within the 4 km of RectangleMethod
		assertEquals(10 * Math.log((1 - 1e-10) / (Math.PI * 4000 * 4000)), scores.get(0), 1e-5);
		assertTrue(out, Math.min(scores.get(1), scores.get(2)) > Math.max(scores.get(3), scores.get(4)));
		assertTrue(new File(OUT, "stay.csv").exists() && new File(OUT, "trip-1.csv").exists());
		// with geometry: start, two vertices, node 9100, the vertices of the reversed link in travel order, end
		List<String> cand = Files.readAllLines(new File(OUT, "candidate-1-1.csv").toPath());
		assertEquals(cand.toString(), 8, cand.size());
		assertEquals("1,2012-07-01 07:55:00,90.400000,23.700000", cand.get(1));
		for (int i = 2; i < 8; i++) {
			assertEquals(cand.toString(), 23.7 + (i - 1) * 0.1 / 6, Double.parseDouble(cand.get(i).split(",")[3]), 1e-6);
		}
		assertEquals("7,2012-07-01 08:20:00,90.400000,23.800000", cand.get(7));
		assertTrue(new File(OUT, "candidate-1-5.csv").exists());
	}
}
