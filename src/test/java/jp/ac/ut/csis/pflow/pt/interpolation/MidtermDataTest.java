/*
 * Builds one fixed-width midterm record with the fixture, parses it and checks each field. It then
 * varies the route-type column and feeds two malformed lines, which parse must reject with null.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.midterm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.junit.Test;

public class MidtermDataTest {

	@Test
	public void parseReadsEveryColumnOfTheLayout() throws Exception {
		// The person id is padded with leading spaces, which getPID drops.
		String line = midterm("    1234", 2, 3, 12, 4, "200810010805", "200810010931", 139.71, 35.681, 139.76543,
				35.7);
		MidtermData d = MidtermData.parse(line);
		assertEquals("1234|02|03|13101", d.getPID() + "|" + d.getTripNo() + "|" + d.getSubTripNo() + "|" + d.getAddress());
		assertEquals("12 3 4 1 8 2 10 1", d.getTransport() + " " + d.getPurpose() + " " + d.getRouteType() + " "
				+ d.getSex() + " " + d.getAge() + " " + d.getWork() + " " + d.getExfactor1() + " " + d.getExfactor2());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		STPoint dep = d.getDepPoint(), arr = d.getArrPoint();
		assertEquals("2008-10-01 08:05 2008-10-01 09:31", sdf.format(dep.getTimeStamp()) + " " + sdf.format(arr.getTimeStamp()));
		assertEquals("139.71 35.681 139.76543 35.7", dep.getLon() + " " + dep.getLat() + " " + arr.getLon() + " " + arr.getLat());

		// route type 1 local road, 2 toll road, 3 stay, 4 railway
		String flags = "";
		for (int type = 1; type <= 4; type++) {
			// Character 92 holds the route type, so only the flags change between runs.
			d = MidtermData.parse(line.substring(0, 92) + type + line.substring(93));
			flags += (d.useTollroad() ? "T" : "-") + (d.isStay() ? "S" : "-") + (d.useRailway() ? "R" : "-") + " ";
		}
		assertEquals("--- T-- -S- --R ", flags);

		// A line cut to 219 characters and, next, one with letters in the arrival time both give
		// null rather than an exception.
		assertNull(MidtermData.parse(line.substring(0, 219)));
		assertNull(MidtermData.parse(line.replace("200810010931", "2008100109xx")));
	}
}
