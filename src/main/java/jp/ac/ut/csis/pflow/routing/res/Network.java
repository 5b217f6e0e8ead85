/*
 * An in-memory road graph. Nodes sit in an insertion-ordered map keyed by ID. Links sit in a list
 * and also in an adjacency map from each end node's ID to the links touching it. addLink keeps
 * both up to date and registers unknown end nodes. listOutLinks filters the adjacency by
 * direction, treating a link as one-way if it or the whole network is one-way. getLink builds on
 * that.
 */
package jp.ac.ut.csis.pflow.routing.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 道路ネットワーク (ノードはIDで管理，リンクはIDで管理しない)
 */
public class Network {

	private boolean _oneway;
	private boolean _needGeom;
	private Map<String, Node> _nodes;
	private List<Link> _links;
	/** ノードIDごとの接続リンク */
	private Map<String, List<Link>> _adjacency;

	public Network() {
		this(false);
	}

	public Network(boolean oneway) {
		this(oneway, false);
	}

	public Network(boolean oneway, boolean needGeom) {
		_oneway = oneway;
		_needGeom = needGeom;
		_nodes = new LinkedHashMap<String, Node>();
		_links = new ArrayList<Link>();
		_adjacency = new HashMap<String, List<Link>>();
	}

	public boolean hasGeometry() {
		return _needGeom;
	}

	public void addNode(Node node) {
		// A node with an ID already present replaces the earlier one.
		_nodes.put(node.getId(), node);
	}

	public boolean hasNode(String id) {
		return _nodes.containsKey(id);
	}

	public Node getNode(String id) {
		return _nodes.get(id);
	}

	public List<Node> listNodes() {
		return new ArrayList<Node>(_nodes.values());
	}

	/**
	 * リンクを追加する．未登録のIDの端点ノードも追加する
	 */
	public void addLink(Link link) {
		// Both ends are handled the same way. A link whose ends share an ID is therefore listed
		// twice under that ID.
		for (Node node : new Node[] { link.getNode0(), link.getNode1() }) {
			// If the ID already exists, the network keeps its earlier Node object, not the one the
			// link holds.
			if (!hasNode(node.getId())) {
				addNode(node);
			}
			List<Link> links = _adjacency.get(node.getId());
			if (links == null) {
				links = new ArrayList<Link>();
				_adjacency.put(node.getId(), links);
			}
			links.add(link);
		}
		_links.add(link);
	}

	public List<Link> listLinks() {
		// Returns the internal list itself, so changes to it change the network.
		return _links;
	}

	/**
	 * ノードから通行できるリンク (片方向リンクは node0 側からのみ)
	 */
	public List<Link> listOutLinks(Node node) {
		List<Link> result = new ArrayList<Link>();
		List<Link> links = _adjacency.get(node.getId());
		// A node with no links has no adjacency entry, so the result is empty.
		for (int i = 0; links != null && i < links.size(); i++) {
			Link link = links.get(i);
			// For a one-way link A→B, it is listed from A but not from B. A two-way link is listed
			// from either end.
			if (isSameId(link.getNode0(), node) || (!isOneway(link) && isSameId(link.getNode1(), node))) {
				result.add(link);
			}
		}
		return result;
	}

	/**
	 * from から to へ通行できるリンク．無い場合は null
	 */
	public Link getLink(Node from, Node to) {
		for (Link link : listOutLinks(from)) {
			// The far end is whichever end does not match from by ID.
			Node other = isSameId(link.getNode0(), from) ? link.getNode1() : link.getNode0();
			if (isSameId(other, to)) {
				return link;
			}
		}
		return null;
	}

	/**
	 * リンク自身かネットワークが片方向なら片方向
	 */
	private boolean isOneway(Link link) {
		return _oneway || link.isOneway();
	}

	@Override
	public Network clone() {
		// The copy rebuilds the maps and adjacency through addNode and addLink, but shares the
		// same Node and Link objects.
		Network network = new Network(_oneway, _needGeom);
		for (Node node : _nodes.values()) {
			network.addNode(node);
		}
		for (Link link : _links) {
			network.addLink(link);
		}
		return network;
	}

	private static boolean isSameId(Node a, Node b) {
		// Compares by ID, not by object, and treats two null IDs as equal.
		return a.getId() == null ? b.getId() == null : a.getId().equals(b.getId());
	}
}
