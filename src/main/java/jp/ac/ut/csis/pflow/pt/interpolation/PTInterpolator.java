/*
 * Turns a person's list of MidtermData segments into time-stamped point lists, choosing one
 * strategy per segment: stay, railway, toll road or local road. Road segments are routed with
 * PgRouting over the caller's database connection. The first route's nodes are then spread from
 * the departure time to the arrival time by TrajectoryUtils.interpolateUnitTime. The query on the
 * shared _routing is set again before each search.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.pt.interpolation.roadquery.IRoadQuery;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.pgr.query.IPgrQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;

public class PTInterpolator {
	private static final Logger LOGGER = Logger.getGlobal();

	private PFlowAPI _pflowApi = new PFlowAPI();
	private PgRouting _routing = new PgRouting();
	private IRoadQuery _codetable;
	private IPgrQuery _tollroadQuery;
	private IPgrQuery _localroadQuery;

	/**
	 * Defaults to the version-2 query pair.
	 */
	public PTInterpolator(IRoadQuery codetable) {
		this(2, codetable);
	}

	public PTInterpolator(int pgr_version, IRoadQuery codetable) {
		_codetable = codetable;

		// Only a value of 1 selects the V1 queries; any other value selects V2.
		if (pgr_version == 1) {
			_tollroadQuery = PgRouting.TOLLROAD_VEL_V1;
			_localroadQuery = PgRouting.LOCALROAD_VEL_V1;
		} else {
			_tollroadQuery = PgRouting.TOLLROAD_V2;
			_localroadQuery = PgRouting.LOCALROAD_VEL_V2;
		}
	}



	/**
	 * An empty list throws at data.get(0). If any segment yields no points, the whole result
	 * becomes null and earlier segments are discarded.
	 */
	public Map<String, List<STPoint>> interpolate(Connection con, List<MidtermData> data)
			throws IOException {
		LOGGER.info("start interpolation: " + data.get(0).getPID());

		Map<String, List<STPoint>> result = new LinkedHashMap<String, List<STPoint>>();

		for (MidtermData d : data) {
			long s0 = System.currentTimeMillis();

			List<STPoint> route = null;
			// The checks run in order, so a stay flag wins over railway and railway wins over toll
			// road.
			if (d.isStay()) {
				// 停留データは出発地点を到着時刻まで時間内挿する
				route = interpolateStay(d);

			} else if (d.useRailway()) {
				route = interpolateRailway(d);

			} else if (d.useTollroad()) {
				route = interpolateTollroad(con, d);

			} else {
				route = interpolateLocalRoad(con, d);

			}

			if (route == null || route.isEmpty()) {
				result = null;
				break;
			}

			// For example, trip "3", subtrip "1", purpose 5 and transport 12 give "03,01,05,12". A
			// non-numeric trip number throws NumberFormatException, and a duplicate key replaces
			// the route while keeping its first insertion position.
			String key = String.format("%02d,%02d,%02d,%02d",
					Integer.parseInt(d.getTripNo()), Integer.parseInt(d.getSubTripNo()),
					d.getPurpose(), d.getTransport());
			result.put(key, route);

			long s1 = System.currentTimeMillis();
			LOGGER.info(String.format("search duration(%d):%.03f sec",
					d.getRouteType(), (s1 - s0) / 1000.0));
		}

		return result;
	}

	/***
	 * pgRoutingを利用して一般道の経路探索・時間内挿
	 */
	private List<STPoint> interpolateLocalRoad(Connection con, MidtermData data) {
		LOGGER.info("\tinterpolate on local road");

		// prepare
		PgrLocalRoadVelQuery query = PgrLocalRoadVelQuery.class.cast(_localroadQuery);
		// The buffer is reset on every call because a failed first search leaves it widened. The
		// cast throws if the local-road query is not a PgrLocalRoadVelQuery.
		query.setBufferSize(PgrLocalRoadVelQuery.DEFAULT_BUF_SIZE);

		STPoint dep = data.getDepPoint();
		STPoint arr = data.getArrPoint();
		int trans = data.getTransport();
		// A negative mode means the code table has no road mode for this transport, so null is
		// returned and interpolate yields null.
		int mode = _codetable.getRoadQueryMode(trans);
		if (mode < 0)
			return null;

		// routing
		query.setTransport(mode);
		_routing.setQuery(query);
		List<Route> routes = _routing.getRoutes(con,
				dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat(), true);
		if (routes == null || routes.isEmpty()) {
			// retry with a wider search buffer
			query.setBufferSize(PgrLocalRoadVelQuery.DEFAULT_BUF_SIZE * 10.0);
			routes = _routing.getRoutes(con,
					dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat(), true);
			if (routes == null || routes.isEmpty())
				return null;
		}

		// interpolation
		return TrajectoryUtils.interpolateUnitTime(routes.get(0).listNodes(),
				dep.getTimeStamp(), arr.getTimeStamp());
	}

	/***
	 * pgRoutingを利用して高速道路の経路探索・時間内挿
	 */
	private List<STPoint> interpolateTollroad(Connection con, MidtermData data) {
		LOGGER.info("\tinterpolate on tollroad");

		STPoint dep = data.getDepPoint();
		STPoint arr = data.getArrPoint();

		// Unlike the local-road case, toll-road routing has no retry.
		_routing.setQuery(_tollroadQuery);
		List<Route> routes = _routing.getRoutes(con,
				dep.getLon(), dep.getLat(), arr.getLon(), arr.getLat(), true);
		if (routes == null || routes.isEmpty())
			return null;

		return TrajectoryUtils.interpolateUnitTime(routes.get(0).listNodes(),
				dep.getTimeStamp(), arr.getTimeStamp());
	}

	/***
	 * 鉄道利用は出発点と到着点のみを返す
	 */
	private List<STPoint> interpolateRailway(MidtermData data) {
		LOGGER.info("\tinterpolate on railway");

		STPoint dep = data.getDepPoint();
		STPoint arr = data.getArrPoint();

		// Only the two end points are returned, as a fixed-size list, with no points between them.
		return Arrays.asList(dep, arr);
	}

	/***
	 * 出発地の点を到着地時間まで連続して表示する
	 */
	private List<STPoint> interpolateStay(MidtermData data) {
		LOGGER.info("\tinterpolate on stay");

		STPoint dep = data.getDepPoint();
		STPoint arr = data.getArrPoint();
		List<STPoint> trac = Arrays.asList(dep, arr);

		// Points are produced along the two-point track from dep to arr across their time span, so
		// the positions stay fixed only if dep and arr share coordinates.
		return TrajectoryUtils.interpolateUnitTime(trac,
				dep.getTimeStamp(), arr.getTimeStamp());
	}

}
