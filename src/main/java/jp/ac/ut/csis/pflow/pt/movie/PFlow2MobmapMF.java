/*
 * Reads every .csv file directly in the directory args[0] as PFlowData records, turns consecutive
 * records into timed segments and writes them to args[1] as a CSV with an @stboundedby bounds
 * header and an @columns header. Segments are built per file from pairs of records, with transport
 * code 97 treated as a stay whose first record is held until the stay ends. Segments from all
 * files go into one TreeMap, and the spatial bounds and latest time grow while reading, so the
 * header can only be written after every file is read.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.math.stat.StatUtils;

public class PFlow2MobmapMF {

	/**
	 * The Z is a quoted literal, so parse and format use the JVM default time zone.
	 */
	protected static final SimpleDateFormat SDF_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	protected static final String HEADER_STBOUNDEDBY = "@stboundedby";
	protected static final String HEADER_COLUMNS = "@columns";

	public static void main(String[] args) throws IOException, ParseException {
		File indir = new File(args[0]);
		File outfile = new File(args[1]);
		File[] files = indir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(".csv");
			}
		});

		// The corners start at opposite extremes so the first record sets both; -Double.MAX_VALUE
		// is needed because Double.MIN_VALUE is positive.
		LonLat minLonLat = new LonLat(Double.MAX_VALUE, Double.MAX_VALUE);
		LonLat maxLonLat = new LonLat(-Double.MAX_VALUE, -Double.MAX_VALUE);

		// Both start at the same instant; minute offsets are measured from dtstart, and dtend only
		// moves later.
		Date dtstart = SDF_ISO.parse("2008-10-01T00:00:00Z");
		Date dtend = SDF_ISO.parse("2008-10-01T00:00:00Z");
		
		BufferedReader br = null;
		// Keys are the start minute padded to four digits plus the PID, so values come out ordered
		// by start, then person; a later segment with the same key replaces the earlier one.
		TreeMap<String,String> dataset = new TreeMap<String,String>();
		for (File f : files) {
			System.out.println(f.getName());
			br = new BufferedReader(new FileReader(f));

			int  prevTrans = -1;
			PFlowData data0 = null;
			PFlowData stay0 = null;
			String line = null;
			while ((line = br.readLine()) != null) {
				PFlowData data1 = PFlowData.parseCsv(line);
				// Skipped lines leave data0 unchanged, so the next segment bridges them.
				if (data1 == null) { System.out.println("ge"); continue; }
				
				int transport = data1.getTransport();

				if (data0 != null) {
					if (transport != 97) {
						// Leaving a stay emits two segments: the whole stay from its first record
						// stay0 to data1, then the last step from data0. If the stay was one
						// record, stay0 is data0, both keys match and the second put replaces the
						// first.
						if (prevTrans == 97) {
							// Milliseconds are divided by 60000 and truncated, e.g. 90 seconds
							// after dtstart gives minute 1.
							int durationTs = (int)((stay0.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
							int durationTe = (int)((data1.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
							String  key = String.format("%04d,%s", durationTs, data1.getPID());										
							String  out = String.format("%s,%d,%3.05f %2.05f,%d,%3.05f %2.05f,%d,%d",
									data1.getPID(),
									durationTs, stay0.getLon(), stay0.getLat(),
									durationTe, data1.getLon(), data1.getLat(),
									stay0.getTransport(),
									stay0.getPurpose()
							);

							dataset.put(key,out);
							stay0 = null;
						}

						int durationTs = (int)((data0.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
						int durationTe = (int)((data1.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
						String  key = String.format("%04d,%s", durationTs, data1.getPID());										
						String  out = String.format("%s,%d,%3.05f %2.05f,%d,%3.05f %2.05f,%d,%d",
								data1.getPID(),
								durationTs, data0.getLon(), data0.getLat(),
								durationTe, data1.getLon(), data1.getLat(),
								data0.getTransport(),
								data0.getPurpose()
						);
						dataset.put(key,out);
					} else {
						// move -> stay
						if (prevTrans != transport) {
							// Only the first stay record of a run emits a segment; later ones,
							// with prevTrans 97, emit nothing until the run ends.
							int durationTs = (int)((data0.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
							int durationTe = (int)((data1.getTimeStamp().getTime() - dtstart.getTime()) / 60000);
							String  key = String.format("%04d,%s", durationTs, data1.getPID());										
							String  out = String.format("%s,%d,%3.05f %2.05f,%d,%3.05f %2.05f,%d,%d",
									data1.getPID(),
									durationTs, data0.getLon(), data0.getLat(),
									durationTe, data1.getLon(), data1.getLat(),
									data0.getTransport(),
									data0.getPurpose()
							);
							dataset.put(key,out);
						}
					}
				}
				
				// Kept until the stay is closed at the top of the loop.
				if (stay0 == null && data1.isStay()) {
					stay0 = data1;
				}

				data0 = data1;
				prevTrans = transport;

				// data0 was just set to data1, so these only grow the box by the current point.
				double minX = StatUtils.min(new double[] { minLonLat.getLon(), data0.getLon(), data1.getLon() });
				double minY = StatUtils.min(new double[] { minLonLat.getLat(), data0.getLat(), data1.getLat() });
				double maxX = StatUtils.max(new double[] { maxLonLat.getLon(), data0.getLon(), data1.getLon() });
				double maxY = StatUtils.max(new double[] { maxLonLat.getLat(), data0.getLat(), data1.getLat() });

				minLonLat.setLocation(minX, minY);
				maxLonLat.setLocation(maxX, maxY);

				if (dtend.before(data1.getTimeStamp())) {
					dtend = data1.getTimeStamp();
				}
			}
			br.close();
		}

		String bounds = String.format("%.05f %.05f,%.05f %.05f,%s,%s,min",
				minLonLat.getLon(), minLonLat.getLat(), maxLonLat.getLon(), maxLonLat.getLat(),
				SDF_ISO.format(dtstart), SDF_ISO.format(dtend)
		);
		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		bw.write(HEADER_STBOUNDEDBY + ",urn:x-ogc:def:crs:EPSG:6.6:4326," + bounds);
		bw.newLine();
		bw.write(HEADER_COLUMNS + ",mfid,trajectory,\"state\":enum,\"purpose\":enum");
		bw.newLine();
		for (String out : dataset.values()) {
			bw.write(out);
			bw.newLine();
		}
		bw.close();
	}

	protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected static String composeString(IPTColor color, PFlowData data) {
		return String.format("%s,%s,%f,%f,%d",
				data.getPID(), SDF_TS.format(data.getTimeStamp()),
				data.getLon(), data.getLat(),
				color.getColor(data.getTransport())
		);
	}
}
