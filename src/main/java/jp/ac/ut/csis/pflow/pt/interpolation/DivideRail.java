/*
 * Splits a fixed-width record file in two, keeping each person's lines together. Consecutive lines
 * that share the id at columns 76 to 83 form one group. A group goes to the third file if any of
 * its lines has type digit 4 at column 92, and to the second file otherwise. The input must
 * already be grouped by id, because lines with the same id that are not adjacent form separate
 * groups.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DivideRail {

	public static void main(String[] args) {

		File infile = new File(args[0]);
		File roadfile = new File(args[1]);
		File railfile = new File(args[2]);

		BufferedReader br = null;
		BufferedWriter bwroad = null;
		BufferedWriter bwrail = null;
		try {
			br = new BufferedReader(new FileReader(infile));
			bwroad = new BufferedWriter(new FileWriter(roadfile));
			bwrail = new BufferedWriter(new FileWriter(railfile));

			String line = null;
			String previd = null;
			List<String> lines = new ArrayList<String>();
			boolean useRailway = false;
			while ((line = br.readLine()) != null) {
				// A line shorter than 93 characters throws StringIndexOutOfBoundsException, and a
				// non-digit at index 92 throws NumberFormatException; neither is caught.
				String pid = line.substring(76, 84);
				int type = Integer.parseInt(line.substring(92, 93));

				if (previd != null && !StringUtils.equals(previd, pid)) {
					export(lines, useRailway, bwrail, bwroad);

					lines.clear();
					useRailway = false;
				}
				lines.add(line);
				// The OR accumulates, so one type-4 line sends the whole group to the rail writer.
				useRailway |= (type == 4);
				previd = pid;
			}

			// This flushes the last group; on empty input the list is empty and nothing is
			// written.
			export(lines, useRailway, bwrail, bwroad);


		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (bwroad != null)
					bwroad.close();
				if (bwrail != null)
					bwrail.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}

	private static void export(List<String> lines, boolean useRailway,
			BufferedWriter bwrail, BufferedWriter bwroad) throws IOException {
		if (useRailway) {
			for (String line : lines) {
				bwrail.write(line);
				bwrail.newLine();
			}
		} else {
			for (String line : lines) {
				bwroad.write(line);
				bwroad.newLine();
			}
		}
	}

}
