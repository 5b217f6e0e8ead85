/*
 * Finds places where a trajectory stays put and returns them as points with a start and end time.
 * extractStays first slides a time window over the day span of the input, running mean-shift on
 * each window that holds at least N points. It marks a window as a stay when its cluster centres
 * lie close together. The centres of all stay windows are clustered again with invokeMeanShift.
 * Places backed by at least N window centres are then walked in order, and consecutive windows at
 * the same place are merged into one stay whose times are window centre times. TimeSegment holds
 * each window's bounds, stay flag and centres.
 */
package jp.ac.ut.csis.pflow.label;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.math.LongRange;

/**
 * 滞在点抽出の実装クラス
 *
 */
public class StayDetection {

	/**
	 * タイムウィンドウ幅（ミリ秒）
	 */
	private long _windowsize;

	/**
	 * タイムウィンドウ間の移動幅（ミリ秒）
	 */
	private long _stepsize;

	/**
	 * カーネル密度推定におけるband幅（メートル）
	 */
	private double _h1;

	/**
	 * 処理の収束判定を行う幅（メートル）
	 */
	private double _h2;

	/**
	 * 検出対象の特徴量（点数）
	 */
	private int _N;

	/**
	 * デフォルト初期化ルーチン<br>
	 * コンフィグを用いずデフォルト値でパラメータを初期化する．<br>
	 * window_width=20(min), step_width=5(min), band_width=4000(m), conv=1000(m), N=5
	 */
	public StayDetection() {
		this(20, 5, 4000, 1000, 5);
	}

	/**
	 * パラメータを指定して初期化する
	 *
	 * @param win
	 *            タイムウィンドウの幅(min)
	 * @param step
	 *            タイムウィンドウの移動幅(min)
	 * @param band
	 *            カーネル密度推定におけるband幅(meter)
	 * @param conv
	 *            処理の収束判定を行う幅(meter)
	 * @param N
	 *            検出対象の特徴量（点数）
	 */
	public StayDetection(int win, int step, double band, double conv, int N) {
		// Minutes become milliseconds; the long literal keeps the product in long, so win=20 gives
		// 1,200,000 ms.
		_windowsize = win * 60 * 1000L;
		_stepsize = step * 60 * 1000L;
		_h1 = band;
		_h2 = conv;
		_N = N;
	}

	/**
	 * 滞在点の列を抽出
	 * 
	 * @param trac
	 *            入力トラジェクトリ
	 * @return 滞在点の列
	 */
	public List<STPoint> extractStays(List<STPoint> trac) {
		// Each window whose points formed a tight cluster group carries its cluster centres,
		// already stamped with the window's start and end times.
		List<TimeSegment> segments = checkTimeSegment(trac);

		List<STPoint> points = new ArrayList<STPoint>();
		for (TimeSegment segment : segments) {
			if (segment.isStay()) {
				points.addAll(segment.listStayPoints());
			}
		}
		// The second clustering runs over window centres rather than raw points, so one place seen
		// in many overlapping windows becomes one cluster.
		Map<STPoint, List<STPoint>> res = invokeMeanShift(points, _h1, _h2);

		Map<STPoint, STPoint> stayplaces = new TreeMap<STPoint, STPoint>();
		for (Map.Entry<STPoint, List<STPoint>> entry : res.entrySet()) {
			STPoint key = entry.getKey();
			List<STPoint> list = entry.getValue();
			// A place is kept only when at least N window centres fell into it; with N=5 and a
			// 5-minute step, that is five windows starting across 20 minutes.
			if (list.size() >= _N) {
				key.setTimeSpan(null, null);
				for (STPoint p : list) {
					// Every window centre maps to its place, and the TreeMap orders these entries
					// by STPoint's natural ordering for the walk below.
					stayplaces.put(p, key);
				}
			}
		}

		List<STPoint> stays = new ArrayList<STPoint>();
		STPoint prev = null, stay = null;
		for (Map.Entry<STPoint, STPoint> entry : stayplaces.entrySet()) {
			STPoint segment = entry.getKey();
			STPoint stayplace = entry.getValue();
			// Each window is represented by its middle time; a window from 10:00 to 10:20
			// contributes 10:10.
			Date d = getCenterDate(segment.getDtStart(), segment.getDtEnd());

			// Consecutive entries with the same place extend the open stay. If windows centred at
			// 10:10, 10:15 and 10:20 share a place, this gives one stay from 10:10 to 10:20; any
			// other place starts a new stay.
			if (prev != null && prev.equals(stayplace)) {
				stay.setTimeSpan(stay.getDtStart(), d);
			}
			else {
				stay = new STPoint(d, d, stayplace.getLon(), stayplace.getLat());
				stays.add(stay);
			}
			prev = stayplace;
		}

		return stays;
	}

	/**
	 * 時間軸上に展開されたタイムスロットを生成する
	 * 
	 * @param trac
	 *            入力トラジェクトリ
	 * @return 時間軸上に展開されたタイムスロットのリスト
	 */
	private List<TimeSegment> checkTimeSegment(List<STPoint> trac) {
		if (trac.isEmpty()) {
			return new ArrayList<TimeSegment>();
		}
		List<TimeSegment> segments = new ArrayList<TimeSegment>();

		// The range runs from midnight of the first point's day to 23:59:59.999 of the last
		// point's day, so the early-return check above is what keeps it non-null.
		LongRange timerange = getTimeRange(trac);
		long ts = timerange.getMinimumLong();
		// Windows overlap: each is _windowsize long and starts _stepsize after the previous one.
		// For one day with 20/5 minutes, window ends run from 00:20 to 23:55, which is 284
		// windows.
		for (long te = timerange.getMinimumLong() + _windowsize; te < timerange.getMaximumLong(); te += _stepsize) {

			TimeSegment segment = new TimeSegment(new Date(ts), new Date(te));
			List<STPoint> range = new ArrayList<STPoint>();
			for (STPoint p : trac) {
				if (segment.within(p.getTimeStamp())) {
					range.add(p);
				}
				// Stopping at the first point past the window end assumes the trajectory is in
				// time order; later in-window points would otherwise be skipped.
				if (segment.before(p.getTimeStamp())) {
					break;
				}
			}

			// Windows with fewer than N points remain non-stays with no centres.
			if (range.size() >= _N) {
				Map<STPoint, List<STPoint>> res = invokeMeanShift(range, _h1, _h2);
				segment.setStay(checkStay(res, _h2));

				for (STPoint p : res.keySet()) {
					// add overwrites each centre's time span with the window bounds, replacing the
					// member-based span set by invokeMeanShift.
					segment.add(p);
				}
			}
			segments.add(segment);
			ts += _stepsize;
		}

		return segments;
	}

	/**
	 * クラスタが滞在しているかどうかチェックする<br>
	 * <p>
	 * 「滞在」とは，クラスタ平均とクラスタに属する点の距離が，ある一定の距離に収まっているもの．<br>
	 * 一度でもこの収まる距離を超えた場合は滞在ではない．<br>
	 * 
	 * @param cluster
	 *            クラスタ
	 * @param r
	 *            閾値半径(meter)
	 * @return 滞在ならtrue, そうでなければfalse
	 */
	private boolean checkStay(Map<STPoint, List<STPoint>> cluster, double r) {
		double x = 0, y = 0;
		for (STPoint p : cluster.keySet()) {
			x += p.getLon();
			y += p.getLat();
		}

		// The mean is taken over cluster centres, not raw points. A window is a stay only if every
		// centre lies within r of that mean, so a single cluster always passes.
		STPoint mean = new STPoint(null, x / cluster.size(), y / cluster.size());
		for (STPoint p : cluster.keySet()) {
			if (r < mean.distance(p)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * MeanShiftクラスタリングを実行する
	 * 
	 * @param data
	 *            入力データ
	 * @param h1
	 *            カーネル関数の半径
	 * @param h2
	 *            収束判定の距離幅
	 * @return クラスタ中心とクラスタリングに属する点の範囲のマップ
	 */
	public Map<STPoint, List<STPoint>> invokeMeanShift(final List<STPoint> data, double h1, double h2) {
		// key: average data of cluster, value: subset of data list
		Map<STPoint, List<STPoint>> result = new Hashtable<STPoint, List<STPoint>>();
		// Flat-kernel mean shift. Each point starts a mean at its own position, and the mean moves
		// to the average of all points within h1 until a step is shorter than h2.
		int N = data.size();

		for (int i = 0; i < N; i++) {
			STPoint mean = new STPoint(null, data.get(i).getX(), data.get(i).getY());
			while (true) {
				double numx = 0.0, numy = 0.0, din = 0.0;
				for (int j = 0; j < N; j++) {
					STPoint p = data.get(j);
					double k = (mean.distance(p) <= h1) ? 1 : 0;
					numx += k * p.getLon();
					numy += k * p.getLat();
					din += k;
				}
				// The new mean is the plain average of the points inside the h1 radius, since each
				// such point has weight 1 and all others 0.
				STPoint m = new STPoint(null, numx / din, numy / din);
				if (mean.distance(m) < h2) {
					mean = m;

					List<STPoint> cluster = null;
					// A converged mean joins the first existing centre within h2, so nearby modes
					// merge; only otherwise does it become a new key. Each input point lands in
					// exactly one cluster.
					for (STPoint p : result.keySet()) {
						if (mean.distance(p) < h2) {
							cluster = result.get(p);
							break;
						}
					}
					if (cluster == null) {
						cluster = new ArrayList<STPoint>();
						result.put(mean, cluster);
					}
					cluster.add(data.get(i));

					break;
				}
				else {
					mean = m;
				}
			}
		}

		// sort points
		Comparator<STPoint> comp = new Comparator<STPoint>() {
			@Override
			public int compare(STPoint a, STPoint b) {
				Date ta = a.isTimeSpan() ? a.getDtStart() : a.getTimeStamp();
				Date tb = b.isTimeSpan() ? b.getDtStart() : b.getTimeStamp();
				return ta.compareTo(tb);
			}
		};
		for (STPoint p : result.keySet()) {
			List<STPoint> cluster = result.get(p);
			Collections.sort(cluster, comp);

			// After sorting by start time, the centre's span runs from the earliest member's start
			// or timestamp to the last-sorted member's end or timestamp.
			STPoint p0 = cluster.get(0), p1 = cluster.get(cluster.size() - 1);
			p.setTimeSpan(p0.isTimeSpan() ? p0.getDtStart() : p0.getTimeStamp(), p1.isTimeSpan() ? p1.getDtEnd() : p1.getTimeStamp());
		}

		return result;
	}

	/**
	 * ２つの時刻の中心時刻を算出する
	 * 
	 * @param ts
	 *            タイムスタンプ
	 * @param te
	 *            タイムエンド
	 * @return 中心時刻
	 */
	private static Date getCenterDate(final Date ts, final Date te) {
		return new Date(ts.getTime() + (te.getTime() - ts.getTime()) / 2);
	}

	/**
	 * データのタイムレンジ（日にち単位）を求める
	 * 
	 * @param trac
	 *            入力データ
	 * @return 日にち単位のタイムレンジ
	 */
	private LongRange getTimeRange(List<STPoint> trac) {
		if (trac == null || trac.isEmpty()) {
			return null;
		}

		// calc time range
		Calendar cal = Calendar.getInstance();
		cal.setTime(trac.get(0).getTimeStamp());
		// The time fields are set in the default Calendar's time zone, so day boundaries follow
		// the JVM's local zone.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date ts = cal.getTime();

		cal.setTime(trac.get(trac.size() - 1).getTimeStamp());
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 23, 59, 59);
		cal.set(Calendar.MILLISECOND, 999);
		Date te = cal.getTime();

		return new LongRange(ts.getTime(), te.getTime());
	}

	/**
	 * タイムスロット情報クラス<br>
	 * <p>
	 * クラスの機能：<br>
	 * ・指定時刻が，タイムスロットの範囲内にあるかどうかを調べる<br>
	 * ・滞在下か滞在でないかの情報を保持，滞在に関する点の情報を保持する<br>
	 * 
	 */
	private class TimeSegment {
		private Date __ts, __te;
		private boolean __stay;
		private List<STPoint> __stayPoints;

		private TimeSegment(Date ts, Date te) {
			__ts = ts;
			__te = te;
			__stay = false;
			__stayPoints = new ArrayList<STPoint>();
		}

		private boolean within(Date t) {
			// Both bounds are inclusive, so a point exactly on a boundary belongs to two
			// overlapping windows.
			return (__ts.compareTo(t) <= 0) && (t.compareTo(__te) <= 0);
		}

		private boolean before(Date t) {
			return (__te.before(t));
		}

		private void add(STPoint stay) {
			stay.setTimeSpan(__ts, __te);
			__stayPoints.add(stay);
		}

		private List<STPoint> listStayPoints() {
			return __stayPoints;
		}

		private void setStay(boolean stay) {
			__stay = stay;
		}

		private boolean isStay() {
			return __stay;
		}
	}
}
