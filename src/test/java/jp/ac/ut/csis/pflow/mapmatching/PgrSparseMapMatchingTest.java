package jp.ac.ut.csis.pflow.mapmatching;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Node;

import org.junit.Test;

public class PgrSparseMapMatchingTest {

	/**
	 * Points along the local route 11-12-22-23-33 (not the cheapest, 11-22-33): the final route
	 * runs on the links routed between them only; a repeated node adds nothing. The rows end with
	 * the last link's start node.
	 */
	@Test
	public void matchesOnTheLinksBetweenThePoints() throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect("pflow_drm"));
		try {
			List<LonLat> points = new ArrayList<LonLat>();
			for (int n : new int[] { 11, 12, 12, 22, 23, 33 })
				points.add(new LonLat(DbTestSupport.lon(n) + 0.0003, DbTestSupport.lat(n) - 0.0002));
			List<String> ids = new ArrayList<String>();
			for (Node n : new PgrSparseMapMatching().runMatching(con, points))
				ids.add(n.getId() + " " + n.getLon() + " " + n.getLat());
			assertEquals("[11 139.7 35.7, 12 139.705 35.7, 22 139.705 35.705, 23 139.71 35.705]", ids.toString());
		} finally {
			con.close();
		}
	}
}
