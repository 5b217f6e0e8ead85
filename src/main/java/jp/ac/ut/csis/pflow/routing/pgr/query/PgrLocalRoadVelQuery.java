/*
 * Turns the local-road query into a travel-time query by joining each link to a speed table on
 * road type and transport code. The bounding box and road_type filter come from PgrLocalRoadQuery,
 * and only the edge cost SQL changes.
 */
package jp.ac.ut.csis.pflow.routing.pgr.query;

import jp.ac.ut.csis.pflow.routing.res.Node;

import org.apache.commons.lang.StringUtils;

/**
 * 速度付きローカル道路向けPgrクエリ
 */
public class PgrLocalRoadVelQuery extends PgrLocalRoadQuery {
	/**
	 * Maps mode names to the integer transport codes matched against the speed table. BIKE and
	 * TAXI share code 4, and the constructors and setTransport take a plain int, so any code is
	 * accepted.
	 */
	public enum Mode {
		WALK(1),BICYCLE(2),MOTORBIKE(3),BIKE(4),TAXI(4),VEHICLE(5),LIGHT_VEHICLE(6),SHIPPING_CAR(7),BUS(8);
		
		private int _mode;
		Mode(int mode){
			_mode = mode;
		}
		public int getMode(){
			return _mode;
		}
	}
	
	public final static String PGR_VELOCITY_TABLE = System.getProperty("pflow.dbloader.pgrroadvelocity", "data2003.speedattr");
	
	private int _transport;
	public PgrLocalRoadVelQuery(){
		this(IPgrQuery.Version.V2_0,DEFAULT_BUF_SIZE);
	}
	public PgrLocalRoadVelQuery(IPgrQuery.Version v){
		this(v,DEFAULT_BUF_SIZE);
	}
	public PgrLocalRoadVelQuery(IPgrQuery.Version v, double buf){
		// Without an explicit transport, VEHICLE (code 5) is used.
		this(v,buf,Mode.VEHICLE.getMode());
	}
	public PgrLocalRoadVelQuery(IPgrQuery.Version v, double buf, int transport){
		super(v, buf);
		_transport = transport;
	}

	@Override
	public String getPgrSql(Node depnode, Node arrnode) {
		// The cost is length/1000/regularspeed in both directions; for example, length 2500 with
		// regularspeed 50 gives 0.05. The inner join drops every link whose road type has no speed
		// row for this transport code, so those links are missing from the graph.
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
