package jp.ac.ut.csis.pflow.webapi;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ac.ut.csis.pflow.geom.STPoint;

/**
 * パーソントリップの1時刻の点 (CSV 1行)
 * <p>
 * Columns, in the order RunInterpolation.composeResult writes them:
 * pid, trip no, sub-trip no, time, lon, lat, sex, age, address, work, purpose, exfactor1,
 * exfactor2, transport. The time is "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm".
 * Transport 97 is a stay.
 */
public class PFlowData extends STPoint {

	private static final long serialVersionUID = 2183358470447367203L;

	/** transport code of a stay (停留) */
	private static final int TRANSPORT_STAY = 97;

	/** number of columns */
	private static final int NUM_COLUMNS = 14;

	/** time formats accepted by parseCsv, the first one is written by getCsvString */
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };

	/**
	 * Parses one CSV line. Returns null when the line does not have 14 columns or a column does
	 * not parse.
	 */
	public static PFlowData parseCsv(String line) {
		if (line == null) {
			return null;
		}
		String[] tokens = line.split(",", -1);
		if (tokens.length != NUM_COLUMNS) {
			return null;
		}
		Date time = parseTime(tokens[3].trim());
		if (time == null) {
			return null;
		}
		try {
			PFlowData data = new PFlowData(time, java.lang.Double.parseDouble(tokens[4]),
					java.lang.Double.parseDouble(tokens[5]));
			data._pid = tokens[0].trim();
			data._tripNo = tokens[1].trim();
			data._subTripNo = tokens[2].trim();
			data._sex = parseInt(tokens[6]);
			data._age = parseInt(tokens[7]);
			data._address = tokens[8].trim();
			data._work = parseInt(tokens[9]);
			data._purpose = parseInt(tokens[10]);
			data._exfactor1 = parseInt(tokens[11]);
			data._exfactor2 = parseInt(tokens[12]);
			data._transport = parseInt(tokens[13]);
			return data;
		} catch (NumberFormatException exp) {
			return null;
		}
	}

	private static int parseInt(String token) {
		return Integer.parseInt(token.trim());
	}

	/** the whole text must match one of TIME_FORMATS */
	private static Date parseTime(String text) {
		for (String format : TIME_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	private String _pid;
	private String _tripNo;
	private String _subTripNo;
	private int _sex;
	private int _age;
	private String _address;
	private int _work;
	private int _purpose;
	private int _exfactor1;
	private int _exfactor2;
	private int _transport;

	private PFlowData(Date ts, double lon, double lat) {
		super(ts, lon, lat);
	}

	/**
	 * The 14 columns of parseCsv, time with seconds. Coordinates are written so that they parse
	 * back to the same values.
	 */
	public String getCsvString() {
		return String.format("%s,%s,%s,%s,%s,%s,%d,%02d,%s,%02d,%02d,%d,%d,%02d", _pid, _tripNo, _subTripNo,
				new SimpleDateFormat(TIME_FORMATS[0]).format(getTimeStamp()), toPlainString(getLon()),
				toPlainString(getLat()), _sex, _age, _address, _work, _purpose, _exfactor1, _exfactor2, _transport);
	}

	private static String toPlainString(double value) {
		return BigDecimal.valueOf(value).toPlainString();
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

	public int getSex() {
		return _sex;
	}

	public int getAge() {
		return _age;
	}

	public String getAddress() {
		return _address;
	}

	public int getWork() {
		return _work;
	}

	public int getPurpose() {
		return _purpose;
	}

	public int getExfactor1() {
		return _exfactor1;
	}

	public int getExfactor2() {
		return _exfactor2;
	}

	public int getTransport() {
		return _transport;
	}

	/** 停留 (transport 97) */
	public boolean isStay() {
		return _transport == TRANSPORT_STAY;
	}
}
