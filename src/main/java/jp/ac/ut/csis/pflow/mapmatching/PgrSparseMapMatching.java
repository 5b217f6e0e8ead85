/*
 * Matches a sparse sequence of points to a road route with PostGIS and pgRouting over a JDBC
 * connection. extract copies the drmlink rows that meet the buffered bounding box of all points
 * into pgrlink, and it creates an empty pgrtemp with the same columns. runMatching then finds the
 * nearest pgrlink node for each point. It appends the shortest-path links between consecutive
 * distinct nodes to pgrtemp with routing01. Last, it runs one shortest path from the first node to
 * the last over pgrtemp alone and returns its nodes in sequence. The state lives in these
 * fixed-name tables, so the calls must come in that order.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.tools.DBLoader;

import org.postgis.PGgeometry;
import org.postgis.Point;

public class PgrSparseMapMatching {
    /**
     * Every statement built below is both printed to standard output and logged at INFO on this
     * logger.
     */
    private static Logger LOGGER = Logger.getLogger("global");
    public  static final String LINK_TABLE_NAME = "pgrlink";
    public  static final String TEMP_TABLE_NAME = "pgrtemp";

    public PgrSparseMapMatching(){ }


    /**
     * Sample run: prints the points numbered from 1, matches them, prints the route nodes and the
     * elapsed seconds.
     */
    public static void main(String[] args) throws Exception {
        List<LonLat> points = Arrays.asList(
        new LonLat(140.377948,35.780731),
        new LonLat(140.331014,35.787357),
        new LonLat(140.318628,35.775986),
        new LonLat(140.303687,35.755749),
        new LonLat(140.308936,35.749811),
        new LonLat(140.319148,35.759449),
        new LonLat(140.319849,35.775597),
        new LonLat(140.334148,35.765188),
        new LonLat(140.369725,35.755089),
        new LonLat(140.356112,35.745633),
        new LonLat(140.323599,35.739080),
        new LonLat(140.315439,35.731272),
        new LonLat(140.314699,35.706602),
        new LonLat(140.308589,35.693522));

        int i = 1;
        System.out.println("No\tlon\tlat"); for(LonLat p:points) System.out.println((i++) + "\t" + p.getLon() + "\t" + p.getLat());
        // Timing starts before the connection is opened, so the printed seconds include connect
        // time.
        long ts = System.currentTimeMillis();
        Connection           con    = DBLoader.getPgSQLConnection("postgres", "PASSWORD", "pflow_drm");
        List<Node> result = new PgrSparseMapMatching().runMatching(con,points);
        int j = 1;
        System.out.println("No\tlon\tlat"); for(LonLat p:result) System.out.println((j++) + "\t" + p.getLon() + "\t" + p.getLat());
        long te = System.currentTimeMillis();
        System.out.println((te - ts)/1000.0 + " sec");
    }


    /**
     * Returns an empty list when points is empty, when extract fails, or when the first point has
     * no link endpoint within DEFAULT_BUF_SIZE.
     */
    public <T extends LonLat> List<Node> runMatching(Connection con, List<T> points) {
        List<Node> res = new ArrayList<>();

        if( !extract(con,points) ) return res;
        int N = points.size();

        LonLat p0 = points.get(0);
        Node n0 = getNearestNode(con,p0.getLon(),p0.getLat());
        if( n0 == null ) return res;
        String dep = n0.getId();

        // collect route links between consecutive nearest nodes into the temp table
        for( int i = 1; i < N; i+=1 ) {
            LonLat     p1 = points.get(i);
            Node       n1 = getNearestNode(con,p1.getLon(),p1.getLat());
            // Consecutive points with the same nearest node add no leg; for example nodes A, A, B
            // give one routing01 call, A to B. A point with no nearby node makes n1 null, which
            // skips the leg into it and, through n0, the leg out of it.
            if( n0 != null && n1 != null && !n1.equals(n0) ) routing01(con,n0.getId(),n1.getId());
            n0 = n1;
        }

        // The final search sees only the links gathered in pgrtemp, so the route is built from
        // pieces of the leg routes. If the last point has no nearby node, the result is empty.
        return (n0 == null)? res:routing(con,dep,n0.getId());
    }

    public <T extends LonLat> boolean extract(Connection con, List<T> points) {
        if( points == null || points.isEmpty() ) return false;
        // The extremes start at opposite ends of the double range, so the first point sets all
        // four; -Double.MAX_VALUE is used because Double.MIN_VALUE is positive.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1  = -Double.MAX_VALUE;
        for( LonLat p : points ) {
            x0 = Math.min(x0,p.getLon());
            y0 = Math.min(y0,p.getLat());
            x1 = Math.max(x1,p.getLon());
            y1 = Math.max(y1,p.getLat());
        }

        String        sql1 = String.format("drop table if exists %s", LINK_TABLE_NAME);
        // The buffer is five times DEFAULT_BUF_SIZE, applied to a geometry in SRID 4326, so its
        // unit is degrees.
        String        sql2 = String.format("create table %s as (select * from drmlink where st_intersects(the_geom,st_buffer(ST_SetSRID(ST_MakeBox2D(ST_MakePoint(%f,%f),ST_MakePoint(%f,%f)),4326),%f)))", LINK_TABLE_NAME, x0,y0,x1,y1,PgNetworkLoader.DEFAULT_BUF_SIZE*5.0);
        String        sql3 = String.format("drop   table if exists %s", TEMP_TABLE_NAME);
        // "limit 0" copies drmlink's columns with no rows, so routing01 can insert "select *" rows
        // from pgrlink, which has the same columns.
        String        sql4 = String.format("create table %s as (select * from drmlink limit 0)", TEMP_TABLE_NAME);
        String        sql5 = String.format("create index idx_%s_source on %s using btree(source)", LINK_TABLE_NAME, LINK_TABLE_NAME);
        String        sql6 = String.format("create index idx_%s_target on %s using btree(target)", LINK_TABLE_NAME, LINK_TABLE_NAME);
        String[]        sqls = {sql1,sql2,sql3,sql4,sql5,sql6};

        Statement    stmt = null;

        try {
            // The six statements run in one transaction that commits only after all of them
            // succeed. Autocommit stays off afterwards until routing01 or routing turns it back
            // on.
            con .setAutoCommit(false);
            stmt  = con.createStatement();

            for( String sql : sqls ) {
                System.out.println(sql);
                LOGGER.log(Level.INFO, sql);
                stmt.executeUpdate(sql);
            }

            con .commit();
            return true;
        } catch( SQLException exp ) {
            exp.printStackTrace();
            return false;
        } finally {
            try {
                if( stmt != null ) stmt.close();
            } catch( SQLException exp ) {
        exp.printStackTrace();
        return false;
            }
        }
    }



    /**
     * Inserts into pgrtemp the pgrlink rows whose gid is on the undirected shortest path between
     * the two node ids, with length as the cost both ways. When no path exists, zero rows are
     * inserted.
     */
    public boolean routing01(Connection con, String depnode, String arrnode) {
        String        sql = String.format("insert into %s (select * from %s where gid in (select id2 from  pgr_dijkstra('select gid as id,source::int4,target::int4,length::float8 as cost,length::float8 as reverse_cost from %s',%s,%s,false, false)))", TEMP_TABLE_NAME,LINK_TABLE_NAME, LINK_TABLE_NAME, depnode, arrnode);
        System.out.println(sql);
        LOGGER.log(Level.INFO, sql);
        Statement    stmt = null;

        try {
            con .setAutoCommit(true);
            stmt  = con.createStatement();
            // executeUpdate returns a row count of zero or more, so every completed insert reports
            // true, including an empty one.
            return stmt.executeUpdate(sql) >= 0;
        } catch( SQLException exp ) {
        exp.printStackTrace();
        return false;
        } finally {
            try {
                if( stmt != null ) stmt.close();
            } catch( SQLException exp ) {
                exp.printStackTrace();
            }
        }
    }



    /**
     * Runs the same undirected search over pgrtemp and returns one Node per step, ordered by seq;
     * it returns null on SQLException.
     */
    public List<Node> routing(Connection con, String depnode, String arrnode) {
        // For each step the case takes the link's start point when the step's node is the link's
        // source, and its end point otherwise, so each node gets its own coordinates.
        String        sql = String.format("select r.seq as seq,r.cost as cost,r.id1 as node,case when r.id1=n.source then st_startpoint(n.the_geom) else st_endpoint(n.the_geom) end as p_geom,case when r.id1=n.source then n.the_geom                else st_reverse(n.the_geom) end as  l_geom from  (select * from pgr_dijkstra('select gid as id,source::int4,target::int4,length::float8 as cost,length::float8 as reverse_cost from %s',%s,%s,false, false)) as r,%s as n where r.id2=n.gid order by r.seq",TEMP_TABLE_NAME,depnode, arrnode, TEMP_TABLE_NAME);
        System.out.println(sql);
        LOGGER.log(Level.INFO, sql);
        Statement    stmt = null;
        ResultSet     res = null ;

        try {
            List<Node> points = new ArrayList<>(); con .setAutoCommit(true);
            stmt  = con.createStatement();
            res   = stmt.executeQuery(sql);
            while( res.next() ) {
                int       n = res.getInt("node");
                // getObject must yield a PGgeometry that wraps a Point; any other type throws
                // ClassCastException, which the SQLException handler does not catch.
                Point     p = Point.class.cast(PGgeometry.class.cast(res.getObject("p_geom")).getGeometry());
                Node node = new Node(String.valueOf(n),p.getX(),p.getY());

                points.add(node);
            }

            return points;
        } catch( SQLException     exp ) {
        exp.printStackTrace();
        return null;
        } finally {
            try {
                if( res  != null ) res .close();
                if( stmt != null ) stmt.close();
            } catch( SQLException exp ) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * Searches pgrlink for link endpoints within DEFAULT_BUF_SIZE of the point, pairing source ids
     * with start points and target ids with end points. It returns the closest one as a Node, or
     * null if none is in range or the query fails.
     */
    public Node getNearestNode(Connection con,double lon, double lat) {
        Node     node = null;
        Statement     stmt = null;
        ResultSet      res = null;

        try {

            String table  = LINK_TABLE_NAME;
            // %f writes six decimal places, so the coordinates in the query are rounded to that
            // precision.
            String point  = String.format("ST_GeomFromText('POINT(%f %f)',4326)", lon, lat);
            String bbox   = String.format("ST_DWithin(%s,the_geom,%f)", point,PgNetworkLoader.DEFAULT_BUF_SIZE);
            String spoint = String.format("st_StartPoint(the_geom)");
            String epoint = String.format("st_EndPoint(the_geom)");

            // union collapses identical rows, such as one node reached by two links at the same
            // distance and point. "order by d limit 1" then keeps only the closest endpoint.
            String     sql    = String.format("select node,d,geom from (") +
                    String.format("  select source as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s",point,spoint,spoint,table,bbox) + "union"                                                                  +
                    String.format("  select target as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s",point,epoint,epoint,table,bbox) + ") as b order by d limit 1";
            System.out.println(sql);
            LOGGER.log(Level.INFO, sql);
            stmt =con.createStatement();
            res  = stmt.executeQuery(sql);

            if( res.next() ) {
                int n = res.getInt("node");
                Point p = Point.class.cast(PGgeometry.class.cast(res.getObject("geom")).getGeometry());

                node  = new Node(String.valueOf(n),p.getX(),p.getY());
            }
        } catch( SQLException     exp ) {
            exp.printStackTrace();
        } finally {
            try {
                if( res != null ) res.close();
                if( stmt != null ) stmt.close();
            } catch( SQLException exp ) {
                exp.printStackTrace();
            }
        }

        return node;
    }
}
