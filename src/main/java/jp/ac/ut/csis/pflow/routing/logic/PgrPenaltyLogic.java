/*
 * Computes up to a requested number of alternative routes between two coordinates in a PostGIS
 * road network using pgRouting's pgr_dijkstra. After each shortest path is found, the lengths of
 * its links are raised by a penalty so that later searches lean away from it. getRoutes runs the
 * steps in order: extract copies the links near the two points into a scratch table,
 * getNearestNode snaps each point to a link endpoint in that table, and routing searches and
 * penalises that table repeatedly. The table name is fixed, so each extract replaces whatever an
 * earlier call left in it.
 */
package jp.ac.ut.csis.pflow.routing.logic;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBLoader;

import org.postgis.PGgeometry;
import org.postgis.Point;

public class PgrPenaltyLogic {

    /**
     * Scratch table that extract drops and rebuilds, that getNearestNode and routing read, and
     * whose length column routing multiplies in place.
     */
    public static final String TABLE_NAME = "tmptable";

    /**
     * Demo that asks for 10 routes with a 5% penalty between two fixed points, then prints the
     * elapsed seconds and each route's nodes as numbered CSV rows.
     */
    public static void main(String[] args) throws IOException, SQLException {
        long ts = System.currentTimeMillis();

        Connection con = DBLoader.getPgSQLConnection();
        List<Route> routes	=
            new PgrPenaltyLogic().getRoutes(con,139.93749619,35.90184368,139.67700005,35.66336331,0.05,10);
        con.close();

        long t1 = System.currentTimeMillis();
        System.out.println("#get routes"+(double)(t1-ts)/1000.0+"(sec)");
        // getRoutes gives null when extraction fails or either point finds no node, so there is
        // nothing to print.
        if( routes == null ) return;


        int N = 1;
        for( Route r : routes ){
          System.out.println(N++);
          System.out.println("No,Node,lon,lat");
          int i = 1;
          for( Node node : r.listNodes() ){
            System.out.printf("%d,%s,%f,%f\n",i++,node.getId(),node.getLon(),node.getLat());
          }
        }
    }

    public PgrPenaltyLogic() {
    }

    /**
     * Returns null if extract fails or either endpoint has no node within the buffer. Otherwise it
     * returns routing's list, which can hold fewer than num routes if a query fails partway.
     */
    public List<Route> getRoutes(
            Connection con,
            double lon0,
            double lat0,
            double lon1,
            double lat1,
            double ratio,
            int num) {

        List<Route> routes = null;
        if( !extract(con,lon0,lat0,lon1,lat1) )
          return routes;

        String depnode = getNearestNode(con,lon0,lat0);
        String arrnode = getNearestNode(con,lon1,lat1);

        if( depnode==null || arrnode==null )
          return routes;

        routes = routing(con,depnode,arrnode,ratio,num);
        return routes;

    }

    public boolean extract(
            Connection con,
            double lon0,
            double lat0,
            double lon1,
            double lat1) {

        // Normalising the corners lets the two points come in any order; for example
        // (139.94,35.90) and (139.68,35.66) give the box from (139.68,35.66) to (139.94,35.90).
        double x0 = Math.min(lon0,lon1);
        double y0 = Math.min(lat0,lat1);
        double x1 = Math.max(lon0,lon1);
        double y1 = Math.max(lat0,lat1);

        String sql1	= String.format("drop table if exists %s",TABLE_NAME);
        // Keeps every drmlink row whose geometry meets the box grown by DEFAULT_BUF_SIZE. The SRID
        // is 4326, so that buffer is measured in degrees.
        String sql2	=	String.format("create table %s as "+
                "(select * from drmlink where "+
                "st_intersects(the_geom,st_buffer("+
                "ST_SetSRID(ST_MakeBox2D(ST_MakePoint(%f,%f),"+
                "ST_MakePoint(%f,%f)),4326),%f)))",
                TABLE_NAME,
                x0,
                y0,
                x1,
                y1,
                PgNetworkLoader.DEFAULT_BUF_SIZE);

        String sqls[]	= new String[]{sql1,sql2};

        Statement stmt	= null;

        try{	
            try{

              // The drop and the create commit together, so a failed create is rolled back along
              // with the drop.
              con.setAutoCommit(false); //暗黙的コミットを禁止
              stmt = con.createStatement();
              for( String sql : sqls )
                  stmt.executeUpdate(sql);

              con.commit();
              return true;

            }finally{
                if(stmt!=null) stmt.close();
            }
        }catch(SQLException exp){
          // On failure the transaction is rolled back and false is returned, and getRoutes then
          // stops.
          exp.printStackTrace();
          try{
            con.rollback();
          }catch(SQLException e){
            e.printStackTrace();
          }
        }

        return false;
    }

    /**
     * Each of the num passes runs sql to read the current shortest path as a Route, then runs sql2
     * to multiply the length of every link on that path by 1+ratio. With ratio 0.05, a 100-long
     * link becomes 105, and 110.25 if a second path also uses it. Both queries call pgr_dijkstra
     * with directed false, and reverse_cost equals cost.
     */
    public List<Route> routing(
            Connection con,
            String depnode,
            String arrnode,
            double ratio,
            int num) {

        // Joins each path step to its link to get the step node's point: the link's start point
        // when the node is its source, otherwise its end point.
        String sql	= String.format("select r.seq as seq,"+
            "r.cost as cost,"+
            "r.id1 as node,"+
            "case when r.id1=n.source then st_startpoint(n.the_geom)"+
            " else st_endpoint(n.the_geom) end as p_geom,"+
            "case when r.id1=n.source then n.the_geom                "+
            "else st_reverse(n.the_geom) end as  l_geom "+
            "from  (select * from pgr_dijkstra("+
            "'select gid as id,source::int4,target::int4,length::float8 as cost,"+
            "length::float8 as reverse_cost from %s',   %s,%s,false, false)) as r,   %s as n"+
            " where r.id2=n.gid order by r.seq",
            TABLE_NAME,
            depnode,
            arrnode,
            TABLE_NAME);

        // Recomputes the same path on the same lengths, so the links it updates are those of the
        // route just read; it must run before the next pass's query.
        String sql2	= String.format("update %s set length=length * %f where gid in "+
            "(select id2 from pgr_dijkstra("+
            "'select gid as id,source::int4,target::int4,length::float8 as cost,"+
            "length::float8 as reverse_cost from %s',   %s,%s,false, false))",
            TABLE_NAME,
            1 + ratio,
            TABLE_NAME,
            depnode,
            arrnode);

        Statement stmt			= null;
        ResultSet res			= null;
        List<Route> routes	= new ArrayList<Route>();
        try{

          // Autocommit is switched back on, undoing extract's setting, so each penalty update
          // commits on its own.
          con.setAutoCommit(true);
          stmt = con.createStatement();
          for( int i = 0; i < num; i++ ){
            res = stmt.executeQuery(sql);
            Route route = new Route();
            while( res.next() ){
              int n 		= res.getInt("node");
              double d	= res.getDouble("cost");
              // Assumes the driver hands p_geom back as a PGgeometry wrapping a Point; its x and y
              // become the node's lon and lat.
              Point p		= Point.class.cast(
                    PGgeometry.class.cast(
                    res.getObject("p_geom")).getGeometry());
              Node node	= new Node(String.valueOf(n),p.getX(),p.getY());
              route.add(node,d);
            }

            res.close();

            stmt.executeUpdate(sql2);
            routes.add(route);

          }

        }catch(SQLException exp){
            // Routes collected before the error are still returned.
            exp.printStackTrace();
        }finally {
          try {
            if(res!=null) res.close();
            if(stmt!=null) stmt.close();
          } catch (SQLException exp) {
            exp.printStackTrace();
          }
        }

        return routes;
    }

    /**
     * Candidates are the start points (source) and end points (target) of links within
     * DEFAULT_BUF_SIZE of the point, and the closest one wins. Returns null if no link lies that
     * near or the query fails.
     */
    public String getNearestNode(Connection con, double lon, double lat) {
        String node			= null;

        Statement stmt	= null;
        ResultSet res		= null;
        try{
          String table	= TABLE_NAME;
          String point	= String.format("ST_GeomFromText('POINT(%f %f)',4326)",lon,lat);
          String bbox		= String.format("ST_DWithin(%s,the_geom,%f)",point,PgNetworkLoader.DEFAULT_BUF_SIZE);
          String spoint	= String.format("st_StartPoint(the_geom)"); 
          String epoint	= String.format("st_EndPoint(the_geom)");
          // The union also drops duplicate node, distance and geometry rows before they are
          // ordered by distance.
          String sql	= String.format("select node,d,geom from (")+
                String.format("  select source as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s",point,spoint,spoint,table,bbox)+
                " union "+
                String.format("  select target as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s",point,epoint,epoint,table,bbox)+
                ") as b order by d limit 1";

          stmt			= con.createStatement();
          res			= stmt.executeQuery(sql);

          if(res.next()){
              int n 			= res.getInt("node");
              node = String.valueOf(n);
          }

        }catch(SQLException exp){
            exp.printStackTrace();
        }finally{
          try {
            if(res!=null) res.close();
            if(stmt!=null) stmt.close();
          } catch (SQLException exp) {
            exp.printStackTrace();
          }
        }

        return node;
    }

}
