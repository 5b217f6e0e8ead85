package jp.ac.ut.csis.pflow.routing.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.FanNetwork;
import jp.ac.ut.csis.pflow.tools.IDBLoader;

import org.junit.Test;

/** The mains run on a fan of five routes (FanNetwork) at their own coordinates in dhaka_exroad_link. */
public class RoutingMainsDbTest {

	private static String runOn(String db, int dep, int arr, double x0, double y0, double x1, double y1, double d, double len, FanNetwork.Main main)
			throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect(db));
		try {
			FanNetwork.fan(con, "dhaka_exroad_link", dep, arr, x0, y0, x1, y1, d, len);
		} finally {
			con.close();
		}
		return FanNetwork.run(main);
	}

	@Test
	public void testDijkstraMainPrintsTheCheapestRouteFrom1321To505() throws Exception {
		String out = runOn(IDBLoader.DB_NAME, 1321, 505, 90.30, 23.84, 90.40, 23.85, 0.01, 1000, () -> TestDijkstra.main(new String[0]));
		assertTrue(out, out.contains("0\t1\tsearch :: "));
		// route 0 of the fan: 1321, its middle node, 505
		assertTrue(out, out.matches("(?s).*\n0\t2000\\.000000\tLINESTRING\\(90\\.3 23\\.84,90\\.35\\d* 23\\.845\\d*,90\\.4 23\\.85\\)\n"));
	}

	/**
	 * From the start node (its point) every fan node is within 1000: the routes end at the middle
	 * nodes 1-4 and at the arrival node (through middle node 0), which lies at the heading point.
	 * The route straight to it does not turn: the largest weight, 1/sqrt(π³/2).
	 */
	@Test
	public void reachableRouteMainWeighsRoutesByTheirHeading() throws Exception {
		String out = runOn("DBNAME", 1, 2, 90.39322893, 23.7498236, 90.39278, 23.74801, 0.001, 100, () -> ReachableRoute.main(new String[0]));
		assertTrue(out, out.contains("\t5\tsearch :: "));
		List<String> rows = new ArrayList<String>();
		for (String line : out.split("\n")) {
			if (line.matches("\\d\t.*LINESTRING.*")) rows.add(line);
		}
		assertEquals(out, 5, rows.size());
		double last = 1;
		for (String row : rows) {
			double w = Double.parseDouble(row.split("\t")[1]);
			assertTrue(out, w <= last);
			last = w;
		}
		assertEquals(1 / Math.sqrt(Math.pow(Math.PI, 3) / 2), Double.parseDouble(rows.get(0).split("\t")[1]), 1e-6);
		assertTrue(out, rows.get(0).matches("1\t.*LINESTRING\\(90.39322893 23.7498236,[^,]*,90.39278 23.74801\\)"));
	}
}
