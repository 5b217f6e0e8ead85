/*
 * Travel-time form of the toll-road query: each link is joined to the speed table by road type and
 * transport code, as in the local-road velocity query. The graph admits toll links or road_type 1,
 * 2 and 3, while vertex snapping keeps the inherited tollroad=1 condition. The start and end
 * vertices therefore lie on toll links even though the path may run over other roads.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing.res.Node;

import org.apache.commons.lang.StringUtils;

/**
 * 速度付き有料道路向けPgrクエリ
 */
public class PgrTollroadVelQuery extends PgrTollroadQuery {
	public enum Mode {
		/**
		 * Same names and codes as PgrLocalRoadVelQuery.Mode, but a separate type.
		 */
		WALK(1),BICYCLE(2),MOTORBIKE(3),BIKE(4),TAXI(4),VEHICLE(5),LIGHT_VEHICLE(6),SHIPPING_CAR(7),BUS(8);
		
		private int _mode;
		Mode(int mode){
			_mode = mode;
		}
		public int getMode(){
			return _mode;
		}
	}
	
	/**
	 * Read from the same system property as the local-road velocity table.
	 */
	public final static String PGR_VELOCITY_TABLE = System.getProperty("pflow.dbloader.pgrroadvelocity","data2003.speedattr");
	
	private int _transport;
	public PgrTollroadVelQuery(){
		// Takes no buffer argument because PgrTollroadQuery fixes it at 0; transport defaults to
		// VEHICLE (code 5).
		this(IPgrQuery.Version.V2_0,Mode.VEHICLE.getMode());
	}
	public PgrTollroadVelQuery(IPgrQuery.Version v){
		this(v,Mode.VEHICLE.getMode());
	}
	public PgrTollroadVelQuery(IPgrQuery.Version v, int transport){
		super(v);
		_transport = transport;
	}
	
	@Override
	public String getPgrSql(Node depnode, Node arrnode) {
		// The cost is length/1000/regularspeed for both directions; for example, length 3000 with
		// regularspeed 60 gives 0.05. Links without a speed row for the transport code drop out of
		// the inner join.
		String cond = StringUtils.join(listLinkConds(depnode, arrnode)," AND ");
		return String.format(
				"select " +
				"L.gid as id," +
				"L.source::int4 as source," +
				"L.target::int4 as target," +
				"(L.length/1000/a.regularspeed)::float8 as cost," +
				"(L.length/1000/a.regularspeed)::float8 as reverse_cost from %s L,%s a where %s and " +
				"L.road_type=a.roadtype and a.transport=%d",
				getLinkTableName(),getVelocityTableName(),cond,getTransport()
		);
	}
	
	/* (非 Javadoc)
	 * @see jp.ac.ut.csis.pflow.routing.pgr.query.PgrQuery#listLinkConds(jp.ac.ut.csis.pflow.routing.res.Node, jp.ac.ut.csis.pflow.routing.res.Node)
	 */
	@Override
	public List<String> listLinkConds(Node depnode,Node arrnode){
		// The parentheses matter because getPgrSql appends "and L.road_type=..." after this
		// condition, and without them the OR would bind outside that AND. getRoutingQuery also
		// applies this condition to the joined link table.
		return Arrays.asList(new String[]{
				"(tollroad=1 OR road_type IN (1,2,3))"
		});
	}
	
	public String getVelocityTableName() {
		return PGR_VELOCITY_TABLE;
	}
	public int getTransport() {
		return _transport;
	}
	public void setTransport(int transport) {
		this._transport = transport;
	}
}
