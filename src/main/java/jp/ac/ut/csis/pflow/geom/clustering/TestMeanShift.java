/*
 * Clusters every user's call-record points from one input file with mean shift. It prints each
 * cluster's center and size, then writes one CSV row per input point naming its cluster. All
 * users' points are merged into one list, so the clusters ignore who made each call.
 */
package jp.ac.ut.csis.pflow.geom.clustering;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.label.DataLoader;

public class TestMeanShift
{
	public static void main(String[] args)
	{
		//----------------

		Map<String, List<STPoint>> cdrlogs = DataLoader.loadDhakaCdrLogs(new File(
				"input-data/dhaka-cdr/dhakaMonth_1.txt"));

		List<STPoint> input = new ArrayList<STPoint>();
		for(List<STPoint> p : cdrlogs.values())
			input.addAll(p);

		//----------------

		int i = 1;
		Map<LonLat, List<STPoint>> res = MeanShift.clustering2d(input, 200.0, 100.0);
		for(Map.Entry<LonLat, List<STPoint>> entry : res.entrySet())
		{
			LonLat p = entry.getKey();
			List<STPoint> raw = entry.getValue();

			System.out.println(i++ + "\t" + p.getLon() + "\t" + p.getLat() + "\t" + raw.size());
		}

		//----------------

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
					"output-data/dhaka-cdr/clustering1.txt")));
			bw.write("cdr timestamp,cdr lon,cdr lat,cluster no,cluster lon,cluster lat");
			bw.newLine();

			// A point's CSV cluster number is its cluster's position in this list plus one, which
			// leaves 0 to mean no cluster.
			List<LonLat> clusters = new ArrayList<LonLat>(res.keySet());

			for(STPoint p : input)
			{
				LonLat cluster = null;

				for(Map.Entry<LonLat, List<STPoint>> entry : res.entrySet())
				{
					if(entry.getValue().contains(p))
					{
						// A point takes the first cluster whose member list contains it by equals.
						// Clusters of 5 or fewer points count as none, so such a point gets number
						// 0 and its own coordinates in the cluster columns.
						cluster = entry.getValue().size() > 5 ? (entry.getKey()) : null;
						break;
					}
				}

				int clusterno = cluster == null ? 0 : (clusters.indexOf(cluster) + 1);
				bw.write(String.format("%s,%f,%f,%d,%f,%f", sdf.format(p.getTimeStamp()),
						p.getLon(), p.getLat(), clusterno, clusterno == 0 ? p.getLon() : cluster
								.getLon(), clusterno == 0 ? p.getLat() : cluster.getLat()));
				bw.newLine();
			}

			bw.close();
		}
		catch(IOException exp)
		{
			exp.printStackTrace();
		}
	}
}
