/*
 * A lon/lat point carrying either one timestamp or a start/end time span. getTimeStamp gives the
 * span start when a span is set, and ordering and text output both go through that choice.
 */
package jp.ac.ut.csis.pflow.geom;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 時刻（タイムスタンプ）または時間幅（開始・終了）を持つ点
 */
public class STPoint extends LonLat implements Comparable<STPoint> {

	private static final long serialVersionUID = -6285734613396474624L;

	/**
	 * 2時刻の差 (te - ts) をミリ秒で返す
	 */
	public static long getDuration(Date ts, Date te) {
		return te.getTime() - ts.getTime();
	}

	private Date _timestamp;
	private Date _dtStart;
	private Date _dtEnd;

	public STPoint(Date ts, double lon, double lat) {
		super(lon, lat);
		_timestamp = ts;
	}

	public STPoint(Date ts, Date te, double lon, double lat) {
		// The span constructor also stores ts as the plain timestamp, so clearing the span with
		// setTimeSpan(null, null) falls back to ts.
		this(ts, lon, lat);
		setTimeSpan(ts, te);
	}

	/**
	 * タイムスタンプ．時間幅を持つ場合はその開始時刻
	 */
	public Date getTimeStamp() {
		return isTimeSpan() ? _dtStart : _timestamp;
	}

	public Date getDtStart() {
		return _dtStart;
	}

	public Date getDtEnd() {
		return _dtEnd;
	}

	/**
	 * 時間幅を設定する (null, null で解除)
	 */
	public void setTimeSpan(Date ts, Date te) {
		_dtStart = ts;
		_dtEnd = te;
	}

	public boolean isTimeSpan() {
		// A span counts as set when either end is non-null, so a span with only an end makes
		// getTimeStamp return null.
		return _dtStart != null || _dtEnd != null;
	}

	public boolean isTimeStamp() {
		return !isTimeSpan();
	}

	@Override
	public int compareTo(STPoint p) {
		Date t0 = getTimeStamp(), t1 = p.getTimeStamp();
		// Null timestamps sort before all others; equal times are ordered by longitude, then
		// latitude, so only points with the same time and coordinates compare as 0.
		int c = t0 == null ? (t1 == null ? 0 : -1) : (t1 == null ? 1 : t0.compareTo(t1));
		if (c == 0) {
			c = java.lang.Double.compare(getLon(), p.getLon());
		}
		return c != 0 ? c : java.lang.Double.compare(getLat(), p.getLat());
	}

	@Override
	public String toString() {
		// A new formatter is made on every call, so no formatter state is shared between calls;
		// null times print as empty fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = isTimeSpan() ? format(sdf, _dtStart) + "," + format(sdf, _dtEnd) : format(sdf, _timestamp);
		return String.format("%s,%f,%f", time, getLon(), getLat());
	}

	private static String format(SimpleDateFormat sdf, Date date) {
		return date == null ? "" : sdf.format(date);
	}
}
