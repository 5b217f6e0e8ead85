/*
 * Finds a road path between two coordinates using SQL built by the held IPgrQuery. getRoutes snaps
 * each coordinate to the closest network vertex with getNearestNode and then calls pgrDijkstra,
 * which turns each result row into a Route node; pgrDijkstraAsLink reads the same rows as Link
 * objects instead. Both the vertex lookup and the routing call read _query, so it should not
 * change between them, or vertex ids may come from a different table than the graph. Each method
 * closes its own Statement and ResultSet but leaves the Connection open for the caller. SQL errors
 * are printed and give a null node, an empty route or an empty list rather than an exception.
 */
package jp.ac.ut.csis.pflow.routing.pgr;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrTollroadQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrTollroadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBLoader;

import org.postgis.LineString;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class PgRouting {
	/*
	 * 道路クエリ
	 */
	public final static IPgrQuery ALLROAD_V2 = new PgrQuery(IPgrQuery.Version.V2_0);
	public final static IPgrQuery ALLROAD_V1 = new PgrQuery(IPgrQuery.Version.V1_05);
	public final static IPgrQuery TOLLROAD_V2 = new PgrTollroadQuery(IPgrQuery.Version.V2_0);
	public final static IPgrQuery TOLLROAD_V1 = new PgrTollroadQuery(IPgrQuery.Version.V1_05);
	public final static IPgrQuery LOCALROAD_V2 = new PgrLocalRoadQuery(IPgrQuery.Version.V2_0);
	public final static IPgrQuery LOCALROAD_V1 = new PgrLocalRoadQuery(IPgrQuery.Version.V1_05);
	
	/*
	 * 速度付き道路クエリ
	 */
	public final static IPgrQuery TOLLROAD_VEL_V2 = new PgrTollroadVelQuery(IPgrQuery.Version.V2_0);
	public final static IPgrQuery TOLLROAD_VEL_V1 = new PgrTollroadVelQuery(IPgrQuery.Version.V1_05);
	public final static IPgrQuery LOCALROAD_VEL_V2 = new PgrLocalRoadVelQuery(IPgrQuery.Version.V2_0);
	public final static IPgrQuery LOCALROAD_VEL_V1 = new PgrLocalRoadVelQuery(IPgrQuery.Version.V1_05);

	
	/**
	 * Supplies the table names, WHERE conditions and the pgRouting call form for every query this
	 * class runs.
	 */
	private IPgrQuery _query;
	
	/**
	 * @param args コマンドライン引数
	 * @throws IOException
	 * @throws SQLException
	 */
	public static void main(String[] args) throws IOException, SQLException {
		// The timing covers opening the connection as well as both vertex lookups and the routing
		// query.
		long ts = System.currentTimeMillis();
		
		Connection con = DBLoader.getPgSQLConnection();
		
		PgRouting p = new PgRouting(PgRouting.LOCALROAD_V1);
		// Uses the local-road, version-1 query in detailed mode, so the printed nodes are every
		// point of every traversed link.
		List<Route> routes = p.getRoutes(con,139.93749619,35.90184368,139.67700005,35.66336331,true);
		
		con.close();

		long t1 = System.currentTimeMillis();
		System.out.println("#get routes" + ((t1-ts)/1000.0) + "(sec)");
		// getRoutes gives null, not an empty list, when no route was found.
		if(routes == null) return;
		
		int N = 1;
		for(Route r : routes){
			System.out.println(N);
			
			System.out.println("No,Node,lon,lat");
			int i=1;
			for(Node node : r.listNodes()){
				System.out.printf("%d,%s,%f,%f\n",i++,node.getId(),node.getLon(),node.getLat());
			}
		}
	}
	
	/**
	 * コンストラクタ
	 * @param q
	 */
	public PgRouting(IPgrQuery q){
		_query = q;
	}
	
	/**
	 * コンストラクタ
	 */
	public PgRouting(){
		// Defaults to the all-road table with the pgr_dijkstra call form.
		this(ALLROAD_V2);
	}
	
	public IPgrQuery getQuery(){
		return _query;
	}
	public void setQuery(IPgrQuery query){
		_query = query;
	}
	
	/**
	 * 経路情報の取得 簡易版
	 * @param con コネクション
	 * @param lon0 出発点経度
	 * @param lat0 出発点緯度
	 * @param lon1 到着点経度
	 * @param lat1 到着点緯度
	 * @return 候補経路
	 */
	public List<Route> getRoutes(Connection con,double lon0,double lat0,double lon1,double lat1){
		// Non-detailed mode yields one node per traversed vertex.
		return getRoutes(con,lon0,lat0,lon1,lat1,false);
	}

	/**
	 * 経路情報の取得 上級者向け
	 * @param con コネクション
	 * @param lon0 出発点経度
	 * @param lat0 出発点緯度
	 * @param lon1 到着点経度
	 * @param lat1 到着点緯度
	 * @param detailed 詳細経路(trueの場合道路を構成するすべての点を頂点とする経路を取得)
	 * @return 候補経路
	 */
	public List<Route> getRoutes(Connection con,double lon0,double lat0,double lon1,double lat1,boolean detailed){
		List<Route> routes = null;
		
		Node depnode = getNearestNode(con, lon0, lat0);
		Node arrnode = getNearestNode(con, lon1, lat1);
		// Both points snapping to the same vertex counts as no route, for example two nearby
		// points whose closest link endpoint is the same.
		if(depnode == null || arrnode == null || depnode.equals(arrnode))
			return routes;

		Route r = pgrDijkstra(con,depnode,arrnode,detailed);

		// The result holds at most one route, and Arrays.asList makes that list fixed-size.
		if(r.numNodes() != 0)
			routes = Arrays.asList(new Route[]{r});
		
		return routes;
	}
	
	public Route pgrDijkstra(Connection con,Node depnode,Node arrnode){
		return pgrDijkstra(con,depnode,arrnode,false);
	}
	
	public Route pgrDijkstra(Connection con,Node depnode,Node arrnode,boolean detailed){
		Statement stmt = null;
		ResultSet res = null;
		Route route = new Route();
		
		try {
			con.setAutoCommit(true);
			
			String sql = _query.getRoutingQuery(depnode, arrnode);
			stmt = con.createStatement();
			res = stmt.executeQuery(sql);
			while(res.next()){
				int n = res.getInt("node");
				double d = res.getDouble("cost");
				
				// Each row's l_geom is already oriented in travel direction, and every point
				// becomes a node named "link_index" with the row cost split evenly. For example,
				// cost 12.0 on link 57 with 4 points gives nodes 57_000 to 57_003, each carrying
				// 3.0. A link's last point and the next link's first point share coordinates under
				// different ids.
				if(detailed){
					int link = res.getInt("link");
					LineString line = LineString.class.cast(PGgeometry.class.cast(res.getObject("l_geom")).getGeometry());
					int len = line.numPoints();
					for(int i=0;i<len;i++){
						Point p = line.getPoint(i);
						route.add(new Node(String.format("%d_%03d",link,i), p.getX(), p.getY()),d/len);
					}
				}else{
					// p_geom is the vertex where the row's link is entered, so the node carries
					// the cost of the link that leaves it.
					Point p = Point.class.cast(PGgeometry.class.cast(res.getObject("p_geom")).getGeometry());
					Node node = new Node(String.valueOf(n), p.getX(), p.getY());
					route.add(node,d);
				}
			}
			// Rows only describe links leaving a vertex, so the arrival vertex never appears in
			// them. It is appended with zero cost, and only when a path exists, so an empty route
			// stays empty.
			if(route.numNodes() != 0)
				route.add(arrnode, 0.0);
		}catch(SQLException exp){
			// A failure returns an empty route, never a partial path.
			exp.printStackTrace();
			route = new Route();
		}finally{
			try {
				if(res != null)  res.close();
				if(stmt != null) stmt.close();
			} catch (SQLException exp) {
				exp.printStackTrace();
			}
		}
		
		return route;
	}

	/**
	 * リンクのリスト取得
	 * @param con コネクション
	 * @param depnode 開始ノード
	 * @param arrnode 終了ノード
	 * @return リンクのリスト
	 */
	public List<Link> pgrDijkstraAsLink(Connection con,Node depnode,Node arrnode){
		Statement stmt = null;
		ResultSet res = null;
		List<Link> links = new ArrayList<Link>();
		
		try {
			con.setAutoCommit(true);
			
			String sql = _query.getRoutingQuery(depnode, arrnode);
			stmt = con.createStatement();
			res = stmt.executeQuery(sql);
			// Each row gives a vertex and the link leaving it, but a Link needs both ends, so a
			// link is emitted one row late. For example, rows (A, l1, 5) and (B, l2, 3) give
			// Link(l1, A, B, 5) inside the loop and Link(l2, B, arrnode, 3) after it.
			Node n0 = null;
			String link0 = null;
			Double cost0 = null;
			while(res.next()){
				int n = res.getInt("node");
				int l = res.getInt("link");
				double d = res.getDouble("cost");
				Point p = Point.class.cast(PGgeometry.class.cast(res.getObject("p_geom")).getGeometry());
				Node node = new Node(String.valueOf(n), p.getX(), p.getY());
				
				if(n0 != null)
					links.add(new Link(link0,n0,node,cost0));
				
				n0 = node;
				link0 = String.valueOf(l);
				cost0 = d;
			}
			// The last pending link ends at the arrival vertex, which no row names.
			if(n0 != null)
				links.add(new Link(link0,n0,arrnode,cost0));
		}catch(SQLException exp){
			exp.printStackTrace();
			// Links gathered before the error are dropped, so callers get either a whole path or
			// none.
			links.clear();
		}finally{
			try {
				if(res != null)  res.close();
				if(stmt != null) stmt.close();
			} catch (SQLException exp) {
				exp.printStackTrace();
			}
		}
		
		return links;
	}
	
	public Node getNearestNode(Connection con,double lon,double lat){
		Node node = null;
		Statement stmt = null;
		ResultSet res = null;
		try {
			String sql = _query.getNodeQuery(lon, lat);
			stmt = con.createStatement();
			res = stmt.executeQuery(sql);
			
			// The node query is ordered by distance with limit 1, so only the first row matters.
			// No row means no link lies inside the search box, and null is returned.
			if(res.next()){
				int n = res.getInt("node");
				Point p = Point.class.cast(PGgeometry.class.cast(res.getObject("n_geom")).getGeometry());
				node = new Node(String.valueOf(n), p.getX(), p.getY());
			}
		} catch (SQLException exp) {
			exp.printStackTrace();
		} finally{
			try {
				if(res != null) res.close();
				if(stmt != null) stmt.close();
			} catch (SQLException exp) {
				exp.printStackTrace();
			}
		}

		return node;
	}
}
