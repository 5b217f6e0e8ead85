package jp.ac.ut.csis.pflow.label;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

/**
 * 滞在点抽出 ({@link StayDetection}) の結果からトリップを切り出すクラス
 * <p>
 * 連続する2つの滞在点の間を1トリップとする．トリップの点列は，前の滞在点の位置（時刻は滞在終了）,
 * その終了時刻から次の滞在開始時刻までの間の入力点，次の滞在点の位置（時刻は滞在開始）からなる．
 */
public class TripSegmentation {

	/**
	 * 滞在点抽出
	 */
	private StayDetection _detector;

	/**
	 * 抽出された滞在点
	 */
	private List<STPoint> _stays;

	/**
	 * 滞在点間のトリップ
	 */
	private List<Trip> _trips;

	/**
	 * パラメータを指定して初期化する ({@link StayDetection} と同じ)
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
	public TripSegmentation(int win, int step, double band, double conv, int N) {
		_detector = new StayDetection(win, step, band, conv, N);
		_stays = new ArrayList<STPoint>();
		_trips = new ArrayList<Trip>();
	}

	/**
	 * 滞在点とトリップを抽出する
	 *
	 * @param points
	 *            時刻順の入力点列
	 */
	public void segment(List<STPoint> points) {
		_stays = points.isEmpty() ? new ArrayList<STPoint>() : _detector.extractStays(points);
		_trips = new ArrayList<Trip>();

		for (int i = 1; i < _stays.size(); i++) {
			STPoint org = _stays.get(i - 1);
			STPoint dst = _stays.get(i);
			Date ts = org.getDtEnd();
			Date te = dst.getDtStart();

			List<STPoint> trajectory = new ArrayList<STPoint>();
			trajectory.add(new STPoint(ts, org.getLon(), org.getLat()));
			for (STPoint p : points) {
				Date t = p.getTimeStamp();
				if (t.after(ts) && t.before(te)) {
					trajectory.add(p);
				}
			}
			trajectory.add(new STPoint(te, dst.getLon(), dst.getLat()));
			_trips.add(new Trip(trajectory));
		}
	}

	/**
	 * @return 滞在点（開始・終了時刻付き）のリスト
	 */
	public List<STPoint> listStayPoints() {
		return _stays;
	}

	/**
	 * @return 連続する滞在点間のトリップのリスト
	 */
	public List<Trip> listTrips() {
		return _trips;
	}
}
