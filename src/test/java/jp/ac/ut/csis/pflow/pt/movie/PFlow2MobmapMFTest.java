/*
 * Writes one person's points, with a garbage line among them, runs PFlow2MobmapMF.main and checks
 * the moving-features CSV. The output has a bounds header whose time range starts at midnight, a
 * column line, then one row per step with times in minutes from the day start.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PFlow2MobmapMFTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesStepsAndWholeStaysInMinutesFromTheDayStart() throws Exception {
		File in = tmp.newFolder("in");
		write(new File(in, "1.csv"), csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 1),
				csv("1", 1, 1, "2008-10-01 08:10:00", 139.72, 35.682, 1), "garbage",
				csv("1", 2, 1, "2008-10-01 08:20:00", 139.72, 35.682, 97),
				csv("1", 2, 1, "2008-10-01 08:30:00", 139.72, 35.682, 97),
				csv("1", 3, 1, "2008-10-01 08:40:00", 139.73, 35.683, 1));
		File out = new File(tmp.getRoot(), "mf.csv");

		PFlow2MobmapMF.main(new String[] { in.getPath(), out.getPath() });

		// 08:00 is minute 480 and each point runs to the next one. So both stay points end at
		// minute 520, the next trip's point, and the last point gets no row of its own.
		assertEquals(Arrays.asList(
				"@stboundedby,urn:x-ogc:def:crs:EPSG:6.6:4326,139.71000 35.68100,139.73000 35.68300,"
						+ "2008-10-01T00:00:00Z,2008-10-01T08:40:00Z,min",
				"@columns,mfid,trajectory,\"state\":enum,\"purpose\":enum",
				"1,480,139.71000 35.68100,490,139.72000 35.68200,1,3",
				"1,490,139.72000 35.68200,500,139.72000 35.68200,1,3",
				"1,500,139.72000 35.68200,520,139.73000 35.68300,97,3",
				"1,510,139.72000 35.68200,520,139.73000 35.68300,97,3"), read(out));
	}
}
