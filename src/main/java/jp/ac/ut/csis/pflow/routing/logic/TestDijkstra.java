/*
 * Loads a road network around a bounding box with a 0.048 buffer, times a Dijkstra search for one
 * route from node "1321" to node "505", and prints each route's cost with its nodes as a WKT
 * LINESTRING.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.util.List;

import jp.ac.ut.csis.pflow.routing.io.INetworkLoader;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.IDBLoader;

public class TestDijkstra {

  public static void main(String[] args){
    long t0=System.currentTimeMillis();
    INetworkLoader loader  = new PgNetworkLoader(IDBLoader.DB_USER,IDBLoader.DB_PASS,
        IDBLoader.DB_NAME,"dhaka_exroad_link");
    Network network = 
      loader.load(90.42204923550823, 23.836614348474747, 90.2806957644053, 23.853159061120728, 0.048, false);
    long t1=System.currentTimeMillis();
    System.out.println("load time(sec) :: "+(double)(t1-t0)/1000.0);

    // The loop runs once; raising its bound repeats the timed search, with a fresh Dijkstra on
    // each pass.
    for( int j = 0; j < 1; j++ ){
      long t2= System.currentTimeMillis(); 
      Dijkstra logic = new Dijkstra();
      List<Route> routes = 
        logic.getRoute(network, "1321", "505", 1);

      long t3 = System.currentTimeMillis();
      System.out.println(j+"\t"+routes.size()+"\tsearch :: "+(t3-t2)/1000.0);
      System.out.println("id\tcost\twkt");
      for(int i=0;i<routes.size();i++){
        // Builds a comma-separated list of "lon lat" pairs, and substring(1) drops the leading
        // comma. This assumes every route has at least one node.
        StringBuffer buffer = new StringBuffer();
        for( Node node : routes.get(i).listNodes() ){
          buffer.append(","+node.getLon()+" "+node.getLat());
        }
        System.out.printf("%d\t%f\tLINESTRING(%s)\n",i,routes.get(i).getCost(),buffer.substring(1));
      }
    }

  }

}
