package jp.ac.ut.csis.pflow.webapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Small person-trip inputs for the tests: CSV lines, a tree dir/0000/PID.csv, midterm lines.
 * Every record has sex 1, age 8, address 13101, work 2, purpose 3, exfactor1 10, exfactor2 1.
 */
public class PFlowFixtures {

	public static String csv(String pid, int tno, int sno, String time, double lon, double lat, int transport) {
		return String.format("%s,%d,%d,%s,%.6f,%.6f,1,08,13101,02,03,10,1,%02d", pid, tno, sno, time, lon, lat,
				transport);
	}

	/** writes root/0000/PID.csv and returns root */
	public static File writePerson(File root, String pid, String... lines) throws IOException {
		File dir = new File(root, "0000");
		dir.mkdirs();
		write(new File(dir, pid + ".csv"), lines);
		return root;
	}

	/**
	 * root/0000/1.csv: trip 1 by car (6) 10 km in 5 min, trip 2 a 30 min stay; root/0000/2.csv: trip 1
	 * on foot (1) 0.9 km in 30 min.
	 */
	public static File writeSpeedCase(File root) throws IOException {
		writePerson(root, "1", csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 6),
				csv("1", 1, 1, "2008-10-01 08:05:00", 139.82, 35.681, 6),
				csv("1", 2, 1, "2008-10-01 09:00:00", 139.82, 35.681, 97),
				csv("1", 2, 1, "2008-10-01 09:15:00", 139.82, 35.681, 97),
				csv("1", 2, 1, "2008-10-01 09:30:00", 139.82, 35.681, 97));
		return writePerson(root, "2", csv("2", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 1),
				csv("2", 1, 1, "2008-10-01 08:30:00", 139.72, 35.681, 1));
	}

	/** root/0000/1.csv: trip 1 by rail (17), a one-point sub-trip 1, then sub-trip 2 10 km in 5 min */
	public static File writeOnePointCase(File root) throws IOException {
		return writePerson(root, "1", csv("1", 1, 1, "2008-10-01 08:00:00", 139.71, 35.681, 17),
				csv("1", 1, 2, "2008-10-01 08:00:00", 139.71, 35.681, 17),
				csv("1", 1, 2, "2008-10-01 08:05:00", 139.82, 35.681, 17));
	}

	public static File write(File file, String... lines) throws IOException {
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	public static List<String> read(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/** a midterm record (purpose 3, sex 1, age " 8", work 2); filler is '#'; times are yyyyMMddHHmm */
	public static String midterm(String pid, int tno, int sno, int transport, int routeType, String dep,
			String arr, double depLon, double depLat, double arrLon, double arrLat) {
		return fill(76) + String.format("%8s%02d%02d%02d03%d1 80213101%7d%7d", pid, tno, sno, transport, routeType, 10, 1)
				+ dep + arr + fill(39) + String.format("%9.6f#%10.6f#%9.6f#%9.5f", depLat, depLon, arrLat, arrLon);
	}

	private static String fill(int n) {
		return String.format("%" + n + "s", "").replace(' ', '#');
	}
}
