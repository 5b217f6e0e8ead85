/*
 * Tests the routing logics Dijkstra, Dial, PenaltyLogic and ReachableRoute on small networks of
 * Nodes and Links that each test builds in code. Each test runs getRoute or getWeightedRoutes and
 * compares the node ids and costs of the returned routes with values worked out by hand. Dial is
 * checked against Dijkstra on a seeded random grid. The penalty and geometry tests build their
 * network with new Network(false, true) and then check alternative routes and the geometry filled
 * in from link lines.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.Test;
import org.postgis.LineString;
import org.postgis.Point;

public class RoutingLogicTest {

	private static Node node(String id, double lon, double lat) {
		return new Node(id, lon, lat);
	}

	/**
	 * Reduces a route to its node ids in walking order, so whole routes can be compared as plain
	 * lists.
	 */
	private static List<String> ids(Route r) {
		List<String> ids = new ArrayList<String>();
		for (Node n : r.listNodes()) ids.add(n.getId());
		return ids;
	}

	/**
	 * Reads the arguments as lon,lat pairs, so line(139.00, 35.00, 139.01, 35.02) gives two
	 * points. The integer division drops an odd trailing value.
	 */
	private static LineString line(double... xy) {
		Point[] pts = new Point[xy.length / 2];
		for (int i = 0; i < pts.length; i++) pts[i] = new Point(xy[2 * i], xy[2 * i + 1]);
		return new LineString(pts);
	}

	/**
	 * The link costs are chosen so that A-B-C-D (1+1+1 = 3) beats the direct link A-D (10), and
	 * D-E costs 5. E-A is built with a true flag, which the test uses as a one-way link from E to
	 * A. F has no links, so no route reaches it. The oneway argument goes to the Network; with
	 * true, the test expects every link to run only from node0 to node1.
	 */
	private static Network chain(boolean oneway) {
		Node a = node("A", 139.00, 35.00), b = node("B", 139.01, 35.00), c = node("C", 139.02, 35.00);
		Node d = node("D", 139.03, 35.00), e = node("E", 139.03, 35.01);
		Network net = new Network(oneway);
		net.addLink(new Link("1", a, d, 10));
		net.addLink(new Link("2", a, b, 1));
		net.addLink(new Link("3", b, c, 1));
		net.addLink(new Link("4", c, d, 1));
		net.addLink(new Link("5", d, e, 5));
		net.addLink(new Link("6", e, a, 1, true));
		net.addNode(node("F", 139.05, 35.05));
		return net;
	}

	@Test
	public void dijkstraFindsLeastCostRouteHonouringOneWayLinks() {
		Network net = chain(false);
		Dijkstra logic = new Dijkstra();
		// TestDijkstra's call: by node ids, one route
		List<Route> routes = logic.getRoute(net, "A", "D", 1);
		assertEquals(1, routes.size());
		assertEquals(Arrays.asList("A", "B", "C", "D"), ids(routes.get(0)));
		assertEquals(3.0, routes.get(0).getCost(), 1e-9);
		// one-way E->A is not used backwards
		Route ae = logic.getRoute(net, "A", "E", 1).get(0);
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), ids(ae));
		// A to E must go round as A-B-C-D-E at 3+5 = 8, because the cost-1 link E-A cannot be
		// walked from A to E.
		assertEquals(8.0, ae.getCost(), 1e-9);
		// In the other direction, the one-way link takes E straight to A.
		assertEquals(Arrays.asList("E", "A"), ids(logic.getRoute(net, "E", "A", 1).get(0)));
		// unreachable, unknown and same node
		assertTrue(logic.getRoute(net, "A", "F", 1).isEmpty());
		// X is never added to the network, so the result is an empty list rather than an
		// exception.
		assertTrue(logic.getRoute(net, net.getNode("A"), node("X", 139.0, 35.0)).isEmpty());
		Route same = logic.getRoute(net, "C", "C", 1).get(0);
		assertEquals(Arrays.asList("C"), ids(same));
		// When the start and end are the same node, the result is a one-node route with cost 0.
		assertEquals(0.0, same.getCost(), 0.0);
		// in a one-way network every link runs node0 -> node1 only
		assertEquals(Arrays.asList("D", "E", "A", "B", "C"), ids(logic.getRoute(chain(true), "D", "C", 1).get(0)));
		// by coordinates: the nearest nodes
		assertEquals(Arrays.asList("B", "C"), ids(logic.getRoute(net, 139.011, 35.001, 139.019, 34.999).get(0)));
	}

	@Test
	public void dialFindsTheSameRoutesAsDijkstra() {
		// The fixed seed makes the grid, its costs and its link directions the same on every run.
		Random rnd = new Random(7);
		Network net = new Network();
		Node[][] grid = new Node[7][7];
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++) {
				// Builds a 7×7 grid with ids "i-j", where neighbouring nodes are 0.01 degrees
				// apart.
				grid[i][j] = node(i + "-" + j, 139 + 0.01 * i, 35 + 0.01 * j);
				// Each node links back to its west (i-1) and south (j-1) neighbour when that
				// neighbour exists, so each grid edge is added exactly once.
				for (Node prev : new Node[] { i > 0 ? grid[i - 1][j] : null, j > 0 ? grid[i][j - 1] : null }) {
					if (prev == null) continue;
					// About one link in six costs 0, so Dial must handle zero-cost links. The
					// others cost between 0.3 and 3.3.
					double cost = rnd.nextInt(6) == 0 ? 0 : 0.3 + 3 * rnd.nextDouble();
					// About one link in four is one-way, and nextBoolean picks its direction. Some
					// targets can therefore be unreachable from some of the starts.
					boolean oneway = rnd.nextInt(4) == 0;
					net.addLink(rnd.nextBoolean() ? new Link(null, prev, grid[i][j], cost, oneway) : new Link(null, grid[i][j], prev, cost, oneway));
				}
			}
		Dijkstra dijkstra = new Dijkstra();
		Dial dial = new Dial();
		int compared = 0;
		for (Node[] row : grid)
			for (Node to : row)
				for (Node from : new Node[] { grid[0][0], grid[3][4], grid[6][1] }) {
					List<Route> r0 = dijkstra.getRoute(net, from, to);
					// WCache's call: by coordinates
					List<Route> r1 = dial.getRoute(net, from.getLon(), from.getLat(), to.getLon(), to.getLat());
					// Both logics must agree on whether a target can be reached at all.
					assertEquals(r0.size(), r1.size());
					if (r0.isEmpty()) continue;
					assertEquals(r0.get(0).getCost(), r1.get(0).getCost(), 1e-9);
					// Not only the cost but the exact node sequence must match.
					assertEquals(ids(r0.get(0)), ids(r1.get(0)));
					compared++;
				}
		// More than 90 of the 147 pairs must have a route, so the comparison cannot pass just
		// because the one-way links cut everything off.
		assertTrue(compared > 90);
		assertEquals("Dial", dial.getName());
	}

	@Test
	public void penaltyLogicGivesDistinctAlternativesWithOwnCosts() {
		// Route costs from A to D: A-B-D is 20, A-C-D is 20.5, A-B-E-D is 10+5+5.6 = 20.6, and the
		// two direct links are 22 and 22.5. Every link has the same id "x".
		Node a = node("A", 139.00, 35.00), b = node("B", 139.01, 35.01), c = node("C", 139.01, 34.99), d = node("D", 139.02, 35.00);
		Node e = node("E", 139.015, 35.015);
		Network net = new Network(false, true);
		net.addLink(new Link("x", a, b, 10));
		net.addLink(new Link("x", b, d, 10));
		net.addLink(new Link("x", a, c, 10.5));
		net.addLink(new Link("x", c, d, 10));
		net.addLink(new Link("x", b, e, 5));
		net.addLink(new Link("x", e, d, 5.6));
		// two parallel links A-D with the same id; the second one bends through (139.01,35.02)
		Link p1 = new Link("x", a, d, 22);
		Link p2 = new Link("x", a, d, 22.5, false, line(139.00, 35.00, 139.01, 35.02, 139.02, 35.00));
		net.addLink(p1);
		net.addLink(p2);
		PenaltyLogic logic = new PenaltyLogic();
		// Seven routes are asked for, but only five distinct ones come back.
		List<Route> routes = logic.getRoute(net, 139.0, 35.0, 139.02, 35.0, 7);
		assertEquals(5, routes.size());
		assertEquals(Arrays.asList("A", "B", "D"), ids(routes.get(0)));
		assertEquals(Arrays.asList("A", "C", "D"), ids(routes.get(1)));
		// A-B was penalised twice before A-B-E-D came up: the route keeps the links' own costs
		assertEquals(Arrays.asList("A", "B", "E", "D"), ids(routes.get(2)));
		assertEquals(Arrays.asList("A", "D"), ids(routes.get(3)));
		assertEquals(Arrays.asList("A", "D"), ids(routes.get(4)));
		// The expected costs are the plain sums of the links' own costs, in the order the routes
		// were found.
		double[] costs = { 20, 20.5, 20.6, 22, 22.5 };
		for (int i = 0; i < 5; i++) assertEquals(costs[i], routes.get(i).getCost(), 1e-9);
		// the geometry of the link actually taken (p2), cost unchanged
		Route filled = logic.fillRouteGeometry(net, routes.get(4));
		// The route has three nodes because p2's line has three points. The middle node, at
		// latitude 35.02, comes from p2, not from p1, which has no line.
		assertEquals(3, filled.numNodes());
		assertEquals(35.02, filled.getNode(1).getLat(), 1e-12);
		assertEquals(22.5, filled.getCost(), 1e-9);
		// the penalties stay out of the network and the logic: the same again, and the least-cost route
		assertEquals(22.0, p1.getCost(), 0.0);
		assertEquals(3, logic.getRoute(net, a, d).size()); // 5 searches
		// A new Dijkstra still finds A-B-D at cost 20, so no penalty was left behind on the
		// network.
		assertEquals(20.0, new Dijkstra().getRoute(net, a, d).get(0).getCost(), 1e-9);
		// Z is not in the network, so the result is empty.
		assertTrue(logic.getRoute(net, a, node("Z", 0, 0)).isEmpty());
	}

	@Test
	public void fillRouteGeometryWalksReversedLinksBackwards() {
		// Link 1 is stored from A to B, and link 2 from C to B. A route from A to C must therefore
		// walk link 2 against its stored direction.
		Node a = node("A", 139.00, 35.00), b = node("B", 139.02, 35.00), c = node("C", 139.03, 35.01);
		Network net = new Network(false, true);
		net.addLink(new Link("1", a, b, 5, false, line(139.00, 35.00, 139.005, 35.001, 139.015, 35.001, 139.02, 35.00)));
		net.addLink(new Link("2", c, b, 7, false, line(139.03, 35.01, 139.03, 35.005, 139.025, 35.00, 139.02, 35.00)));
		Dijkstra logic = new Dijkstra();
		Route route = logic.getRoute(net, a, c).get(0);
		Route filled = logic.fillRouteGeometry(net, route);
		// Link 1's four points come first, then link 2's points reversed from B to C. The shared
		// point B appears only once, giving 4+4-1 = 7 nodes.
		double[][] expected = { { 139.00, 35.00 }, { 139.005, 35.001 }, { 139.015, 35.001 }, { 139.02, 35.00 }, { 139.025, 35.00 }, { 139.03, 35.005 }, { 139.03, 35.01 } };
		assertEquals(expected.length, filled.numNodes());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], filled.getNode(i).getLon(), 1e-12);
			assertEquals(expected[i][1], filled.getNode(i).getLat(), 1e-12);
		}
		// The route's end nodes and its joint node are the network's own Node objects. Only the
		// nodes in between come from line points.
		assertSame(a, filled.getNode(0));
		assertSame(b, filled.getNode(3));
		assertSame(c, filled.getNode(6));
		// The total cost is 5 + 7 = 12, the same as the cost of the route before its geometry was
		// filled.
		assertEquals(12.0, filled.getCost(), 1e-9);
	}

	@Test
	public void reachableRoutesCoverTheTreeWithinTheLimit() {
		// Cheapest costs from S: E1 100, E2 200, E1b 220, N1 100, N2 250 (reached through N1,
		// because through E2 it would be 300) and W 300. W is over the limit of 250, so it is left
		// out of the tree.
		Node s = node("S", 139.00, 35.00), w = node("W", 138.99, 35.00);
		Node e1 = node("E1", 139.01, 35.00), e2 = node("E2", 139.02, 35.00), e1b = node("E1b", 139.01, 34.99);
		Node n1 = node("N1", 139.00, 35.01), n2 = node("N2", 139.00, 35.02);
		Network net = new Network();
		net.addLink(new Link("1", s, e1, 100));
		net.addLink(new Link("2", e1, e2, 100));
		net.addLink(new Link("3", e1, e1b, 120));
		net.addLink(new Link("4", s, n1, 100));
		net.addLink(new Link("5", n1, n2, 150));
		net.addLink(new Link("6", s, w, 300));
		net.addLink(new Link("7", n2, e2, 100));
		// heading from S towards E2: routes heading east weigh most
		Map<Route, Double> routes = new ReachableRoute().getWeightedRoutes(net, 139.0001, 35.0, 139.02, 35.0, 250);
		List<String> ends = new ArrayList<String>();
		Set<String> covered = new HashSet<String>();
		for (Route r : routes.keySet()) {
			ends.add(r.getNode(r.numNodes() - 1).getId());
			covered.addAll(ids(r));
			assertTrue(r.getCost() <= 250);
		}
		// The routes end at the leaves of the tree within 250. They are expected in map iteration
		// order, E2 first.
		assertEquals(Arrays.asList("E2", "E1b", "N2"), ends);
		assertEquals(new HashSet<String>(Arrays.asList("S", "E1", "E2", "E1b", "N1", "N2")), covered);
		List<Double> weights = new ArrayList<Double>(routes.values());
		// The route to E2 points straight at the heading, and its weight is 1/(sqrt(2π)·π/2),
		// about 0.254.
		assertEquals(1 / (Math.sqrt(2 * Math.PI) * Math.PI / 2), weights.get(0), 1e-9);
		// The weights after the first must strictly decrease.
		assertTrue(weights.get(1) > weights.get(2));
		// a heading point at the start node gives no direction: every route weighs the same
		for (double weight : new ReachableRoute().getWeightedRoutes(net, 139.0001, 35.0, 139.0, 35.0, 250).values()) {
			// Every weight is exp(-2) times the straight-ahead weight, about 0.0344.
			assertEquals(Math.exp(-2) / (Math.sqrt(2 * Math.PI) * Math.PI / 2), weight, 1e-9);
		}
	}
}
