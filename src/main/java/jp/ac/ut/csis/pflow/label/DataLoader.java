/*
 * Reads comma- or tab-separated location files into in-memory maps. Home points are keyed by the
 * value in the second column, and GPS or call-record points are grouped into lists keyed by their
 * day as yyyy-MM-dd. Every loader reads line by line, drops the first line as a header, splits
 * rows with a reusable tokenizer, and logs the count it loaded. The shared date formats parse
 * input timestamps and build the day keys. The nested trajectory list measures path length and
 * indexes points by minute of day. I/O failures are printed, and whatever was read so far is
 * returned.
 */
package jp.ac.ut.csis.pflow.label;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;

public final class DataLoader {

	private static final Logger LOGGER = Logger.getLogger("global");

	/**
	 * Full date-time pattern, used for the GPS and Dhaka timestamp columns and for the window
	 * bounds.
	 */
	public static final SimpleDateFormat SDF_TS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Compact pattern with no separators, used for the in and out times of the tab-separated call
	 * records.
	 */
	public static final SimpleDateFormat SDF_TM = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Day-only pattern that turns a timestamp into the grouping key; these strings sort in time
	 * order, which the Dhaka loader's TreeMap relies on.
	 */
	public static final SimpleDateFormat SDF_DT = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Load home locations. 
	 */
	public static Map<String, LonLat> loadHome(File file) {
		// LinkedHashMap keeps first-seen order of ids; a repeated id replaces its coordinate but
		// keeps its original position.
		Map<String, LonLat> result = new LinkedHashMap<>();
		BufferedReader br = null;
		try {
			// There is no existence check here, so a missing file raises FileNotFoundException, an
			// IOException; the catch below prints it and an empty map is returned.
			br = new BufferedReader(new FileReader(file));
			// The first line is read and dropped so a header row is never parsed.
			String line = br.readLine();
			String[] tokens;
			StrTokenizer st = StrTokenizer.getCSVInstance();
			while ((line = br.readLine()) != null) {
				// Lines starting with # are skipped; other lines need at least five columns, with
				// the id in the second and longitude then latitude in the fourth and fifth.
				if (line.startsWith("#"))
					continue;

				tokens = st.reset(line).getTokenArray();
				String uid = tokens[1];
				double lon = Double.parseDouble(tokens[3]);
				double lat = Double.parseDouble(tokens[4]);
				result.put(uid, new LonLat(lon, lat));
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

		LOGGER.info("load home points:" + result.size());

		return result;
	}

	/**
	 * Load temporally interpolated GPS logs.
	 * WARNING: Change "from" and "to" dates according to your dataset before using this method.
	 */
	public static Map<String, List<STPoint>> loadGpsLogs(File infile) {
		Map<String, List<STPoint>> res = new LinkedHashMap<>();
		if (!infile.exists())
			return res;

		BufferedReader br = null;
		// N counts accepted points only, so rows outside the window or with bad timestamps are
		// left out of the logged total.
		int N = 0;
		try {
			// only from 11-28: 00:00:00 to 12-22 23:59:59
			Date ds = SDF_TS.parse("2011-11-28 00:00:00");
			Date de = SDF_TS.parse("2011-12-22 23:59:59");

			br = new BufferedReader(new FileReader(infile));
			String line = br.readLine();
			String[] tokens;
			StrTokenizer st = StrTokenizer.getCSVInstance();
			while ((line = br.readLine()) != null) {
				try {
					tokens = st.reset(line).getTokenArray();
					Date dt = SDF_TS.parse(tokens[2]);
					// Both bounds are inclusive: a point exactly at the start or end instant is
					// kept, since only strictly earlier or later times are skipped.
					if (dt.before(ds) || dt.after(de)) {
						continue;
					}
					// Points are grouped by the calendar day of their timestamp and stay in file
					// order within a day, because nothing here sorts them.
					String key = SDF_DT.format(dt);
					double lon = Double.parseDouble(tokens[4]);
					double lat = Double.parseDouble(tokens[5]);
					if (!res.containsKey(key))
						res.put(key, new ArrayList<STPoint>());
					res.get(key).add(new STPoint(dt, lon, lat));
					N++;
				} catch (ParseException exp) {
					exp.printStackTrace();
				}
			}
		} catch (ParseException exp) {
			exp.printStackTrace();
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

		LOGGER.info("load GPS points:" + N);

		return res;
	}

	/**
	 * Load CDR logs.
	 * WARNING: Change "from" and "to" dates according to your dataset before using this method.
	 */
	public static Map<String, List<STPoint>> loadCdrLogs(File cdrfile) {
		Map<String, List<STPoint>> res = new LinkedHashMap<>();
		if (!cdrfile.exists())
			return res;

		BufferedReader br = null;
		int N = 0;
		try {
			// only from 11-28: 00:00:00 to 12-22 23:59:59
			Date ds = SDF_TS.parse("2011-11-27 23:59:59");
			Date de = SDF_TS.parse("2011-12-23 00:00:00");

			br = new BufferedReader(new FileReader(cdrfile));
			String line = br.readLine();
			String[] tokens;
			StrTokenizer st = StrTokenizer.getTSVInstance();
			while ((line = br.readLine()) != null) {
				try {
					// Each record holds an in time, latitude and longitude in columns two to four
					// and an out time, latitude and longitude in columns five to seven; latitude
					// comes before longitude.
					tokens = st.reset(line).getTokenArray();
					Date tsIn = SDF_TM.parse(tokens[1]);
					double latIn = dms2deg(tokens[2]);
					double lonIn = dms2deg(tokens[3]);
					Date tsOut = SDF_TM.parse(tokens[4]);
					double latOut = dms2deg(tokens[5]);
					double lonOut = dms2deg(tokens[6]);

					// One record can add zero, one or two points, possibly to different day lists
					// when the in and out times fall on different days.
					if (tsIn.after(ds) && tsIn.before(de)) {
						String key = SDF_DT.format(tsIn);
						if (!res.containsKey(key))
							res.put(key, new ArrayList<STPoint>());
						res.get(key).add(new STPoint(tsIn, lonIn, latIn));
					}
					if (tsOut.after(ds) && tsOut.before(de)) {
						String key = SDF_DT.format(tsOut);
						if (!res.containsKey(key))
							res.put(key, new ArrayList<STPoint>());
						res.get(key).add(new STPoint(tsOut, lonOut, latOut));
					}
				} catch (ParseException exp) {
					exp.printStackTrace();
					continue;
				}

				// N counts parsed records, not points, and is reached only when both timestamps in
				// the row parsed.
				N++;
			}
		} catch (ParseException exp) {
			exp.printStackTrace();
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

		LOGGER.info("load CDR points:" + N);

		return res;
	}

	/**
	 * Converts degrees:minutes:seconds text to decimal degrees, e.g. 35:41:22.5 gives 35 + 41/60 +
	 * 22.5/3600 = 35.689583; the text needs three colon-separated parts.
	 */
	private static double dms2deg(String dms) {
		String[] tokens = StringUtils.split(dms, ":");
		double deg = Double.parseDouble(tokens[0]);
		deg += Double.parseDouble(tokens[1]) / 60.0;
		deg += Double.parseDouble(tokens[2]) / 60.0 / 60.0;

		return deg;
	}

	/**
	 * Load Dhaka CDR logs, grouped by date and sorted per date.
	 */
	public static Map<String, List<STPoint>> loadDhakaCdrLogs(File cdrfile) {
		// TreeMap orders the day keys, and yyyy-MM-dd strings sort chronologically, so iteration
		// runs day by day.
		Map<String, List<STPoint>> res = new TreeMap<>();
		if (!cdrfile.exists())
			return res;

		BufferedReader br = null;
		int N = 0;
		try {
			br = new BufferedReader(new FileReader(cdrfile));
			String line = br.readLine();
			String[] tokens;
			StrTokenizer st = StrTokenizer.getCSVInstance();
			while ((line = br.readLine()) != null) {
				try {
					tokens = st.reset(line).getTokenArray();
					Date ts = SDF_TS.parse(tokens[1]);
					// This file puts latitude in the fourth column and longitude in the fifth, the
					// reverse of the home file.
					double lat = Double.parseDouble(tokens[3]);
					double lon = Double.parseDouble(tokens[4]);

					String dtkey = SDF_DT.format(ts);
					if (!res.containsKey(dtkey))
						res.put(dtkey, new ArrayList<STPoint>());
					res.get(dtkey).add(new STPoint(ts, lon, lat));

				} catch (ParseException exp) {
					exp.printStackTrace();
					continue;
				}

				N++;
			}

			// Each day list is sorted by STPoint's natural ordering after all rows are read; if
			// reading fails partway, this step is skipped and the lists stay in file order.
			for (List<STPoint> points : res.values()) {
				Collections.sort(points);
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

		LOGGER.info("load CDR points:" + N);

		return res;
	}
	
	/**
	 * List of points forming a trajectory.
	 */
	protected static class PTTrajectory extends ArrayList<STPoint> {
		private static final long serialVersionUID = 8503395551747872557L;

		public PTTrajectory() {
			super();
		}

		/**
		 * Sums STPoint.distance over consecutive pairs, so the result is the path length in list
		 * order; empty or single-point lists give 0.
		 */
		public double length() {
			if (this.isEmpty() || this.size() == 1)
				return 0.0;

			int size = this.size();
			double d = 0.0;
			STPoint p = this.get(0);
			for (int i = 1; i < size; i++) {
				d += STPoint.distance(p, this.get(i));
				p = this.get(i);
			}

			return d;
		}

		public Map<Long, STPoint> toMap() {
			Map<Long, STPoint> res = new Hashtable<>();
			for (STPoint p : this) {
				// The key is minutes since midnight, for example 13:45:30 gives 825. Points in the
				// same minute overwrite each other, and Hashtable order is not time order.
				long min = DateUtils.getFragmentInMinutes(p.getTimeStamp(), Calendar.DATE);
				res.put(min, p);
			}
			return res;
		}
	}

}
