/*
 * Feeds PFlowReconv.main one person's trip file and checks the segment CSV and the attribute CSV
 * it writes. The first two walking records are given out of time order. Three stay records at one
 * position follow, then one record of trip 2 that yields no row in the expected output. Each
 * segment row ends in a hex WKB geometry: cut strips that column off, and wkt decodes it.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.writePerson;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vividsolutions.jts.io.WKBReader;

public class PFlowReconvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainJoinsSameTransportNeighboursAfterTrimmingLongStays() throws Exception {
		File in = writePerson(tmp.newFolder("in"), "1", csv("1", 1, 1, "2008-10-01 08:10:00", 139.72, 35.681, 1),
				csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 1),
				csv("1", 1, 2, "2008-10-01 08:20:00", 139.72, 35.681, 97),
				csv("1", 1, 2, "2008-10-01 08:30:00", 139.72, 35.681, 97),
				csv("1", 1, 2, "2008-10-01 08:40:00", 139.72, 35.681, 97),
				csv("1", 2, 1, "2008-10-01 08:50:00", 139.73, 35.682, 1));
		File out = new File(tmp.getRoot(), "seg.csv"), attr = new File(tmp.getRoot(), "attr.csv");

		PFlowReconv.main(new String[] { in.getPath(), out.getPath(), attr.getPath() });

		List<String> lines = read(out);
		assertEquals(2, lines.size());
		// The 08:00 start and 08:10 end show that the records were put in time order before the
		// segment was built.
		assertEquals("1,1,1,2008-10-01 08:00:00,2008-10-01 08:10:00,3,10,1,1", cut(lines.get(0)));
		assertEquals("LINESTRING (139.71 35.681, 139.72 35.681)", wkt(lines.get(0)));
		assertEquals("1,1,2,2008-10-01 08:20:00,2008-10-01 08:40:00,3,10,1,97", cut(lines.get(1)));
		// Three stay records at the same position collapse to a POINT rather than a LINESTRING.
		assertEquals("POINT (139.72 35.681)", wkt(lines.get(1)));
		assertEquals(Arrays.asList("1,1,8,13101,2"), read(attr));
	}

	private static String cut(String line) {
		// Keeps everything before the last comma, assuming the geometry is the final column.
		return line.substring(0, line.lastIndexOf(','));
	}

	private static String wkt(String line) throws Exception {
		// Reads the last column as hex-encoded WKB with JTS and renders it as WKT, so shapes can
		// be compared as text.
		return new WKBReader().read(WKBReader.hexToBytes(line.substring(line.lastIndexOf(',') + 1))).toText();
	}
}
