/*
 * Helpers over point lists: path length in meters, timestamps spread along a path in proportion to
 * distance travelled, points sampled at fixed minute steps by moving along the path at constant
 * speed, and WKT output. Every distance is summed from DistanceUtils between consecutive points.
 */
package jp.ac.ut.csis.pflow.geom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 点列（トラジェクトリ）のユーティリティ
 */
public class TrajectoryUtils {

	/**
	 * 点列の長さ(meter)．null, 空, 1点の場合は0
	 */
	public static <T extends LonLat> double length(List<T> points) {
		double len = 0.0d;
		for (int i = 1; points != null && i < points.size(); i++) {
			len += DistanceUtils.distance(points.get(i - 1), points.get(i));
		}
		return len;
	}

	/**
	 * 移動距離に比例した時刻を各点に付与する（先頭がts, 末尾がte）
	 */
	public static <T extends LonLat> List<STPoint> assignTimeStamp(List<T> points, Date ts, Date te) {
		List<STPoint> result = new ArrayList<STPoint>(points.size());
		double total = length(points);
		long span = STPoint.getDuration(ts, te);
		double len = 0.0d;
		for (int i = 0; i < points.size(); i++) {
			T p = points.get(i);
			if (i > 0) {
				len += DistanceUtils.distance(points.get(i - 1), p);
			}
			// The ratio is cumulative distance over total; e.g. segments of 100 m and 300 m over
			// 40 minutes give times 0, 10 and 40 minutes. With zero total length the times are
			// spread evenly by index, and a lone point gets ts.
			double ratio = total > 0 ? len / total : (points.size() > 1 ? (double) i / (points.size() - 1) : 0.0d);
			result.add(new STPoint(new Date(ts.getTime() + Math.round(span * ratio)), p.getLon(), p.getLat()));
		}
		return result;
	}

	public static <T extends LonLat> List<STPoint> interpolateUnitTime(List<T> points, Date ts, Date te) {
		return interpolateUnitTime(points, ts, te, 1);
	}

	/**
	 * tsからteまで unitTime 分ごとの点を，点列上を等速で移動したものとして求める（末尾はte）
	 */
	public static <T extends LonLat> List<STPoint> interpolateUnitTime(List<T> points, Date ts, Date te, int unitTime) {
		List<STPoint> result = new ArrayList<STPoint>();
		if (points == null || points.isEmpty()) {
			return result;
		}
		long span = STPoint.getDuration(ts, te);
		long step = unitTime * 60 * 1000L;
		// E.g. 10:00 to 10:02:30 in 1-minute steps gives 10:00, 10:01, 10:02, then te. When te is
		// not after ts the loop is skipped, so the zero or negative span is never divided by and
		// only the te point is returned.
		for (long t = ts.getTime(); t < te.getTime(); t += step) {
			result.add(pointAt(points, new Date(t), (double) (t - ts.getTime()) / span));
		}
		result.add(pointAt(points, te, 1.0d));
		return result;
	}

	/**
	 * 点列上で全長の ratio だけ進んだ位置
	 */
	private static <T extends LonLat> STPoint pointAt(List<T> points, Date t, double ratio) {
		// Walks the segments, subtracting each length until the remaining distance falls within
		// one, then interpolates linearly in lon/lat; zero-length segments are passed over.
		double rest = length(points) * ratio;
		for (int i = 1; i < points.size(); i++) {
			T p0 = points.get(i - 1), p1 = points.get(i);
			double d = DistanceUtils.distance(p0, p1);
			if (d > 0 && rest <= d) {
				double r = rest / d;
				return new STPoint(t, p0.getLon() + (p1.getLon() - p0.getLon()) * r, p0.getLat() + (p1.getLat() - p0.getLat()) * r);
			}
			rest -= d;
		}
		// Reached when the list has one point or no segment contains the distance: a positive
		// ratio gives the last point, otherwise the first.
		T p = ratio > 0 ? points.get(points.size() - 1) : points.get(0);
		return new STPoint(t, p.getLon(), p.getLat());
	}

	/**
	 * 点列をWKTのLINESTRINGにする
	 */
	public static <T extends LonLat> String formaLineStringWKT(List<T> points) {
		StringBuilder buf = new StringBuilder("LINESTRING(");
		for (int i = 0; i < points.size(); i++) {
			// Each vertex is written as longitude then latitude; an empty list gives LINESTRING().
			buf.append(i == 0 ? "" : ",").append(points.get(i).getLon()).append(" ").append(points.get(i).getLat());
		}
		return buf.append(")").toString();
	}
}
