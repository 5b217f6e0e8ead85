/*
 * For each subdirectory of args[0], loads each .csv file, sorts its records, thins runs of stay
 * records and writes one line per pair of consecutive records sharing a transport code to args[1],
 * with the geometry as hex WKB. One attribute line per file, taken from its last record, goes to
 * args[2]. Both writers stay open across all files and are closed at the end.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ac.ut.csis.pflow.webapi.PFlowData;

public class PFlowReconv {

	public static void main(String[] args) throws IOException {
		
		File dir = new File(args[0]);
		File outfile = new File(args[1]);
		File attrfile = new File(args[2]);
		File[] dirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});

		BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		BufferedWriter pw = new BufferedWriter(new FileWriter(attrfile));
		
		for (File indir : dirs) {
		File[] files = indir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(".csv");
			}
		});
		
			for (File f : files) {
				System.out.println(f.getName());
				List<PFlowData> datalist = load(f);

				// remove long-term stay points 
				List<Integer> stays = new ArrayList<Integer>();
				for (int idx=0 ; idx<datalist.size() ; ++idx) {
					PFlowData data1 = datalist.get(idx);		
					if (data1.isStay()) {
						stays.add(idx);
					} else if (!stays.isEmpty()) {
						int size = stays.size();
						// A run longer than two keeps only its first and last stay. Removing
						// size-2 times at the second index works because each removal shifts the
						// next one down: stays 3,4,5,6 then a move at 7 removes 4 and 5, old 6
						// becomes 4 and the move becomes 5.
						if (size > 2) {
							int delidx = stays.get(1);

							for (int j=1 ; j<size-1 ; ++j) {
								datalist.remove(delidx);
							}

							// Pulls idx back onto the shifted record so the loop resumes after it;
							// in the example idx goes from 7 to 5.
							idx -= (size-2);
						}
						stays.clear();
					}
				}
				
				// A run that reaches the end of the list is thinned the same way; no index needs
				// fixing.
				if (!stays.isEmpty()) {
					int size = stays.size();
					if (size > 2) {
						int delidx = stays.get(1);

						for (int j=1 ; j<size-1 ; ++j) {
							datalist.remove(delidx);
						}
					}

					stays.clear();
				}

				
				int len = datalist.size();
				// A file without records has no segments and no attributes.
				if (len == 0)
					continue;
				PFlowData data0 = datalist.get(0);
				
				// Pairs that change transport code write nothing, so each written run of segments
				// ends at a mode change.
				for (int idx=1 ; idx<len ; ++idx) {
					PFlowData data1 = datalist.get(idx);
					
					// by consecutive transportation code to reconstruct trip/path
					if (data0.getTransport() == data1.getTransport()) {
						bw.write(composeTripString(data0, data1));
						bw.newLine();
					}
					data0 = data1;
				}

				// Flushed per file so attribute lines reach disk as each file finishes.
				pw.write(composeAttributeString(data0));
				pw.newLine();
				pw.flush();
			}			
		}
		
		pw.close();
		bw.close();
	}
	
	/**
	 * An I/O error is printed, and the records read so far are still sorted and returned.
	 */
	protected static List<PFlowData> load(File pidbasedcsv) {
		List<PFlowData> res = new ArrayList<PFlowData>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pidbasedcsv));
			String line = null;
			while ((line = br.readLine()) != null) {
				PFlowData data = PFlowData.parseCsv(line);
				res.add(data);
			}

		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		// by tripno-subtripno-elapsedtime
		Collections.sort(res, new Comparator<PFlowData>() {
			@Override
			public int compare(PFlowData d0, PFlowData d1) {
				String key0, key1;
				int tno0, tno1, sno0, sno1;
				long t0, t1;
				tno0  = Integer.parseInt(d0.getTripNo());
				tno1  = Integer.parseInt(d1.getTripNo());
				sno0  = Integer.parseInt(d0.getSubTripNo());					
				sno1  = Integer.parseInt(d1.getSubTripNo());
				t0 = d0.getTimeStamp().getTime();
				t1 = d1.getTimeStamp().getTime();

				// Two-digit padding makes trip and subtrip numbers below 100 order numerically as
				// strings; times then order correctly while their millisecond values have the same
				// digit count.
				key0 = String.format("%02d-%02d-%d", tno0, sno0, t0);
				key1 = String.format("%02d-%02d-%d", tno1, sno1, t1);
				return key0.compareTo(key1);
			}				
		});

		return res;
	}

	protected static String composeAttributeString(PFlowData data) {
		return String.format("%s,%d,%d,%s,%d",
				data.getPID(), data.getSex(), data.getAge(), data.getAddress(), data.getWork()		
		);
	}
	
	protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected static final GeometryFactory GEOMF = new GeometryFactory(new PrecisionModel(), 4326);

	protected static String composeTripString(PFlowData data0, PFlowData data1) {
		String wkb = null;
		// Two dimensions, with the SRID 4326 from GEOMF embedded in the output.
		WKBWriter writer = new WKBWriter(2, true);
		// A pair starting at a stay becomes a point at data1; otherwise it is a two-point line
		// from data0 to data1.
		if (data0.isStay()) {
			Point point = GEOMF.createPoint(new Coordinate(data1.getLon(),data1.getLat()));
			wkb = WKBWriter.toHex(writer.write(point));
		} else {
			Coordinate[] coords = new Coordinate[] {
					new Coordinate(data0.getLon(),data0.getLat()),
					new Coordinate(data1.getLon(),data1.getLat())
			};
			wkb = WKBWriter.toHex(writer.write(GEOMF.createLineString(coords)));
		}
		return String.format("%s,%s,%s,%s,%s,%d,%d,%d,%d,%s",
				data0.getPID(), data0.getTripNo(), data0.getSubTripNo(),
				SDF_TS.format(data0.getTimeStamp()),
				SDF_TS.format(data1.getTimeStamp()),				
				data0.getPurpose(), data0.getExfactor1(), data0.getExfactor2(), data0.getTransport(),
				wkb
		);
	}
}
