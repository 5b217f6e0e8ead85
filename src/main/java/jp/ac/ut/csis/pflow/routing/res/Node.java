/*
 * A LonLat position with a string ID; Network keys its nodes and adjacency by this ID.
 */
package jp.ac.ut.csis.pflow.routing.res;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * ネットワークのノード
 */
public class Node extends LonLat {

	private static final long serialVersionUID = -4021960497245640217L;

	private String _id;

	public Node(String id, double lon, double lat) {
		super(lon, lat);
		_id = id;
	}

	public String getId() {
		return _id;
	}
}
