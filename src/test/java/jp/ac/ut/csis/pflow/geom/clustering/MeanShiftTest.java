/*
 * Writes a synthetic Dhaka CDR file at the fixed path that TestMeanShift.main reads. It captures
 * the cluster lines that main prints and checks them, then checks the per-point CSV that main
 * writes. After each test, cleanUp removes both files and any directory the test itself created.
 */
package jp.ac.ut.csis.pflow.geom.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MeanShiftTest {

	/** TestMeanShift reads and writes these paths relative to the project root. */
	private static final File IN_ROOT = new File("input-data"), OUT_ROOT = new File("output-data");
	private static final File IN = new File("input-data/dhaka-cdr/dhakaMonth_1.txt");
	private static final File OUT = new File("output-data/dhaka-cdr/clustering1.txt");

	/**
	 * JUnit makes a new instance for each test method, so these flags record whether the roots
	 * existed before the test made its directories.
	 */
	private final boolean inExisted = IN_ROOT.exists(), outExisted = OUT_ROOT.exists();

	@After
	public void cleanUp() {
		// delete returns false for a file that is missing, and that result is ignored.
		IN.delete();
		OUT.delete();
		for (File dir : new File[] { IN.getParentFile(), IN_ROOT, OUT.getParentFile(), OUT_ROOT }) {
			// A directory is removed only when it did not exist before the test. File.delete also
			// fails on a non-empty directory, so other content there survives.
			if (!(dir.getPath().startsWith("input") ? inExisted : outExisted)) {
				dir.delete();
			}
		}
	}

	@Test
	public void testMainClustersDhakaCdr() throws Exception {
		// 8 points within 40 m of A (90.4, 23.7), 5 near B (6 km away) and one far point, over two days
		StringBuilder buf = new StringBuilder("id,time,cell,lat,lon\n");
		// The offsets are in units of 1e-4 degree. The A points alternate between July 2 (even i)
		// and July 1 (odd i) at hours 10 to 17. The first five offsets also make the B points, at
		// hours 00 to 04 on July 1. Each row has latitude before longitude.
		double[][] jitter = { { 3, 0 }, { -3, 0 }, { 0, 3 }, { 0, -3 }, { 2, 2 }, { -2, -2 }, { 2, -2 }, { -2, 2 } };
		for (int i = 0; i < 8; i++) {
			buf.append(String.format("u,2012-07-0%d 1%d:00:00,c,%.4f,%.4f\n", 2 - i % 2, i, 23.7 + jitter[i][1] / 1e4, 90.4 + jitter[i][0] / 1e4));
			if (i < 5) {
				buf.append(String.format("u,2012-07-01 0%d:00:00,c,%.4f,%.4f\n", i, 23.75 + jitter[i][1] / 1e4, 90.42 + jitter[i][0] / 1e4));
			}
		}
		// This single point near neither A nor B is clustered as noise.
		buf.append("u,2012-07-02 23:00:00,c,23.9,90.5\n");
		IN.getParentFile().mkdirs();
		OUT.getParentFile().mkdirs();
		Files.write(IN.toPath(), buf.toString().getBytes());

		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			TestMeanShift.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		// "no<TAB>lon<TAB>lat<TAB>size" per cluster
		String[] lines = text.toString().split("\\R");
		// Three lines are printed; only the cluster of size 8 is checked, and its centre is
		// exactly A.
		assertEquals(3, lines.length);
		int a = 0;
		for (String line : lines) {
			String[] f = line.split("\t");
			if (f[3].equals("8")) {
				a = Integer.parseInt(f[0]);
				assertEquals(90.4, Double.parseDouble(f[1]), 1e-9);
				assertEquals(23.7, Double.parseDouble(f[2]), 1e-9);
			}
		}
		// Cluster number 0 marks noise, so A must get a positive number.
		assertTrue(text.toString(), a > 0);

		List<String> rows = Files.readAllLines(OUT.toPath());
		assertEquals("cdr timestamp,cdr lon,cdr lat,cluster no,cluster lon,cluster lat", rows.get(0));
		// The header plus 14 points: 8 at A, 5 at B and one far point.
		assertEquals(15, rows.size());
		// B has only 5 points: noise, numbered 0 with its own place
		assertEquals("2012-07-01 00:00:00,90.420300,23.750000,0,90.420300,23.750000", rows.get(1));
		// Row 6 is i = 1 (July 1, 11:00, offset (-3, 0)); its cluster centre is A.
		assertEquals("2012-07-01 11:00:00,90.399700,23.700000," + a + ",90.400000,23.700000", rows.get(6));
		// The last row is the far point, also noise.
		assertEquals("2012-07-02 23:00:00,90.500000,23.900000,0,90.500000,23.900000", rows.get(14));
	}
}
