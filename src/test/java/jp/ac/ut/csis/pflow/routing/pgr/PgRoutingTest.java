package jp.ac.ut.csis.pflow.routing.pgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery;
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
