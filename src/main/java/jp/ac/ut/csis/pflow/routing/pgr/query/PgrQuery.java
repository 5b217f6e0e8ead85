/*
 * Base SQL builder for the all-road table: a link qualifies when it lies within a box around both
 * endpoints widened by the buffer, and its cost is its length. getRoutingQuery wraps getPgrSql in
 * a version-specific pgRouting call and joins the result back to the link table for per-step
 * geometry, while getNodeQuery finds the link endpoint closest to a point. Subclasses change the
 * table names, the conditions or getPgrSql, and both query builders pick the changes up through
 * those overridable calls.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Node;

import org.apache.commons.lang.StringUtils;

/**
 * 全道路向けPgrクエリ
 */
public class PgrQuery implements IPgrQuery {
	private Version _version;
	/**
	 * Margin used by makeBounds; it is mutable, so later queries built by a shared instance see
	 * any change.
	 */
	private double _buffer;
	
	public PgrQuery(){
		this(IPgrQuery.Version.V2_0,DEFAULT_BUF_SIZE);
	}
	public PgrQuery(IPgrQuery.Version v){
		this(v,DEFAULT_BUF_SIZE);
	}
	public PgrQuery(IPgrQuery.Version v, double buf){
		_version = v;
		_buffer  = buf;
	}
	
	@Override
	public Version getVersion(){
		return _version;
	}

	@Override
	public double getBufferSize() {
		return _buffer;
	}

	@Override
	public void setBufferSize(double buf) {
		_buffer = buf;
	}

	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#getLinkTableName()
	 */
	@Override
	public String getLinkTableName() {
		return PGR_ALLROAD_TABLE;
	}

	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#getNodeTableName()
	 */
	@Override
	public String getNodeTableName() {
		return PGR_ALLROAD_TABLE;
	}

	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#getRoutingQuery(jp.ac.ut.csis.pflow.routing.res.Node, jp.ac.ut.csis.pflow.routing.res.Node)
	 */
	@Override
	public String getRoutingQuery(Node depnode, Node arrnode) {
		// The link conditions are applied twice, inside the graph SQL and on the joined table, so
		// each returned edge finds its geometry under the same filter.
		String pgrSql = getPgrSql(depnode, arrnode);
		String cond = StringUtils.join(listLinkConds(depnode, arrnode)," AND ");
		// V2_0 calls pgr_dijkstra with directed and has_rcost set to false, reading id1 as the
		// vertex and id2 as the edge. shortest_path has no seq column, so row_number() numbers its
		// rows. The CASE picks the link's start point and stored geometry when the step vertex is
		// the link source, and otherwise its end point and reversed geometry, so l_geom points run
		// in travel direction. pgRouting's final row for the target carries edge -1, matches no
		// gid and drops out of the join.
		return
			_version.equals(Version.V2_0)
			?
				String.format(
					"select r.seq as seq,"+
						"r.cost as cost,"+
						"r.id1 as node,"+
						"r.id2 as link,"+
						"case when r.id1=n.source then st_startpoint(n.the_geom) else st_endpoint(n.the_geom) end as p_geom," +
						"case when r.id1=n.source then n.the_geom                else st_reverse(n.the_geom)  end as l_geom " +
						"from   (select * from pgr_dijkstra('%s',%s,%s,false, false)) as r, " +
						" (select * from %s where %s) as n where r.id2=n.gid order by r.seq",
					pgrSql, depnode.getId(), arrnode.getId(),getLinkTableName(),cond
				)
			:
				String.format(
					"SELECT r.seq AS seq,"+
						"r.cost AS cost,"+
						"r.vertex_id AS node,"+
						"r.edge_id as link,"+
						"CASE WHEN r.vertex_id=n.source THEN ST_StartPoint(n.the_geom) ELSE ST_EndPoint(n.the_geom) END AS p_geom," +
						"CASE WHEN r.vertex_id=n.source THEN n.the_geom                ELSE ST_Reverse(n.the_geom)  END AS l_geom " +
						"FROM   (SELECT row_number() over() AS seq,* FROM shortest_path('%s',%s,%s,false,false)) AS r, " +
						" (SELECT * FROM %s WHERE %s) AS n WHERE r.edge_id=n.gid ORDER BY r.seq",
					pgrSql, depnode.getId(), arrnode.getId(),getLinkTableName(),cond
				);
	}

	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#getPgrSql(jp.ac.ut.csis.pflow.routing.res.Node, jp.ac.ut.csis.pflow.routing.res.Node)
	 */
	@Override
	public String getPgrSql(Node depnode, Node arrnode) {
		// Cost and reverse_cost are both the link length, and with has_rcost false pgRouting
		// treats each link as undirected at that cost.
		String cond = StringUtils.join(listLinkConds(depnode, arrnode)," AND ");
		return String.format(
				"select gid as id,source::int4,target::int4," +
				"length::float8 as cost,length::float8 as reverse_cost " +
				"from %s where %s",getLinkTableName(),cond
		);
	}
	
	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#listLinkConds(jp.ac.ut.csis.pflow.routing.res.Node, jp.ac.ut.csis.pflow.routing.res.Node)
	 */
	@Override
	public List<String> listLinkConds(Node depnode, Node arrnode) {
		return Arrays.asList(new String[]{
				makeBounds(depnode.getLon(),depnode.getLat(),arrnode.getLon(),arrnode.getLat(),getBufferSize())
		});
	}

	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#listNodeConds(double, double)
	 */
	@Override
	public List<String> listNodeConds(double lon, double lat) {
		return Arrays.asList(new String[]{
				makeBounds(lon,lat,getBufferSize())
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery#getNodeQuery(double, double)
	 */
	@Override
	public String getNodeQuery(double lon,double lat){
		String table = getNodeTableName();
		// The point is built in SRID 4326 to match the box that makeBounds produces.
		String point = String.format("ST_GeomFromText('POINT(%f %f)',4326)",lon,lat);
		String spoint = String.format("st_StartPoint(the_geom)");
		String epoint = String.format("st_EndPoint(the_geom)");
		// Each link offers its start point as its source vertex and its end point as its target
		// vertex. The union of both lists is sorted by distance to the point, and the closest one
		// is kept.
		String cond = StringUtils.join(listNodeConds(lon, lat)," AND ");
		
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("select node,d,n_geom from ("));
		sql.append(String.format("  select source as node,ST_Distance(%s,%s) as d,%s as n_geom from %s where %s",point,spoint,spoint,table,cond));
		sql.append(" union ");
		sql.append(String.format("  select target as node,ST_Distance(%s,%s) as d,%s as n_geom from %s where %s",point,epoint,epoint,table,cond));
		sql.append(") as b order by d limit 1");
		return sql.toString();
	}
	/**
	 * Builds an st_Within test, so a link must lie wholly inside the box, not merely cross it. For
	 * example, (139.9, 35.9) and (139.6, 35.6) with buf 0.0125 give the box from (139.5875,
	 * 35.5875) to (139.9125, 35.9125).
	 */
	protected String makeBounds(double lon0,double lat0,double lon1,double lat1,double buf){
		double x0 = Math.min(lon0, lon1) - buf;
		double y0 = Math.min(lat0, lat1) - buf;
		double x1 = Math.max(lon0, lon1) + buf;
		double y1 = Math.max(lat0, lat1) + buf;
		
		return String.format(
			"st_Within(the_geom,ST_SetSRID(ST_MakeBox2D(ST_MakePoint(%f,%f),ST_MakePoint(%f,%f)),4326))",
			x0,y0,x1,y1
		);
	}
	/**
	 * A single point gives a square of side 2*buf centred on it.
	 */
	protected String makeBounds(double lon,double lat,double buf){
		return makeBounds(lon,lat,lon,lat,buf);
	}
}
