package jp.ac.ut.csis.pflow.routing.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import jp.ac.ut.csis.pflow.DbTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleBenchmarkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** main prints the WKT of mesh 5339, the area main_ samples its points in. */
	@Test
	public void mainPrintsTheSampleArea() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SampleBenchmark.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("POLYGON((139.000000 35.333333,140.000000 35.333333,140.000000 36.000000,"
				+ "139.000000 36.000000,139.000000 35.333333))", buf.toString("UTF-8"));
	}

	/**
	 * main_ (pflowdb, on a grid of road type 3) writes 100 routes between the same snapped nodes
	 * by length, vehicle and walking speed: the costs are the same length in metres, at 40 km/h
	 * and at 4 km/h, in hours.
	 */
	@Test(timeout = 60000) // main_ samples again until it has 100 routes
	public void mainWritesFourTables() throws Exception {
		Connection con = DbTestSupport.load(DbTestSupport.connect());
		Scanner sc = new Scanner(getClass().getResourceAsStream("/benchgrid.sql"), "UTF-8");
		con.createStatement().execute(sc.useDelimiter("\\A").next());
		sc.close();
		con.close();
		File out = tmp.getRoot();
		SampleBenchmark.main_(new String[] { out.getPath() });
		DbTestSupport.load(DbTestSupport.connect()).close(); // the test network again
		List<String> length = read(out, "result_length.tsv"), vehicle = read(out, "result_vehicle.tsv"),
				walk = read(out, "result_walk.tsv"), validate = read(out, "result_validate.tsv");
		assertEquals("NO\tlon0\tlat0\tlon1\tlat1\tcost\ttime\twkt", walk.get(0));
		assertEquals("No\tlength_vs_vehicle\tlength_vs_walk\tvehivle_vs_walk", validate.get(0));
		for (int i = 1; i <= 100; i++) {
			String[] l = length.get(i).split("\t"), v = vehicle.get(i).split("\t"), w = walk.get(i).split("\t");
			assertEquals(String.format("%03d", i), l[0]);
			assertEquals(Arrays.asList(l).subList(0, 5), Arrays.asList(v).subList(0, 5));
			assertEquals(Arrays.asList(l).subList(0, 5), Arrays.asList(w).subList(0, 5));
			assertEquals(l[5], Double.parseDouble(l[5]) / 40000, Double.parseDouble(v[5]), 1e-6);
			assertEquals(l[5], Double.parseDouble(l[5]) / 4000, Double.parseDouble(w[5]), 1e-6);
			assertTrue(l[7], l[7].startsWith("LINESTRING(") && w[7].startsWith("LINESTRING("));
			assertEquals(4, validate.get(i).split("\t").length);
		}
		assertEquals(101, validate.size());
	}

	private static List<String> read(File dir, String name) throws Exception {
		List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
		assertEquals(name, 101, lines.size());
		return lines;
	}
}
