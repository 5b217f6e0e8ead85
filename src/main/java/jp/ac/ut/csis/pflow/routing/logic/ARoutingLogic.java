/*
 * Shortest-path search on a Network by Dijkstra's algorithm with lazy deletion. search grows a
 * SearchTree of settled node IDs from a start node, stopping at an arrival node if one is given
 * and never going past a cost limit, and SearchTree.getRoute turns the tree into a Route. The
 * public getRoute methods snap coordinates to the nearest nodes and wrap the result in a list, and
 * fillRouteGeometry expands a found route with its links' shape points. Link costs can be
 * overridden per search through a map, which the queue factory also receives.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

/**
 * 最小コスト経路探索の共通部分
 * <p>
 * ノードはIDで識別する．探索の優先度付きキューはサブクラスが createQueue で差し替える
 * (既定は二分ヒープ)．返す経路は各リンク本来のコストを持つ
 */
public abstract class ARoutingLogic implements IRoutingLogic {

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public Node getNearestNode(Network network, double lon, double lat) {
		// Linear scan over all nodes; ties keep the first node found, and an empty network gives
		// null, which getRoute turns into an empty list.
		Node nearest = null;
		double min = Double.MAX_VALUE;
		for (Node node : network.listNodes()) {
			double d = DistanceUtils.distance(lon, lat, node.getLon(), node.getLat());
			if (nearest == null || d < min) {
				nearest = node;
				min = d;
			}
		}
		return nearest;
	}

	@Override
	public List<Route> getRoute(Network network, double lon0, double lat0, double lon1, double lat1) {
		Node dep = getNearestNode(network, lon0, lat0);
		Node arr = getNearestNode(network, lon1, lat1);
		return getRoute(network, dep, arr);
	}

	/**
	 * 最小コスト経路 (1要素のリスト)．ノードがネットワークに無いか到達できない場合は空のリスト，
	 * 同じノードの場合は1ノードの経路
	 */
	@Override
	public List<Route> getRoute(Network network, Node dep, Node arr) {
		List<Route> routes = new ArrayList<Route>();
		Route route = searchRoute(network, dep, arr, null);
		if (route != null) {
			routes.add(route);
		}
		return routes;
	}

	/**
	 * 経路が通る各リンクの形状点を進行方向順に補った経路 (端点ノードはそのまま，中間点は新しいノード)．
	 * 総コストは変わらない
	 */
	public Route fillRouteGeometry(Network network, Route route) {
		List<Link> links = listLinks(network, route);
		Route result = new Route();
		int size = route.numNodes();
		for (int i = 0; i < size; i++) {
			Node node = route.getNode(i);
			// listLinks gives one entry per node except the last; the last node, or one with no
			// link to the next, is added with cost 0 and no shape points.
			Link link = i < size - 1 ? links.get(i) : null;
			if (link == null) {
				result.add(node, 0.0d);
				continue;
			}
			List<LonLat> points = link.getLineString();
			// Shape points run from node0 to node1, so they are reversed when the route enters the
			// link at node1.
			if (!isSameId(link.getNode0(), node)) {
				// node1 → node0 の向きに通る
				Collections.reverse(points);
			}
			// The link cost sits on the node where the link starts, and the first and last shape
			// points are skipped because they are the end nodes; e.g. shape [A, p, q, B] yields A
			// (link cost), p (0), q (0), then B on the next step.
			result.add(node, link.getCost());
			for (int j = 1; j < points.size() - 1; j++) {
				LonLat p = points.get(j);
				result.add(new Node(null, p.getLon(), p.getLat()), 0.0d);
			}
		}
		return result;
	}

	/**
	 * 探索に使う優先度付きキュー
	 * 
	 * @param network
	 *            ネットワーク
	 * @param costs
	 *            リンクのコストを置き換える表 (null なら各リンクのコスト)
	 */
	protected CostQueue createQueue(Network network, Map<Link, Double> costs) {
		return new HeapQueue();
	}

	/**
	 * 探索に使うリンクのコスト (costs にあればその値)
	 */
	protected static double getCost(Link link, Map<Link, Double> costs) {
		Double cost = costs == null ? null : costs.get(link);
		return cost == null ? link.getCost() : cost;
	}

	/**
	 * dep から arr までの最小コスト経路．無い場合は null
	 */
	protected Route searchRoute(Network network, Node dep, Node arr, Map<Link, Double> costs) {
		// A null node or one whose ID is not in the network gives null; when dep and arr share an
		// ID the root is settled first and the route has that one node.
		if (dep == null || arr == null || !network.hasNode(dep.getId()) || !network.hasNode(arr.getId())) {
			return null;
		}
		return search(network, dep, arr, Double.POSITIVE_INFINITY, costs).getRoute(arr.getId());
	}

	/**
	 * start からの最小コスト木を作る．arr があればそこに達した時点で終わり，無ければコストが limit
	 * 以内のノードを全て探索する
	 */
	protected SearchTree search(Network network, Node start, Node arr, double limit, Map<Link, Double> costs) {
		SearchTree tree = new SearchTree(network, start.getId());
		// labels holds the best known cost per ID and tree.__costs only settled ones; a node is
		// queued again each time its label drops, so one ID can sit in the queue more than once.
		Map<String, Double> labels = new HashMap<String, Double>();
		CostQueue queue = createQueue(network, costs);
		labels.put(start.getId(), 0.0d);
		queue.add(start.getId(), 0.0d);
		while (!queue.isEmpty()) {
			QueueEntry entry = queue.poll();
			String id = entry.__id;
			if (tree.__costs.containsKey(id) || entry.__cost > labels.get(id)) {
				continue; // 確定済みか古い値
			}
			tree.__costs.put(id, entry.__cost);
			if (arr != null && isSameId(id, arr.getId())) {
				break;
			}
			Node node = network.getNode(id);
			for (Link link : network.listOutLinks(node)) {
				// The neighbour is the link's other end, chosen by comparing the current node's ID
				// with node0's.
				Node next = isSameId(link.getNode0(), node) ? link.getNode1() : link.getNode0();
				String nid = next.getId();
				double cost = entry.__cost + getCost(link, costs);
				// Costs above limit are never labelled and so never enter the tree; e.g. with
				// limit 10, a node reached at 8 over a link of cost 3 (total 11) is dropped.
				if (tree.__costs.containsKey(nid) || cost > limit) {
					continue;
				}
				Double label = labels.get(nid);
				if (label == null || cost < label) {
					labels.put(nid, cost);
					tree.__parents.put(nid, id);
					tree.__links.put(nid, link);
					queue.add(nid, cost);
				}
			}
		}
		return tree;
	}

	/**
	 * 経路が通るリンク (次のノードへ向かうリンク，最後のノードは含まない)．探索で得た経路はそのリンク，
	 * それ以外は隣り合うノード間のリンク (無ければ null)
	 */
	protected static List<Link> listLinks(Network network, Route route) {
		// A route built by search carries its own links, so no network lookup is needed.
		if (route instanceof LinkRoute) {
			return ((LinkRoute) route).__links;
		}
		List<Link> links = new ArrayList<Link>();
		for (int i = 0; i < route.numNodes() - 1; i++) {
			links.add(network.getLink(route.getNode(i), route.getNode(i + 1)));
		}
		return links;
	}

	private static boolean isSameId(Node a, Node b) {
		return isSameId(a.getId(), b.getId());
	}

	private static boolean isSameId(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 最小コスト木 (ノードIDごとの確定コスト，親ノード，入るリンク)
	 */
	protected static class SearchTree {
		private Network __network;
		private String __root;
		private Map<String, Double> __costs;
		private Map<String, String> __parents;
		private Map<String, Link> __links;

		private SearchTree(Network network, String root) {
			__network = network;
			__root = root;
			// LinkedHashMap keeps the order in which nodes were settled, which listLeaves returns.
			__costs = new LinkedHashMap<String, Double>();
			__parents = new HashMap<String, String>();
			__links = new HashMap<String, Link>();
		}

		/**
		 * 根から id までの経路．確定していなければ null
		 */
		protected Route getRoute(String id) {
			if (!__costs.containsKey(id)) {
				return null;
			}
			List<String> ids = new ArrayList<String>();
			List<Link> links = new ArrayList<Link>();
			// Follows parent IDs from id back to the root, collecting each node and the link that
			// entered it, then reverses both lists so they run from the root.
			for (String n = id; !isSameId(n, __root); n = __parents.get(n)) {
				ids.add(n);
				links.add(__links.get(n));
			}
			ids.add(__root);
			Collections.reverse(ids);
			Collections.reverse(links);

			LinkRoute route = new LinkRoute(links);
			for (int i = 0; i < ids.size(); i++) {
				// Each node is added with the original cost of the link that leaves it, and the
				// last node with 0.
				route.add(__network.getNode(ids.get(i)), i < links.size() ? links.get(i).getCost() : 0.0d);
			}
			return route;
		}

		/**
		 * 木の葉 (確定した順)．そこから先に確定したノードが無いノード
		 */
		protected List<String> listLeaves() {
			// The parent of every settled non-root node is inner; settled nodes that are nobody's
			// parent are leaves, so a tree holding only the root returns the root.
			Set<String> inner = new HashSet<String>();
			for (String id : __costs.keySet()) {
				if (!isSameId(id, __root)) {
					inner.add(__parents.get(id));
				}
			}
			List<String> leaves = new ArrayList<String>();
			for (String id : __costs.keySet()) {
				if (!inner.contains(id)) {
					leaves.add(id);
				}
			}
			return leaves;
		}
	}

	/**
	 * 通ったリンクを保持する経路
	 */
	private static class LinkRoute extends Route {
		private List<Link> __links;

		private LinkRoute(List<Link> links) {
			__links = links;
		}
	}

	/**
	 * キューの要素 (ノードIDとそこまでのコスト)
	 */
	protected static class QueueEntry implements Comparable<QueueEntry> {
		protected final String __id;
		protected final double __cost;

		protected QueueEntry(String id, double cost) {
			__id = id;
			__cost = cost;
		}

		@Override
		public int compareTo(QueueEntry o) {
			// Orders by cost only, so entries of equal cost come out in no fixed order.
			return Double.compare(__cost, o.__cost);
		}
	}

	/**
	 * コストの小さい順に取り出すキュー
	 */
	protected static interface CostQueue {
		public void add(String id, double cost);

		/**
		 * コスト最小の要素を取り出す
		 */
		public QueueEntry poll();

		public boolean isEmpty();
	}

	/**
	 * 二分ヒープによるキュー
	 */
	private static class HeapQueue implements CostQueue {
		private PriorityQueue<QueueEntry> __heap = new PriorityQueue<QueueEntry>();

		@Override
		public void add(String id, double cost) {
			__heap.add(new QueueEntry(id, cost));
		}

		@Override
		public QueueEntry poll() {
			return __heap.poll();
		}

		@Override
		public boolean isEmpty() {
			return __heap.isEmpty();
		}
	}
}
