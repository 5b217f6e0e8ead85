/*
 * Reads every CSV in each subdirectory of the input directory and sums the distance and duration
 * of each subtrip and trip in it. PFLoader.load turns a file into trips keyed by trip number, each
 * holding subtrips keyed by subtrip number, each a list of points. Distance is summed between
 * consecutive points, skipping points marked as stays. Subtrip rows go to subtrip-summary01.csv
 * when the distance is nonzero and to subtrip-summary02.csv otherwise; trip totals are split the
 * same way between the two trip-summary files. All four writers stay open for the whole run.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.StringUtils;

public class TripSummary {

	public static void main(String[] args) throws IOException {

		File dir = new File(args[0]);
		File outdir = new File(args[1]);
		File outVel01 = new File(outdir, "subtrip-summary01.csv");
		File outVel02 = new File(outdir, "subtrip-summary02.csv");
		File outDist01 = new File(outdir, "trip-summary01.csv");
		File outDist02 = new File(outdir, "trip-summary02.csv");

		File[] dirs = dir.listFiles(new FileFilter() {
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
				public boolean accept(File f) {
					return f.getName().endsWith(".csv");
				}
			});

			for (File f : csvFiles) {
				System.out.println(f.getName());
				// The person id is the file name before its last ".csv", e.g. "12345.csv" gives
				// "12345".
				String pid = StringUtils.substringBeforeLast(f.getName(), ".csv");

				Map<Integer,Map<Integer,List<PFlowData>>> tracs = PFLoader.load(f);

				for(Map.Entry<Integer,Map<Integer,List<PFlowData>>> tripEntry : tracs.entrySet()) {

					Integer tno = tripEntry.getKey();

					Map<Integer,List<PFlowData>> values = tripEntry.getValue();

					double dist = 0.0;

					for(Map.Entry<Integer,List<PFlowData>> subtripEntry : values.entrySet()) {
						Integer sno = subtripEntry.getKey();
						List<PFlowData> list = subtripEntry.getValue();
						 
						double distSub = 0.0;
						
						
						int len = list.size();
						// Assumes each subtrip has at least one point; an empty list makes get(0)
						// throw.
						PFlowData first = list.get(0);
						PFlowData prev = first;
						PFlowData cur = first;
						for(int k = 1; k <len; k++) {
							cur = list.get(k);
							// A stay point adds no distance, but prev still moves to it, so the
							// next moving point measures from the stay point.
							if(cur.isStay() == false)
								distSub += DistanceUtils.distance(prev, cur);
							prev = cur;
						}
						
						// Duration runs from the first point to the last and is divided by 1000
						// with integer division, e.g. 1999 becomes 1. A subtrip with a single
						// point gives 0, so the speed becomes NaN (zero distance) or Infinity.
						long Td = PFlowData.getDuration(first.getTimeStamp(), cur.getTimeStamp()) /1000;
						double vs = distSub / Td;
						// Converts m/s to km/h, e.g. 2 m/s × 3600 / 1000 = 7.2 km/h.
						double vh = vs * 3600 /1000;
						
						// The transport code comes from the first point only.
						int trans = first.getTransport();
						
						if(distSub == 0.0) {
							bwv02.write(String.format("%s,%02d,%02d,%02d,%.03f,%d,%.03f,%.03f", pid, tno, sno, trans, distSub, Td, vs, vh));
							bwv02.newLine();
						} else {
							bwv01.write(String.format("%s,%02d,%02d,%02d,%.03f,%d,%.03f,%.03f", pid, tno, sno, trans, distSub, Td, vs, vh));
							bwv01.newLine();
						}
						
						dist += distSub;
					}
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
}
