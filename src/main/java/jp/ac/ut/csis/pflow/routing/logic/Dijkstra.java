/*
 * Finds minimum-cost routes with a binary-heap queue through the inherited search. The overloads
 * turn node IDs or a coordinate into Node objects and pass them on.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

/**
 * ダイクストラ法 (二分ヒープ) による最小コスト経路探索
 */
public class Dijkstra extends ARoutingLogic {

	/**
	 * ノードIDで指定した2ノード間の最小コスト経路 (num によらず1経路)
	 */
	public List<Route> getRoute(Network network, String depId, String arrId, int num) {
		// num is ignored. An unknown ID gives a null node from Network.getNode.
		return getRoute(network, network.getNode(depId), network.getNode(arrId));
	}

	public List<Route> getReachableRoutes(Network network, double lon, double lat, double cost) {
		// The start is the node nearest to (lon, lat).
		return getReachableRoutes(network, getNearestNode(network, lon, lat), cost);
	}

	/**
	 * start からコスト cost 以内で到達できる経路．最小コスト木のうち cost 以内の部分の各葉までの
	 * 最小コスト経路を返すので，cost 以内のノードはどれかの経路に乗る (他に到達できるノードが無ければ
	 * start だけの経路)
	 */
	public List<Route> getReachableRoutes(Network network, Node start, double cost) {
		List<Route> routes = new ArrayList<Route>();
		// A null start, or one not in this network, gives an empty list instead of a search.
		if (start == null || !network.hasNode(start.getId())) {
			return routes;
		}
		// The search is bounded by cost. Each leaf of the resulting tree yields one route from
		// start.
		SearchTree tree = search(network, start, null, cost, null);
		for (String id : tree.listLeaves()) {
			routes.add(tree.getRoute(id));
		}
		return routes;
	}
}
