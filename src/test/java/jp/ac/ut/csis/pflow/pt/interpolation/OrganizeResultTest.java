/*
 * Writes tab-prefixed records of several persons across input files, runs OrganizeResult.main and
 * checks one time-sorted CSV per person under a four-digit group folder chosen from the person id.
 * In the output the leading id and tab are dropped and seconds are added to the time.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.csv;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrganizeResultTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesEveryPersonOfEveryFileSortedUnderItsGroupDir() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		// Person 1's records are written out of time order and come back sorted.
		write(new File(in, "a.txt"), rec("1", "08:10"), rec("1", "08:00"), rec("20001", "09:00"));
		// 20001 runs on into b.txt; 1, met again after others, goes to 1_x.csv
		write(new File(in, "b.txt"), rec("20001", "09:30"), rec("2", "10:00"), rec("3", "11:00"), rec("3", "11:01"),
				rec("1", "18:00"));
		// Person 4's gzip file yields no output: folder 0000 ends up with just four files.
		write(new File(in, "c.txt.gz"), rec("4", "12:00"));

		OrganizeResult.main(new String[] { in.getPath(), out.getPath() });

		assertEquals(Arrays.asList(line("1", "08:00"), line("1", "08:10")), read(new File(out, "0000/1.csv")));
		assertEquals(Arrays.asList(line("20001", "09:00"), line("20001", "09:30")), read(new File(out,
				"0001/20001.csv")));
		// Id 20001 goes to folder 0001, while ids 1 to 3 go to 0000.
		assertEquals(1, new File(out, "0001").list().length);
		assertEquals(Arrays.asList(line("1", "18:00")), read(new File(out, "0000/1_x.csv")));
		assertEquals(Arrays.asList(line("2", "10:00")), read(new File(out, "0000/2.csv")));
		assertEquals(Arrays.asList(line("3", "11:00"), line("3", "11:01")), read(new File(out, "0000/3.csv")));
		assertEquals(4, new File(out, "0000").list().length);
	}

	private static String rec(String pid, String hhmm) {
		return pid + "\t" + csv(pid, 1, 1, "2008-10-01 " + hhmm, 139.71, 35.681, 1);
	}

	private static String line(String pid, String hhmm) {
		return pid + ",1,1,2008-10-01 " + hhmm + ":00,139.71,35.681,1,08,13101,02,03,10,1,01";
	}
}
