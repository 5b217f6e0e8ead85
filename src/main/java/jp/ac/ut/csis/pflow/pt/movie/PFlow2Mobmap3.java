/*
 * For persons whose ID is marked true in an ID file, reads each trajectory CSV and groups its
 * points by trip and subtrip. For each subtrip whose first point has transport code 17 or 18, it
 * writes a tab-separated row with distance, duration, speeds and the path as a WKT LINESTRING.
 * loadIDs builds the ID set first, main walks the subdirectories, load does the grouping, and
 * makeWkt renders the geometry.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

public class PFlow2Mobmap3 {

	/**
	 * Speed limit in m/s: 100 km/h divided by 3.6.
	 */
	protected static final float THRESHOLD = 27.777779F; // 100km/h

	/**
	 * Arguments in order are the ID file, the input root directory and the output file.
	 */
	public static void main(String[] args) throws IOException {

		File idfile = new File(args[0]);
		File dir = new File(args[1]);
		File outfile = new File(args[2]);

		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		Set<Integer> ids = loadIDs(idfile);
		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		bw.write("pid\ttno\tsno\ttrans\tdist(m)\ttd(sec)\tv(m/s)\tv(km/h)\twkt");
		bw.newLine();

		for (File indir : dirs) {
			File[] csvFiles = indir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File f) {
					return f.getName().endsWith(".csv");
				}
			});

			for (File f : csvFiles) {
				System.out.println(f.getName());
				String pid = StringUtils.substringBeforeLast(f.getName(), ".csv");

				// The file name without ".csv" must parse as an integer, or NumberFormatException
				// ends the run.
				Integer pint = Integer.parseInt(pid);
				if (!ids.contains(pint)) {
					continue;
				}

				Map<Integer, Map<Integer, List<PFlowData>>> tracs = load(f);

				for (Map.Entry<Integer, Map<Integer, List<PFlowData>>> tripEntry : tracs.entrySet()) {
					Integer tno = tripEntry.getKey();
					Map<Integer, List<PFlowData>> values = tripEntry.getValue();
					for (Map.Entry<Integer, List<PFlowData>> subtripEntry : values.entrySet()) {
						Integer sno = subtripEntry.getKey();
						List<PFlowData> list = subtripEntry.getValue();
						PFlowData first = list.get(0);
						PFlowData prev = first;
						PFlowData last = first;

						double distSub = 0.0;
						int len = list.size();
						int transport = first.getTransport();
						// The transport code is read from the subtrip's first point, so only
						// subtrips starting with code 17 or 18 are written.
						if (transport != 17 && transport != 18) {
							continue;
						}

						for (int i = 1; i < len; i++) {
							last = list.get(i);
							System.out.println(last);
							// A step that ends on a stay point adds no distance, but prev still
							// moves onto that point.
							if (!last.isStay()) {
								distSub += DistanceUtils.distance(prev, last);
							}
							prev = last;
						}

						// Td stays in milliseconds and is divided as a double, so the speed uses
						// fractional seconds while the printed td is truncated. For example, 1000
						// m over 90500 ms gives vs of about 11.050 and td 90.
						long Td = PFlowData.getDuration(first.getTimeStamp(), last.getTimeStamp());
						double vs = distSub / (Td / 1000.0);
						double vh = (vs * 3600) / 1000;

						// The line includes every point, stay points too.
						String wkt = makeWkt(list);

						bw.write(String.format("%s\t%02d\t%02d\t%02d\t%.03f\t%d\t%.03f\t%.03f\t%s", pid, tno, sno,
								transport, distSub, (Td / 1000), vs, vh, wkt));
						bw.newLine();
					}
				}
			}
		}

		bw.close();
	}

	/**
	 * Each coordinate pair gets a leading comma, and substring(1) drops the first one. Two points
	 * give "LINESTRING(139.700000 35.600000,139.710000 35.610000)". An empty list makes
	 * substring(1) throw.
	 */
	protected static String makeWkt(List<PFlowData> list) {
		StringBuffer buf = new StringBuffer();
		for (PFlowData data : list) {
			buf.append(String.format(",%.06f %.06f", data.getLon(), data.getLat()));
		}

		return "LINESTRING(" + buf.substring(1) + ")";
	}

	/**
	 * Each CSV line holds an integer ID in column 0 and a flag in column 1. The ID is kept only
	 * when the flag parses as true. The TreeSet drops duplicate IDs. On an IOException the trace
	 * is printed and the set read so far is returned.
	 */
	protected static Set<Integer> loadIDs(File idfile) {

		Set<Integer> ids = new TreeSet<Integer>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(idfile));

			String line = null;
			StrTokenizer st = StrTokenizer.getCSVInstance();
			while ((line = br.readLine()) != null) {
				String[] tokens = st.reset(line).getTokenArray();
				Integer id = Integer.parseInt(tokens[0]);
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text counts as false.
				boolean flg = Boolean.parseBoolean(tokens[1]);

				if (flg) {
					ids.add(id);
				}
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		return ids;
	}

	protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Builds a row of pid, timestamp, longitude, latitude and the color for the point's transport
	 * code.
	 */
	protected static String composeString(IPTColor color, PFlowData data) {
		return String.format("%s,%s,%f,%f,%d", data.getPID(), SDF_TS.format(data.getTimeStamp()), data.getLon(),
				data.getLat(), color.getColor(data.getTransport()));
	}

	/**
	 * ファイルから，データを軌跡点のリストとして読み出す．
	 */
	protected static Map<Integer, Map<Integer, List<PFlowData>>> load(File file) {

		// The TreeMaps keep trips and subtrips in ascending numeric order, and points keep their
		// file order. Trip and subtrip numbers must be integer strings. On an IOException the
		// trace is printed and the points read so far are returned.
		Map<Integer, Map<Integer, List<PFlowData>>> result = new TreeMap<Integer, Map<Integer, List<PFlowData>>>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));

			String line = null;
			while ((line = br.readLine()) != null) {
				PFlowData data = PFlowData.parseCsv(line);
				int tno = Integer.parseInt(data.getTripNo());
				int sno = Integer.parseInt(data.getSubTripNo());

				Map<Integer, List<PFlowData>> res = result.get(tno);
				if (res == null) {
					result.put(tno, res = new TreeMap<Integer, List<PFlowData>>());
				}

				List<PFlowData> points = res.get(sno);
				if (points == null) {
					res.put(sno, points = new ArrayList<PFlowData>());
				}

				points.add(data);
			}

		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		return result;
	}
}
