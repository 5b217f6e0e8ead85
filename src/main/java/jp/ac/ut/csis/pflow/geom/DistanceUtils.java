/*
 * Computes ground distance in meters between lon/lat points with Hubeny's formula on the GRS80
 * ellipsoid. It also builds the symmetric discrete Hausdorff distance between two point lists on
 * top of that distance.
 */
package jp.ac.ut.csis.pflow.geom;

import java.util.List;

/**
 * 地表距離の計算 (GRS80楕円体, ヒュベニの公式)
 */
public class DistanceUtils {

	/** 長半径 (meter) */
	private static final double GRS80_A = 6378137.0d;
	/** 第一離心率の二乗 */
	private static final double GRS80_E2 = 0.00669438002301188d;

	public static double distance(LonLat a, LonLat b) {
		return distance(a.getLon(), a.getLat(), b.getLon(), b.getLat());
	}

	/**
	 * 2点間の地表距離(meter)
	 */
	public static double distance(double lon0, double lat0, double lon1, double lat1) {
		double dx = Math.toRadians(lon1 - lon0);
		double dy = Math.toRadians(lat1 - lat0);
		double mu = Math.toRadians((lat0 + lat1) / 2.0d);
		double sin = Math.sin(mu);
		// w, m (meridian radius of curvature) and n (prime vertical radius) are all taken at the
		// mean latitude; at the equator w is 1, so one degree of longitude gives x = 0.0174533 ×
		// 6378137 ≈ 111319 m.
		double w = Math.sqrt(1.0d - GRS80_E2 * sin * sin);
		double m = GRS80_A * (1.0d - GRS80_E2) / (w * w * w);
		double n = GRS80_A / w;
		double y = dy * m;
		double x = dx * n * Math.cos(mu);
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * 2つの点列の(対称な離散)ハウスドルフ距離(meter)
	 */
	public static <T extends LonLat> double hausdorff(List<T> a, List<T> b) {
		return Math.max(directedHausdorff(a, b), directedHausdorff(b, a));
	}

	private static <T extends LonLat> double directedHausdorff(List<T> a, List<T> b) {
		double result = 0.0d;
		for (T p : a) {
			// If b is empty every min stays Double.MAX_VALUE, so the directed result is MAX_VALUE;
			// if a is empty the directed result is 0.
			double min = Double.MAX_VALUE;
			for (T q : b) {
				min = Math.min(min, distance(p, q));
			}
			result = Math.max(result, min);
		}
		return result;
	}
}
