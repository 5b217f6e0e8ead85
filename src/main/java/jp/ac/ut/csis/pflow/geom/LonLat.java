/*
 * A lon/lat point stored as a java.awt Point2D.Double (x = longitude, y = latitude), with
 * distances in meters through DistanceUtils and a bounding rectangle for point lists.
 */
package jp.ac.ut.csis.pflow.geom;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * 経度緯度の点 (x = lon, y = lat)
 * <p>
 * equals/hashCode は Point2D のもの（座標のみ）を用いる
 */
public class LonLat extends Point2D.Double {

	private static final long serialVersionUID = 2870395282307616125L;

	/**
	 * 2点間の地表距離(meter)
	 */
	public static double distance(LonLat a, LonLat b) {
		return DistanceUtils.distance(a, b);
	}

	/**
	 * 点列の外接矩形 (経度緯度)．空の場合は null
	 */
	public static Rectangle2D.Double makeMBR(List<? extends LonLat> points) {
		if (points == null || points.isEmpty()) {
			return null;
		}
		// Min starts at MAX_VALUE and max at -MAX_VALUE, so the first point sets both; a single
		// point gives a rectangle of width and height 0.
		double x0 = java.lang.Double.MAX_VALUE, y0 = java.lang.Double.MAX_VALUE;
		double x1 = -java.lang.Double.MAX_VALUE, y1 = -java.lang.Double.MAX_VALUE;
		for (LonLat p : points) {
			x0 = Math.min(x0, p.getLon());
			y0 = Math.min(y0, p.getLat());
			x1 = Math.max(x1, p.getLon());
			y1 = Math.max(y1, p.getLat());
		}
		return new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
	}

	public LonLat(double lon, double lat) {
		super(lon, lat);
	}

	public double getLon() {
		return getX();
	}

	public double getLat() {
		return getY();
	}

	/**
	 * 指定点までの地表距離(meter)
	 */
	public double distance(LonLat p) {
		return DistanceUtils.distance(this, p);
	}
}
