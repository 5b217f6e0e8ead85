/*
 * Finds up to num alternative routes by link penalties. Each pass runs the minimum-cost search
 * against an IdentityHashMap of raised costs. It then multiplies the cost of every link on the
 * route found by (1 + ratio), so the next pass tends to avoid those links. A route whose link
 * sequence was already found is not returned again.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

/**
 * リンクペナルティ法による複数経路探索 (PgrPenaltyLogic のメモリ上での版)
 * <p>
 * 最小コスト経路を得るたびにその経路のリンクのコストを (1 + ratio) 倍して次を探索する．
 * 割増したコストは自前の表に持ち，ネットワークは変更しない．返す経路は各リンク本来のコストを持つ
 */
public class PenaltyLogic extends ARoutingLogic {

	/** ペナルティ率 (PgrPenaltyLogic.main と同じ値) */
	public static final double DEFAULT_RATIO = 0.05d;

	/** 経路数を指定しない場合の探索回数 */
	public static final int DEFAULT_NUM = 5;

	private double _ratio;

	public PenaltyLogic() {
		// The ratio is fixed at DEFAULT_RATIO; no setter is shown.
		_ratio = DEFAULT_RATIO;
	}

	public double getRatio() {
		return _ratio;
	}

	/**
	 * 最大 DEFAULT_NUM 経路
	 */
	@Override
	public List<Route> getRoute(Network network, Node dep, Node arr) {
		// Tries DEFAULT_NUM = 5 times, so it can return fewer than 5 routes.
		return getRoute(network, dep, arr, DEFAULT_NUM);
	}

	/**
	 * 2点それぞれに最も近いノード間の経路 (最大 num 経路)
	 */
	public List<Route> getRoute(Network network, double lon0, double lat0, double lon1, double lat1, int num) {
		Node dep = getNearestNode(network, lon0, lat0);
		Node arr = getNearestNode(network, lon1, lat1);
		return getRoute(network, dep, arr, num);
	}

	/**
	 * num 回探索し，それまでと異なる経路を返す (到達できなければ空のリスト)
	 */
	private List<Route> getRoute(Network network, Node dep, Node arr, int num) {
		List<Route> routes = new ArrayList<Route>();
		List<List<Link>> found = new ArrayList<List<Link>>();
		// リンクの同一性で引く (リンクIDは一意でない)
		Map<Link, Double> costs = new IdentityHashMap<Link, Double>();
		// Exactly num passes unless the search fails first; num <= 0 returns an empty list.
		for (int i = 0; i < num; i++) {
			Route route = searchRoute(network, dep, arr, costs);
			// A null route means arr cannot be reached, so no later pass can succeed either.
			if (route == null) {
				break;
			}
			List<Link> links = listLinks(network, route);
			// List.equals compares links element by element. Link does not override equals, so
			// this compares the same Link objects in the same order.
			if (!found.contains(links)) {
				found.add(links);
				routes.add(route);
			}
			// A repeated route is penalised too, which pushes the next pass further away from it.
			for (Link link : links) {
				// Penalties compound. For a link of cost 100 and ratio 0.05: 105 after one pass,
				// 110.25 after two.
				costs.put(link, getCost(link, costs) * (1.0d + _ratio));
			}
		}
		return routes;
	}
}
