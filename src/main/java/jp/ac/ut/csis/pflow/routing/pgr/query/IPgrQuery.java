/*
 * Contract for building the SQL that PgRouting runs: implementations supply the link and node
 * tables, the WHERE conditions and the pgRouting call text for one Version. Both table names are
 * read from system properties once, when the interface is initialised, with the shown defaults.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.routing.res.Node;

public interface IPgrQuery {
	/**
	 * PgrQuery.getRoutingQuery emits pgr_dijkstra for V2_0 and shortest_path for V1_05.
	 */
	enum Version {V1_05,V2_0};
	
	/**
	 * Default margin added on each side of the search box by makeBounds, in the same units as the
	 * coordinates.
	 */
	public final static double DEFAULT_BUF_SIZE = Mesh.LNG_WIDTH_MESH3.doubleValue();
	
	public final static String PGR_ALLROAD_TABLE  = System.getProperty("pflow.dbloader.pgrallroad","data2003.drmallroad");
	public final static String PGR_BASEROAD_TABLE = System.getProperty("pflow.dbloader.pgrbaseroad","data2003.drmbaseroad");
	
	public String getLinkTableName();

	public String getNodeTableName();
	
	public Version getVersion();

	public double getBufferSize();

	public void setBufferSize(double buf);

	public String getPgrSql(Node depnode, Node arrnode);

	public String getRoutingQuery(Node depnode, Node arrnode);

	public String getNodeQuery(double lon, double lat);

	public List<String> listLinkConds(Node depnode, Node arrnode);

	public List<String> listNodeConds(double lon, double lat);

}
