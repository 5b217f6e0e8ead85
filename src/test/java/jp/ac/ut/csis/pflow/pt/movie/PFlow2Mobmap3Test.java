/*
 * Writes per-person point files and an id file of true/false flags, runs PFlow2Mobmap3.main and
 * checks the tab-separated subtrip rows. Each row gives distance, duration, speed in m/s and km/h,
 * and the path as a WKT LINESTRING.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeOnePointCase;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writePerson;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PFlow2Mobmap3Test {

	private static final String HEADER = "pid\ttno\tsno\ttrans\tdist(m)\ttd(sec)\tv(m/s)\tv(km/h)\twkt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesRailSubtripsOfFlaggedIdsWithWkt() throws Exception {
		File in = tmp.newFolder("in");
		writePerson(in, "1", csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 17),
				csv("1", 1, 1, "2008-10-01 08:05:00", 139.76, 35.681, 17),
				csv("1", 1, 1, "2008-10-01 08:10:00", 139.82, 35.681, 17),
				csv("1", 1, 2, "2008-10-01 08:10:00", 139.82, 35.681, 1),
				csv("1", 1, 2, "2008-10-01 08:20:00", 139.83, 35.681, 1));
		writePerson(in, "2", csv("2", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 18),
				csv("2", 1, 1, "2008-10-01 08:10:00", 139.82, 35.681, 18));
		File ids = write(tmp.newFile("ids.csv"), "1,true", "2,false");
		File out = new File(tmp.getRoot(), "out.tsv");

		// The arguments are the flag file, the input folder and the output file.
		PFlow2Mobmap3.main(new String[] { ids.getPath(), in.getPath(), out.getPath() });

		// Only person 1 is flagged true, and only its transport-17 subtrip is written. 9957.794 m
		// over 600 s gives 16.596 m/s, and times 3.6 that is 59.747 km/h.
		assertEquals(Arrays.asList(HEADER,
				"1\t01\t01\t17\t9957.794\t600\t16.596\t59.747\t"
						+ "LINESTRING(139.710000 35.681000,139.760000 35.681000,139.820000 35.681000)"), read(out));
	}

	@Test
	public void mainWritesAOnePointRailSubtrip() throws Exception {
		File in = writeOnePointCase(tmp.newFolder("in")), ids = write(tmp.newFile("ids.csv"), "1,true");
		File out = new File(tmp.getRoot(), "out.tsv");

		PFlow2Mobmap3.main(new String[] { ids.getPath(), in.getPath(), out.getPath() });

		// A one-point subtrip gives 0 m, 0 s, NaN speeds and a one-point LINESTRING. The next
		// subtrip covers the same 9957.794 m in 300 s, so 33.193 m/s and 119.494 km/h.
		assertEquals(Arrays.asList(HEADER, "1\t01\t01\t17\t0.000\t0\tNaN\tNaN\tLINESTRING(139.710000 35.681000)",
				"1\t01\t02\t17\t9957.794\t300\t33.193\t119.494\t"
						+ "LINESTRING(139.710000 35.681000,139.820000 35.681000)"), read(out));
	}
}
