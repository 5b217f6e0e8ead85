package jp.ac.ut.csis.pflow.pt.interpolation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ac.ut.csis.pflow.geom.STPoint;

/**
 * 中間データ: one sub-trip of a person's day as a fixed-width text line.
 * <p>
 * Columns (0-based, end exclusive); all other columns are filler, and numbers may be padded with
 * spaces:
 * <pre>
 *  [ 76, 84) person id
 *  [ 84, 86) trip no
 *  [ 86, 88) sub-trip no
 *  [ 88, 90) transport
 *  [ 90, 92) purpose
 *  [ 92, 93) route type (1 local road, 2 toll road, 3 stay, 4 railway)
 *  [ 93, 94) sex
 *  [ 94, 96) age
 *  [ 96, 98) work
 *  [ 98,103) address
 *  [103,110) exfactor1
 *  [110,117) exfactor2
 *  [117,129) departure time yyyyMMddHHmm
 *  [129,141) arrival time yyyyMMddHHmm
 *  [180,189) departure latitude
 *  [190,200) departure longitude
 *  [201,210) arrival latitude
 *  [211,220) arrival longitude
 * </pre>
 */
public class MidtermData {

	/** route types */
	private static final int ROUTE_TOLLROAD = 2;
	private static final int ROUTE_STAY = 3;
	private static final int ROUTE_RAILWAY = 4;

	/** format of the departure and arrival times */
	private static final String TIME_FORMAT = "yyyyMMddHHmm";

	/**
	 * Parses one fixed-width line. Returns null when the line is shorter than 220 characters or a
	 * column does not parse.
	 */
	public static MidtermData parse(String line) {
		try {
			MidtermData data = new MidtermData();
			data._pid = column(line, 76, 84);
			data._tripNo = column(line, 84, 86);
			data._subTripNo = column(line, 86, 88);
			data._transport = intColumn(line, 88, 90);
			data._purpose = intColumn(line, 90, 92);
			data._routeType = intColumn(line, 92, 93);
			data._sex = intColumn(line, 93, 94);
			data._age = intColumn(line, 94, 96);
			data._work = intColumn(line, 96, 98);
			data._address = column(line, 98, 103);
			data._exfactor1 = intColumn(line, 103, 110);
			data._exfactor2 = intColumn(line, 110, 117);
			data._depTime = timeColumn(line, 117, 129);
			data._arrTime = timeColumn(line, 129, 141);
			data._depLat = Double.parseDouble(column(line, 180, 189));
			data._depLon = Double.parseDouble(column(line, 190, 200));
			data._arrLat = Double.parseDouble(column(line, 201, 210));
			data._arrLon = Double.parseDouble(column(line, 211, 220));
			return data;
		} catch (IndexOutOfBoundsException exp) {
			return null;
		} catch (NumberFormatException exp) {
			return null;
		} catch (ParseException exp) {
			return null;
		}
	}

	private static String column(String line, int begin, int end) {
		return line.substring(begin, end).trim();
	}

	private static int intColumn(String line, int begin, int end) {
		return Integer.parseInt(column(line, begin, end));
	}

	private static Date timeColumn(String line, int begin, int end) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		sdf.setLenient(false);
		return sdf.parse(line.substring(begin, end));
	}

	private String _pid;
	private String _tripNo;
	private String _subTripNo;
	private int _transport;
	private int _purpose;
	private int _routeType;
	private int _sex;
	private int _age;
	private int _work;
	private String _address;
	private int _exfactor1;
	private int _exfactor2;
	private Date _depTime;
	private Date _arrTime;
	private double _depLon;
	private double _depLat;
	private double _arrLon;
	private double _arrLat;

	private MidtermData() {
	}

	public String getPID() {
		return _pid;
	}

	public String getTripNo() {
		return _tripNo;
	}

	public String getSubTripNo() {
		return _subTripNo;
	}

	public int getTransport() {
		return _transport;
	}

	public int getPurpose() {
		return _purpose;
	}

	public int getRouteType() {
		return _routeType;
	}

	public int getSex() {
		return _sex;
	}

	public int getAge() {
		return _age;
	}

	public int getWork() {
		return _work;
	}

	public String getAddress() {
		return _address;
	}

	public int getExfactor1() {
		return _exfactor1;
	}

	public int getExfactor2() {
		return _exfactor2;
	}

	/** 停留 (route type 3) */
	public boolean isStay() {
		return _routeType == ROUTE_STAY;
	}

	/** 鉄道利用 (route type 4) */
	public boolean useRailway() {
		return _routeType == ROUTE_RAILWAY;
	}

	/** 高速道路利用 (route type 2) */
	public boolean useTollroad() {
		return _routeType == ROUTE_TOLLROAD;
	}

	/** departure time and place, a new point on each call */
	public STPoint getDepPoint() {
		return new STPoint(_depTime, _depLon, _depLat);
	}

	/** arrival time and place, a new point on each call */
	public STPoint getArrPoint() {
		return new STPoint(_arrTime, _arrLon, _arrLat);
	}
}
