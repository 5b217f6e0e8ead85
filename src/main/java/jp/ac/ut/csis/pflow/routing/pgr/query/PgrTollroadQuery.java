/*
 * Restricts both the routing graph and vertex snapping to base-road links with tollroad=1, with no
 * bounding box. Because of this the buffer is fixed at 0 and never read.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Node;

/**
 * 有料道向けPgrクエリ
 */
public class PgrTollroadQuery extends PgrQuery{
	public PgrTollroadQuery(){
		this(IPgrQuery.Version.V2_0);
	}
	
	public PgrTollroadQuery(IPgrQuery.Version v){
		// The buffer is zero because the overriding conditions never call makeBounds.
		super(v,0.0);
	}
	
	@Override
	public String getLinkTableName() {
		return PGR_BASEROAD_TABLE;
	}
	
	@Override
	public String getNodeTableName() {
		return PGR_BASEROAD_TABLE;
	}
	
	@Override
	public List<String> listLinkConds(Node depnode,Node arrnode) {
		return Arrays.asList(new String[]{
			"tollroad=1"
		});
	}
	
	@Override
	public List<String> listNodeConds(double lon, double lat) {
		return Arrays.asList(new String[]{
				"tollroad=1"
		});
	}
}
