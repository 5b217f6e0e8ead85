/*
 * Routes one fixed pair of points through RouteCache with no road filter and geometry requested,
 * then prints each route as a numbered list of "lon lat," pairs and the elapsed seconds. A first
 * run routes and stores; a later run against the same table reads the rows back, so the two
 * timings can be compared.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import java.sql.Connection;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.PenaltyLogic;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBLoader;

public class TestRouteCache {
	public static void main(String[] args) throws Exception {
		long ts = System.currentTimeMillis();
		Connection con = DBLoader.getPgSQLConnection("postgres", "PASSWORD", "pflow_drm");
		PgNetworkLoader loader = new PgNetworkLoader("postgres", "PASSWORD", "pflow_drm", "drmlink");
		PenaltyLogic logic = new PenaltyLogic();

		RouteCache cache = new RouteCache(logic, loader);

		LonLat dep = new LonLat(
			138.384796, 35.043339);
		LonLat arr = new LonLat(
			138.361476, 35.111161);

		List<Route> routes = cache.getRoute(con, dep, arr, null, true);

		int N = 1;
		for (Route r : routes) {
			System.out.print(N++ + "\t");
			for (Node node : r.listNodes()) {
				System.out.print(node.getLon() + " " + node.getLat() + ",");
			}
			System.out.println();
		}
		long te = System.currentTimeMillis();

		System.out.printf("%f sec", (te - ts) / 1000.0);
		con.close();

	}
}
