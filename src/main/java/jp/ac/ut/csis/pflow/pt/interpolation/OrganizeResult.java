package jp.ac.ut.csis.pflow.pt.interpolation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;

/**
 * Regroups tab-separated "pid, CSV" lines into one CSV file per pid, sorted by the comparator
 * below.
 */
public class OrganizeResult {

	public static void main(String[] args) {

		File indir = new File(args[0]);
		File outdir = new File(args[1]);

		// Directories and ".gz" files are skipped. If indir is not a directory, listFiles returns
		// null and the sort throws.
		File[] infiles = indir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && !f.getName().endsWith(".gz");
			}
		});

		// Files are read in name order, so a person's lines may run on from one file into the next.
		Arrays.sort(infiles);

		BufferedReader br = null;
		try {
			Set<PFlowData> dataset = new TreeSet<PFlowData>(new Comparator<PFlowData>() {
				@Override
				public int compare(PFlowData a, PFlowData b) {
					// The order is string order on this key, so numbers compare as text. The
					// TreeSet drops any record whose key equals one already held.
					String strA = a.getTripNo() + "\t" + a.getSubTripNo() + a.getTimeStamp();
					String strB = b.getTripNo() + "\t" + b.getSubTripNo() + b.getTimeStamp();
					return strA.compareTo(strB);
				}
			});

			String previd = null;
			for (File infile : infiles) {
				System.out.println("read file: " + infile.getName());
				br = new BufferedReader(new FileReader(infile));
				String line = null;
				while ((line = br.readLine()) != null) {
					String[] tokens = line.split("\t");
					String pid = tokens[0];
					PFlowData data = PFlowData.parseCsv(tokens[1]);

					// A change of pid flushes the collected records for the previous pid before
					// the new record is added.
					if (!StringUtils.equals(previd, pid)
							&& previd != null) {
						export(outdir, previd, dataset);
					}

					dataset.add(data);
					previd = pid;
				}

				br.close();
			}

			// The last pid has no following record to flush it.
			if (previd != null) {
				export(outdir, previd, dataset);
			}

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
	}

	/**
	 * Writes the collected records of one pid to a new file under outdir and empties the set.
	 */
	private static void export(File outdir, String previd, Set<PFlowData> dataset) throws IOException {
		File outfile = makeOutputFile(outdir, previd);
		System.out.println("\topen oupput file: " + outfile.getName());
		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		try {
			for (Iterator<PFlowData> it = dataset.iterator(); it.hasNext();) {
				PFlowData d = it.next();
				bw.write(d.getCsvString());
				bw.newLine();
			}
		} finally {
			bw.close();
		}
		dataset.clear();
	}

	private static File makeOutputFile(File outdir, String pid) {
		int idnum = Integer.parseInt(pid);
		// Groups 20000 IDs per subdirectory, e.g. pid "45000" goes to "0002". The pid must parse
		// as an int.
		String dirName = String.format("%04d", idnum / 20000);
		File destdir = new File(outdir, dirName);
		if (!destdir.exists())
			destdir.mkdir();
		File outfile = new File(destdir, String.format("%s.csv", pid));

		String name = pid + "_";
		// Never overwrites a file: if "123.csv" exists, it tries "123_x.csv", then "123_xx.csv",
		// and so on.
		while (outfile.exists()) {
			name += "x";
			outfile = new File(destdir, String.format("%s.csv", name));
		}

		return outfile;
	}
}
