/*
 * Reads a GPS log given as the first argument and matches it with SimpleMapMatching over a
 * database-backed network loader, printing the matching time. It then writes a tab-separated file,
 * named by the second argument, with one row for each input point that holds its index, its time,
 * the original point in WKT and the matched point in WKT.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.routing.io.INetworkLoader;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;

import org.apache.commons.lang.text.StrTokenizer;

public class TestSimpleMapMatching {

	public static void main(String[] args) {
		File gpsfile = new File(args[0]);
		File outfile = new File(args[1]);
		
		long startTime = System.currentTimeMillis();
		List<STPoint> points = loadGpsPoints(gpsfile);
		INetworkLoader loader = new PgNetworkLoader();
		List<LonLat> res = (new SimpleMapMatching(loader)).runMatching(points);
		long endTime = System.currentTimeMillis();
		
		System.out.printf("\tMapMatching : %.03f\n", (endTime - startTime)/1000.0);
		int N = points.size();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(outfile));
			
			bw.write("No\ttime\twkt_org\twkt_res");
			bw.newLine();
			
			for (int i = 0; i < N; i++) {
				STPoint p = points.get(i);
				// Input point i is paired with result i, so the result needs at least as many
				// entries as the input.
				LonLat q = res.get(i);
				String timeText;
				// A point with no timestamp is written as "-", the same marker the loader reads as
				// a missing time.
				if (p.getTimeStamp() == null)
					timeText = "-";
				else
					timeText = sdf.format(p.getTimeStamp());
				bw.write(String.format("%d\t%s\tPOINT(%f %f)\tPOINT(%f %f)",
						i, timeText,
						p.getLon(), p.getLat(), 
						q.getLon(), q.getLat()));
				bw.newLine();
			}
		} 
		catch (IOException exp) {
			exp.printStackTrace();
		} 
		finally {
			try {
				// Closing in finally flushes buffered rows even after a write error.
				if (bw != null) bw.close();
			}
			catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	protected static List<STPoint> loadGpsPoints(File logfile) {
		List<STPoint> points = new ArrayList<STPoint>();
		
		BufferedReader br = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			br = new BufferedReader(new FileReader(logfile));
			
			// skip the header line
			String line = br.readLine();
			
			while ((line = br.readLine()) != null) {
				// Columns are read as CSV: column 1 is the time, columns 2 and 3 are longitude and
				// latitude, and column 0 is ignored.
				String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
				try {
					Date dt = tokens[1].equals("-") ? null : sdf.parse(tokens[1]);
					double lon = Double.parseDouble(tokens[2]);
					double lat = Double.parseDouble(tokens[3]);
					points.add(new STPoint(dt, lon, lat));
				} 
				catch (ParseException | NumberFormatException exp) {
					exp.printStackTrace();
				}
			}
		} 
		catch (IOException exp) {
			exp.printStackTrace();
		}
		finally {
			try {
				// Closed in finally so the file is released even after a read error; the points
				// read so far are still returned.
				if (br != null) br.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			} 
		}
		return points;
	}
}
