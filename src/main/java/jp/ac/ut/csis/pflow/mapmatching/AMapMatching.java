/*
 * Finds the point on a road network, a segment or a polyline that lies nearest to a given point,
 * and its distance in meters. The segment method does the geometry, and the polyline method runs
 * it over each consecutive pair. runMatching runs the polyline method over every link's shape and
 * keeps the closest foot.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;

/**
 * マップマッチングの共通部分 (点とネットワーク・線分・点列との最近点と距離)
 * <p>
 * 最近点は線分付近で経度を cos(緯度) 倍した平面上で求め，距離は地表距離(meter)で返す
 */
public abstract class AMapMatching implements IMapMatching {

	/**
	 * ネットワーク上 (各リンクの形状線上) で p に最も近い点．リンクが無い場合は null
	 */
	@Override
	public <T extends LonLat> LonLat runMatching(Network network, T p) {
		LonLat nearest = null;
		double min = Double.MAX_VALUE;
		for (Link link : network.listLinks()) {
			LonLat foot = getNearestPoint(link.getLineString(), p);
			double d = DistanceUtils.distance(p, foot);
			// The strict comparison keeps the first link found when distances tie.
			if (nearest == null || d < min) {
				nearest = foot;
				min = d;
			}
		}
		return nearest;
	}

	/**
	 * 点から線分 s-e までの距離(meter)
	 */
	@Override
	public <T extends LonLat> double getDistance(T point, T s, T e) {
		return DistanceUtils.distance(point, getNearestPoint(point, s, e));
	}

	/**
	 * 点から点列 (折れ線) までの距離(meter)．点列が空なら Double.MAX_VALUE
	 */
	@Override
	public <T extends LonLat> double getDistance(List<T> points, T point) {
		LonLat nearest = getNearestPoint(points, point);
		return nearest == null ? Double.MAX_VALUE : DistanceUtils.distance(point, nearest);
	}

	/**
	 * 線分 s-e 上で点に最も近い点 (垂線の足，足が線分の外なら近い方の端点)
	 */
	@Override
	public <T extends LonLat> LonLat getNearestPoint(T point, T s, T e) {
		// Longitude differences are scaled by the cosine of the segment's mean latitude so the
		// projection works on a roughly equal-distance plane near the segment.
		double cos = Math.cos(Math.toRadians((s.getLat() + e.getLat()) / 2.0d));
		double dx = (e.getLon() - s.getLon()) * cos;
		double dy = e.getLat() - s.getLat();
		double px = (point.getLon() - s.getLon()) * cos;
		double py = point.getLat() - s.getLat();
		double len2 = dx * dx + dy * dy;
		// r is the projection parameter along s-e; e.g. s=(0,0), e=(2,0), point=(1,1) at the
		// equator gives r = 2/4 = 0.5 and the foot (1,0). A zero-length segment gives r = 0, i.e.
		// s.
		double r = len2 > 0 ? (px * dx + py * dy) / len2 : 0.0d;
		if (r <= 0) {
			return new LonLat(s.getLon(), s.getLat());
		}
		if (r >= 1) {
			return new LonLat(e.getLon(), e.getLat());
		}
		return new LonLat(s.getLon() + r * (e.getLon() - s.getLon()), s.getLat() + r * (e.getLat() - s.getLat()));
	}

	/**
	 * 点列 (折れ線) 上で t に最も近い点．1点ならその点，空なら null
	 */
	@Override
	public <T extends LonLat> LonLat getNearestPoint(List<T> points, T t) {
		LonLat nearest = null;
		double min = Double.MAX_VALUE;
		int size = points.size();
		// With n ≥ 2 points this checks the n-1 segments; with one point the single pass uses it
		// as both ends and so returns it; with none the loop does not run.
		for (int i = 0; i < Math.max(size - 1, 1) && i < size; i++) {
			LonLat foot = getNearestPoint(t, points.get(i), points.get(Math.min(i + 1, size - 1)));
			double d = DistanceUtils.distance(t, foot);
			if (nearest == null || d < min) {
				nearest = foot;
				min = d;
			}
		}
		return nearest;
	}
}
