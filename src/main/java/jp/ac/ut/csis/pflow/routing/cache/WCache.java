/*
 * Precomputes routes for many origin-destination geohash pairs in parallel and writes them as
 * tab-separated text lines with hex WKB geometry, one file per worker. load reads trips from a
 * CSV, turns both ends into geohashes, drops pairs listed in a second file or already seen in
 * either direction, and deals the rest round-robin into dim sets. main builds one WCache per set
 * and runs them with a shared semaphore limiting how many route at once. Every worker routes from
 * cell centre to cell centre with Dial, drawing connections from one lazily created pool that main
 * closes after runall returns.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import jp.ac.ut.csis.pflow.geom.Geohash;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.Dial;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.text.StrTokenizer;

public class WCache extends ThreadPart {

	private File _outfile;
	private int _t;
	/**
	 * Each entry is "origin<TAB>destination" as built by load.
	 */
	private Set<String> _odset;
	private GeometryFactory _geomf;

	public WCache(Semaphore semaphore, File outfile, Set<String> odset, int t) {
		super(semaphore);

		_outfile = outfile;
		_odset = odset;
		_t = t;

		// SRID 4326 with the default precision model is stamped on every line written.
		_geomf = new GeometryFactory(new PrecisionModel(), 4326);
	}

	public void run() {
		PrintWriter pw = null;
		Connection con = null;

		try {
			// With main's 5 permits, at most five of the ten workers route at a time; the permit
			// is released in finally.
			_semaphore.acquire();
			System.out.println("loop : " + _t);
			pw = new PrintWriter(
				new BufferedWriter(
					new FileWriter(_outfile))
			);

			System.out.println("load nodelist>>>>>");
			con = getPgSQLConnection();
			PgNetworkLoader loader = new PgNetworkLoader();
			Dial dial = new Dial();

			for (String od : _odset) {
				String[] tokens = od.split(DELIM);
				Geohash g0 = new Geohash(tokens[0]);
				Geohash g1 = new Geohash(tokens[1]);

				// standard route
				// geohash center
				LonLat p0 = g0.getCenter();
				LonLat p1 = g1.getCenter();

				// Fixed buffer of 0.012 and no road filter, unlike RouteCache's mesh-width buffer.
				Network network = loader.load(con, p0.getLon(), p0.getLat(), p1.getLon(), p1.getLat(), 0.012, null, false, false);
				List<Route> routes = dial.getRoute(network, p0.getLon(), p0.getLat(), p1.getLon(), p1.getLat());
				List<String> outs = composeLine(g0.getGeohash(), g1.getGeohash(), routes);
				for (String str : outs) {
					pw.println(str);
				}
			}

		} catch (Exception e) {
			// Any exception ends this worker's remaining pairs; lines already printed are kept
			// because the writer is closed in finally.
			System.err.println(e);
		} finally {
			_semaphore.release();
			try {
				if (con != null) con.close();
				if (pw != null) pw.close();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Formats each route of two or more nodes as one line: Dial, origin, destination, null, 0, its
	 * order number from 1, 0, and its hex WKB, in the same field order as RouteCache's insert
	 * columns.
	 */
	public List<String> composeLine(String org, String dst, List<Route> routes) {
		List<String> results = new ArrayList<String>();

		WKBWriter wkb = new WKBWriter();
		int N = 1;
		for (Route route : routes) {
			List<Node> nodes = route.listNodes();
			int size = nodes.size();
			if (size < 2) continue;

			Coordinate[] coords = new Coordinate[size];
			for (int i = 0; i < size; i++) {
				Node node = nodes.get(i);
				coords[i] = new Coordinate(node.getLon(), node.getLat());
			}
			LineString line = _geomf.createLineString(coords);
			String out = String.format("Dial\t%s\t%s\tnull\t0\t%d\t0\t%s",
				org, dst, N++, WKBWriter.toHex(wkb.write(line)));

			results.add(out);
		}
		return results;
	}

	/**
	 * infile2 lists pairs to skip, one tab-joined origin and destination per line; infile is a CSV
	 * with a header row whose columns 5 to 8 hold x0, y0, x1, y1.
	 */
	public static Map<Integer, Set<String>> load(File infile, File infile2, int dim) throws IOException {
		// ignore
		Set<String> regs = new TreeSet<String>();
		BufferedReader br0 = new BufferedReader(new FileReader(infile2));
		String tmp = null;
		while ((tmp = br0.readLine()) != null) {
			regs.add(tmp);
		}
		br0.close();

		Set<String> hash = new TreeSet<String>();

		BufferedReader br = new BufferedReader(new FileReader(infile));
		String line = br.readLine(); // skip
		while ((line = br.readLine()) != null) {
			String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
			System.out.println(tokens[0]);

			double x0 = Double.parseDouble(tokens[5]);
			double y0 = Double.parseDouble(tokens[6]);
			double x1 = Double.parseDouble(tokens[7]);
			double y1 = Double.parseDouble(tokens[8]);

			String h0 = new Geohash(x0, y0).getGeohash();
			String h1 = new Geohash(x1, y1).getGeohash();

			String key0 = h0 + DELIM + h1;
			String key1 = h1 + DELIM + h0;
			// Checking both key orders means A to B and B to A yield one entry, kept in the order
			// first seen.
			if (regs.contains(key0) || regs.contains(key1) || hash.contains(key0) || hash.contains(key1)) {
				continue;
			}
			hash.add(key0);
		}
		br.close();

		// output
		TreeMap<Integer, Set<String>> result = new TreeMap<Integer, Set<String>>();
		// Every index gets a set, even an empty one, so main's lookups for 0..dim-1 never return
		// null.
		for (int i = 0; i < dim; i++) {
			result.put(i, new TreeSet<String>());
		}

		int i = 0;
		// The TreeSet yields keys in sorted order; with dim 10 the 0th, 10th and 20th keys go to
		// set 0.
		for (String h : hash) {
			int n = i % dim;
			result.get(n).add(h);
			i++;
		}
		return result;
	}

	private static String DELIM = "\t";

	private static BasicDataSource PG_DBCP = null;

	// Pgsql connection
	public static final synchronized Connection getPgSQLConnection() {
		// The method is synchronized, so concurrent first calls create only one pool; a failed
		// borrow returns null.
		if (PG_DBCP == null) {
			PG_DBCP = new BasicDataSource();
			PG_DBCP.setDriverClassName("org.postgresql.Driver");
			PG_DBCP.setUsername("postgres");
			PG_DBCP.setPassword("PASSWORD");

			PG_DBCP.setUrl(String.format(
				"jdbc:postgresql" + "://%s:%d/%s?charSet=UTF-8"
				, "localhost", 5432, "drm"));
			PG_DBCP.setMaxActive(100);
		}
		Connection con = null;
		try {
			con = PG_DBCP.getConnection();
		} catch (SQLException exp) {
			exp.printStackTrace();
			con = null;
		}
		return con;
	}

	public static final void closePgSQLConnection() {
		try {
			if (PG_DBCP != null) PG_DBCP.close();
		} catch (SQLException exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Arguments are the trip CSV, the skip-list file and the output directory, which receives
	 * 00.txt to 09.txt.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("start");

		File infile = new File(args[0]);
		File infile2 = new File(args[1]);
		File dir = new File(args[2]);
		int threadnum = 5;
		int dim = 10;
		System.out.println("load config>>>>>");
		Map<Integer, Set<String>> in = load(infile, infile2, dim);

		System.out.println("loop>>>>>");
		Semaphore semaphore = new Semaphore(threadnum);

		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < dim; i++) {
			File file = new File(dir, String.format("%02d.txt", i));
			WCache thread = new WCache(semaphore, file, in.get(i), i);

			threads.add(thread);
		}
		WCache.runall(threads);

		closePgSQLConnection();
		System.out.println("end");
	}
}
