/*
 * Runs the PFlow2Mobmap2 entry points on the shared fixture cases. main lists persons whose
 * subtrips exceed 100 km/h, mainSummary writes summaries that TripSummaryTest checks, and main__
 * writes colour-coded points per trip. The one-point case checks that a subtrip with a single
 * point halts neither run.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeOnePointCase;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeSpeedCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PFlow2Mobmap2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsPersonsAbove100KmHWithEverySubtrip() throws Exception {
		File out = new File(tmp.getRoot(), "ng.tsv");
		PFlow2Mobmap2.main(new String[] { writeSpeedCase(tmp.newFolder("in")).getPath(), out.getPath() });
		// Person 1 is listed with all its subtrips, the 0 km/h stay included, because one subtrip
		// reaches 119.494 km/h.
		assertEquals(Arrays.asList("pid\tTNO:SNO:TRANSPORT:VELOCITY", "1\t 1:1:6:119.494 2:1:97:0.000"), read(out));
	}

	@Test
	public void mainSummaryWritesTheFourSummaries() throws Exception {
		File out = tmp.newFolder("out");
		// The input and output are the second and third arguments.
		PFlow2Mobmap2.mainSummary(new String[] { "", writeSpeedCase(tmp.newFolder("in")).getPath(), out.getPath() });
		TripSummaryTest.assertSummaries(out);
	}

	@Test
	public void mainAndMainSummaryGoOnPastAOnePointSubtrip() throws Exception {
		File in = writeOnePointCase(tmp.newFolder("in")), out = new File(tmp.getRoot(), "ng.tsv");
		PFlow2Mobmap2.main(new String[] { in.getPath(), out.getPath() });
		// The single point gives a NaN speed, yet the next subtrip at 119.494 km/h is still
		// reported.
		assertEquals(Arrays.asList("pid\tTNO:SNO:TRANSPORT:VELOCITY", "1\t 1:1:17:NaN 1:2:17:119.494"), read(out));
		out = tmp.newFolder("out");
		PFlow2Mobmap2.mainSummary(new String[] { "", in.getPath(), out.getPath() });
		TripSummaryTest.assertOnePointSummaries(out);
	}

	@Test
	public void mainColoursEachTripByDistanceAndKeepsOnlyEndsOfStillTrips() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		PFlow2Mobmap2.main__(new String[] { "", writeSpeedCase(tmp.newFolder("in")).getPath(), out.getPath() });
		List<String> lines = read(out);
		// Sorting keeps the check independent of the order in which lines are written.
		Collections.sort(lines);
		// 10 km gives hue 2/3 + 0.2/3 (0x6600FF), 0.9 km nearly blue, a still trip blue (0x0000FF)
		assertEquals(Arrays.asList("1,2008-10-01 08:00:00,139.710000,35.681000,6684927",
				"1,2008-10-01 08:05:00,139.820000,35.681000,6684927",
				"1,2008-10-01 09:00:00,139.820000,35.681000,255",
				"1,2008-10-01 09:30:00,139.820000,35.681000,255"), lines.subList(0, 4));
		// Two lines follow person 1's four once sorted; only the first is checked, and not its
		// colour.
		assertEquals(6, lines.size());
		assertTrue(lines.get(4).startsWith("2,2008-10-01 08:00:00,139.710000,35.681000,"));
	}
}
