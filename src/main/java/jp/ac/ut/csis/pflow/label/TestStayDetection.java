/*
 * Command-line drivers for StayDetection using default parameters, taking a data directory and an
 * output directory as arguments. For each chosen phone log they extract stays for one fixed day,
 * print the stays and write them as KML points. The Dhaka variant uses only the first plain file,
 * and the other variant reads cdr.csv from each subdirectory.
 */
package jp.ac.ut.csis.pflow.label;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.STPoint;

/**
 * StayDetectionテストクラス
 */
public class TestStayDetection {

	public static void main(String[] args) throws Exception {
		mainDhakaCdr(args);
	}

	public static void mainDhakaCdr(String[] args) throws Exception {
		File datadir = new File(args[0]);
		File outdir = new File(args[1]);
		if (!outdir.exists()) {
			outdir.mkdir();
		}

		StayDetection sjob = new StayDetection();

		// read files
		File[] files = datadir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile();
			}
		});
		if (files == null || files.length == 0) {
			return;
		}

		// Only the first listed file is processed, and listFiles gives no guaranteed order.
		File cdrfile = files[0];
		System.out.println(cdrfile.getName());
		Map<String, List<STPoint>> cdrlogs = DataLoader.loadDhakaCdrLogs(cdrfile);
		// If the log holds no entry for that date, get returns null and extractStays fails on it.
		List<STPoint> stays = sjob.extractStays(cdrlogs.get("2012-07-01"));
		for (STPoint stay : stays) {
			System.out.println("\t" + stay);
		}
		// The KML name is the data file name with .csv replaced; other extensions are kept, so the
		// name gains no .kml suffix.
		String filename = cdrfile.getName().replace(".csv", ".kml");
		KmlExporter.exportPointsAsKml(new File(outdir, filename), stays);
	}

	public static void mainKddiCdr(String[] args) throws Exception {
		File datadir = new File(args[0]);
		File outdir = new File(args[1]);
		if (!outdir.exists()) {
			outdir.mkdir();
		}

		StayDetection sjob = new StayDetection();

		// read files
		File[] files = datadir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		if (files == null) {
			return;
		}
		for (File udir : files) {
			System.out.println(udir.getName());
			// Each user subdirectory must contain a file named cdr.csv, and its stays are written
			// to <directory name>.kml.
			File cdrfile = new File(udir, "cdr.csv");
			Map<String, List<STPoint>> cdrlogs = DataLoader.loadCdrLogs(cdrfile);
			List<STPoint> stays = sjob.extractStays(cdrlogs.get("2011-11-28"));
			for (STPoint stay : stays) {
				System.out.println("\t" + stay);
			}
			KmlExporter.exportPointsAsKml(new File(outdir, udir.getName() + ".kml"), stays);
		}
	}
}
