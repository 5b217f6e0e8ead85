/*
 * Reads a CSV of person-flow records into nested maps keyed by trip number and then sub-trip
 * number. Both levels are TreeMaps, so iteration runs in ascending numeric order while the records
 * inside a sub-trip keep their file order. An IOException is printed and whatever was read up to
 * that point is returned.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.webapi.PFlowData;

public class PFLoader {

	/**
	 * Load parsed personflow data, grouped by trip number and sub trip number
	 * 
	 * @param file
	 */
	protected static Map<Integer, Map<Integer, List<PFlowData>>> load(File file) {
		Map<Integer, Map<Integer, List<PFlowData>>> result = new TreeMap<Integer, Map<Integer, List<PFlowData>>>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = br.readLine()) != null) {
				PFlowData data = PFlowData.parseCsv(line);

				// Trip and sub-trip numbers must be integer text; otherwise parseInt throws
				// NumberFormatException, which is not caught here and ends the load.
				int tno = Integer.parseInt(data.getTripNo());
				int sno = Integer.parseInt(data.getSubTripNo());

				// The inner map and the list are created the first time their key appears, so the
				// file need not be sorted by trip.
				Map<Integer, List<PFlowData>> res = result.get(tno);
				if (res == null)
					result.put(tno, res = new TreeMap<Integer, List<PFlowData>>());

				List<PFlowData> points = res.get(sno);
				if (points == null)
					res.put(sno, points = new ArrayList<PFlowData>());

				points.add(data);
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

		return result;
	}

}
