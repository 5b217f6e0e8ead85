/*
 * Declares map matching against a road Network: snapping one point or a list of points, and
 * distance and nearest-point helpers for a segment from s to e or for a polyline of points.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.res.Network;

public interface IMapMatching {

    public <T extends LonLat> LonLat runMatching(Network   network, T p);

    public <T extends LonLat> List<LonLat> runMatching(Network network, List<T> points);

    public <T extends LonLat> double getDistance(T point, T s, T e);

    public <T extends LonLat> double getDistance(List<T> points, T point);

    public <T extends LonLat> LonLat getNearestPoint(T point, T s, T e);

    public <T extends LonLat> LonLat getNearestPoint(List<T> points, T t);
}
