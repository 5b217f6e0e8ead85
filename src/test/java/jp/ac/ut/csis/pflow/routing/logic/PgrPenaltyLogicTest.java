package jp.ac.ut.csis.pflow.routing.logic;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.Test;

public class PgrPenaltyLogicTest {

	/**
	 * Each route found lengthens its links in tmptable by the ratio (here 50%): the toll route
	 * 11-22-33, then the local route, then the toll route again at 1.5 times its cost. The rows
	 * end with the last link's start node (the join drops the target's row).
	 */
	@Test
	public void routesWithPenalties() throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect());
		try {
			List<Route> routes = new PgrPenaltyLogic().getRoutes(con, DbTestSupport.lon(11) + 0.0004,
					DbTestSupport.lat(11), DbTestSupport.lon(33), DbTestSupport.lat(33) - 0.0004, 0.5, 3);
			List<String> found = new ArrayList<String>();
			for (Route r : routes) {
				List<String> ids = new ArrayList<String>();
				for (Node n : r.listNodes())
					ids.add(n.getId());
				found.add(ids + " " + r.getCost());
			}
			assertEquals("[[11, 22] 1400.0, [11, 12, 22, 23] 1800.0, [11, 22] 2100.0]", found.toString());
		} finally {
			con.close();
		}
	}
}
