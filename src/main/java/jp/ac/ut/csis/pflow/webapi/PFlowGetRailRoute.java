/*
 * Requests a rail route between two places from the remote GetRailRoute service and parses the CSV
 * reply into a travel time, station labels and route coordinates. Every exec overload ends in
 * exec(Map). The coordinate overloads send start and goal positions with GeoOptionCode 2, and the
 * station overloads send station names with GeoOptionCode 1. Both format the timestamp into a
 * yyyyMMdd date and an HHmm time. A session from createSession is needed before exec(Map) does any
 * work, and each call resets all three result fields.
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

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.http.HttpResponse;

/**
 * 鉄道経路を求める。
 *
 */
public class PFlowGetRailRoute extends PFlowAuth {

	/**
	 * Runs one route query between two fixed points in the required order: open a session, run
	 * exec, print the cost, stations and points, then close the session.
	 */
	public static void main(String[] args) throws ParseException {
	
		String userid = args[0];
		String passwd = args[1];
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		STPoint ts = new STPoint(sdf.parse("2013-03-26 10:00:00"), 139.93689537, 35.90084483);
		STPoint te = new STPoint(sdf.parse("2013-03-26 12:00:00"), 139.76246595, 35.7078869);
		
		PFlowGetRailRoute sample = new PFlowGetRailRoute();
		System.out.println("CreateSession : " + sample.createSession(userid, passwd));
		System.out.println("GetRailRoute : " + sample.exec(ts, te));
		System.out.println(sample.getTimeCost() + "(min)");
		for (String s:sample.getStations())
			System.out.println(s);
		
		for (LonLat p: sample.getResult())
			System.out.println(p);
		System.out.println("DestroySession : " + sample.destroySession());
	}

	private int _timecost = 0;
	/**
	 * Each entry joins two CSV fields from one station line, in the order built by exec.
	 */
	private List<String> _stations = new ArrayList<String>();
	/**
	 * Route coordinates in reply order. getResult returns this same list, so a later exec clears
	 * it.
	 */
	private List<LonLat> _results = new ArrayList<LonLat>();

	public List<LonLat> getResult() {
		return _results;
	}

	public List<String> getStations() {
		return _stations;
	}

	public int getTimeCost() {
		return _timecost;
	}
	
	@Override
	public String getApiName() {
		return "GetRailRoute";
	}

	/**
	 * Uses StartGoalType 1, which takes the time from dep.
	 */
	public int exec(STPoint dep, STPoint arr) {
		return exec(dep, arr, 1);
	}

	/**
	 * Uses StartGoalType 1 with the given time.
	 */
	public int exec(Date ts, String depstation, String arrstation) {
		return exec(ts, 1, depstation, arrstation);
	} 
	
	/**
	 * Type 2 sends arr's timestamp, and type 1 sends dep's. Any other value, such as 3, falls back
	 * to type 1 with dep's time, so only 1 or 2 reaches the server from here.
	 */
	public int exec(STPoint dep, STPoint arr, int start_goal_type) {

		if (start_goal_type == 1)
			return exec(dep.getTimeStamp(), start_goal_type, dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat());
		else if (start_goal_type == 2)
			return exec(arr.getTimeStamp(), start_goal_type, dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat());
		else 
			return exec(dep.getTimeStamp(), 1, dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat());
	}

	public int exec(Date ts, int start_goal_type, double deplon, double deplat, double arrlon, double arrlat) {

		// Both formats use the JVM default time zone. For example, 2013-03-26 10:00 local becomes
		// AppDate "20130326" and AppTime "1000".
		SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf_hm = new SimpleDateFormat("HHmm");
		String ymd = sdf_ymd.format(ts);
		String hm = sdf_hm.format(ts);

		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UnitTypeCode", 2);

		parameter.put("AppDate", ymd);
		parameter.put("AppTime", hm);

		parameter.put("StartGoalType", start_goal_type);

		parameter.put("StartLatitude", deplat);
		parameter.put("StartLongitude", deplon);
		parameter.put("GoalLatitude", arrlat);
		parameter.put("GoalLongitude", arrlon);

		parameter.put("GeoOptionCode", 2);
			
		return exec (parameter);
	}

	public int exec(Date ts, int start_goal_type, String depstation, String arrstation) {

		// The date and time are formatted the same way as in the coordinate variant, but here the
		// stations are sent by name.
		SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf_hm = new SimpleDateFormat("HHmm");
		String ymd = sdf_ymd.format(ts);
		String hm = sdf_hm.format(ts);

		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UnitTypeCode", 2);

		parameter.put("AppDate", ymd);
		parameter.put("AppTime", hm);

		parameter.put("StartGoalType", start_goal_type);

		parameter.put("StartStation", depstation);
		parameter.put("GoalStation", arrstation);

		parameter.put("GeoOptionCode", 1);
			
		return exec (parameter);
	}

	@Override
	public int exec(Map<String, Object> parameters) {
		_results.clear();
		_stations.clear();
		_timecost = 0;

		if (!isAuthed())
			return - 1;
		
		BufferedReader in = null;
		// The CSV tokenizer keeps quoted commas inside one token. The same instance is reset and
		// reused for every line.
		StrTokenizer st = StrTokenizer.getCSVInstance();
		
		try {
			HttpResponse response = getHttpResponse(parameters);			
			
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));
			
			//1行目：リターンコード
			int status = NumberUtils.toInt(in.readLine(), -1);
			if (status != 1) 
				return status;
			
			//2行目：経路の基本情報
			String line = in.readLine();
			String[] tokens = st.reset(line).getTokenArray();
			// tokens[1] gives the number of station lines that follow. If it cannot be parsed it
			// becomes -1, and the station loop then runs zero times.
			int N = NumberUtils.toInt(tokens[1], -1);
			// The time cost falls back to 0 if it cannot be parsed. It is reset to 0 with the lists,
			// so an early return reports no cost from a previous call.
			_timecost =NumberUtils.toInt(tokens[7]);
			
			//-- 3行目-n行目：駅情報
			for (int i=0; i < N; i++) {
				String[] strs = st.reset(in.readLine()).getTokenArray();
				// Joins field 2, a space, then field 1. A line "a,b,c" gives "c b".
				_stations.add(strs[2] + " " + strs[1]);
			}

			//-- n+1行目以降：軌跡
			while ((line = in.readLine()) != null) {
		
				// Blank lines are skipped and do not end the coordinate block.
				if(StringUtils.isBlank(line)) 
					continue;

				String[] strs = st.reset(line).getTokenArray();
				// A coordinate that cannot be parsed becomes 0, so the point is still added rather
				// than the line being dropped.
				double lon = NumberUtils.toDouble(strs[1], 0);
				double lat = NumberUtils.toDouble(strs[2], 0);
				_results.add(new LonLat(lon, lat));
			}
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
