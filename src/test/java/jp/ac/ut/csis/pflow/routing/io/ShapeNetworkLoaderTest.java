/*
 * Loads the small road shapefile described on the class with ShapeNetworkLoader and routes on the
 * result with Dijkstra. The tests check which links survive the box, road-type, one-way and
 * geometry options, and that an unreadable file gives null. Expected costs come from the LENGTH
 * column: 1000.5 + 1000.25 = 2000.75 via node 2, and 700 + 700 = 1400 via node 4.
 */
package jp.ac.ut.csis.pflow.routing.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * src/test/resources/shapefile/roads.shp (written by GDAL): links SOURCE→TARGET (LENGTH, ROAD_TYPE)
 * 1→2 (1000.5, 3), 2→3 (1000.25, 3) along lat 35.70 from lon 139.70 to 139.72, 2→3 bent through
 * 139.715 35.703; 1→4 (700, 8) and 4→3 (700, 3) through node 4 at 139.71 35.69; 5→6 (900, 3) from
 * 139.90 35.90 to 139.91 35.90.
 */
public class ShapeNetworkLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File roads() throws Exception {
		// The resource URL is turned into a File through its URI, so the shapefile is read from
		// the test classpath.
		return new File(ShapeNetworkLoaderTest.class.getResource("/shapefile/roads.shp").toURI());
	}

	private static String path(Route route) {
		StringBuilder buf = new StringBuilder();
		for (Node node : route.listNodes()) {
			buf.append(' ').append(node.getId());
		}
		// Node ids are joined with spaces; trim removes the leading one.
		return buf.toString().trim();
	}

	@Test
	public void loadKeepsAllowedRoadTypesAndDijkstraRoutesOnIt() throws Exception {
		ShapeNetworkLoader loader = new ShapeNetworkLoader(roads());
		Dijkstra dijkstra = new Dijkstra();

		// DRM_ROAD_TYPES leave out type 8; the far link 5→6 lies outside the box
		Network network = loader.load(139.70, 35.69, 139.72, 35.70, 0.001, null, false, false);
		// 1→2, 2→3 and 4→3 remain. Without the type-8 link 1→4, the route from 1 to 3 cannot pass
		// node 4.
		assertEquals(3, network.listLinks().size());
		assertEquals(139.72, network.getNode("3").getLon(), 1e-9);
		assertEquals(35.70, network.getNode("3").getLat(), 1e-9);
		Route route = dijkstra.getRoute(network, "1", "3", 1).get(0);
		assertEquals("1 2 3", path(route));
		assertEquals(2000.75, route.getCost(), 1e-9);

		// Allowing type 8 as well makes the 1400 route through node 4 cheaper than the 2000.75
		// route through node 2.
		route = dijkstra.getRoute(loader.load(139.70, 35.69, 139.72, 35.70, 0.001, new int[] { 3, 8 },
				false, false), "1", "3", 1).get(0);
		assertEquals("1 4 3", path(route));
		assertEquals(1400, route.getCost(), 1e-9);

		// one-way links run SOURCE→TARGET only
		network = loader.load(139.70, 35.69, 139.72, 35.70, 0.001, null, true, false);
		// No link points from 3 toward 1, so with one-way set there is no route.
		assertTrue(dijkstra.getRoute(network, "3", "1", 1).isEmpty());
	}

	@Test
	public void needGeomKeepsOnlyLinksTouchingTheBufferedBoxes() throws Exception {
		ShapeNetworkLoader loader = new ShapeNetworkLoader(roads());

		// the far link lies 0.005 south of this box
		assertEquals(1, loader.load(139.905, 35.905, 139.906, 35.906, 0.01, null, false, true).listLinks()
				.size());
		// A 0.001 buffer falls short of the 0.005 gap, so nothing is loaded.
		assertEquals(0, loader.load(139.905, 35.905, 139.906, 35.906, 0.001, null, false, true).listLinks()
				.size());

		// One small box on the 1→2 line near lon 139.705 and one on the 5→6 line near lon 139.905.
		double[][] rects = { { 139.704, 35.699, 139.706, 35.701 }, { 139.904, 35.899, 139.906, 35.901 } };
		Network network = loader.load(rects, 0.0001, null, false, true);
		// With a 0.0001 buffer only 1→2 and 5→6 touch the boxes.
		assertEquals(2, network.listLinks().size());
		Dijkstra dijkstra = new Dijkstra();
		assertEquals(900, dijkstra.getRoute(network, "5", "6", 1).get(0).getCost(), 1e-9);
		assertTrue(dijkstra.getRoute(network, "1", "3", 1).isEmpty()); // 2→3 not loaded
	}

	@Test
	public void unreadableShapefileGivesNoNetwork() throws Exception {
		File bad = tmp.newFile("bad.shp");
		// Plain ASCII text stored under a .shp name.
		Files.write(bad.toPath(), "not a shapefile".getBytes("US-ASCII"));

		// The load returns null rather than an empty network, and does not throw.
		assertNull(new ShapeNetworkLoader(bad).load(139.70, 35.69, 139.72, 35.70));
	}
}
