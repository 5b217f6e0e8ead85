/*
 * Writes point files into an input folder, runs MeshTrafficVolume.main and checks its
 * tab-separated output. Each row is one level-3 mesh, holding the summed weight of the distinct
 * trips with a point in it and the mesh as a WKT polygon.
 */
package jp.ac.ut.csis.pflow.obs.aggre;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeshTrafficVolumeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSumsWeightsOfDistinctTripsPerLevel3MeshWithWkt() throws Exception {
		File in = tmp.newFolder("in");
		// Both points of trip 1-1 fall in mesh 53394516 and count there only once.
		write(new File(in, "a.csv"), csv("1", 1, 1, "2008-10-01 08:00:00", 139.7105, 35.6812, 1),
				csv("1", 1, 1, "2008-10-01 08:01:00", 139.7110, 35.6815, 1),
				csv("1", 2, 1, "2008-10-01 09:00:00", 139.7110, 35.6815, 6));
		// Trip 2-1 ends at 139.7210, east of the 139.7125 mesh edge, so it counts in both meshes.
		write(new File(in, "b.csv"), csv("2", 1, 1, "2008-10-01 08:00:00", 139.7105, 35.6812, 12),
				csv("2", 1, 1, "2008-10-01 08:10:00", 139.7210, 35.6812, 12));
		// This .txt file's trip is not part of the expected sums.
		write(new File(in, "c.txt"), csv("3", 1, 1, "2008-10-01 08:00:00", 139.7105, 35.6812, 1));
		File out = new File(tmp.getRoot(), "mesh.tsv");

		MeshTrafficVolume.main(new String[] { in.getPath(), out.getPath() });

		// weight (exfactor1) 10 per trip: trips 1-1, 1-2, 2-1 in 53394516, trip 2-1 in 53394517
		assertEquals(Arrays.asList("meshcode\tcount\twkt",
				"53394516\t30\tPOLYGON((139.700000 35.675000,139.700000 35.683333,139.712500 35.683333,"
						+ "139.712500 35.675000,139.700000 35.675000))",
				"53394517\t10\tPOLYGON((139.712500 35.675000,139.712500 35.683333,139.725000 35.683333,"
						+ "139.725000 35.675000,139.712500 35.675000))"), read(out));
	}
}
