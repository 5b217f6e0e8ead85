/*
 * Builds a routing Network from a PostGIS link table by composing an SQL where clause from spatial
 * and road-type filters, then turning each returned row into a Link between two Nodes. The
 * interface load methods open a connection from the stored settings, hand it to the
 * Connection-taking overloads and close it afterwards. Those overloads only build the query text;
 * one private reader runs it and leaves the connection open. getNearestNode reads the same table
 * to find the link endpoint closest to a coordinate.
 */
package jp.ac.ut.csis.pflow.routing.io;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.tools.DBLoader;
import jp.ac.ut.csis.pflow.tools.IDBLoader;
import jp.ac.ut.csis.pflow.tools.TextUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.postgis.Geometry;
import org.postgis.LineString;
import org.postgis.MultiLineString;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class PgNetworkLoader extends ANetworkLoader {

    /**
     * Table used by the no-argument constructor; the system property pflow.networkloader.linktable
     * overrides the built-in name.
     */
    public static final String NETWORK_TABLE = System.getProperty("pflow.networkloader.linktable", "data2003.drmallroad");

    private String _pgsqlhost;
    private int _pgsqlport;
    private String _pgsqlid;
    private String _pgsqlpw;
    private String _pgsqldb;
    private String _pgsqlencoding;
    private String _pgsqltable;

    public PgNetworkLoader() {
        this(IDBLoader.DB_USER, IDBLoader.DB_PASS, IDBLoader.DB_NAME, NETWORK_TABLE);
    }

    public PgNetworkLoader(final String pgsqlid, final String pgsqlpw, final String pgsqldb, final String pgsqltable) {
        this(IDBLoader.DB_HOST, IDBLoader.DB_PORT, pgsqlid, pgsqlpw, pgsqldb, IDBLoader.DB_ENCODING, pgsqltable);
    }

    /**
     * The other constructors end here. Values are only stored, and no connection is opened until a
     * load call.
     */
    public PgNetworkLoader(final String pgsqlhost, final int pgsqlport, final String pgsqlid, final String pgsqlpw, final String pgsqldb, final String pgsqlencoding, final String pgsqltable) {
        _pgsqlhost = pgsqlhost;
        _pgsqlport = pgsqlport;
        _pgsqlid = pgsqlid;
        _pgsqlpw = pgsqlpw;
        _pgsqldb = pgsqldb;
        _pgsqlencoding = pgsqlencoding;
        _pgsqltable = pgsqltable;
    }

    public String getTableName() {
        return _pgsqltable;
    }

    @Override
    public Network load(final double x0, final double y0, final double x1, final double y1, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        final double[][] rects = { { x0, y0, x1, y1 } };
        return load(rects, buf, road_types, oneway, needGeom);
    }

    /**
     * Each call opens its own connection and closes it in finally, so the loader holds no
     * connection between calls. A failed connection yields null rather than an empty network.
     */
    @Override
    public Network load(final double[][] rects, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        Connection con = null;
        try {
            con = DBLoader.getPgSQLConnection(_pgsqlhost, _pgsqlport, _pgsqlid, _pgsqlpw, _pgsqldb, _pgsqlencoding);
            if (con == null) {
                return null; // error occurs
            }
            return load(con, rects, buf, road_types, oneway, needGeom);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
    }

    public Network load(final Connection con, final double x0, final double y0, final double x1, final double y1, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        final double[][] rects = { { x0, y0, x1, y1 } };
        return load(con, rects, buf, road_types, oneway, needGeom);
    }

    /**
     * Rectangle terms are OR-ed together, then AND-ed with the self-loop exclusion and the
     * road-type filter. A null rects array drops the spatial filter and reads the whole table.
     */
    public Network load(final Connection con, final double[][] rects, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        // source<>target drops links that start and end at the same node.
        String cond = String.format("where source<>target");
        if (rects != null) {
            final StringBuffer strbuf = new StringBuffer();
            for (final double[] rect : rects) {
                // Short arrays are reported and skipped. If every entry is skipped, or rects is
                // empty, the buffer stays empty and substring(3) below throws
                // StringIndexOutOfBoundsException.
                if (rect.length < 4) {
                    System.err.println("invalid bounds >> {" + TextUtils.toString(rect, ",") + "}");
                    continue;
                }
                // min/max orders the corners so either diagonal works: {140,36,139,35} gives a box
                // from (139,35) to (140,36). The box is tagged SRID 4326 and buffered by buf in
                // its degree units.
                strbuf.append(String.format(" OR st_intersects(the_geom,st_buffer(ST_SetSRID(ST_MakeBox2D(ST_MakePoint(%f,%f),ST_MakePoint(%f,%f)),4326),%f))", Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3]), buf));
            }
            // substring(3) strips the leading " OR" so the first term has no operator in front of
            // it.
            cond += " AND (" + strbuf.substring(3) + ")";
        }
        if (road_types != null && road_types.length > 0) {
            // {1,2,9} becomes "road_type in (1,2,9)"; a null or empty array applies no type
            // filter.
            cond += String.format(" AND road_type in (%s)", StringUtils.join(ArrayUtils.toObject(road_types), ","));
        }
        final String sql = String.format("select gid,source,target,length as cost,the_geom from %s %s", _pgsqltable, cond);
        return load(con, sql, oneway, needGeom);
    }

    /**
     * Selects links within buf of a polyline or a single point instead of rectangles; a null or
     * empty list applies no spatial filter. Points go in as "lon lat" pairs with six decimals from
     * %f, so (139.7,35.6),(139.8,35.7) becomes LINESTRING(139.700000 35.600000,139.800000
     * 35.700000).
     */
    public <T extends LonLat> Network load(final Connection con, final List<T> line, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        String cond = String.format("where source<>target");
        if (line != null && !line.isEmpty()) {
            final StringBuffer strbuf = new StringBuffer();
            for (final T p : line) {
                strbuf.append(String.format(",%f %f", p.getLon(), p.getLat()));
            }

            // A LINESTRING needs at least two points, so a lone point is sent as a POINT.
            if (line.size() > 1) {
                cond += String.format(" AND ST_DWithin(the_geom,ST_GeomFromEWKT('SRID=4326;LINESTRING(%s)'),%f)", strbuf.substring(1), buf);
            } else {
                cond += String.format(" AND ST_DWithin(the_geom,ST_GeomFromEWKT('SRID=4326;POINT(%s)'),%f)", strbuf.substring(1), buf);
            }
        }
        if (road_types != null && road_types.length > 0) {
            cond += String.format(" AND road_type in (%s)", StringUtils.join(ArrayUtils.toObject(road_types), ","));
        }
        final String sql = String.format("select gid,source,target,length as cost,the_geom from %s %s", _pgsqltable, cond);
        return load(con, sql, oneway, needGeom);
    }

    /**
     * Adds one Link per row and reuses a Node already in the network, so links that share a source
     * or target id are joined. The statement and result set are closed here; the connection
     * belongs to the caller. On SQLException the trace is printed and the links read so far are
     * returned.
     */
    private Network load(final Connection con, final String sql, final boolean oneway, final boolean needGeom) {
        final Network network = new Network(oneway, needGeom);
        Statement stmt = null;
        ResultSet res = null;
        try {
            stmt = con.createStatement();
            res = stmt.executeQuery(sql);
            while (res.next()) {
                final int gid = res.getInt("gid");
                final String src = String.valueOf(res.getInt("source"));
                final String tgt = String.valueOf(res.getInt("target"));
                final double cst = res.getDouble("cost");
                final Geometry geom = PGgeometry.class.cast(res.getObject("the_geom")).getGeometry();

                LineString line = null;
                if (geom instanceof LineString) {
                    line = LineString.class.cast(geom);
                } else if (geom instanceof MultiLineString) {
                    // Only the first part of a MultiLineString is used, both for the endpoints and
                    // for the geometry.
                    line = MultiLineString.class.cast(geom).getLine(0);
                }

                // The first and last points give source and target coordinates only for ids not
                // seen before, so a node keeps the position set by the first link that created it.
                final Point p0 = line.getPoint(0);
                final Point p1 = line.getPoint(line.numPoints() - 1);

                final Node n0 = (network.hasNode(src) ? network.getNode(src) : new Node(src, p0.getX(), p0.getY()));
                final Node n1 = (network.hasNode(tgt) ? network.getNode(tgt) : new Node(tgt, p1.getX(), p1.getY()));

                // The link id is the table's gid, and the geometry is attached only when needGeom
                // is set.
                final Link link = (needGeom ? new Link(String.valueOf(gid), n0, n1, cst, oneway, line) : new Link(String.valueOf(gid), n0, n1, cst, oneway));
                network.addLink(link);
            }
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
        return network;
    }

    /**
     * Looks for the nearest link endpoint among links within DEFAULT_BUF_SIZE of (lon, lat),
     * taking start points under source ids and end points under target ids. The results are
     * ordered by ST_Distance in SRID 4326 degree units and cut to one row. Returns null when no
     * link is in range or the query fails.
     */
    public Node getNearestNode(final Connection con, final double lon, final double lat) {
        Node node = null;
        Statement stmt = null;
        ResultSet res = null;
        try {
            final String table = getTableName();
            final String point = String.format("ST_GeomFromText('POINT(%f %f)',4326)", lon, lat);
            final String bbox = String.format("ST_DWithin(%s,the_geom,%f)", point, DEFAULT_BUF_SIZE);
            final String spoint = String.format("st_StartPoint(the_geom)");
            final String epoint = String.format("st_EndPoint(the_geom)");

            String sql = "";
            sql += String.format("select node,d,geom from (");
            sql += String.format("  select source as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s", point, spoint, spoint, table, bbox);
            sql += "union";
            sql += String.format("  select target as node,ST_Distance(%s,%s) as d,%s as geom from %s where %s", point, epoint, epoint, table, bbox);
            sql += ") as b order by d limit 1";

            stmt = con.createStatement();
            res = stmt.executeQuery(sql);
            // "limit 1" allows at most one row.
            if (res.next()) {
                final int n = res.getInt("node");
                final Point p = Point.class.cast(PGgeometry.class.cast(res.getObject("geom")).getGeometry());
                node = new Node(String.valueOf(n), p.getX(), p.getY());
            }
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
        return node;
    }

}
