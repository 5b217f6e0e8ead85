/*
 * Checks PgNetworkLoader's box, multi-box and polyline loads and its nearest-node lookup against
 * the test road network. FanNetwork.loadWithBentLink sets that network up, with the extra bent
 * link 201, before each test. Links are compared as sorted gid sets through gids. Nodes are
 * compared by id and by coordinates within 1e-9 through assertNode.
 */
package jp.ac.ut.csis.pflow.routing.io;

import static jp.ac.ut.csis.pflow.DbTestSupport.lat;
import static jp.ac.ut.csis.pflow.DbTestSupport.lon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.FanNetwork;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The test network (pflowdb, data2003.drmallroad) plus link 201: 33 → 34 (139.715,35.710), bent up to 35.712. */
public class PgNetworkLoaderDbTest {
	private Connection _con;
	/**
	 * The no-argument loader. The load calls that take no Connection still reach the test database
	 * with it.
	 */
	private final PgNetworkLoader _loader = new PgNetworkLoader();

	@Before
	public void setUp() throws Exception {
		_con = FanNetwork.loadWithBentLink();
	}

	@After
	public void tearDown() throws Exception {
		_con.close();
	}

	private static String gids(Network net) {
		TreeSet<String> ids = new TreeSet<String>();
		// A TreeSet sorts the ids as strings and drops duplicates, giving a stable text such as
		// [101, 104].
		for (Link link : net.listLinks()) ids.add(link.getLinkID());
		return ids.toString();
	}

	private static void assertNode(String id, double lon, double lat, Node n) {
		assertEquals(id, n.getId());
		assertEquals(lon, n.getLon(), 1e-9);
		assertEquals(lat, n.getLat(), 1e-9);
	}

	@Test
	public void loadsLinksInRectanglesByRoadTypeWithOrWithoutGeometry() {
		// corners in any order; each node at its own end of the line (34 only ever a target)
		Network all = _loader.load(139.716, 35.711, 139.699, 35.699, 0, null, false, false);
		assertEquals(15, all.listLinks().size());
		assertEquals(10, all.listNodes().size());
		assertNode("11", lon(11), lat(11), all.getNode("11"));
		assertNode("34", 139.715, 35.710, all.getNode("34"));
		assertFalse(all.hasGeometry());
		// Without geometry, even the bent link holds only its two end points.
		assertEquals(2, all.getLink(all.getNode("33"), all.getNode("34")).getLineString().size());
		// Only links of road type 3 are kept.
		assertEquals("[101, 104, 109, 112]", gids(_loader.load(139.699, 35.699, 139.716, 35.711, 0, new int[] { 3 }, false, false)));
		// needGeom keeps the bent line
		Network geo = _loader.load(139.699, 35.699, 139.716, 35.711, 0, null, false, true);
		assertTrue(geo.hasGeometry());
		// Looked up from 34 to 33, against the link's direction, which works because the load is
		// not one-way. The middle vertex is the bend at 35.712.
		List<LonLat> line = geo.getLink(geo.getNode("34"), geo.getNode("33")).getLineString();
		assertEquals(3, line.size());
		assertEquals(35.712, line.get(1).getLat(), 1e-9);
		// two boxes (a row of fewer than four values is skipped): the links touching 11 and 34
		double[][] rects = { { 139.6999, 35.6999, 139.7001, 35.7001 }, { 1, 2 }, { 139.7149, 35.7099, 139.7151, 35.7101 } };
		// The first box surrounds node 11, and the third surrounds node 34 by 0.0001 degrees each
		// side.
		assertEquals("[101, 107, 113, 201]", gids(_loader.load(rects, 0, null, false, false)));
		// the default buffer (a mesh-3 width, 0.0125°) reaches the grid from node 11's box, but not 201
		assertEquals(14, _loader.load(139.6999, 35.6999, 139.7001, 35.7001).listLinks().size());
		// nothing there; no such table; no such database
		assertTrue(_loader.load(130.0, 30.0, 130.1, 30.1).listLinks().isEmpty());
		// A missing table gives an empty network, while a missing database gives null.
		assertTrue(new PgNetworkLoader("postgres", "postgres", "pflowdb", "no_such_table").load(_con, rects, 0, null, false, false).listLinks().isEmpty());
		assertNull(new PgNetworkLoader("postgres", "postgres", "no_such_db", "drmlink").load(rects));
	}

	@Test
	public void loadsLinksNearAPolylineAndFindsTheNearestNode() {
		List<LonLat> row = Arrays.asList(new LonLat(lon(11), lat(11)), new LonLat(lon(13), lat(13)));
		// 0.001 degree buffer around the line from node 11 to node 13.
		assertEquals("[101, 102, 107, 109, 111, 113]", gids(_loader.load(_con, row, 0.001, null, false, false)));
		assertEquals("[101, 109]", gids(_loader.load(_con, row, 0.001, new int[] { 3 }, false, false)));
		// The point lies 0.0019 north of the straight line from 33 (35.71) to 34 (35.710), beyond
		// the 0.0005 buffer. Only link 201's bent geometry can reach it.
		assertEquals("[201]", gids(_loader.load(_con, Collections.singletonList(new LonLat(139.7125, 35.7119)), 0.0005, null, false, false)));
		// A null polyline loads the whole table, all 15 links.
		assertEquals(15, _loader.load(_con, (List<LonLat>) null, 0, null, false, false).listLinks().size());

		// Each query point is 0.0004 and 0.0003 degrees off its node, and the node itself is
		// returned.
		assertNode("11", lon(11), lat(11), _loader.getNearestNode(_con, lon(11) + 0.0004, lat(11) - 0.0003));
		assertNode("34", 139.715, 35.710, _loader.getNearestNode(_con, 139.7149, 35.7101));
		assertNode("22", lon(22), lat(22), _loader.getNearestNode(_con, lon(22) - 0.0004, lat(22) + 0.0003));
		// No node lies near 140.0, 36.0, so the lookup gives null.
		assertNull(_loader.getNearestNode(_con, 140.0, 36.0));
	}
}
