/*
 * Delegates to Dijkstra to collect the routes reachable from a start node within a cost budget,
 * then scores each route. The score is a Gaussian of the angle between the direction to the
 * route's last node and the direction to an optional target node. allocateWeight returns the
 * routes in a map ordered by descending weight. The coordinate overloads first snap points to
 * their nearest network node.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.routing.io.INetworkLoader;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

public class ReachableRoute {

  /**
   * Spread of the Gaussian applied to the angle, in radians; it defaults to π/2.
   */
  private double _sigma;
  private Dijkstra _dijkstra;

  public static final double DEFAULT_SIGMA = Math.PI / 2.0;

  /**
   * compareTo compares the weights in reverse, so Collections.sort orders them from highest to
   * lowest. Because that sort is stable, tied routes keep the order that Dijkstra returned them
   * in.
   */
  private class RouteRatio implements Comparable<RouteRatio> {
	private Route __route;
	private Double __weight;
	
	private RouteRatio(Route route, Double weight) {
		__route = route;
		__weight = weight;
	}

	private Route getRoute() {
		return __route;
	}
	
	private Double getWeight() {
		return __weight;
	}

	@Override
	public int compareTo(RouteRatio obj) {
		Double d1 = this.__weight;
		Double d2 = obj.getWeight();
		return d2.compareTo(d1);
	}
}

  /**
   * Demo that loads a network, scores the routes reachable within cost 1000 from one point toward
   * another, and prints each route as a WKT LINESTRING.
   */
  public static void main(String[] args){
    long t0   = System.currentTimeMillis();
    INetworkLoader loader = new PgNetworkLoader("postgres","PG_PASSWORD","DBNAME","dhaka_exroad_link");

    Network network	= loader.load(90.22169,24.04461,90.60793,23.55466,0,false);
    long t1	= System.currentTimeMillis();
    System.out.println("load time(sec) :: "+(double)(t1-t0)/1000.0);


    long t2 = System.currentTimeMillis();
    ReachableRoute logic = new ReachableRoute();
    Map<Route, Double> routes   = logic.getWeightedRoutes(network,90.39322893,23.7498236, 
      90.39278,23.74801,
      1000);
    long t3 = System.currentTimeMillis();
    System.out.println("\t"+routes.size()+"\tsearch :: "+(t3-t2)/1000.0);

    System.out.println("id\tcost\twkt");

    int i = 1;
    for (Map.Entry<Route, Double> entry : routes.entrySet()) {
	Route route = entry.getKey();
	Double ratio = entry.getValue();
        StringBuffer buffer = new StringBuffer();
        for( Node node : route.listNodes() ){
          buffer.append(","+node.getLon()+" "+node.getLat());
        }
        System.out.printf("%d\t%f\tLINESTRING(%s)\n",i++,ratio,buffer.substring(1));
    }

  }

  public ReachableRoute() {
      this(DEFAULT_SIGMA);
  }

  public ReachableRoute(double sigma) {
      this._sigma = sigma;
      this._dijkstra = new Dijkstra();
  }

  public Map<Route, Double> getWeightedRoutes(Network network, double x, double y, double cost) {
      Node node = this._dijkstra.getNearestNode(network, x, y);
      return this.getWeightedRoutes(network, node, cost);
  }

  /**
   * With no target node, every route gets the same weight.
   */
  public Map<Route, Double> getWeightedRoutes(Network network, Node node_i, double cost) {
      return this.getWeightedRoutes(network, node_i, null, cost);
  }

  public Map<Route, Double> getWeightedRoutes(Network network, double xi, double yi, double xj, double yj, double cost) {
      Node node_i = this._dijkstra.getNearestNode(network, xi, yi);
      Node node_j = this._dijkstra.getNearestNode(network, xj, yj);
      return this.getWeightedRoutes(network, node_i, node_j, cost);
  }

  /**
   *
   * @param network ネットワーク
   * @param node_i 開始ノード
   * @param node_j 開始ノードーの方向 
   * @param cost 走行可能コスト
   * @return 集合
   */
  public Map<Route, Double> getWeightedRoutes(Network network, Node node_i, Node node_j, double cost) {
      List<Route> routes = this.getReachableRoutes(network, node_i, cost);
      return this.allocateWeight(routes, node_i, node_j);
  }

  public Map<Route, Double> allocateWeight(List<Route> routes, Node node) {
      return this.allocateWeight(routes, node, null);
  }

  /**
   * iからjに移動するとき、既存の経路のどれかに近ければ（重みが大きければ）、経路割り当ての際に有利とする
   * @param routes 経路リスト
   * @param node_i 開始ノード
   * @param node_j 開始ノードーの方向
   * @return 重みの降順に並べた経路と重み
   */
  public Map<Route, Double> allocateWeight(List<Route> routes, Node node_i, Node node_j) {

      // s2 is the variance; with the default sigma it is about 2.467.
      double s2 = this._sigma * this._sigma;

      // If node_j is null or at node_i, vec_i is (0,0), so the dot product is 0 and crs is π/2 for
      // every route. All weights are then equal, about 0.0344 with the default sigma.
      double[] vec_i = this.getDirectionalVector(node_j, node_i);
      List<RouteRatio> temp = new ArrayList<RouteRatio>();

      for (Route route : routes) {

          Node last   = route.getNode(route.numNodes() - 1);
          // This points from node_i toward the route's last node. vec_i points from node_i toward
          // node_j.
          double[] vec_j  = this.getDirectionalVector(last, node_i);

          // crs is the angle in radians between the two unit vectors; for example (1,0) and (0,1)
          // give a dot product of 0 and an angle of π/2.
          double crs  = Math.acos((vec_i[0] * vec_j[0]) + (vec_i[1] * vec_j[1]) );
          // With the default sigma the factor before exp is about 0.254. An angle of 0 gives
          // 0.254, π/2 gives 0.254·e^-2 ≈ 0.0344, and π gives 0.254·e^-8 ≈ 0.000085.
          double ratio = (1 / Math.sqrt(2 * Math.PI * s2)) * Math.exp(-2 * (crs * crs) / s2);
	  temp.add(new RouteRatio(route, ratio));
      }

      Collections.sort(temp);
      // LinkedHashMap keeps the sorted insertion order, so iterating the result visits the routes
      // from highest to lowest weight.
      Map<Route, Double> result = new LinkedHashMap<Route, Double>();
      for (RouteRatio r : temp) {
	  result.put(r.getRoute(), r.getWeight());
      }
      return result;
  }

  public List<Route> getReachableRoutes(Network network, double x, double y, double cost) {
      return this._dijkstra.getReachableRoutes(network, x, y, cost);
  }

  public List<Route> getReachableRoutes(Network network, Node node, double cost) {
      return this._dijkstra.getReachableRoutes(network, node, cost);
  }

  /**
   * Returns the unit vector pointing from node_j to node_i, or (0,0) if either node is null or
   * both lie at one point.
   */
  protected double[] getDirectionalVector(Node node_i, Node node_j) {
      if (node_i == null || node_j == null) {
          return new double[]{0, 0};
      }

      double vx = node_i.getLon() - node_j.getLon();
      double vy = node_i.getLat() - node_j.getLat();
      double norm = Math.sqrt(vx * vx + vy * vy);
      return norm == 0 ? new double[]{0, 0} : new double[]{ vx / norm, vy / norm };
  }

}
