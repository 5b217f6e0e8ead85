/*
 * A route built by appending nodes; each add also adds that node's outgoing cost to the running
 * total.
 */
package jp.ac.ut.csis.pflow.routing.res;

import java.util.ArrayList;
import java.util.List;

/**
 * 経路 (ノード列とコスト)
 */
public class Route {

	private List<Node> _nodes;
	private double _cost;

	public Route() {
		_nodes = new ArrayList<Node>();
		// An empty route has cost 0.
		_cost = 0.0d;
	}

	/**
	 * ノードを末尾に追加する
	 * 
	 * @param node
	 *            ノード
	 * @param cost
	 *            そのノードから出るコスト
	 */
	public void add(Node node, double cost) {
		_nodes.add(node);
		_cost += cost;
	}

	public List<Node> listNodes() {
		// Returns the internal list, so changes to it bypass the cost total.
		return _nodes;
	}

	public int numNodes() {
		return _nodes.size();
	}

	public Node getNode(int index) {
		return _nodes.get(index);
	}

	public double getCost() {
		return _cost;
	}
}
