/*
 * Calls an HTTP web API that returns time-stamped points between a departure and an arrival. The
 * coordinate overload and the station-name overload both format their times as yyyyMMddHHmmss,
 * fill a parameter map and hand it to exec(Map). exec(Map) posts the map as a form-encoded body
 * through getHttpResponse. It then reads a status line followed by CSV rows of time, longitude and
 * latitude into _results. Callers check the returned status, where 1 means rows were read, before
 * calling getResult.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PFlowAPI {
	private static final String API_URL
		= "http://localhost:8080/webapi/";
	private static final String ENCODING = "SJIS";

	/**
	 * Each constant carries the integer sent as NetworkOption; the station-name overload always
	 * sends RAILNAME.
	 */
	protected enum SearchType {
		MIXED(1), ROAD(2), RAIL(3), OPTION(4), RAILNAME(5);

		private int __type;
		SearchType(int type) { __type = type; }
		protected int getType() { return __type; }
	}

	/**
	 * exec(Map) replaces this list rather than clearing it, so a list returned earlier by
	 * getResult keeps its contents after a later call.
	 */
	private List<STPoint> _results = new ArrayList<STPoint>();

	/***
	 * exec()の実行後、返り値で処理結果を確認して、
	 * 正常に実行された場合は、このメソッドで結果を取得
	 */
	protected List<STPoint> getResult() {
		return _results;
	}

	/***
	 * for api path
	 */
	protected String getApiName() {
		// This name is appended to API_URL to form the POST target, so overriding it changes the
		// endpoint.
		return "GetSTInterpolatedPoints";
	}

	/***
	 * 探索の実行(引数緯度経度バージョン)
	 *
	 * @param dep	出発点
	 * @param arr	到着点
	 * @param type	探索タイプ
	 */
	protected int exec(STPoint dep, STPoint arr,
			SearchType type, int resolution, boolean subpoint) {

		// date format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String ts = sdf.format(dep.getTimeStamp());
		String te = sdf.format(arr.getTimeStamp());

		// search parameters
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UnitTypeCode", 2);
		parameter.put("DtStart", ts);
		parameter.put("DtEnd", te);
		parameter.put("NetworkOption", type.getType());
		parameter.put("StartLatitude", dep.getLat());
		parameter.put("StartLongitude", dep.getLon());
		parameter.put("GoalLatitude", arr.getLat());
		parameter.put("GoalLongitude", arr.getLon());
		parameter.put("Resolution", resolution);
		// A true subpoint sends 1 and a false one sends 2.
		parameter.put("SubPointOption", subpoint ? 1 : 2);

		// call api
		return exec(parameter);
	}

	/***
	 * 探索の実行(駅名バージョン)
	 *
	 * @param deptime	出発時刻
	 * @param depstation	出発駅
	 * @param arrtime	到着時刻
	 * @param arrstation	到着駅
	 */
	protected int exec(Date deptime, String depstation,
			Date arrtime, String arrstation, int resolution, boolean subpoint) {

		// This returns -1 before any request is made, the same value used for HTTP and I/O
		// failures, and leaves _results holding the previous call's points.
		if (deptime == null || depstation == null ||
				arrtime == null || arrstation == null)
			return -1;

		// date format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String ts = sdf.format(deptime);
		String te = sdf.format(arrtime);

		// search parameters
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UnitTypeCode", 2);
		parameter.put("DtStart", ts);
		parameter.put("DtEnd", te);
		parameter.put("NetworkOption", SearchType.RAILNAME.getType());
		parameter.put("StartStation", depstation);
		parameter.put("GoalStation", arrstation);
		parameter.put("Resolution", resolution);
		parameter.put("SubPointOption", subpoint ? 1 : 2);

		// call api
		return exec(parameter);
	}



	protected int exec(Map<String, Object> parameters) {
		_results = new ArrayList<STPoint>();

		BufferedReader in = null;
		StrTokenizer st = StrTokenizer.getCSVInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// call API
			HttpResponse response = getHttpResponse(parameters);
			// A non-200 response returns -1 with _results already empty.
			if (response.getStatusLine().getStatusCode() != 200)
				return -1;
			in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), ENCODING));
			// The first body line is the status. A non-numeric line, or an empty body where
			// readLine gives null, throws NumberFormatException, which the IOException handler
			// does not catch.
			int status = Integer.parseInt(in.readLine());
			// Any status other than 1 is returned as is, without reading rows.
			if (status != 1)
				return status;

			// read result (create STPoint)
			String line = null;
			while ((line = in.readLine()) != null) {
				if (StringUtils.isBlank(line))
					continue;

				// The CSV tokenizer honours quoted fields. A row with fewer than three fields
				// throws ArrayIndexOutOfBoundsException.
				String[] tokens = st.reset(line).getTokenArray();

				Date dt = null;
				try {
					dt = sdf.parse(tokens[0]);
				} catch (ParseException exp) {
					exp.printStackTrace();
					// A row whose time does not parse is skipped and reading continues with the
					// next row.
					continue;
				}
				// An unparsable coordinate becomes 0.0 rather than dropping the row; fields are
				// read in time, longitude, latitude order.
				double lon = NumberUtils.toDouble(tokens[1], 0.0);
				double lat = NumberUtils.toDouble(tokens[2], 0.0);
				_results.add(new STPoint(dt, lon, lat));
			}

			return status;
		} catch (IOException exp){
			exp.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		// This is reached only after an IOException, with _results holding any rows parsed before
		// it.
		return -1;
	}

	/***
	 * WEBAPIを呼び出すためのクエリパラメータを作成し、リクエストを送信する
	 *
	 * @throws IOException
	 */
	private HttpResponse getHttpResponse(Map<String, Object> parameters)
			throws IOException {

		// make parameter
		StringBuffer buf = new StringBuffer();
		for (String key : parameters.keySet()) {
			// A null value in the map throws NullPointerException here.
			String v = parameters.get(key).toString(); // value is number or string
			String val = URLEncoder.encode(v, ENCODING);
			buf.append("&").append(key).append('=').append(val);
		}

		// set parameter
		String param = buf.substring(1);
		StringEntity entity = new StringEntity(param);
		entity.setChunked(false);
		entity.setContentType("application/x-www-form-urlencoded");
		HttpPost post = new HttpPost(API_URL + getApiName());
		post.setEntity(entity);

		// create connection
		return new DefaultHttpClient().execute(post);
	}

}
