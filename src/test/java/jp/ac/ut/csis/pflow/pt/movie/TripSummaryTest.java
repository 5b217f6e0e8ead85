/*
 * Runs TripSummary.main on two input folders built by PFlowFixtures and checks the sub-trip and
 * trip summary CSVs it writes into the output folder. The two assertion helpers are static and
 * package-visible, so another test can check the same files. Speeds are distance over duration,
 * given both in m/s and in km/h. sorted keeps the header first so that row order does not matter.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeOnePointCase;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeSpeedCase;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TripSummaryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSplitsSubtripsAndTripsByZeroDistance() throws Exception {
		File out = tmp.newFolder("out");
		TripSummary.main(new String[] { writeSpeedCase(tmp.newFolder("in")).getPath(), out.getPath() });
		assertSummaries(out);
	}

	@Test
	public void mainSummarisesAOnePointSubtrip() throws Exception {
		File out = tmp.newFolder("out");
		TripSummary.main(new String[] { writeOnePointCase(tmp.newFolder("in")).getPath(), out.getPath() });
		assertOnePointSummaries(out);
	}

	/** a one-point sub-trip has no distance, no duration and no speed */
	static void assertOnePointSummaries(File out) throws IOException {
		String sub = "pid,tno,sno,trans,dist(m),td(sec),v(m/s),v(km/h)";
		// Zero distance over zero seconds is 0.0/0 in double arithmetic, so both speed columns
		// read NaN.
		assertEquals(Arrays.asList(sub, "1,01,01,17,0.000,0,NaN,NaN"), read(new File(out, "subtrip-summary02.csv")));
		// 9957.794 m over 300 s gives 33.193 m/s, and times 3.6 that is 119.494 km/h.
		assertEquals(Arrays.asList(sub, "1,01,02,17,9957.794,300,33.193,119.494"),
				read(new File(out, "subtrip-summary01.csv")));
		assertEquals(Arrays.asList("pid,tno,dist(m)", "1,01,9957.794"), read(new File(out, "trip-summary01.csv")));
	}

	/** the four files TripSummary.main and PFlow2Mobmap2.mainSummary write for writeSpeedCase */
	static void assertSummaries(File out) throws IOException {
		String sub = "pid,tno,sno,trans,dist(m),td(sec),v(m/s),v(km/h)";
		assertEquals(Arrays.asList(sub, "1,01,01,06,9957.794,300,33.193,119.494",
				"2,01,01,01,905.254,1800,0.503,1.811"), sorted(new File(out, "subtrip-summary01.csv")));
		// A stay (transport 97) has zero distance but 1800 s of duration, so its speed is 0.000
		// rather than NaN.
		assertEquals(Arrays.asList(sub, "1,02,01,97,0.000,1800,0.000,0.000"),
				read(new File(out, "subtrip-summary02.csv")));
		assertEquals(Arrays.asList("pid,tno,dist(m)", "1,01,9957.794", "2,01,905.254"),
				sorted(new File(out, "trip-summary01.csv")));
		assertEquals(Arrays.asList("pid,tno,dist(m)", "1,02,0.000"), read(new File(out, "trip-summary02.csv")));
	}

	/** header first, the rows sorted (files are listed in no fixed order) */
	private static List<String> sorted(File file) throws IOException {
		List<String> lines = read(file);
		// subList is a view, so the sort reorders rows 1..n of lines in place and leaves the
		// header at index 0.
		Collections.sort(lines.subList(1, lines.size()));
		return lines;
	}
}
