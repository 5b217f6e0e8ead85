/*
 * Reads per-person trajectory CSV files from every subdirectory of an input directory and derives
 * travel distance and speed from them. PFLoader.load groups each file's points by trip number and
 * then by subtrip number. Three entry points share one distance rule: a subtrip's length is the
 * sum of distances between consecutive points, skipping each step that ends on a stay point.
 * main__ writes colored point rows for a movie, mainSummary writes per-subtrip speed and per-trip
 * distance tables, and main lists persons with any subtrip faster than 100 km/h.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;

public class PFlow2Mobmap2 {

	/**
	 * Speed limit in m/s: 100 km/h divided by 3.6 gives 27.78; main compares against its own local
	 * value of 100.0 in km/h.
	 */
	protected static final float THRESHOLD = 27.777779F; // 100km/h

	/**
	 * Takes the input root from args[1] and the output file from args[2]; args[0] is not read.
	 * Writes one row per point: pid, timestamp, longitude, latitude, and a color taken from the
	 * distance of the whole trip.
	 */
	public static void main__(String[] args) throws IOException {

		File dir = new File(args[1]);
		File outfile = new File(args[2]);

		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		PTColor11chu color = new PTColor11chu();

		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));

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

				Map<Integer, Map<Integer, List<PFlowData>>> tracs = PFLoader.load(f);

				for (Map.Entry<Integer, Map<Integer, List<PFlowData>>> tripEntry : tracs.entrySet()) {

					Map<Integer, List<PFlowData>> values = tripEntry.getValue();
					double dist = 0;
					for (Map.Entry<Integer, List<PFlowData>> subtripEntry : values.entrySet()) {
						List<PFlowData> list = subtripEntry.getValue();

						double distSub = 0.0;
						int len = list.size();
						// Each subtrip list must hold at least one point, or get(0) throws.
						PFlowData first = list.get(0);
						PFlowData prev = first;
						PFlowData curr = null;
						for (int i = 1; i < len; i++) {
							curr = list.get(i);
							// prev moves forward even at a stay point. A stay step therefore adds
							// nothing, and the next move is measured from the stay's position: for
							// points A, S (stay), B only d(S,B) is added.
							if (!curr.isStay()) {
								distSub += DistanceUtils.distance(prev, curr);
							}
							prev = curr;
						}

						dist += distSub;
					}

					// The color is chosen once per trip, so every point of that trip gets the same
					// value.
					int colorValue = color.getDistantColor(dist);
					for (List<PFlowData> list : values.values()) {
						// For a trip with zero distance, each subtrip is cut down to its first and
						// last point, so two rows are written per subtrip. A one-point subtrip
						// writes the same point twice.
						if (dist == 0) {
							list = Arrays.asList(list.get(0), list.get(list.size() - 1));
						}

						for (PFlowData data : list) {
							bw.write(String.format("%s,%s,%f,%f,%d", pid, SDF_TS.format(data.getTimeStamp()),
									data.getLon(), data.getLat(), colorValue));
							bw.newLine();
						}
					}
				}
			}
		}

		bw.close();
	}

	/**
	 * 区間ごとの速度一覧を計算する．
	 */
	public static void mainSummary(String[] args) throws IOException {

		// args[2] is an output directory. The 01 files get rows with non-zero distance and the 02
		// files get rows with zero distance.
		File dir = new File(args[1]);
		File outdir = new File(args[2]);
		File outVel01 = new File(outdir, "subtrip-summary01.csv");
		File outVel02 = new File(outdir, "subtrip-summary02.csv");
		File outDist01 = new File(outdir, "trip-summary01.csv");
		File outDist02 = new File(outdir, "trip-summary02.csv");

		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		BufferedWriter bwv01 = new BufferedWriter(new FileWriter(outVel01));
		bwv01.write("pid,tno,sno,trans,dist(m),td(sec),v(m/s),v(km/h)");
		bwv01.newLine();
		BufferedWriter bwv02 = new BufferedWriter(new FileWriter(outVel02));
		bwv02.write("pid,tno,sno,trans,dist(m),td(sec),v(m/s),v(km/h)");
		bwv02.newLine();
		BufferedWriter bwd01 = new BufferedWriter(new FileWriter(outDist01));
		bwd01.write("pid,tno,dist(m)");
		bwd01.newLine();
		BufferedWriter bwd02 = new BufferedWriter(new FileWriter(outDist02));
		bwd02.write("pid,tno,dist(m)");
		bwd02.newLine();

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

				Map<Integer, Map<Integer, List<PFlowData>>> tracs = PFLoader.load(f);

				for (Map.Entry<Integer, Map<Integer, List<PFlowData>>> tripEntry : tracs.entrySet()) {
					Integer tno = tripEntry.getKey();
					Map<Integer, List<PFlowData>> values = tripEntry.getValue();
					double dist = 0;
					for (Map.Entry<Integer, List<PFlowData>> subtripEntry : values.entrySet()) {
						Integer sno = subtripEntry.getKey();
						List<PFlowData> list = subtripEntry.getValue();

						double distSub = 0.0;
						int len = list.size();
						PFlowData first = list.get(0);
						PFlowData prev = first;
						PFlowData last = first;
						for (int i = 1; i < len; i++) {
							last = list.get(i);
							if (!last.isStay()) {
								distSub += DistanceUtils.distance(prev, last);
							}
							prev = last;
						}

						// The duration is cut to whole seconds by integer division of
						// milliseconds. For example, 1500 m over 600000 ms gives Td 600, vs 2.5
						// m/s and vh 9.0 km/h.
						long Td = PFlowData.getDuration(first.getTimeStamp(), last.getTimeStamp()) / 1000;
						double vs = distSub / Td;
						// Converts m/s to km/h: multiply by 3600 s/h, then divide by 1000 m/km.
						double vh = (vs * 3600) / 1000;
						int trans = first.getTransport();

						if (distSub == 0.0) {
							bwv02.write(String.format("%s,%02d,%02d,%02d,%.03f,%d,%.03f,%.03f", pid, tno, sno, trans,
									distSub, Td, vs, vh));
							bwv02.newLine();
						} else {
							bwv01.write(String.format("%s,%02d,%02d,%02d,%.03f,%d,%.03f,%.03f", pid, tno, sno, trans,
									distSub, Td, vs, vh));
							bwv01.newLine();
						}

						dist += distSub;
					}

					// Trip totals are split into the two files by the same zero-distance test as
					// subtrips.
					if (dist == 0.0) {
						bwd02.write(String.format("%s,%02d,%.03f", pid, tno, dist));
						bwd02.newLine();
					} else {
						bwd01.write(String.format("%s,%02d,%.03f", pid, tno, dist));
						bwd01.newLine();
					}
				}
			}
		}

		bwv01.close();
		bwv02.close();
		bwd01.close();
		bwd02.close();
	}

	/**
	 * 区間の速度が100km/hを超えたユーザを探す．
	 */
	public static void main(String[] args) throws IOException {

		// Takes the input root from args[0] and the output file from args[1].
		File indir = new File(args[0]);
		File outfile = new File(args[1]);

		File[] dirs = indir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		bw.write("pid\tTNO:SNO:TRANSPORT:VELOCITY");
		bw.newLine();

		double threshold = 100.0;
		for (File dir : dirs) {
			File[] csvFiles = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File f) {
					return f.getName().endsWith(".csv");
				}
			});

			for (File f : csvFiles) {
				System.out.println(f.getName());
				String pid = StringUtils.substringBeforeLast(f.getName(), ".csv");

				// buf collects " tno:sno:transport:km/h" for every subtrip of the person, so a
				// flagged line lists all of their subtrips, not only the fast ones.
				StringBuffer buf = new StringBuffer();
				boolean flg = false;

				Map<Integer, Map<Integer, List<PFlowData>>> tracs = PFLoader.load(f);
				for (Map.Entry<Integer, Map<Integer, List<PFlowData>>> tripEntry : tracs.entrySet()) {
					Integer tno = tripEntry.getKey();
					Map<Integer, List<PFlowData>> values = tripEntry.getValue();
					for (Map.Entry<Integer, List<PFlowData>> subtripEntry : values.entrySet()) {
						Integer sno = subtripEntry.getKey();
						List<PFlowData> list = subtripEntry.getValue();

						double distSub = 0.0;
						int len = list.size();
						PFlowData first = list.get(0);
						PFlowData prev = first;
						PFlowData last = first;
						for (int i = 1; i < len; i++) {
							last = list.get(i);
							if (!last.isStay()) {
								distSub += DistanceUtils.distance(prev, last);
							}
							prev = last;
						}

						long Td = PFlowData.getDuration(first.getTimeStamp(), last.getTimeStamp()) / 1000;
						double vs = distSub / Td;
						double vh = (vs * 3600) / 1000;

						buf.append(String.format(" %d:%d:%d:%.03f", tno, sno, first.getTransport(), vh));
						// With |=, a single subtrip above 100 km/h marks the whole person.
						flg |= vh > threshold;
					}
				}

				if (flg) {
					System.out.println("\tNG:" + pid);
					bw.write(pid + "\t" + buf.toString());
					bw.newLine();
				}
			}
		}

		bw.close();
	}

	protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Builds the same row layout as main__, but the pid comes from the point itself and the color
	 * depends on the transport code instead of the distance.
	 */
	protected static String composeString(IPTColor color, PFlowData data) {
		return String.format("%s,%s,%f,%f,%d", data.getPID(), SDF_TS.format(data.getTimeStamp()), data.getLon(),
				data.getLat(), color.getColor(data.getTransport()));
	}
}
