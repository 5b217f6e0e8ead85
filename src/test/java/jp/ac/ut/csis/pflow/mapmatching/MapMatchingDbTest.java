/*
 * Runs sparse, database-backed and simple map matching against a network that setUp loads through
 * FanNetwork.loadWithBentLink, with a fresh connection per test that tearDown closes. Results are
 * compared as node ids, through ids, or as snapped coordinates. Some tests add their own links
 * before matching, and two drive main methods through FanNetwork.run and check the file written or
 * the text it returns.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.FanNetwork;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.res.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The test network (pflowdb, data2003.drmallroad) plus link 201: 33 → 34 (139.715,35.710), bent up to 35.712. */
public class MapMatchingDbTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection _con;

	@Before
	public void setUp() throws Exception {
		_con = FanNetwork.loadWithBentLink();
	}

	@After
	public void tearDown() throws Exception {
		_con.close();
	}

	/**
	 * Casts each result point to Node, so it only suits matchers that return nodes; the text reads
	 * like "[11, 22, 23]".
	 */
	private static String ids(List<LonLat> points) {
		List<String> ids = new ArrayList<String>();
		for (LonLat p : points) ids.add(((Node) p).getId());
		return ids.toString();
	}

	/** Points near 11, 23 and 34: legs 11-22-23 (1100 m) and 23-33-34, then one route over them. */
	@Test
	public void sparseMatchingRoutesThroughTheNearestNodes() throws Exception {
		List<LonLat> points = Arrays.asList(new LonLat(139.7003, 35.6998), new LonLat(139.7098, 35.7051), new LonLat(139.7148, 35.7102));
		assertEquals("[11, 22, 23, 33, 34]", ids(new SparseMapMatching(false).runMatching(_con, points)));
		// With detail on, the path also lists the interior vertex of the bent link 201 as 201_001,
		// between 33 and 34 at the bend's latitude.
		List<LonLat> detailed = new SparseMapMatching(true).runMatching(_con, points);
		assertEquals("[11, 22, 23, 33, 201_001, 34]", ids(detailed));
		assertEquals(35.712, detailed.get(4).getLat(), 1e-9);
		assertEquals("[11, 22, 23, 33, 34]", ids(new SparseMapMatching(new PgRouting()).runMatching2(_con, points)));
		// one point: its nearest node; none near the first point: nothing
		assertEquals("[11]", ids(new SparseMapMatching().runMatching(_con, points.subList(0, 1))));
		// A first point at (140.0, 36.0) has no nearby node, so the whole result is empty even
		// though the second point still lies near node 23.
		assertTrue(new SparseMapMatching().runMatching(_con, Arrays.asList(new LonLat(140.0, 36.0), points.get(1))).isEmpty());
		// each leg loads the area around its own two points: 402 → 404 → 403 runs 0.05° off the line 401-403
		FanNetwork.link(_con, "data2003.drmallroad", 401, 401, 402, 1000, 139.80, 35.70, 139.80, 35.75);
		FanNetwork.link(_con, "data2003.drmallroad", 402, 402, 404, 1000, 139.80, 35.75, 139.85, 35.75);
		FanNetwork.link(_con, "data2003.drmallroad", 403, 404, 403, 1000, 139.85, 35.75, 139.85, 35.70);
		points = Arrays.asList(new LonLat(139.80, 35.70), new LonLat(139.80, 35.75), new LonLat(139.85, 35.70));
		// The leg from 402 to 403 can only be routed through 404, so 404 in the path shows that
		// leg reached it.
		assertEquals("[401, 402, 404, 403]", ids(new SparseMapMatching(false).runMatching(_con, points)));
	}

	@Test
	public void pgMapMatchingSnapsOntoTheLinkGeometry() {
		// No connection is passed in. The first point drops straight onto the bent link at 35.712
		// and the second onto the straight link at 35.700, both keeping their longitude.
		List<LonLat> res = new PgMapMatching(new PgNetworkLoader()).runMatching(Arrays.asList(new LonLat(139.7125, 35.7125), new LonLat(139.7025, 35.7003)));
		assertEquals(2, res.size());
		assertEquals(139.7125, res.get(0).getLon(), 1e-9);
		assertEquals(35.712, res.get(0).getLat(), 1e-9);
		assertEquals(139.7025, res.get(1).getLon(), 1e-9);
		assertEquals(35.700, res.get(1).getLat(), 1e-9);
	}

	@Test
	public void testSimpleMapMatchingMainWritesOriginalAndMatchedPoints() throws Exception {
		File gps = tmp.newFile("gps.csv"), out = new File(tmp.getRoot(), "out.tsv");
		// Rows are numbered from 0 whatever the id column holds, and the time "-" is copied
		// through unchanged. Each point moves in one coordinate only: the first from 35.7003 to
		// 35.700 in latitude, the second from 139.7103 to 139.710 in longitude.
		Files.write(gps.toPath(), "id,time,lon,lat\n1,2012-07-01 10:00:00,139.7025,35.7003\n2,-,139.7103,35.7075\n".getBytes("UTF-8"));
		FanNetwork.run(() -> TestSimpleMapMatching.main(new String[] { gps.getPath(), out.getPath() }));
		assertEquals(Arrays.asList("No\ttime\twkt_org\twkt_res", "0\t2012-07-01 10:00:00\tPOINT(139.702500 35.700300)\tPOINT(139.702500 35.700000)",
				"1\t-\tPOINT(139.710300 35.707500)\tPOINT(139.710000 35.707500)"), Files.readAllLines(out.toPath()));
	}

	/** SparseMapMatching.main's 14 points (Chiba) joined by a chain of links: matched onto itself. */
	@Test
	public void sparseMapMatchingMainFollowsTheChainThroughItsPoints() throws Exception {
		double[] xy = { 140.377948, 35.780731, 140.331014, 35.787357, 140.318628, 35.775986, 140.303687, 35.755749, 140.308936, 35.749811, 140.319148,
				35.759449, 140.319849, 35.775597, 140.334148, 35.765188, 140.369725, 35.755089, 140.356112, 35.745633, 140.323599, 35.738080, 140.315439,
				35.731272, 140.314699, 35.706602, 140.308589, 35.693522 };
		// For 28 coordinates the loop runs i = 0, 2, …, 24. It adds 13 links, 301 to 313, where
		// link k joins point k to point k+1 through nodes 8001 to 8014.
		for (int i = 0; i + 3 < xy.length; i += 2) {
			FanNetwork.link(_con, "data2003.drmallroad", 301 + i / 2, 8001 + i / 2, 8002 + i / 2, 1000, xy[i], xy[i + 1], xy[i + 2], xy[i + 3]);
		}
		// Splitting on the header line gives the text before the first listing, the input listing,
		// and the matched listing followed by the time taken.
		String[] parts = FanNetwork.run(() -> SparseMapMatching.main(new String[0])).split("No\tlon\tlat\\R");
		assertEquals(3, parts.length);
		assertTrue(parts[1], parts[1].startsWith("1\t140.377948\t35.780731") && parts[1].contains("\n14\t140.308589\t35.693522"));
		// the matched path lists the same 14 points, then the time
		assertTrue(parts[2], parts[2].startsWith(parts[1]) && parts[2].substring(parts[1].length()).matches("[\\d.]+ sec\\R"));
	}
}
