/*
 * Runs VelocityFilter.main on the same two input folders as TripSummaryTest and checks the file of
 * person ids it flags. In the speed case only person 1 is listed: its sub-trip runs at about 119
 * km/h, while person 2 moves at 1.811 km/h. In the one-point case, a sub-trip with NaN speed must
 * not keep person 1 from being flagged for its fast one.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeOnePointCase;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writeSpeedCase;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelocityFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsOnlyPersonsWithASubtripAbove100KmH() throws Exception {
		File out = new File(tmp.getRoot(), "ng.txt");
		VelocityFilter.main(new String[] { writeSpeedCase(tmp.newFolder("in")).getPath(), out.getPath() });
		assertEquals(Collections.singletonList("1"), read(out));
	}

	@Test
	public void mainGoesOnPastAOnePointSubtrip() throws Exception {
		File out = new File(tmp.getRoot(), "ng.txt");
		VelocityFilter.main(new String[] { writeOnePointCase(tmp.newFolder("in")).getPath(), out.getPath() });
		// The NaN speed of the one-point sub-trip neither flags nor ends the scan; the 119.494
		// km/h sub-trip still lists person 1.
		assertEquals(Collections.singletonList("1"), read(out));
	}
}
