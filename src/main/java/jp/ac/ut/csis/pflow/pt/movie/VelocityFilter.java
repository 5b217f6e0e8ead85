/*
 * Finds person files in which at least one subtrip's average speed exceeds a threshold. main walks
 * each subdirectory's CSV files and calls doFilter with a threshold of 100. It writes the id of
 * each flagged file to the output file, one per line. doFilter measures each subtrip the same way
 * as the trip summary: it sums the distances of non-stay points and divides by the duration in
 * whole seconds. For a flagged file, it logs every subtrip's speed through the file logger set up
 * in the static block.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;

/**
 * 速度でフィルタリング
 */
public class VelocityFilter {
	/**
	 * Configured once at class load to write INFO records only to its file handler, because parent
	 * handlers are switched off.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(VelocityFilter.class.getSimpleName());

	static {
		FileHandler fh = null;
		try {
			// A size limit of 0 means unlimited, with one file, and append false, so each run
			// overwrites the log. If this throws, the stack trace is printed and the logger keeps
			// its default handlers.
			fh = new FileHandler("c:/temp/velocityfilter.log", 0, 1, false);
			fh.setFormatter(new SimpleFormatter());
			fh.setLevel(Level.INFO);
			LOGGER.setLevel(Level.INFO);
			LOGGER.addHandler(fh);
			LOGGER.setUseParentHandlers(false);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {

		File indir = new File(args[0]);
		File outfile = new File(args[1]);
		File[] dirs = indir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		// Compared against km/h values in doFilter.
		double threshold = 100;
		for (File dir : dirs) {
			File[] csvFiles = dir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.getName().endsWith(".csv");
				}
			});

			for (File f : csvFiles) {
				System.out.println(f.getName());
				String pid = StringUtils.substringBeforeLast(f.getName(),
						".csv");

				if(doFilter(f, threshold)) {
					bw.write(pid);
					bw.newLine();
				}
			}
		}
		bw.close();
	}
	
	protected static boolean doFilter(File infile, double threshold) {

		String pid = StringUtils.substringBeforeLast(infile.getName(), ".csv");

		// Collects one " tno:sno:transport:kmh" entry per subtrip, e.g. " 1:2:3:45.000", for the
		// log line.
		StringBuffer buf = new StringBuffer();
		
		boolean flg = false;
		
		Map<Integer, Map<Integer, List<PFlowData>>> tracs = PFLoader
				.load(infile);

		for (Map.Entry<Integer, Map<Integer, List<PFlowData>>> tripEntry : tracs
				.entrySet()) {

			Integer tno = tripEntry.getKey();

			Map<Integer, List<PFlowData>> values = tripEntry.getValue();

			for (Map.Entry<Integer, List<PFlowData>> subtripEntry : values
					.entrySet()) {

				Integer sno = subtripEntry.getKey();
				List<PFlowData> list = subtripEntry.getValue();

				double distSub = 0.0;
				int len = list.size();
				PFlowData first = list.get(0);
				PFlowData prev = first;
				PFlowData cur = first;
				for (int k = 1; k < len; k++) {
					cur = list.get(k);
					if (cur.isStay() == false)
						distSub += DistanceUtils.distance(prev, cur);
					prev = cur;
				}

				long Td = PFlowData.getDuration(first.getTimeStamp(),
						cur.getTimeStamp()) / 1000;
				// A single-point subtrip has Td 0, which gives NaN or Infinity; Infinity exceeds
				// the threshold.
				double vs = distSub / Td;
				double vh = vs * 3600 / 1000;

				buf.append(String.format(" %d:%d:%d:%.03f", tno, sno, first
						.getTransport(), vh));

				// OR-accumulation, so one fast subtrip flags the file, yet the loop continues so
				// the log line lists every subtrip.
				flg |= (vh > threshold);
			}
		}
		if(flg) {
			System.out.println("\tNG:" + pid);
			LOGGER.info(pid + "\t" + buf.toString());
		}
		
		return flg;
	}

}
