package jp.ac.ut.csis.pflow.routing.pgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrTollroadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PgRoutingTest {
	private Connection _con;

	@Before
	public void setUp() throws Exception {
		_con = DbTestSupport.load(DbTestSupport.connect());
	}

	@After
	public void tearDown() throws Exception {
		_con.close();
	}

	/**
	 * V2_0 calls pgr_dijkstra in pgRouting 2.0's form, V1_05 calls shortest_path: both must give
	 * the cheapest route of the test network, with each node at its own end of the link, whether
	 * the links are walked forwards (11 to 33) or backwards (33 to 11).
	 */
	@Test
	public void routesWithBothPgRoutingForms() {
		for (IPgrQuery.Version v : IPgrQuery.Version.values()) {
			boolean v2 = v == IPgrQuery.Version.V2_0;
			// all roads take the toll diagonals; local roads leave out road_type 1
			assertRoute(v2 ? PgRouting.ALLROAD_V2 : PgRouting.ALLROAD_V1, 11, 33, 1400, 11, 22, 33);
			assertRoute(v2 ? PgRouting.ALLROAD_V2 : PgRouting.ALLROAD_V1, 33, 11, 1400, 33, 22, 11);
			assertRoute(v2 ? PgRouting.LOCALROAD_V2 : PgRouting.LOCALROAD_V1, 33, 11, 1800, 33, 23, 22, 12, 11);
		}
	}

	/**
	 * Detailed routes give one node "link_index" per point of each link, walked towards the
	 * arrival; toll queries snap to toll-link nodes only; velocity queries cost hours at the
	 * speed of the transport (toll roads: toll links or road types 1-3).
	 */
	@Test
	public void routesWithEveryQuery() {
		String back = "[114_000 33, 114_001 22, 113_000 22, 113_001 11, 11 11]";
		assertDetailed(PgRouting.ALLROAD_V2, 33, 11, true, 1400, back);
		assertDetailed(PgRouting.ALLROAD_V1, 33, 11, true, 1400, back);
		assertDetailed(PgRouting.TOLLROAD_V2, 12, 33, false, 1400, "[11 11, 22 22, 33 33]");
		assertDetailed(PgRouting.TOLLROAD_VEL_V1, 11, 33, false, 1.4 / 80, "[11 11, 22 22, 33 33]");
		assertDetailed(new PgrTollroadVelQuery(IPgrQuery.Version.V1_05, 1), 11, 33, false, 1.8 / 4,
				"[11 11, 12 12, 22 22, 23 23, 33 33]");
		PgrLocalRoadVelQuery.class.cast(PgRouting.LOCALROAD_VEL_V1).setTransport(5);
		assertDetailed(PgRouting.LOCALROAD_VEL_V1, 11, 33, true, 1.8 / 40, "[101_000 11, 101_001 12, 109_000 12, "
				+ "109_001 22, 104_000 22, 104_001 23, 112_000 23, 112_001 33, 33 33]");
	}

	/** nearest nodes, null when nothing is near or both ends snap to one node, links of a route */
	@Test
	public void nearestNodesAndLinks() {
		PgRouting p = new PgRouting();
		Node n11 = p.getNearestNode(_con, DbTestSupport.lon(11) + 0.001, DbTestSupport.lat(11));
		Node n33 = p.getNearestNode(_con, DbTestSupport.lon(33), DbTestSupport.lat(33) - 0.001);
		assertEquals("11 " + DbTestSupport.lon(11) + " " + DbTestSupport.lat(11), n11.getId() + " " + n11.getLon() + " " + n11.getLat());
		assertNull(p.getNearestNode(_con, 139.8, 35.8));
		assertNull(p.getRoutes(_con, 139.7051, 35.7049, 139.7049, 35.7051));
		List<String> links = new ArrayList<String>();
		for (Link l : p.pgrDijkstraAsLink(_con, n11, n33))
			links.add(l.getLinkID() + ":" + l.getNode0().getId() + "-" + l.getNode1().getId() + " " + l.getCost());
		assertEquals("[113:11-22 700.0, 114:22-33 700.0]", links.toString());
	}

	private void assertDetailed(IPgrQuery query, int dep, int arr, boolean detailed, double cost, String nodes) {
		List<Route> routes = new PgRouting(query).getRoutes(_con, DbTestSupport.lon(dep) - 0.0008,
				DbTestSupport.lat(dep), DbTestSupport.lon(arr), DbTestSupport.lat(arr) + 0.0003, detailed);
		List<String> ids = new ArrayList<String>();
		for (Node n : routes.get(0).listNodes()) // each node where its test node lies
			ids.add(n.getId() + " " + (Math.round((n.getLat() - 35.695) / 0.005) * 10 + Math.round((n.getLon() - 139.695) / 0.005)));
		assertEquals(query.getClass().getSimpleName(), nodes, ids.toString());
		assertEquals(cost, routes.get(0).getCost(), 1e-9);
	}

	private void assertRoute(IPgrQuery query, int dep, int arr, double cost, Integer... nodes) {
		// points a little off the nodes, so that they must be snapped
		List<Route> routes = new PgRouting(query).getRoutes(_con,
				DbTestSupport.lon(dep) + 0.0004, DbTestSupport.lat(dep) - 0.0003,
				DbTestSupport.lon(arr) - 0.0004, DbTestSupport.lat(arr) + 0.0003);
		String msg = query.getVersion() + " " + dep + "->" + arr;
		assertNotNull(msg, routes);
		assertEquals(msg, 1, routes.size());
		Route route = routes.get(0);
		List<Integer> ids = new ArrayList<Integer>();
		for (Node n : route.listNodes()) {
			int id = Integer.parseInt(n.getId());
			ids.add(id);
			assertEquals(msg + " lon of " + id, DbTestSupport.lon(id), n.getLon(), 1e-9);
			assertEquals(msg + " lat of " + id, DbTestSupport.lat(id), n.getLat(), 1e-9);
		}
		assertEquals(msg, Arrays.asList(nodes), ids);
		assertEquals(msg, cost, route.getCost(), 1e-6);
	}
}
