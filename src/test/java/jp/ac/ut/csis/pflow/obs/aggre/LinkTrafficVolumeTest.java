package jp.ac.ut.csis.pflow.obs.aggre;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.ac.ut.csis.pflow.DbTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkTrafficVolumeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * main (DB pflowdrm, data2003.roadcensush17) counts each trip once per link within 0.0001 of
	 * its points, weighted by the truncated exfactor, from 07:00 to 18:59; the export gives each
	 * link rid its count and WKT.
	 */
	@Test
	public void mainCountsTripsPerLink() throws Exception {
		DbTestSupport.load(DbTestSupport.connect("pflowdrm")).close();
		File csv = tmp.newFile("in.csv"), out = new File(tmp.getRoot(), "out.tsv");
		Files.write(csv.toPath(), Arrays.asList("pid,exf,tno,,,,,,time,lon,lat",
				row("A", "10", 1, "08:00", 139.7025, 35.70003), // link 101
				row("A", "10", 1, "08:05", 139.7035, 35.69998), // the same trip again
				row("A", "10", 1, "08:10", 139.70997, 35.7075), // link 112
				row("B", "5.9", 1, "18:59", 139.7025, 35.7), // 101, weight 5
				row("B", "5.9", 2, "19:00", 139.71, 35.7075), // too late
				row("C", "3", 1, "06:59", 139.7025, 35.7), // too early
				row("C", "3", 1, "12:00", 139.8, 35.8)), StandardCharsets.UTF_8); // no link
		LinkTrafficVolume.main(new String[] { csv.getPath(), out.getPath() });
		assertEquals(Arrays.asList("rid\tcount\twkt",
				"R101\t15\tLINESTRING(139.7 35.7,139.705 35.7)", "R112\t10\tLINESTRING(139.71 35.705,139.71 35.71)"),
				Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}

	private static String row(String pid, String exf, int tno, String time, double lon, double lat) {
		return pid + "," + exf + "," + tno + ",,,,,,2008/10/01 " + time + ":00.000," + lon + "," + lat;
	}
}
