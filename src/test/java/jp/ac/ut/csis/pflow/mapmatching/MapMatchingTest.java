/*
 * Checks map matching and its geometric helpers on a small in-memory network with no database,
 * passing null for the loader. Three nodes sit 0.01° apart on latitude 35.00, and link A-B carries
 * a bent geometry while B-C has none. This lets the tests tell whether results follow link
 * geometry or the straight node-to-node line.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.INetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;

import org.junit.Test;
import org.postgis.LineString;
import org.postgis.Point;

public class MapMatchingTest {

	private static void assertPoint(double lon, double lat, LonLat p) {
		assertEquals(lon, p.getLon(), 1e-9);
		assertEquals(lat, p.getLat(), 1e-9);
	}

	/** A-B bends through (139.005,35.003); B-C straight */
	private static Network network() {
		Node a = new Node("A", 139.00, 35.00), b = new Node("B", 139.01, 35.00), c = new Node("C", 139.02, 35.00);
		Network net = new Network(false, true);
		LineString bend = new LineString(new Point[] { new Point(139.00, 35.00), new Point(139.005, 35.003), new Point(139.01, 35.00) });
		net.addLink(new Link("L", a, b, 700, false, bend));
		// M is given no geometry, yet matching onto it still lands on the straight B-C line, as
		// the snapping test's second point shows.
		net.addLink(new Link("M", b, c, 900, false, null));
		return net;
	}

	@Test
	public void sparseMatchingFollowsLinkGeometryOnlyWhenDetailed() {
		List<LonLat> points = Arrays.asList(new LonLat(139.0001, 35.0001), new LonLat(139.0058, 35.0029), new LonLat(139.0199, 35.0001));
		// Without detail only the path's nodes A, B and C come back, even though the middle point
		// sits near the bend; with detail the bend vertex is added between A and B.
		List<LonLat> coarse = new SparseMapMatching(null, false).runMatching(network(), points);
		assertEquals(3, coarse.size());
		assertPoint(139.00, 35.00, coarse.get(0));
		assertPoint(139.01, 35.00, coarse.get(1));
		assertPoint(139.02, 35.00, coarse.get(2));
		List<LonLat> detailed = new SparseMapMatching(null, true).runMatching(network(), points);
		assertEquals(4, detailed.size());
		assertPoint(139.00, 35.00, detailed.get(0));
		assertPoint(139.005, 35.003, detailed.get(1));
		assertPoint(139.01, 35.00, detailed.get(2));
		assertPoint(139.02, 35.00, detailed.get(3));
	}

	@Test
	public void pointsSnapToTheNearestPointOfTheLinkGeometry() {
		SimpleMapMatching mm = new SimpleMapMatching((INetworkLoader) null);
		LonLat p = new LonLat(139.0025, 35.003);
		List<LonLat> res = mm.runMatching(network(), Arrays.asList(p, new LonLat(139.015, 35.001)));
		// the foot on the bent geometry of A-B (not on the straight A-B), and on B-C
		List<LonLat> bend = Arrays.asList(new LonLat(139.00, 35.00), new LonLat(139.005, 35.003));
		// The expected point comes from getNearestPoint on the bend's first segment, so a match
		// onto the straight A-B line at 35.00 would fail here.
		assertPoint(mm.getNearestPoint(bend, p).getLon(), mm.getNearestPoint(bend, p).getLat(), res.get(0));
		assertTrue(DistanceUtils.distance(p, res.get(0)) < 200);
		assertPoint(139.015, 35.00, res.get(1));
	}

	@Test
	public void nearestPointOnASegmentIsTheFootOrTheNearerEnd() {
		AMapMatching mm = new SparseMapMatching(null, false);
		LonLat s = new LonLat(139.00, 35.00), e = new LonLat(139.01, 35.00);
		// A foot inside the segment is returned as is; a point beyond either end gets that end.
		assertPoint(139.004, 35.00, mm.getNearestPoint(new LonLat(139.004, 35.001), s, e));
		assertPoint(139.01, 35.00, mm.getNearestPoint(new LonLat(139.02, 35.001), s, e));
		assertPoint(139.00, 35.00, mm.getNearestPoint(new LonLat(138.99, 34.999), s, e));
		LonLat p = new LonLat(139.004, 35.001);
		assertEquals(DistanceUtils.distance(p, new LonLat(139.004, 35.0)), mm.getDistance(p, s, e), 1e-6);
		// on a diagonal the foot is the closest point in ground metres
		LonLat d = new LonLat(139.01, 35.01), q = new LonLat(139.01, 35.00);
		LonLat foot = mm.getNearestPoint(q, s, d);
		for (double k : new double[] { -0.0001, 0.0001 }) {
			assertTrue(mm.getDistance(q, s, d) < DistanceUtils.distance(q, new LonLat(foot.getLon() + k, foot.getLat() + k)));
		}
		// polyline: the nearest of its segments
		List<LonLat> line = Arrays.asList(s, e, new LonLat(139.01, 35.01));
		// t lies 0.002° east of the vertical segment and nearer to it than to the horizontal one,
		// so its foot is (139.01, 35.006).
		LonLat t = new LonLat(139.012, 35.006);
		assertPoint(139.01, 35.006, mm.getNearestPoint(line, t));
		assertEquals(DistanceUtils.distance(t, new LonLat(139.01, 35.006)), mm.getDistance(line, t), 1e-6);
	}
}
