/*
 * Joins per-person CSV files from every subdirectory of a directory into one output file of pid,
 * time, lon, lat and colour lines. The colour mapping is an IPTColor class named on the command
 * line. Person ids listed in the id file are skipped. Within each file, a run of consecutive
 * points with transport 97 is reduced to its first and last point, and all other points are
 * written as read.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;

public class PFlow2Mobmap {

	public static void main(String[] args) throws IOException {

		String cls = args[0];
		File dir = new File(args[1]);
		File outfile = new File(args[2]);
		File idfile = new File(args[3]);

		IPTColor color = null;
		try {
			// The named class needs a no-argument constructor and must implement IPTColor;
			// otherwise the cast throws, the exception is caught and nothing is written.
			color = IPTColor.class.cast(Class.forName(cls).newInstance());
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}

		Set<Integer> ids = loadIDs(idfile);

		// Load dirs
		File[] dirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		BufferedReader br = null;

		// Main loop
		for (File subdir : dirs) {
			File[] csvFiles = subdir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.getName().endsWith(".csv");
				}
			});

			for (File f : csvFiles) {
				System.out.println(f.getName());

				String pid = StringUtils.substringBeforeLast(f.getName(), ".csv");
				// The file name without ".csv" must be an integer; for example "0012.csv" gives
				// 12. A name that is not an integer throws NumberFormatException and ends the run.
				Integer pint = Integer.parseInt(pid);
				if (ids.contains(pint))
					continue;

				br = new BufferedReader(new FileReader(f));

				// consecutive points with transport 97 are reduced to their first and last point
				int trans = -1;
				PFlowData data0 = null;
				PFlowData data1 = null;
				String line = null;
				while ((line = br.readLine()) != null) {
					data1 = PFlowData.parseCsv(line);
					// Unparsed lines are skipped without touching data0 or trans, so they do not
					// break a 97 run.
					if (data1 == null)
						continue;

					int t = data1.getTransport();
					// Trace for transports 1,97,97,97,1: the first 1 (data0 null) and the first 97
					// (trans differs) are written; the middle 97 points are skipped; at the last
					// 1, the last 97 is written, then the 1. A lone 97 between other codes is
					// written twice, once as the start and once as the end of its run.
					if (data0 == null || t != 97 || trans != t) {
						if (trans == 97) {
							bw.write(composeString(color, data0));
							bw.newLine();
						}
						bw.write(composeString(color, data1));
						bw.newLine();
					}

					data0 = data1;
					trans = t;
				}
				// Writes the end point of a run of 97 that reaches the end of the file, as the loop does
				// when a run ends.
				if (trans == 97) {
					bw.write(composeString(color, data0));
					bw.newLine();
				}

				br.close();
			}
		}

		bw.close();
	}

	/** SimpleDateFormat */
	protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Compose output string
	 * 
	 * @param color
	 * @param data
	 * @return
	 */
	protected static String composeString(IPTColor color, PFlowData data) {
		// %f prints lon and lat with six decimals; the last field is the integer colour returned
		// for the point's transport.
		return String.format("%s,%s,%f,%f,%d", data.getPID(), SDF_TS.format(data.getTimeStamp()), data.getLon(),
				data.getLat(), color.getColor(data.getTransport()));
	}

	/**
	 * Load exceptional person ids
	 */
	protected static Set<Integer> loadIDs(File idfile) {

		// A TreeSet, so duplicate ids collapse; a missing file is printed and yields an empty set,
		// so no person is skipped.
		Set<Integer> ids = new TreeSet<Integer>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(idfile));
			String line = null;

			while ((line = br.readLine()) != null)
				ids.add(Integer.parseInt(line));

		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {

			try {
				if (br != null)
					br.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}

		}

		return ids;
	}
}
