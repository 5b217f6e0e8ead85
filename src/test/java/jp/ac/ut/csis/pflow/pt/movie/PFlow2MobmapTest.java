/*
 * Runs PFlow2Mobmap.main once per survey colour class over a folder of per-person trip CSVs and
 * checks the CSV it writes each time. Person 1 has a walking point, a line that is not CSV, three
 * stay records at one spot and a final walking point. Person 2 is listed in the id file. The
 * expected output keeps the first and last records of the stay run and drops the middle one. It
 * leaves person 2 out and gives walking and stay the same colour codes in every class.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writePerson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PFlow2MobmapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainKeepsStayRunEndsAndSkipsListedIdsWithEveryColourClass() throws Exception {
		File in = tmp.newFolder("in");
		// The non-CSV line between records must not show up among the first four output lines.
		writePerson(in, "1", csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 1), "garbage",
				csv("1", 2, 1, "2008-10-01 08:10:00", 139.72, 35.681, 97),
				csv("1", 2, 1, "2008-10-01 08:20:00", 139.72, 35.681, 97),
				csv("1", 2, 1, "2008-10-01 08:30:00", 139.72, 35.681, 97),
				csv("1", 3, 1, "2008-10-01 08:40:00", 139.73, 35.681, 1));
		writePerson(in, "2", csv("2", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 1));
		// Person 2 is listed here, so no output line may start with "2,".
		File ids = write(tmp.newFile("ids.txt"), "2");
		File out = new File(tmp.getRoot(), "out.csv");

		// walking (1) is red and a stay (97) white in every survey's colours
		List<String> expected = Arrays.asList("1,2008-10-01 08:00:00,139.710000,35.681000,16711680",
				"1,2008-10-01 08:10:00,139.720000,35.681000,16777215",
				"1,2008-10-01 08:30:00,139.720000,35.681000,16777215",
				"1,2008-10-01 08:40:00,139.730000,35.681000,16711680");
		for (Class<?> color : new Class<?>[] { PTColor00khw.class, PTColor07knz.class, PTColor08tky.class,
				PTColor11chu.class, PTColor98tky.class }) {
			// Arguments in order: colour class name, input folder, output file, id file. The same
			// output path is used on every pass and read back straight after.
			PFlow2Mobmap.main(new String[] { color.getName(), in.getPath(), out.getPath(), ids.getPath() });
			List<String> lines = read(out);
			// The colours are decimal RGB values: 16711680 is 0xFF0000 and 16777215 is 0xFFFFFF.
			assertEquals(color.getName(), expected, lines.subList(0, 4));
			// 08:20 is the middle record of the three-point stay, so it must be gone.
			for (String line : lines)
				assertFalse(line, line.startsWith("2,") || line.contains("08:20"));
		}
	}
}
