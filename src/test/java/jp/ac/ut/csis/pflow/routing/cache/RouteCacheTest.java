/*
 * Tests RouteCache against the pflow_drm test database, which setUp reloads before every test. A
 * cache miss computes the routes and stores them in route_cache. A hit returns them in either
 * direction. A failed store is rolled back. The two main programs fill the table from a midterm
 * file and from a fixed pair. rows runs a count query on _con, and describe turns the single
 * returned route into "id lon lat" strings.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import static jp.ac.ut.csis.pflow.DbTestSupport.lat;
import static jp.ac.ut.csis.pflow.DbTestSupport.lon;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.midterm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.geom.Geohash;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.PenaltyLogic;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouteCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opened in setUp after the test data is loaded and closed in tearDown. It is used for the
	 * direct SQL checks on route_cache.
	 */
	private Connection _con;

	@Before
	public void setUp() throws Exception {
		_con = DbTestSupport.load(DbTestSupport.connect("pflow_drm"));
	}

	@After
	public void tearDown() throws Exception {
		_con.close();
	}

	/**
	 * A miss computes the routes (PenaltyLogic finds one distinct route, 11-22-33) and stores
	 * them; the same pair and the reversed pair then come from route_cache (nodes without ids),
	 * the reversed one with its geometry reversed.
	 */
	@Test
	public void storesOnMissAndAnswersBothDirectionsFromCache() throws Exception {
		RouteCache cache = new RouteCache(new PenaltyLogic(),
				new PgNetworkLoader("postgres", "PASSWORD", "pflow_drm", "drmlink"));
		// Both points are 0.0003 degrees off nodes 11 and 33, yet the routes still start and end
		// at those nodes.
		LonLat a = new LonLat(lon(11) + 0.0003, lat(11)), b = new LonLat(lon(33) - 0.0003, lat(33));
		// Shared tail of the expected node list: %1$s and %2$s fill in the ids of the second and
		// third nodes, which read null when the route comes from the cache.
		String there = " 139.7 35.7, %1$s 139.705 35.705, %2$s 139.71 35.71]";
		assertEquals(String.format("[11" + there, "22", "33"), describe(cache.getRoute(_con, a, b, null, true)));
		// The miss stored exactly one row, with ratio 0.05, sub 1 and no roads value.
		assertEquals(1, rows("select count(*) from route_cache where ratio='0.05' and sub=1 and roads is null"));
		// The same pair again is answered from route_cache: same coordinates, but every node id is
		// null.
		assertEquals(String.format("[null" + there, "null", "null"), describe(cache.getRoute(_con, a, b, null, true)));
		// The reversed pair uses the same row, with its nodes returned in reverse order.
		assertEquals("[null 139.71 35.71, null 139.705 35.705, null 139.7 35.7]",
				describe(cache.getRoute(_con, b, a, null, true)));
		// No extra row was written for the reverse direction.
		assertEquals(1, rows("select count(*) from route_cache"));
	}

	/** An insert that fails (the second route's, by a check on odr) leaves nothing stored and auto-commit on. */
	@Test
	public void failedStoreRollsBackAndKeepsTheConnectionUsable() throws Exception {
		Route route = new Route();
		route.add(new Node("11", lon(11), lat(11)), 0);
		route.add(new Node("33", lon(33), lat(33)), 1400);
		// A separate connection is given to storeCache, so its auto-commit state can be checked on
		// its own afterwards.
		Connection con = DbTestSupport.connect("pflow_drm");
		Statement stmt = _con.createStatement();
		// Rows with odr of 2 or more are now rejected, which makes the insert for the second route
		// fail.
		stmt.execute("alter table route_cache add constraint odr_one check (odr < 2)");
		try {
			// No loader is needed, because the routes are passed in directly. The same route is
			// given twice so that there are two inserts.
			new RouteCache(new PenaltyLogic(), null).storeCache(con, route.getNode(0), route.getNode(1), null, false,
					Arrays.asList(route, route));
			assertTrue(con.getAutoCommit());
			ResultSet res = con.createStatement().executeQuery("select count(*) from route_cache");
			res.next();
			// The first route's row is gone too, so both inserts shared one transaction that was
			// rolled back.
			assertEquals(0, res.getInt(1));
		} finally {
			con.close();
			// Dropped in finally through _con, so the constraint is removed even when an assertion
			// fails.
			stmt.execute("alter table route_cache drop constraint odr_one");
		}
	}

	/**
	 * RouteCache.main routes the type-1 records after the first 7300 (type-2 records do not
	 * count): the second, reversed, pair is a cache hit. TestRouteCache.main routes its fixed
	 * pair on a link added there.
	 */
	@Test
	public void mainsFillTheCache() throws Exception {
		// A type-1 record from node 11 to node 13, repeated 7300 times to fill the part that main
		// skips.
		String skipped = midterm("1", 1, 1, 6, 1, "200810010800", "200810010810", lon(11), lat(11), lon(13), lat(13));
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 7300; i++)
			lines.add(skipped);
		// This copy has the character at index 92 set to 2, making it a type-2 record. It is
		// inserted at position 7000 and does not count toward the 7300 skipped.
		lines.add(7000, skipped.substring(0, 92) + "2" + skipped.substring(93));
		// Persons 2 and 3 go 11 to 33 and back. These are the only routed records, and the second
		// one is a cache hit.
		lines.add(midterm("2", 1, 1, 6, 1, "200810010800", "200810010810", lon(11), lat(11), lon(33), lat(33)));
		lines.add(midterm("3", 1, 1, 6, 1, "200810010800", "200810010810", lon(33), lat(33), lon(11), lat(11)));
		File in = tmp.newFile("midterm.txt");
		Files.write(in.toPath(), lines, StandardCharsets.UTF_8);

		// Adds link 901→902 (8000 m, road type 5) with a straight SRID 4326 line between
		// TestRouteCache's fixed coordinates, so its pair has a road to route on.
		PreparedStatement ps = _con.prepareStatement("insert into drmlink (gid, source, target, length, road_type, "
				+ "tollroad, the_geom) values (901, 901, 902, 8000, 5, 0, ST_SetSRID(ST_MakeLine(ST_MakePoint(?, ?), ST_MakePoint(?, ?)), 4326))");
		double[] xy = { 138.384796, 35.043339, 138.361476, 35.111161 }; // TestRouteCache's pair
		for (int i = 0; i < 4; i++)
			ps.setDouble(i + 1, xy[i]);
		ps.executeUpdate();
		ps.close();

		String out = runMains(in);
		// The counter prints 7301 and 7302 but never 7300, and 7302 is printed again after "count
		// done".
		assertTrue(out, out.contains("\n7301\n") && out.contains("\n7302\ncount done\n(7302) ") && !out.contains("\n7300\n"));
		// TestRouteCache prints route 1 as the two end points of link 901.
		assertTrue(out, out.contains("\n1\t138.384796 35.043339,138.361476 35.111161,\n"));
		assertEquals(1, rows("select count(*) from route_cache where org='" + gh(lon(11), lat(11)) + "' and dst='"
				+ gh(lon(33), lat(33)) + "'"));
		assertEquals(1, rows("select count(*) from route_cache where org='" + gh(xy[0], xy[1]) + "'"));
		// One row for 11→33 (the reverse pair added none) plus one for TestRouteCache's pair.
		assertEquals(2, rows("select count(*) from route_cache"));
	}

	private static String runMains(File in) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output goes to a UTF-8 buffer while both mains run, and is restored in finally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			RouteCache.main(new String[] { in.getPath() });
			TestRouteCache.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Windows line endings are normalised so that the "\n"-based contains checks match.
		return buf.toString("UTF-8").replace("\r\n", "\n");
	}

	private static String gh(double lon, double lat) {
		// route_cache rows are keyed by the geohash of each end point, in the org and dst columns.
		return new Geohash(lon, lat).getGeohash();
	}

	private int rows(String sql) throws Exception {
		ResultSet res = _con.createStatement().executeQuery(sql);
		res.next();
		return res.getInt(1);
	}

	private static String describe(List<Route> routes) {
		// Each call in these tests must yield exactly one route.
		assertEquals(1, routes.size());
		List<String> nodes = new ArrayList<String>();
		for (Node n : routes.get(0).listNodes())
			nodes.add(n.getId() + " " + n.getLon() + " " + n.getLat());
		return nodes.toString();
	}
}
