/*
 * A network edge between two nodes with a cost, a one-way flag and an optional PostGIS LineString.
 * The shorter constructors chain to the full one with defaults: cost from the ground distance,
 * two-way, no geometry. No setters are shown, and equals is not overridden, so links compare by
 * identity.
 */
package jp.ac.ut.csis.pflow.routing.res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.postgis.LineString;
import org.postgis.Point;

/**
 * ネットワークのリンク (node0 → node1, 片方向でなければ双方向)
 * <p>
 * リンクIDは一意とは限らない
 */
public class Link {

	private String _id;
	private Node _node0;
	private Node _node1;
	private double _cost;
	private boolean _oneway;
	private LineString _line;

	/**
	 * コストは両端ノード間の地表距離(meter)，双方向
	 */
	public Link(String id, Node n0, Node n1) {
		// Node extends LonLat, so the two end nodes go straight to DistanceUtils.distance.
		this(id, n0, n1, DistanceUtils.distance(n0, n1));
	}

	public Link(String id, Node n0, Node n1, double cost) {
		this(id, n0, n1, cost, false);
	}

	public Link(String id, Node n0, Node n1, double cost, boolean oneway) {
		this(id, n0, n1, cost, oneway, null);
	}

	/**
	 * The line may be null. getLineString then falls back to the two end nodes.
	 */
	public Link(String id, Node n0, Node n1, double cost, boolean oneway, LineString line) {
		_id = id;
		_node0 = n0;
		_node1 = n1;
		_cost = cost;
		_oneway = oneway;
		_line = line;
	}

	public String getLinkID() {
		return _id;
	}

	public Node getNode0() {
		return _node0;
	}

	public Node getNode1() {
		return _node1;
	}

	public double getCost() {
		return _cost;
	}

	public boolean isOneway() {
		return _oneway;
	}

	/**
	 * リンク形状の点列．形状を持たない場合は両端ノード
	 */
	public List<LonLat> getLineString() {
		if (_line == null) {
			// Returns the end Node objects themselves in a new, modifiable list.
			return new ArrayList<LonLat>(Arrays.asList(_node0, _node1));
		}
		// Builds a new list on each call. The LineString's x is read as longitude and y as
		// latitude.
		List<LonLat> points = new ArrayList<LonLat>(_line.numPoints());
		for (Point p : _line.getPoints()) {
			points.add(new LonLat(p.getX(), p.getY()));
		}
		return points;
	}
}
