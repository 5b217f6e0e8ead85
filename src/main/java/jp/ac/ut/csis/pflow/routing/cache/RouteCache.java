/*
 * Serves road routes between two points from a database table, and computes and saves them when
 * the table has none. getRoute first asks queryCache for rows keyed by the origin and destination
 * geohashes (either direction), the routing logic's name, its penalty ratio, the sorted road-type
 * list and whether geometry was requested. On a miss it loads a network around the two points,
 * routes on it, optionally fills geometry, and passes the result to storeCache. Both methods must
 * build the key text the same way, or stored rows are never matched again.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.Geohash;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.ARoutingLogic;
import jp.ac.ut.csis.pflow.routing.logic.IRoutingLogic;
import jp.ac.ut.csis.pflow.routing.logic.PenaltyLogic;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBLoader;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.postgis.LineString;
import org.postgis.PGgeometry;
import org.postgis.Point;

/*
 * get cache of routing result
 */
public class RouteCache {
	// cache table
	protected static final String CACHE_TABLE = "route_cache";
	// routing logic
	private IRoutingLogic _logic;
	// loader
	private PgNetworkLoader _loader;
	// buffer around the OD for loading the network
	private double _buf;

	/**
	 * Reads the fixed-width trip file named by the first argument and pushes each selected trip
	 * through the cache, printing a running count and the total seconds.
	 */
	public static void main(String[] args) throws Exception {
		File infile = new File(args[0]);

		long ts = System.currentTimeMillis();
		Connection con = DBLoader.getPgSQLConnection("postgres", "PASSWORD", "pflow_drm");
		PgNetworkLoader loader = new PgNetworkLoader("postgres", "PASSWORD", "pflow_drm", "drmlink");
		PenaltyLogic logic = new PenaltyLogic();

		RouteCache cache = new RouteCache(logic, loader);
		BufferedReader br = new BufferedReader(new FileReader(infile));
		String line = null;
		int N = 0;
		while ((line = br.readLine()) != null) {
			int type = Integer.parseInt(line.substring(92, 93));
			if (type != 1) continue;
			// Only type-1 records advance N, and the first 7300 of them are skipped, so routing
			// starts at the 7301st type-1 record.
			if (++N <= 7300) continue;
			// Each record stores latitude before longitude, so the substring offsets are swapped
			// into LonLat's (lon, lat) order.
			LonLat dep = new LonLat(
					Double.parseDouble(line.substring(190, 200)), // lon
					Double.parseDouble(line.substring(180, 189))); // lat
			LonLat arr = new LonLat(
					Double.parseDouble(line.substring(211, 220)), // lon
					Double.parseDouble(line.substring(201, 210)) // lat
					);
			// The returned routes are unused; the call is made so that misses get routed and
			// stored.
			cache.getRoute(con, dep, arr, null, true);
			System.out.println(N);
		}
		br.close();
		System.out.println("count done");
		long te = System.currentTimeMillis();

		System.out.printf("(%d) %f sec", N, (te - ts) / 1000.0);
		con.close();
	}

	/**
	 * The buffer handed to the loader is one third-order mesh's longitude width.
	 */
	public RouteCache(IRoutingLogic logic, PgNetworkLoader loader) {
		_logic = logic;
		_loader = loader;

		//read mesh size
		_buf = Mesh.LNG_WIDTH_MESH3.doubleValue();
	}

	/**
	 * Returns cached routes when any match; otherwise routes on a freshly loaded network, which it
	 * stores in the cache. A null road_types means no road filter; a non-null array is sorted in
	 * place by the lookup.
	 */
	public List<Route> getRoute(Connection con, LonLat dep, LonLat arr, int[] road_types, boolean geom) {
		// queryCache gives an empty list both on no match and on an SQL failure, so either case
		// falls through to routing.
		List<Route> routes = queryCache(con, dep, arr, road_types, geom);
		if (routes == null || routes.isEmpty()) {
			// load network
			Network network = _loader.load(con, dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat(), _buf, road_types, false, geom);

			routes = _logic.getRoute(network, dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat());
			if (geom) {
				List<Route> temp = new ArrayList<Route>(routes.size());
				for (Route r : routes) {
					// This cast requires an ARoutingLogic whenever geom is true; each route is
					// replaced by the filled route returned.
					temp.add(ARoutingLogic.class.cast(_logic).fillRouteGeometry(network, r));
				}
				routes = temp;
			}
			// Failures inside storeCache are only printed, so the computed routes are returned
			// either way; an empty list writes no rows, so the same query routes again next time.
			storeCache(con, dep, arr, road_types, geom, routes);
		}

		return routes;
	}

	/**
	 * Writes one row per route of at least two nodes, all in one transaction (rolled back when an
	 * insert fails), then restores the connection's auto-commit setting.
	 */
	protected void storeCache(Connection con, LonLat dep, LonLat arr, int[] road_types, boolean geom, List<Route> routes) {
		Statement stmt = null;
		boolean auto = true;

		try {
			auto = con.getAutoCommit();
			// Auto-commit is switched off only if it was on, and the finally block restores it
			// only in that case, leaving a caller's own transaction setting as found.
			if (auto) con.setAutoCommit(false);

			// hash
			String org = new Geohash(dep.getLon(), dep.getLat()).getGeohash();
			String dst = new Geohash(arr.getLon(), arr.getLat()).getGeohash();

			stmt = con.createStatement();
			String cls = _logic.getName();
			int no = 1;
			// Non-penalty logics store 0.0; written with two decimals (1.5 becomes '1.50'), the
			// same text queryCache filters on.
			double ratio = _logic instanceof PenaltyLogic
				? PenaltyLogic.class.cast(_logic).getRatio() : 0.0;
			// Without a filter the roads column gets SQL NULL, and queryCache then adds no roads
			// condition at all.
			String roads = "null";
			if (road_types != null) {
				// Sorting makes {3,1,2} and {1,2,3} both store '1,2,3'.
				Arrays.sort(road_types);
				roads = String.format("'%s'", StringUtils.join(ArrayUtils.toObject(road_types), ","));
			}
			int sub = geom ? 1 : 0;

			for (Route route : routes) {
				StringBuffer buf = new StringBuffer();
				List<Node> nodes = route.listNodes();
				// A line needs two points; skipped routes do not consume an odr number, so stored
				// odr values run 1, 2, 3 without gaps.
				if (nodes.size() < 2) continue;
				for (Node node : nodes) {
					// Every point is written as ",lon lat" to six decimals; substring(1) below
					// drops the leading comma.
					buf.append(String.format(",%.06f %.06f", node.getLon(), node.getLat()));
				}
				String geomVal = (buf == null)
					? "null"
					: String.format("ST_GeomFromEWKT('SRID=4326;LINESTRING(%s)')", buf.substring(1));

				String sql = String.format("insert into %s(logic,org,dst,roads,ratio,odr,sub,geom)" + " values('%s','%s','%s',%s,'%.02f',%d,%d,%s)"
					, CACHE_TABLE, cls, org, dst, roads, ratio, no++, sub, geomVal);

				System.out.println("\t" + sql);
				stmt.executeUpdate(sql);
			}
			// All rows of one call commit together, so a partial set never becomes visible.
			con.commit();

		} catch (SQLException exp) {
			exp.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} finally {
			try {
				if (stmt != null) stmt.close();
				if (auto) con.setAutoCommit(true);
			} catch (SQLException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds each matching row's line as a Route of coordinate-only nodes, ordered by gid then
	 * odr. Returns an empty list, never null, on no match or SQL failure; a non-null road_types is
	 * sorted in place.
	 */
	public List<Route> queryCache(Connection con, LonLat dep, LonLat arr, int[] road_types, boolean needGeom) {
		Statement stmt = null;
		ResultSet res = null;

		List<Route> routes = new ArrayList<Route>();
		try {
			List<String> where = new ArrayList<String>();

			// geohash
			String org = new Geohash(dep.getLon(), dep.getLat()).getGeohash();
			// Pairs stored as B to A also satisfy a query from A to B; the rows are reversed
			// below.
			String dst = new Geohash(arr.getLon(), arr.getLat()).getGeohash();
			where.add(String.format("((org='%s' and dst='%s')" + " OR (org='%s' and dst='%s'))", org, dst, dst, org));

			// logic
			String cls = _logic.getName();
			where.add(String.format("logic='%s'", cls));

			// penalty ratio
			double ratio = _logic instanceof PenaltyLogic
				? PenaltyLogic.class.cast(_logic).getRatio() : 0;
			where.add(String.format("ratio='%.02f'", ratio));

			// road types
			if (road_types != null) {
				Arrays.sort(road_types);
				where.add(String.format("roads='%s'", StringUtils.join(ArrayUtils.toObject(road_types), ",")));
			}

			// geom
			where.add(String.format("sub=%d", (needGeom ? 1 : 0)));

			// query
			String sql = String.format("select * from %s where %s order by gid,odr", CACHE_TABLE, StringUtils.join(
				where, " AND "));

			System.out.println("\t" + sql);

			stmt = con.createStatement();
			res = stmt.executeQuery(sql);
			while (res.next()) {
				String rowOrg = res.getString("org");
				// The geom column comes back as a PostGIS PGgeometry wrapping a LineString.
				Object obj = res.getObject("geom");
				LineString geom = LineString.class.cast(
					PGgeometry.class.cast(obj).getGeometry()
				);

				// cached in the opposite direction
				if (!StringUtils.equals(org, rowOrg)) {
					// Reversal makes every returned route run from dep to arr.
					geom = geom.reverse();
				}

				Route route = new Route();
				for (int i = 0, N = geom.numGeoms(); i < N; i++) {
					Point p = geom.getPoint(i);
					route.add(new Node(null, p.getX(), p.getY()), -1);
				}
				routes.add(route);
			}
		} catch (SQLException exp) {
			exp.printStackTrace();
			// A failure midway discards rows already read, so the caller sees the same empty
			// result as a miss.
			routes.clear();

		} finally {
			try {
				// Closing the Statement also closes its ResultSet under JDBC rules.
				if (stmt != null) stmt.close();
			} catch (SQLException exp) {
				exp.printStackTrace();
			}
		}
		return routes;
	}

}
