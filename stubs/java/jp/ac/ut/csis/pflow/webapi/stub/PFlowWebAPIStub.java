package jp.ac.ut.csis.pflow.webapi.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the people-flow web API with sign-in (the service the clients in
 * jp.ac.ut.csis.pflow.webapi call through PFlowAuth). It is not that service: it is a small local
 * HTTP server written from what the clients send and read, answering every call from the request
 * and the data files it loads.
 * <p>
 * Each call is a POST to {@code /webapi/NAME} with form fields url-encoded in Shift_JIS. Replies
 * are Shift_JIS text whose first line is the status: 1 for success, a negative code for an error.
 * <ul>
 * <li>CreateSession (UserID, Password): {@code 1,SESSIONID} with a Set-Cookie header for the one
 * account given at start, otherwise {@value #ERR_AUTH}.</li>
 * <li>DestroySession (SessionID and the cookie): 1, or {@value #ERR_SESSION} for an unknown
 * session. Every other call needs the cookie of a live session, else {@value #ERR_SESSION}.</li>
 * <li>GetFlowData, GetPIDList: answered from person-trip files (PFlowData CSV), one per research
 * id, the file name without ".csv" being the research id; an unknown research id gives
 * {@value #ERR_RESEARCH}.</li>
 * <li>GetRailRoute: from a station list (line,station,lon,lat in line order), on one line, at
 * {@value #RAIL_SPEED_KMH} km/h; no route gives {@value #ERR_ROUTE}.</li>
 * <li>GetSTInterpolatedPoints: points on the straight line between start and goal at constant
 * speed (NetworkOption and SubPointOption are taken but not used).</li>
 * </ul>
 * A missing or malformed field gives {@value #ERR_PARAM}. Lines of the data files starting with
 * '#' are comments.
 * <pre>
 * java -cp target/classes:target/lib/* jp.ac.ut.csis.pflow.webapi.stub.PFlowWebAPIStub \
 *     PORT USER PASSWORD stubs/webapi/stations.csv stubs/webapi/98TKY.csv
 * </pre>
 */
public class PFlowWebAPIStub {

	/** path under which the APIs are served */
	public static final String BASE_PATH = "/webapi/";
	/** request and reply encoding */
	public static final String ENCODING = "Shift_JIS";
	/** name of the session cookie */
	public static final String COOKIE_NAME = "PFSESSID";
	/** speed used for the rail route time (km/h) */
	public static final double RAIL_SPEED_KMH = 40.0d;

	public static final int ERR_AUTH = -2;
	public static final int ERR_SESSION = -3;
	public static final int ERR_PARAM = -4;
	public static final int ERR_RESEARCH = -5;
	public static final int ERR_ROUTE = -6;
	public static final int ERR_API = -9;

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String MINUTE_FORMAT = "yyyyMMddHHmm";
	private static final long MINUTE = 60 * 1000L;

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: PFlowWebAPIStub port user password stations.csv RESEARCHID.csv [RESEARCHID.csv ...]");
			System.exit(1);
		}
		File[] data = new File[args.length - 4];
		for (int i = 0; i < data.length; i++) {
			data[i] = new File(args[4 + i]);
		}
		PFlowWebAPIStub stub = new PFlowWebAPIStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), data);
		stub.start();
		System.out.println(String.format("PFlowWebAPIStub: http://localhost:%d%s (research ids %s, %d rail lines)",
				stub.getPort(), BASE_PATH, stub._research.keySet(), stub._lines.size()));
	}

	private HttpServer _server;
	private final int _port;
	private final String _userid;
	private final String _password;
	/** research id -> records */
	private final Map<String, List<PFlowData>> _research = new TreeMap<String, List<PFlowData>>();
	/** line name -> stations in line order */
	private final Map<String, List<Station>> _lines = new LinkedHashMap<String, List<Station>>();
	/** live session ids */
	private final Set<String> _sessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * @param port port to listen on (0 for any free port)
	 * @param userid the one account's user id
	 * @param password the one account's password
	 * @param stations station list: line,station,lon,lat
	 * @param data person-trip files (PFlowData CSV) named RESEARCHID.csv
	 */
	public PFlowWebAPIStub(int port, String userid, String password, File stations, File... data) throws IOException {
		_port = port;
		_userid = userid;
		_password = password;
		for (String[] tokens : readLines(stations)) {
			if (tokens.length < 4) {
				throw new IOException("bad station line: " + String.join(",", tokens));
			}
			List<Station> line = _lines.get(tokens[0]);
			if (line == null) {
				line = new ArrayList<Station>();
				_lines.put(tokens[0], line);
			}
			line.add(new Station(tokens[0], tokens[1], Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3])));
		}
		for (File file : data) {
			List<PFlowData> records = new ArrayList<PFlowData>();
			for (String[] tokens : readLines(file)) {
				PFlowData record = PFlowData.parseCsv(String.join(",", tokens));
				if (record == null) {
					throw new IOException("bad person-trip line in " + file + ": " + String.join(",", tokens));
				}
				records.add(record);
			}
			// time order, stable for records of the same time
			Collections.sort(records, new Comparator<PFlowData>() {
				@Override
				public int compare(PFlowData a, PFlowData b) {
					return a.getTimeStamp().compareTo(b.getTimeStamp());
				}
			});
			_research.put(file.getName().replaceFirst("\\.[^.]*$", ""), records);
		}
	}

	/** starts listening on the loopback address */
	public void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
		_server.createContext(BASE_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				PFlowWebAPIStub.this.handle(exchange);
			}
		});
		_server.start();
	}

	public void stop() {
		if (_server != null) {
			_server.stop(0);
			_server = null;
		}
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** non-empty, non-comment lines of a UTF-8 CSV file split at commas */
	private static List<String[]> readLines(File file) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				lines.add(line.split("\\s*,\\s*", -1));
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return lines;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				params.putAll(parseForm(query));
			}
			String cookieSession = getCookieSession(exchange.getRequestHeaders().getFirst("Cookie"));
			List<String> lines = new ArrayList<String>();
			int httpStatus = 200;
			if ("CreateSession".equals(name)) {
				if (_userid.equals(params.get("UserID")) && _password.equals(params.get("Password"))) {
					String session = UUID.randomUUID().toString().replace("-", "");
					_sessions.add(session);
					exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=" + BASE_PATH);
					lines.add("1," + session);
				} else {
					lines.add(String.valueOf(ERR_AUTH));
				}
			} else if ("DestroySession".equals(name)) {
				String session = params.get("SessionID");
				boolean ok = session != null && session.equals(cookieSession) && _sessions.remove(session);
				lines.add(String.valueOf(ok ? 1 : ERR_SESSION));
			} else if (!"GetFlowData".equals(name) && !"GetPIDList".equals(name) && !"GetRailRoute".equals(name)
					&& !"GetSTInterpolatedPoints".equals(name)) {
				httpStatus = 404;
				lines.add(String.valueOf(ERR_API));
			} else if (cookieSession == null || !_sessions.contains(cookieSession)) {
				lines.add(String.valueOf(ERR_SESSION));
			} else {
				try {
					if ("GetFlowData".equals(name)) {
						getFlowData(params, lines);
					} else if ("GetPIDList".equals(name)) {
						getPIDList(params, lines);
					} else if ("GetRailRoute".equals(name)) {
						getRailRoute(params, lines);
					} else {
						getSTInterpolatedPoints(params, lines);
					}
				} catch (IllegalArgumentException exp) {
					// a missing or malformed field (NumberFormatException included)
					lines.clear();
					lines.add(String.valueOf(ERR_PARAM));
				}
			}
			StringBuilder buf = new StringBuilder();
			for (String line : lines) {
				buf.append(line).append("\r\n");
			}
			byte[] body = buf.toString().getBytes(ENCODING);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + ENCODING);
			exchange.sendResponseHeaders(httpStatus, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (IOException exp) {
			exp.printStackTrace();
			throw exp;
		} catch (RuntimeException exp) {
			exp.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int n;
		while ((n = in.read(bytes)) > 0) {
			buf.write(bytes, 0, n);
		}
		// url-encoded form bodies are plain ASCII
		return new String(buf.toByteArray(), "ISO-8859-1");
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int idx = pair.indexOf('=');
			String key = idx < 0 ? pair : pair.substring(0, idx);
			String val = idx < 0 ? "" : pair.substring(idx + 1);
			params.put(URLDecoder.decode(key, ENCODING), URLDecoder.decode(val, ENCODING));
		}
		return params;
	}

	/** the session id in a Cookie header, or null */
	private static String getCookieSession(String cookie) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith(COOKIE_NAME + "=")) {
				return part.substring(COOKIE_NAME.length() + 1);
			}
		}
		return null;
	}

	/** a required field */
	private static String get(Map<String, String> params, String key) {
		String val = params.get(key);
		if (val == null || val.trim().isEmpty()) {
			throw new IllegalArgumentException("missing " + key);
		}
		return val.trim();
	}

	private static double getDouble(Map<String, String> params, String key) {
		return Double.parseDouble(get(params, key));
	}

	/** a required field holding a time in the given format */
	private static Date getTime(Map<String, String> params, String format, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			text.append(get(params, key));
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(text.toString(), pos);
		if (date == null || pos.getIndex() != text.length()) {
			throw new IllegalArgumentException("bad time " + text);
		}
		return date;
	}

	/**
	 * The window [StartDate StartTime, GoalDate GoalTime + 1 minute): both end minutes are
	 * included.
	 */
	private static Date[] getWindow(Map<String, String> params) {
		Date ts = getTime(params, MINUTE_FORMAT, "StartDate", "StartTime");
		Date te = new Date(getTime(params, MINUTE_FORMAT, "GoalDate", "GoalTime").getTime() + MINUTE);
		if (!ts.before(te)) {
			throw new IllegalArgumentException("goal before start");
		}
		return new Date[] { ts, te };
	}

	private static boolean within(Date t, Date[] window) {
		return !t.before(window[0]) && t.before(window[1]);
	}

	/** the codes of a comma-separated list when its option code is 1, else null (no filter) */
	private static Set<Integer> getCodes(Map<String, String> params, String optionKey, String listKey) {
		if (!"1".equals(params.get(optionKey))) {
			return null;
		}
		Set<Integer> codes = new HashSet<Integer>();
		for (String code : get(params, listKey).split(",")) {
			codes.add(Integer.parseInt(code.trim()));
		}
		return codes;
	}

	/**
	 * 1; the person's records in the window (at most ResultMaxLine); an empty line; per trip
	 * "tripno,first time,last time".
	 */
	private void getFlowData(Map<String, String> params, List<String> lines) {
		List<PFlowData> records = _research.get(params.get("ResearchID"));
		if (records == null) {
			lines.add(String.valueOf(ERR_RESEARCH));
			return;
		}
		String pid = get(params, "PersonID");
		Date[] window = getWindow(params);
		int max = params.containsKey("ResultMaxLine") ? Integer.parseInt(get(params, "ResultMaxLine")) : Integer.MAX_VALUE;
		if (max < 0) {
			throw new IllegalArgumentException("ResultMaxLine " + max);
		}
		lines.add("1");
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		Map<String, String[]> trips = new LinkedHashMap<String, String[]>();
		int count = 0;
		for (PFlowData record : records) {
			if (count >= max) {
				break;
			}
			if (!pid.equals(record.getPID()) || !within(record.getTimeStamp(), window)) {
				continue;
			}
			lines.add(record.getCsvString());
			count++;
			String time = sdf.format(record.getTimeStamp());
			String[] trip = trips.get(record.getTripNo());
			if (trip == null) {
				trips.put(record.getTripNo(), new String[] { record.getTripNo(), time, time });
			} else {
				trip[2] = time;
			}
		}
		lines.add("");
		for (String[] trip : trips.values()) {
			lines.add(String.join(",", trip));
		}
	}

	/**
	 * 1; ids of the persons with a record in the box and the window passing the transport, sex and
	 * age filters; an empty line; per minute of the window "yyyyMMddHHmm,count".
	 */
	private void getPIDList(Map<String, String> params, List<String> lines) {
		List<PFlowData> records = _research.get(params.get("ResearchID"));
		if (records == null) {
			lines.add(String.valueOf(ERR_RESEARCH));
			return;
		}
		double clon = getDouble(params, "CenterLongitude");
		double clat = getDouble(params, "CenterLatitude");
		// half of the box's east-west and north-south extent (meter)
		double halfEW = getDouble(params, "DistanceLong") * 1000.0d / 2.0d;
		double halfNS = getDouble(params, "DistanceWide") * 1000.0d / 2.0d;
		Date[] window = getWindow(params);
		Set<Integer> transports = getCodes(params, "TransportOptionCode", "TransportCode");
		Set<Integer> sexes = getCodes(params, "SexOptionCode", "SexCode");
		Set<Integer> ages = getCodes(params, "AgeOptionCode", "AgeCode");

		Set<String> pids = new TreeSet<String>();
		Map<Long, Set<String>> minutes = new HashMap<Long, Set<String>>();
		for (PFlowData record : records) {
			if (!within(record.getTimeStamp(), window)
					|| DistanceUtils.distance(record.getLon(), clat, clon, clat) > halfEW
					|| DistanceUtils.distance(clon, record.getLat(), clon, clat) > halfNS
					|| (transports != null && !transports.contains(record.getTransport()))
					|| (sexes != null && !sexes.contains(record.getSex()))
					|| (ages != null && !ages.contains(record.getAge()))) {
				continue;
			}
			pids.add(record.getPID());
			Long minute = (record.getTimeStamp().getTime() - window[0].getTime()) / MINUTE;
			Set<String> set = minutes.get(minute);
			if (set == null) {
				set = new HashSet<String>();
				minutes.put(minute, set);
			}
			set.add(record.getPID());
		}
		lines.add("1");
		lines.addAll(pids);
		lines.add("");
		SimpleDateFormat sdf = new SimpleDateFormat(MINUTE_FORMAT);
		long n = (window[1].getTime() - window[0].getTime()) / MINUTE;
		for (long i = 0; i < n; i++) {
			Set<String> set = minutes.get(i);
			lines.add(sdf.format(new Date(window[0].getTime() + i * MINUTE)) + "," + (set == null ? 0 : set.size()));
		}
	}

	/**
	 * 1; "1,N,start station,goal station,departure,arrival,distance(m),minutes"; per station
	 * "n,line,station"; per path point "n,lon,lat".
	 */
	private void getRailRoute(Map<String, String> params, List<String> lines) {
		Date time = getTime(params, MINUTE_FORMAT, "AppDate", "AppTime");
		List<Station> route = null;
		double best = Double.MAX_VALUE;
		if ("1".equals(params.get("GeoOptionCode"))) {
			// by station names: the shortest stretch of a line holding both
			String start = get(params, "StartStation");
			String goal = get(params, "GoalStation");
			for (List<Station> line : _lines.values()) {
				for (int i = 0; i < line.size(); i++) {
					for (int j = 0; j < line.size(); j++) {
						if (line.get(i).__name.equals(start) && line.get(j).__name.equals(goal)) {
							List<Station> stretch = stretch(line, i, j);
							double len = length(stretch);
							if (len < best) {
								best = len;
								route = stretch;
							}
						}
					}
				}
			}
		} else {
			// by coordinates: the line whose stations nearest to start and goal are together nearest
			double slon = getDouble(params, "StartLongitude");
			double slat = getDouble(params, "StartLatitude");
			double glon = getDouble(params, "GoalLongitude");
			double glat = getDouble(params, "GoalLatitude");
			for (List<Station> line : _lines.values()) {
				int i = nearest(line, slon, slat);
				int j = nearest(line, glon, glat);
				double cost = line.get(i).distance(slon, slat) + line.get(j).distance(glon, glat);
				if (cost < best) {
					best = cost;
					route = stretch(line, i, j);
				}
			}
		}
		if (route == null) {
			lines.add(String.valueOf(ERR_ROUTE));
			return;
		}
		double length = length(route);
		long minutes = Math.round(length / (RAIL_SPEED_KMH * 1000.0d / 60.0d));
		Date dep = time;
		Date arr = new Date(time.getTime() + minutes * MINUTE);
		if ("2".equals(params.get("StartGoalType"))) {
			// AppDate/AppTime is the arrival
			dep = new Date(time.getTime() - minutes * MINUTE);
			arr = time;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(MINUTE_FORMAT);
		lines.add("1");
		lines.add(String.format(Locale.ROOT, "1,%d,%s,%s,%s,%s,%d,%d", route.size(), route.get(0).__name,
				route.get(route.size() - 1).__name, sdf.format(dep), sdf.format(arr), Math.round(length), minutes));
		for (int i = 0; i < route.size(); i++) {
			lines.add(String.format("%d,%s,%s", i + 1, route.get(i).__line, route.get(i).__name));
		}
		for (int i = 0; i < route.size(); i++) {
			lines.add(String.format(Locale.ROOT, "%d,%.6f,%.6f", i + 1, route.get(i).__lon, route.get(i).__lat));
		}
	}

	private static int nearest(List<Station> line, double lon, double lat) {
		int idx = 0;
		for (int i = 1; i < line.size(); i++) {
			if (line.get(i).distance(lon, lat) < line.get(idx).distance(lon, lat)) {
				idx = i;
			}
		}
		return idx;
	}

	/** stations i to j of a line, in travel order */
	private static List<Station> stretch(List<Station> line, int i, int j) {
		List<Station> stretch = new ArrayList<Station>(line.subList(Math.min(i, j), Math.max(i, j) + 1));
		if (j < i) {
			Collections.reverse(stretch);
		}
		return stretch;
	}

	/** along-line length (meter) */
	private static double length(List<Station> stations) {
		double len = 0;
		for (int i = 1; i < stations.size(); i++) {
			len += stations.get(i).distance(stations.get(i - 1).__lon, stations.get(i - 1).__lat);
		}
		return len;
	}

	/**
	 * 1; "yyyy-MM-dd HH:mm:ss,lon,lat" every Resolution seconds from DtStart, DtEnd last, on the
	 * straight line from start to goal at constant speed.
	 */
	private void getSTInterpolatedPoints(Map<String, String> params, List<String> lines) {
		Date ts = getTime(params, "yyyyMMddHHmmss", "DtStart");
		Date te = getTime(params, "yyyyMMddHHmmss", "DtEnd");
		double slon = getDouble(params, "StartLongitude");
		double slat = getDouble(params, "StartLatitude");
		double glon = getDouble(params, "GoalLongitude");
		double glat = getDouble(params, "GoalLatitude");
		int resolution = params.containsKey("Resolution") ? Integer.parseInt(get(params, "Resolution")) : 60;
		if (te.before(ts) || resolution <= 0) {
			throw new IllegalArgumentException("bad time span or resolution");
		}
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		long t0 = ts.getTime();
		long span = te.getTime() - t0;
		lines.add("1");
		for (long t = 0; ; t += resolution * 1000L) {
			if (t > span) {
				t = span;
			}
			double r = span == 0 ? 0 : (double) t / span;
			lines.add(String.format(Locale.ROOT, "%s,%.6f,%.6f", sdf.format(new Date(t0 + t)), slon + (glon - slon) * r,
					slat + (glat - slat) * r));
			if (t == span) {
				break;
			}
		}
	}

	/** one station of a rail line */
	private static class Station {
		private final String __line;
		private final String __name;
		private final double __lon;
		private final double __lat;

		private Station(String line, String name, double lon, double lat) {
			__line = line;
			__name = name;
			__lon = lon;
			__lat = lat;
		}

		/** distance (meter) to a point */
		private double distance(double lon, double lat) {
			return DistanceUtils.distance(__lon, __lat, lon, lat);
		}
	}
}
