/*
 * Asks the remote GetSTInterpolatedPoints service for time-stamped positions between a start and
 * an end point, and parses the reply into STPoint objects. The shorter overloads default to
 * resolution 60 and sub-points on, and all of them reach the nine-argument exec. That method
 * formats both times and builds the parameter map, then exec(Map) sends it and reads the reply
 * line by line. A session from createSession must exist first, and each call clears the previous
 * results.
 */
package jp.ac.ut.csis.pflow.webapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.http.HttpResponse;

public class PFlowGetSTInterpolatedPoints extends PFlowAuth {

	/**
	 * Each constant carries the integer sent as NetworkOption; RAIL, for example, sends 3.
	 */
	public enum SearchType {

		MIXED(1), ROAD(2), RAIL(3), OPTION(4);
		
		private int __type;
		
		SearchType(int type) {
			__type = type;
		}
		
		protected int getType() {
			return __type;
		}
	}
	
	public static void main(String[] args) throws ParseException {
	
		String userid = args[0];
		String passwd = args[1];
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		STPoint ts = new STPoint(sdf.parse("2013-03-26 10:00:00"), 139.93689537, 35.90084483);
		STPoint te = new STPoint(sdf.parse("2013-03-26 12:00:00"), 139.76246595, 35.7078869);
		
		PFlowGetSTInterpolatedPoints sample = new PFlowGetSTInterpolatedPoints();
		System.out.println("CreateSession : " + sample.createSession(userid, passwd));
		System.out.println("GetSTInterpolatedPoints : " + sample.exec(ts, te, SearchType.RAIL));
		for (STPoint p: sample.getResult())
			System.out.println(p);
		
		System.out.println("DestroySession : " + sample.destroySession());
	}

	/**
	 * Filled only by exec(Map). getResult returns this same list, so the next call clears it.
	 */
	private List<STPoint> _results = new ArrayList<STPoint>();

	public List<STPoint> getResult() {
		return _results;
	}

	@Override
	public String getApiName() {
		return "GetSTInterpolatedPoints";
	}

	public int exec(STPoint dep, STPoint arr, SearchType type) {
		// Defaults to a resolution of 60 with sub-points on.
		return exec(dep, arr, type, 60);
	}
	
	public int exec(STPoint dep, STPoint arr, SearchType type, int resolution) {
		return exec(dep, arr, type, resolution, true);
	}

	public int exec(STPoint dep, STPoint arr, SearchType type, int resolution, boolean subpoint) {
		return exec(dep.getTimeStamp(), dep.getLon(), dep.getLat(), arr.getTimeStamp(), arr.getLon(), arr.getLat(), type, resolution, subpoint);
	}

	public int exec(Date ts, double deplon, double deplat, Date te, double arrlon, double arrlat, SearchType type) {
		return exec(ts, deplon, deplat, te, arrlon, arrlat, type, 60, true);
	} 
	
	public int exec(Date ts, double deplon, double deplat, Date te, double arrlon, double arrlat, SearchType type, int resolution) {
		return exec(ts, deplon, deplat, te, arrlon, arrlat, type, resolution, true);
	} 

	public int exec(Date ts, double deplon, double deplat, Date te, double arrlon, double arrlat, SearchType type, int resolution, boolean subpoint) {

		// Both times use the JVM default time zone. For example, 2013-03-26 10:00:00 becomes
		// "20130326100000".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strts = sdf.format(ts);
		String strte = sdf.format(te);

		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UnitTypeCode", 2);

		parameter.put("DtStart", strts);
		parameter.put("DtEnd", strte);

		parameter.put("NetworkOption", type.getType());

		parameter.put("StartLatitude", deplat);
		parameter.put("StartLongitude", deplon);
		parameter.put("GoalLatitude", arrlat);
		parameter.put("GoalLongitude", arrlon);

		parameter.put("Resolution", resolution);
		// true is sent as 1 and false as 2.
		parameter.put("SubPointOption", subpoint? 1 : 2);
			
		return exec (parameter);
	}

	@Override
	public int exec(Map<String, Object> parameters) {
		_results.clear();

		if (!isAuthed())
			return - 1;
		
		BufferedReader in = null;
		StrTokenizer st = StrTokenizer.getCSVInstance();
		// Reply timestamps are read as yyyy-MM-dd HH:mm:ss, not in the compact form sent in the
		// request.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			HttpResponse response = getHttpResponse(parameters);			
			
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));
			
			//1行目：リターンコード
			int status = NumberUtils.toInt(in.readLine(), -1);
			// An unreadable or missing first line becomes -1 through the toInt default, the same
			// value used for a missing session.
			if (status != 1) 
				return status;
			
			//2行目以降：軌跡
			String line = null;
			while ((line = in.readLine()) != null) {
		
				if(StringUtils.isBlank(line)) 
					continue;

				String[] strs = st.reset(line).getTokenArray();
				
				Date dt = null;
				try {
					// A line whose first field fails to parse is logged and skipped, so the result
					// can have fewer points than the reply has lines.
					dt = sdf.parse(strs[0]);
				} catch (ParseException exp) {
					exp.printStackTrace();
					continue;
				}
				
				// A coordinate that cannot be parsed becomes 0, so its point is kept.
				double lon = NumberUtils.toDouble(strs[1], 0);
				double lat = NumberUtils.toDouble(strs[2], 0);
				_results.add(new STPoint(dt, lon, lat));
			}
			// Always 1 here, since other statuses returned earlier.
			return status;

		} catch (IOException exp) {
			exp.printStackTrace();
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			} 
		}
	} 
}
