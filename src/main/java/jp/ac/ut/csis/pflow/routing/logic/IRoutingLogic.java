package jp.ac.ut.csis.pflow.routing.logic;

import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

/**
 * ネットワーク上の経路探索
 */
public interface IRoutingLogic {

	/**
	 * 探索手法の名前 (クラスの単純名．route_cache.logic に記録される)
	 */
	public String getName();

	/**
	 * 指定点に最も近いノード．ノードが無い場合は null
	 */
	public Node getNearestNode(Network network, double lon, double lat);

	/**
	 * 出発ノードから到着ノードまでの経路．到達できない場合は空のリスト
	 */
	public List<Route> getRoute(Network network, Node dep, Node arr);

	/**
	 * 2点それぞれに最も近いノード間の経路
	 */
	public List<Route> getRoute(Network network, double lon0, double lat0, double lon1, double lat1);
}
