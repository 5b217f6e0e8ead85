/*
 * Checks that DivideRail.main splits midterm records by person. Every record of a person with any
 * route-type-4 record goes to the rail file, and everyone else's goes to the road file, in input
 * order.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.midterm;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DivideRailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSendsEveryPersonWithARailRecordToTheRailFile() throws Exception {
		// Person 1 takes route type 4 only on its second subtrip, yet both of its records go to
		// the rail file.
		String a1 = rec("00000001", 1, 1), a2 = rec("00000001", 2, 4);
		String b1 = rec("00000002", 1, 1), b2 = rec("00000002", 2, 2);
		String c1 = rec("00000003", 1, 4);
		File in = write(tmp.newFile("in.txt"), a1, a2, b1, b2, c1);
		File road = new File(tmp.getRoot(), "road.txt"), rail = new File(tmp.getRoot(), "rail.txt");

		DivideRail.main(new String[] { in.getPath(), road.getPath(), rail.getPath() });

		assertEquals(Arrays.asList(b1, b2), read(road));
		assertEquals(Arrays.asList(a1, a2, c1), read(rail));
	}

	/**
	 * The arguments after the person id are trip 1, the subtrip number, transport 1 and the route
	 * type.
	 */
	private static String rec(String pid, int sno, int routeType) {
		return midterm(pid, 1, sno, 1, routeType, "200810010800", "200810010810", 139.71, 35.681, 139.72, 35.69);
	}
}
