package jp.ac.ut.csis.pflow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Links that tests add to a link table after DbTestSupport.load (the next load removes them), and
 * a runner that captures what a main prints.
 */
public final class FanNetwork {

	/** Side offsets (in units of d) of the middle nodes of routes 0..4, the cheapest first. */
	private static final int[] SIDE = { 0, -1, 1, -2, 2 };

	public interface Main {
		void run() throws Exception;
	}

	/** Runs main and returns what it printed to System.out. */
	public static String run(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** The shared test network on pflowdb plus link 201: 33 → 34 (139.715,35.710), bent up to 35.712. */
	public static Connection loadWithBentLink() throws SQLException {
		Connection con = DbTestSupport.load(DbTestSupport.connect());
		link(con, "data2003.drmallroad", 201, 33, 34, 600, 139.710, 35.710, 139.7125, 35.712, 139.715, 35.710);
		return con;
	}

	/** Link gid from node s to node t with the given length through the vertices x0,y0,x1,y1,... */
	public static void link(Connection con, String table, int gid, int s, int t, double len, double... xy) throws SQLException {
		StringBuilder wkt = new StringBuilder();
		for (int i = 0; i < xy.length; i += 2) {
			wkt.append(i == 0 ? "LINESTRING(" : ",").append(xy[i]).append(' ').append(xy[i + 1]);
		}
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
				+ " (gid, source, target, length, road_type, tollroad, the_geom) VALUES (?, ?, ?, ?, 5, 0, ST_GeomFromText(?, 4326))");
		try {
			ps.setInt(1, gid);
			ps.setInt(2, s);
			ps.setInt(3, t);
			ps.setDouble(4, len);
			ps.setString(5, wkt.append(')').toString());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Five two-link routes from node dep (x0,y0) to node arr (x1,y1): route k runs through node
	 * 9100+k, SIDE[k]·d degrees of longitude off the midpoint of dep-arr. Both its links have length
	 * len+10k, so route k is the k-th cheapest and a 5% penalty on it moves the search to the next.
	 * Each link has two vertices between its ends (at 1/3, 2/3), and the second link is stored from
	 * arr to the middle node, so routes run along it backwards.
	 */
	public static void fan(Connection con, String table, int dep, int arr, double x0, double y0, double x1, double y1, double d, double len)
			throws SQLException {
		for (int k = 0; k < 5; k++) {
			double mx = (x0 + x1) / 2 + SIDE[k] * d, my = (y0 + y1) / 2;
			link(con, table, 9200 + 2 * k, dep, 9100 + k, len + 10 * k, x0, y0, x0 + (mx - x0) / 3, y0 + (my - y0) / 3, x0 + (mx - x0) * 2 / 3,
					y0 + (my - y0) * 2 / 3, mx, my);
			link(con, table, 9201 + 2 * k, arr, 9100 + k, len + 10 * k, x1, y1, x1 + (mx - x1) / 3, y1 + (my - y1) / 3, x1 + (mx - x1) * 2 / 3,
					y1 + (my - y1) * 2 / 3, mx, my);
		}
	}
}
