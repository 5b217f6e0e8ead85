package jp.ac.ut.csis.pflow.geom;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

/**
 * Trip class for a recorded trajectory data, which is also commonly tagged as a
 * Origin-Destination (OD) zone names.
 * 
 */
public class Trip {

	private String _orgZone;
	private String _dstZone;
	private List<STPoint> _trajectory;

	public static <T extends LonLat> double length(List<T> points) {
		return TrajectoryUtils.length(points);
	}

	public static <T extends LonLat> List<STPoint> assignTimeStamp(
			List<T> points, Date ts, Date te) {
		return TrajectoryUtils.assignTimeStamp(points, ts, te);
	}

	public static <T extends LonLat> List<STPoint> invokeSTInterpolation(
			List<T> points, Date ts, Date te) {
		// Uses a unit time of 1.
		return TrajectoryUtils.interpolateUnitTime(points, ts, te, 1);
	}

	public static <T extends LonLat> List<STPoint> invokeSTInterpolation(
			List<T> points, Date ts, Date te, int unitTime) {
		return TrajectoryUtils.interpolateUnitTime(points, ts, te, unitTime);
	}

	public Trip() {
		this(null, null, null);
	}

	public Trip(String orgZone, String dstZone) {
		this(orgZone, dstZone, null);
	}

	public Trip(List<STPoint> trajectory) {
		this(null, null, trajectory);
	}

	public Trip(String orgZone, String dstZone, List<STPoint> trajectory) {
		_orgZone = orgZone;
		_dstZone = dstZone;
		_trajectory = trajectory;
	}

	/**
	 * The first trajectory point; null when the trajectory is null or empty.
	 */
	public STPoint getOrigin() {
		return _trajectory == null || _trajectory.isEmpty() ? null
				: _trajectory.get(0);
	}

	/**
	 * The last trajectory point; null when the trajectory is null or empty.
	 */
	public STPoint getDestination() {
		return _trajectory == null || _trajectory.isEmpty() ? null
				: _trajectory.get(_trajectory.size() - 1);
	}

	public void setTrajectory(List<STPoint> trajectory) {
		this._trajectory = trajectory;
	}

	public List<STPoint> getTrajectory() {
		return _trajectory;
	}

	public String getOriginZone() {
		return _orgZone;
	}

	public String getDestinationZone() {
		return _dstZone;
	}

	public void setOriginZone(String orgZone) {
		_orgZone = orgZone;
	}

	public void setDestinationZone(String dstZone) {
		_dstZone = dstZone;
	}

	/**
	 * returns the overall length of the trajectory data [meter].
	 * 
	 * @return length of {@link Trip#_trajectory}
	 */
	public double tripLength() {
		// The trajectory is passed as is, including null.
		return length(_trajectory);
	}

	@Override
	public String toString() {
		return String.format("[Org=%s, Dst=%s, Trajectory=%s]",
				getOriginZone(), getDestinationZone(), getTrajectory());
	}

	/**
	 * Keys trajectory points by minutes since the start of their day;
	 * for example, 09:30 gives 570. Points in the same minute, or at the same clock time on
	 * different days, overwrite each other and the last one wins. A null trajectory is not
	 * handled.
	 */
	public Map<Long, STPoint> toMap() {
		Map<Long, STPoint> res = new Hashtable<Long, STPoint>();
		for (STPoint p : _trajectory) {
			long min = DateUtils.getFragmentInMinutes(p.getTimeStamp(), Calendar.DATE);
			res.put(min, p);
		}
		return res;
	}
}
