/*
 * Ranks candidate trajectories against a ground truth by Hausdorff distance divided by the
 * candidate's own length, prints every score in rank order and returns the best one. main runs it
 * on a small fixed example.
 */
package jp.ac.ut.csis.pflow.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrajectoryComparator {

	public static void main(String[] args) {

		// Both candidates share the ground truth's latitudes and length but sit 0.1 and 0.2
		// degrees of longitude west of it, so the first candidate ranks first.
		List<List<LonLat>> cands = Arrays.asList(
				Arrays.asList(new LonLat(90.3942, 23.7656),
						new LonLat(90.3942, 23.7953), new LonLat(90.3942,
								23.80101)),
				Arrays.asList(new LonLat(90.2942, 23.7656), new LonLat(90.2942,
						23.7953), new LonLat(90.2942, 23.80101)));

		List<LonLat> groundtruth = Arrays.asList(new LonLat(90.4942, 23.7656),
				new LonLat(90.4942, 23.7953), new LonLat(90.4942, 23.80101));

		System.out.println(evaluateRank(cands, groundtruth));

	}

	public static <T extends LonLat> List<T> evaluateRank(
			List<List<T>> cands, List<T> groundtruth) {

		final int len = cands.size();

		/**
		 * dist, length, score
		 */
		Map<Integer, double[]> scores = new HashMap<Integer, double[]>();
		for (int i = 0; i < len; i++) {
			List<T> cand = cands.get(i);

			double dist = hausdorff(cand, groundtruth);
			double length = TrajectoryUtils.length(cand);
			// Dividing by length means a longer candidate at the same distance scores better;
			// lower scores rank higher.
			double score = dist / length;

			scores.put(i, new double[] { dist, length, score });

		}

		List<Map.Entry<Integer, double[]>> entry = new ArrayList<Map.Entry<Integer, double[]>>(
				scores.entrySet());
		Collections.sort(entry,
				new Comparator<Map.Entry<Integer, double[]>>() {

					@Override
					public int compare(Map.Entry<Integer, double[]> a,
							Map.Entry<Integer, double[]> b) {
						double[] va = a.getValue();
						double[] vb = b.getValue();
						return Double.valueOf(va[2]).compareTo(vb[2]);
					}

				});

		List<List<T>> res = new ArrayList<List<T>>();
		for (int i = 0; i < len; i++) {
			int key = entry.get(i).getKey();
			double[] val = entry.get(i).getValue();

			List<T> trac = cands.get(key);
			res.add(trac);

			System.out.printf("(%d)::score=%.05f\n", i, val[2]);
		}

		// cands must be non-empty. Ranks follow ascending score, and index 0 holds the lowest.
		return res.get(0);
	}

	public static <T extends LonLat> double hausdorff(List<T> trac0, List<T> trac1) {
		return DistanceUtils.hausdorff(trac0, trac1);
	}
}
