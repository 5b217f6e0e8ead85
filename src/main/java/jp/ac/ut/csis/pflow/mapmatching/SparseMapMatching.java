/*
 * Matches a sparse sequence of points to a road network by routing between the nearest nodes of
 * each pair of consecutive points and collecting the links of every leg into one merged network.
 * It then routes once from the first point's node to the last point's node over that merged
 * network and returns the nodes of that route. The three matching methods differ in where the
 * network comes from: a preloaded network, a small network loaded from the database for each leg,
 * or shortest paths computed in the database. When the detailed flag is on, links are split at
 * their geometry points so that routes follow road shapes. The two connection-based methods keep
 * their merged network in a field, which getNetworkSet reads back.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing.io.INetworkLoader;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing.logic.IRoutingLogic;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

public class SparseMapMatching extends AMapMatching {
	
	/**
	 * Does every in-memory nearest-node and shortest-path search, including the final route in all
	 * three matching methods.
	 */
	private IRoutingLogic _routinglogic;
	private boolean _detailed;
	/**
	 * Used by the connection-based runMatching; it is null when the instance is built from a
	 * PgRouting.
	 */
	private PgNetworkLoader _loader;
	/**
	 * Set only by the PgRouting constructor and used only by runMatching2.
	 */
	private PgRouting _pgrouting;
	/**
	 * Stays null until a connection-based run handles two or more points whose first nearest node
	 * is found; each such run replaces it.
	 */
	private Network _subnetwork;

	/**
	 * Demo that prints fourteen input points, loads the network inside their bounding rectangle,
	 * matches them with detailed refinement, then prints the matched points and the elapsed
	 * seconds.
	 */
	public static void main(String[] args) throws Exception {
		List<LonLat> points = Arrays.asList(
				new LonLat(140.377948, 35.780731),
				new LonLat(140.331014, 35.787357),
				new LonLat(140.318628, 35.775986),
				new LonLat(140.303687, 35.755749),
				new LonLat(140.308936, 35.749811),
				new LonLat(140.319148, 35.759449),
				new LonLat(140.319849, 35.775597),
				new LonLat(140.334148, 35.765188),
				new LonLat(140.369725, 35.755089),
				new LonLat(140.356112, 35.745633),
				new LonLat(140.323599, 35.738080),
				new LonLat(140.315439, 35.731272),
				new LonLat(140.314699, 35.706602),
				new LonLat(140.308589, 35.693522)
				);
		int i = 1;
		System.out.println("No\tlon\tlat");
		for (LonLat p : points) {
			System.out.println((i++) + "\t" + p.getLon() + "\t" + p.getLat());
		}
		long startTime = System.currentTimeMillis();
		
		INetworkLoader loader = new PgNetworkLoader();
		Rectangle2D.Double bbox = LonLat.makeMBR(points);
		Network network = loader.load(bbox.getMinX(), bbox.getMinY(), bbox.getMaxX(), bbox.getMaxY());
		
		List<LonLat> result = (new SparseMapMatching(true)).runMatching(network,points);
		
		i = 1;
		System.out.println("No\tlon\tlat");
		for (LonLat p : result) {
			System.out.println((i++) + "\t" + p.getLon() + "\t" + p.getLat());
		}
		long endTime = System.currentTimeMillis();
		System.out.println((endTime - startTime)/1000.0 + " sec");
	}

	public SparseMapMatching(PgNetworkLoader loader, boolean detailed) {
		_routinglogic = new Dijkstra();
		_detailed = detailed;
		_loader = loader;
		_subnetwork = null;
	}
	
	/**
	 * Chains with no loader and detailed off, so such an instance can only use runMatching2.
	 */
	public SparseMapMatching(PgRouting routing) {
		this(null, false);
		_pgrouting = routing;
	}
	
	public SparseMapMatching(boolean detailed) {
		this(new PgNetworkLoader(), detailed);
	}
	
	public SparseMapMatching() {
		this(false);
	}

	public boolean isDetailed() {
		return _detailed;
	}
	
	public void setDetailed(boolean flag) {
		_detailed = flag;
	}
	
	public Network getNetworkSet() {
		return _subnetwork;
	}
	
	/**
	 * Needs the PgRouting constructor. An empty list fails at get(0). The result is empty if the
	 * first point has no nearest node, and holds one node for a single point.
	 */
	public <T extends LonLat> List<LonLat> runMatching2(Connection con, List<T> points) {
		List<LonLat> result = new ArrayList<LonLat>();
		int len = points.size();
		LonLat firstPoint = points.get(0);
		Node firstNode = _pgrouting.getNearestNode(con, firstPoint.getLon(), firstPoint.getLat());
		Node nextNode = null;
		
		if (firstNode != null) {
			if (len < 2) {
				result.add(firstNode);
			}
			else {
				// merging routing results
				_subnetwork = new Network();
				Node prevNode = firstNode;
				
				for (int i = 1; i < len; i++) {
					LonLat point = points.get(i);
					nextNode = _pgrouting.getNearestNode(con, point.getLon(), point.getLat());
					
					// calculate the shortest path
					if (prevNode != null && nextNode != null) {
						List<Link> links = _pgrouting.pgrDijkstraAsLink(con, prevNode, nextNode);
						for (Link link : links) {
							_subnetwork.addLink(link);
						}
					}
					prevNode = nextNode;
				}
				
				// nextNode is the last point's node; if it is null, no final route is made and the
				// result stays empty.
				List<Route> routes = 
					(firstNode != null && nextNode != null) ? 
							_routinglogic.getRoute(_subnetwork, firstNode, nextNode): null;
				// route from the first to the last node over the merged subnetwork
				if (routes != null && !routes.isEmpty()) {
					Route r = routes.get(0);
					result.addAll(r.listNodes());
				}
			}
		}
		return result;
	}
	
	/**
	 * Needs an instance built with a loader. The result is empty when the first or last point has
	 * no nearest node or no route joins them.
	 */
	public <T extends LonLat> List<LonLat> runMatching(Connection con, List<T> points) {
		List<LonLat> result = new ArrayList<LonLat>();
		int len = points.size();
		LonLat firstPoint = points.get(0);
		Node firstNode = _loader.getNearestNode(con, firstPoint.getLon(), firstPoint.getLat());
		Node nextNode = null;
		
		if (firstNode != null) {
			if (len < 2) {
				result.add(firstNode);
			}
			else {
				_subnetwork = new Network();
				Node prevNode = firstNode;
				
				for (int i = 1; i < len; i++) {
					LonLat point = points.get(i);
					nextNode = _loader.getNearestNode(con, point.getLon(), point.getLat());
					
					// Each leg loads only the area around the previous point and the current point,
					// using the default buffer and road types.
					Network net = _loader.load(
							con, 
							Arrays.asList(points.get(i - 1), point), 
							PgNetworkLoader.DEFAULT_BUF_SIZE, 
							PgNetworkLoader.DRM_ROAD_TYPES, false, true);
					
					// Refinement keeps each link's original end nodes, so prevNode and nextNode
					// from the loader remain routable in the split network.
					if (_detailed) net = refineNetwork(net);
					
					// route matching between the previous calling and current calling
					List<Route> routes = 
						(prevNode != null && nextNode != null) ? 
								_routinglogic.getRoute(net, prevNode, nextNode): null;
					
					// append these calling's route to the total route list
					if (routes != null && !routes.isEmpty()) {
						Route r = routes.get(0);
						int size = r.numNodes();
						
						// Rebuilds the route's links from consecutive node pairs, starting at
						// prevNode: a route P, X, Q adds links P to X and X to Q.
						Node fromNode = prevNode;
						
						for (int j = 1; j < size; j++) {
							Node toNode = r.getNode(j);
							_subnetwork.addLink(net.getLink(fromNode, toNode));
							fromNode = toNode;
						}
					}
					prevNode = nextNode;
				}
				
				// Routing over the union of all legs gives the shortest path within those links,
				// so it may skip parts of a leg that other leg links bypass.
				List<Route> routes = 
					(firstNode != null && nextNode != null) ? 
							_routinglogic.getRoute(_subnetwork, firstNode, nextNode): null;
				// route from the first to the last node over the merged subnetwork
				if (routes != null && !routes.isEmpty()) {
					Route r = routes.get(0);
					result.addAll(r.listNodes());
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike the connection-based version, nearest nodes are not checked for null, and the merged
	 * network stays local.
	 */
	@Override
	public <T extends LonLat> List<LonLat> runMatching(Network network, List<T> points) {
		// Refines the whole network once, before any nearest-node search, so the search may also
		// pick a node split out of a link.
		Network net = _detailed ? refineNetwork(network) : network;
		List<LonLat> result = new ArrayList<LonLat>();
		int len = points.size();
		LonLat firstPoint = points.get(0);
		Node firstNode = _routinglogic.getNearestNode(net, firstPoint.getLon(), firstPoint.getLat());
		Node nextNode = null;
		
		if (len >= 2) {
			Network subnetwork = new Network();
			Node prevNode = firstNode;
			for (int i = 1; i < len; i++) {
				LonLat point = points.get(i);
				nextNode = _routinglogic.getNearestNode(net, point.getLon(), point.getLat());
				
				List<Route> routes = _routinglogic.getRoute(
						net, prevNode, nextNode);
				
				// append these calling's route to the total route list
				if (routes != null && !routes.isEmpty()) {
					Route r = routes.get(0);
					int size = r.numNodes();
					
					Node fromNode = prevNode;
					
					for (int j = 1; j < size; j++) {
						Node toNode = r.getNode(j);
						subnetwork.addLink(net.getLink(fromNode, toNode));
						fromNode = toNode;
					}
				}
				prevNode = nextNode;
			}
			
			List<Route> routes = 
					_routinglogic.getRoute(subnetwork, firstNode, nextNode);
			
			// route from the first to the last node over the merged subnetwork
			
			if (routes != null && !routes.isEmpty()) {
				Route r = routes.get(0);
				for (Node n : r.listNodes()) {
					// Copies only the coordinates, so callers get plain points without node
					// identity.
					result.add(new LonLat(n.getLon(), n.getLat()));
				} 
			}
		}
		else {
			result.add(new LonLat(firstNode.getLon(), firstNode.getLat()));
		}
		
		return result;
	}
	
	// Resolve the network topology to representing each geometry point 
	// within the link geometry
	public Network refineNetwork(Network network) {
		// A network without geometry has nothing to split and is returned as a clone, so callers
		// can treat the result as separate from the input.
		if (!network.hasGeometry()) return network.clone();
		
		Network networkD = new Network();
		
		for (Link link : network.listLinks()) {
			List<LonLat> points = link.getLineString();
			int len = points.size();
			
			Node prevNode = link.getNode0();
			
			// Only the interior points become nodes; the first and last are replaced by the link's
			// own end nodes. A four-point link L1 gives node0 to L1_001, L1_001 to L1_002, and
			// L1_002 to node1, and all three links keep the ID L1.
			for (int i = 1; i < len - 1; i++) {
				LonLat point = points.get(i);
				// The three-digit index keeps node IDs distinct within one link.
				Node node = new Node(String.format("%s_%03d", link.getLinkID(), i),
						point.getLon(), point.getLat());
				Link ln = new Link(link.getLinkID(), prevNode, node);
				networkD.addLink(ln);
				prevNode = node;
			}
			
			// For a two-point link the loop does not run and this single link copies the original
			// from node0 to node1.
			networkD.addLink(new Link(link.getLinkID(), prevNode, link.getNode1()));
		}
		return networkD;
	}
}
