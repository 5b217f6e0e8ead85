/*
 * Routes on the all-road table but keeps only the listed road_type codes, both for the graph and
 * for snapping points to vertices. The start and end vertices therefore lie on links of the same
 * road types the router may use, and both filters also carry the inherited bounding box.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Node;

/**
 * ローカル道路向けPgrクエリ
 */
public class PgrLocalRoadQuery extends PgrQuery{

	public PgrLocalRoadQuery(){
		this(IPgrQuery.Version.V2_0,DEFAULT_BUF_SIZE);
	}
	
	public PgrLocalRoadQuery(IPgrQuery.Version v){
		this(v,DEFAULT_BUF_SIZE);
	}
	
	public PgrLocalRoadQuery(IPgrQuery.Version v, double buf){
		super(v, buf);
	}
	
	@Override
	public String getLinkTableName() {
		return PGR_ALLROAD_TABLE;
	}
	
	@Override
	public String getNodeTableName() {
		return PGR_ALLROAD_TABLE;
	}
	
	@Override
	public List<String> listLinkConds(Node depnode, Node arrnode) {
		// The box spans both endpoints and is widened by the buffer, and the road_type list
		// matches the one in listNodeConds.
		return Arrays.asList(new String[]{
				makeBounds(depnode.getLon(),depnode.getLat(),arrnode.getLon(),arrnode.getLat(),getBufferSize()),
				"road_type in (3,4,5,6,7,9,0)"
		});
	}
	
	@Override
	public List<String> listNodeConds(double lon, double lat) {
		return Arrays.asList(new String[]{
				makeBounds(lon,lat,getBufferSize()),
				"road_type in (3,4,5,6,7,9,0)"
		});
	}
}
