package jp.ac.ut.csis.pflow.pt.interpolation;

import static jp.ac.ut.csis.pflow.DbTestSupport.lat;
import static jp.ac.ut.csis.pflow.DbTestSupport.lon;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.midterm;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.DbTestSupport;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main (DBCP pool on pflowdb) on four kinds of records of three people: stays and railway need no
 * routing, local roads (speeds of the transport's mode) and toll roads are routed in detail and
 * interpolated minute by minute; a person with a segment without a route is listed as invalid.
 */
public class RunInterpolationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesEveryValidPersonIncludingTheLastAndListsTheInvalid() throws Exception {
		DbTestSupport.load(DbTestSupport.connect()).close();
		File in = write(tmp.newFile("midterm.txt"),
				midterm("00000001", 1, 1, 97, 3, "200810010800", "200810010802", lon(11), lat(11), lon(11), lat(11)),
				midterm("00000001", 1, 2, 1, 1, "200810010802", "200810010806", lon(11), lat(11), lon(33), lat(33)),
				midterm("00000001", 1, 3, 12, 4, "200810010806", "200810010830", lon(33), lat(33), 139.77, 35.68),
				midterm("00000002", 1, 1, 2, 1, "200810010900", "200810010904", lon(11), lat(11), lon(33), lat(33)),
				midterm("00000003", 2, 1, 6, 2, "200810011000", "200810011004", lon(11), lat(11), lon(33), lat(33)));
		File out = run(in, "RoadQuery08tky");
		// the walk takes local roads 11-12-22-23-33, the car on the toll road the diagonal 11-22-33
		String p1 = "00000001,01,%s,2008-10-01 08:%s,1,08,13101,02,03,10,1,%s";
		assertEquals(Arrays.asList(String.format(p1, "01", "00,139.700000,35.700000", "97"),
				String.format(p1, "01", "01,139.700000,35.700000", "97"),
				String.format(p1, "01", "02,139.700000,35.700000", "97"),
				String.format(p1, "02", "02,139.700000,35.700000", "01"),
				String.format(p1, "02", "03,139.705000,35.700461", "01"),
				String.format(p1, "02", "04,139.705000,35.705000", "01"),
				String.format(p1, "02", "05,139.710000,35.705461", "01"),
				String.format(p1, "02", "06,139.710000,35.710000", "01"),
				String.format(p1, "03", "06,139.710000,35.710000", "12"),
				String.format(p1, "03", "30,139.770000,35.680000", "12")), read(new File(out, "00000001.csv")));
		List<String> p3 = read(new File(out, "00000003.csv"));
		assertEquals("00000003,02,01,2008-10-01 10:01,139.702500,35.702500,1,08,13101,02,03,10,1,06", p3.get(1));
		assertEquals(5, p3.size());
		assertEquals("00000003,02,01,2008-10-01 10:04:00,139.71,35.71,1,08,13101,02,03,10,1,06",
				PFlowData.parseCsv(p3.get(4)).getCsvString());
		// no speed for bicycles (08tky: 2); 11chu's 2 is a walk
		assertEquals(Collections.singletonList("00000002"), read(new File(out, "invalid-pids.csv")));
		assertFalse(new File(out, "00000002.csv").exists());
		out = run(in, "RoadQuery11chu");
		assertEquals(Collections.emptyList(), read(new File(out, "invalid-pids.csv")));
		assertEquals("00000002,01,01,2008-10-01 09:01,139.705000,35.700461,1,08,13101,02,03,10,1,02",
				read(new File(out, "00000002.csv")).get(1));
		assertEquals(3, out.list().length - 1);
	}

	private File run(File in, String cls) throws Exception {
		File out = tmp.newFolder(cls);
		RunInterpolation.main(new String[] { in.getPath(), out.getPath(),
				"jp.ac.ut.csis.pflow.pt.interpolation.roadquery." + cls });
		return out;
	}
}
