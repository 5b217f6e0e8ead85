/*
 * Tests WCache, which reads an origin-destination CSV and turns each end into a geohash cell. It
 * drops pairs listed in a known file, in either direction, and deals the new pairs into numbered
 * sets. It writes Dial routes as tab-separated rows with hex WKB geometry. load and composeLine
 * are tested on small files and an in-memory network. main runs against the drm test database, and
 * once with an output folder that does not exist.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import static jp.ac.ut.csis.pflow.DbTestSupport.lat;
import static jp.ac.ut.csis.pflow.DbTestSupport.lon;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.geom.Geohash;
import jp.ac.ut.csis.pflow.routing.logic.Dial;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;

public class WCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String gh(double lon, double lat) {
		return new Geohash(lon, lat).getGeohash();
	}

	private File write(String name, String... lines) throws Exception {
		// Writes the lines in UTF-8, one per line, into a new file in the temporary folder.
		File f = tmp.newFile(name);
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return f;
	}

	@Test
	public void loadKeepsEachNewCellPairOnceAndDealsThemRoundRobin() throws Exception {
		String h1 = gh(139.70, 35.60), h2 = gh(139.80, 35.70), h3 = gh(139.90, 35.80), h4 = gh(140.00, 35.90);
		File csv = write("od.csv", "id,a,b,c,d,x0,y0,x1,y1",
				"1,,,,,139.70,35.60,139.80,35.70",
				"2,,,,,139.80,35.70,139.70,35.60", // the same pair reversed
				"3,,,,,139.90,35.80,140.00,35.90", // known (reversed)
				"4,,,,,139.70,35.60,140.00,35.90",
				"5,,,,,139.90,35.80,139.80,35.70");
		// The known file holds h4 then h3, the reverse of row 3's h3→h4, so a known pair matches
		// in either direction.
		File known = write("known.txt", h4 + "\t" + h3);
		// The new pairs are dealt into 2 sets.
		Map<Integer, Set<String>> sets = WCache.load(csv, known, 2);
		// The kept keys come from rows 1, 4 and 5: row 2 is row 1 reversed and row 3 is known. In
		// sorted order, the first and third keys are expected in set 0 and the second in set 1.
		List<String> keys = new ArrayList<String>(new TreeSet<String>(Arrays.asList(h1 + "\t" + h2, h1 + "\t" + h4, h3 + "\t" + h2)));
		assertEquals(new TreeSet<String>(Arrays.asList(keys.get(0), keys.get(2))), sets.get(0));
		assertEquals(new TreeSet<String>(Arrays.asList(keys.get(1))), sets.get(1));
	}

	@Test
	public void composeLineWritesDialRoutesAsHexWkbRows() throws Exception {
		Node a = new Node("1", 139.70, 35.60), b = new Node("2", 139.71, 35.61), c = new Node("3", 139.72, 35.60);
		Network net = new Network();
		net.addLink(new Link("1", a, b));
		net.addLink(new Link("2", b, c));
		// A direct a–c link with an explicit cost of 5000. The coordinates checked below show that
		// the first route goes through b instead.
		net.addLink(new Link("3", a, c, 5000));
		// as WCache.run does: Dial between the cell centres' nearest nodes
		List<Route> routes = new ArrayList<Route>(new Dial().getRoute(net, 139.7001, 35.6001, 139.7199, 35.6001));
		Route single = new Route();
		single.add(a, 0);
		// A one-node route and a duplicate of the first route are added after the Dial results.
		routes.add(single);
		routes.add(routes.get(0));
		WCache w = new WCache(null, null, null, 0);
		List<String> lines = w.composeLine("org", "dst", routes);
		assertEquals(2, lines.size()); // the one-node route is left out and takes no number
		String[] cols = lines.get(1).split("\t");
		// Column 5 is the route number. The duplicate is written again as number 2, because the
		// one-node route before it took no number.
		assertEquals(Arrays.asList("Dial", "org", "dst", "null", "0", "2", "0"), Arrays.asList(cols).subList(0, 7));
		Geometry line = new WKBReader().read(WKBReader.hexToBytes(cols[7]));
		Coordinate[] cs = line.getCoordinates();
		// Three coordinates, a, b and c, so the route takes the two links through b.
		assertEquals(3, cs.length);
		assertEquals(new Coordinate(139.71, 35.61), cs[1]);
		assertEquals(new Coordinate(139.72, 35.60), cs[2]);
	}

	/**
	 * main (DB drm, data2003.drmallroad) writes each new cell pair of its CSV once, as Dial route
	 * rows between the cells' centres, into one of 00.txt..09.txt; a known pair is left out.
	 * (main runs once per JVM: its closed pool cannot be reopened.)
	 */
	@Test
	public void mainWritesRouteCacheRowsForNewPairs() throws Exception {
		DbTestSupport.load(DbTestSupport.connect("drm")).close();
		// Row 2 reverses row 1 and row 3 is the known pair, so only 11→33 should be written.
		File csv = write("od.csv", "header", od(1, 11, 33), od(2, 33, 11), od(3, 12, 23));
		File known = write("known.txt", gh(lon(12), lat(12)) + "\t" + gh(lon(23), lat(23)));
		File out = tmp.newFolder("out");
		WCache.main(new String[] { csv.getPath(), known.getPath(), out.getPath() });
		List<String> rows = new ArrayList<String>();
		// The ten output files are read together, since the test does not rely on which file
		// receives the row.
		for (int i = 0; i < 10; i++)
			rows.addAll(Files.readAllLines(new File(out, String.format("%02d.txt", i)).toPath()));
		assertEquals(1, rows.size());
		String[] cols = rows.get(0).split("\t");
		// Route number 1: a single route between the two cell centres.
		assertEquals(Arrays.asList("Dial", gh(lon(11), lat(11)), gh(lon(33), lat(33)), "null", "0", "1", "0"),
				Arrays.asList(cols).subList(0, 7));
		Coordinate[] cs = new WKBReader().read(WKBReader.hexToBytes(cols[7])).getCoordinates();
		assertEquals(Arrays.asList(new Coordinate(139.7, 35.7), new Coordinate(139.705, 35.705),
				new Coordinate(139.71, 35.71)), Arrays.asList(cs)); // nodes 11, 22, 33
	}

	/** A worker that fails (no output folder) gives its permit back, so main still ends. */
	@Test(timeout = 10000)
	public void mainEndsWhenWorkersFail() throws Exception {
		File csv = write("od.csv", "header", od(1, 11, 33));
		File known = write("known.txt");
		// Output folder "none" is never created, so the workers fail. The 10 s timeout turns a
		// hang into a test failure.
		WCache.main(new String[] { csv.getPath(), known.getPath(), new File(tmp.getRoot(), "none").getPath() });
	}

	private static String od(int id, int dep, int arr) {
		// An OD row as load reads it: id, four empty columns, then the origin and destination
		// lon/lat of the given test nodes.
		return id + ",,,,," + lon(dep) + "," + lat(dep) + "," + lon(arr) + "," + lat(arr);
	}
}
