package jp.ac.ut.csis.pflow.geom.clustering;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.label.StayDetection;

/**
 * MeanShiftクラスタリング（フラットカーネル）: {@link StayDetection#invokeMeanShift} に委ねる
 */
public class MeanShift {

	/**
	 * @param data
	 *            入力データ
	 * @param h1
	 *            カーネル関数の半径(meter)
	 * @param h2
	 *            収束判定の距離幅(meter)
	 * @return クラスタ中心とクラスタに属する点のマップ
	 */
	public static Map<LonLat, List<STPoint>> clustering2d(List<STPoint> data, double h1, double h2) {
		return new LinkedHashMap<LonLat, List<STPoint>>(new StayDetection().invokeMeanShift(data, h1, h2));
	}
}
