/*
 * Spatio-temporal point that also carries a code string. The shorter constructors pass null for
 * the time, and the no-argument one also passes null for the code. toString puts the code before
 * the point's own text, separated by a comma.
 */
package jp.ac.ut.csis.pflow.pt.parser;

import java.util.Date;

import jp.ac.ut.csis.pflow.geom.STPoint;

public class PTNode extends STPoint {
	
	private static final long serialVersionUID = -480372270311184381L;

	private String _code;
	
	public PTNode() {
		this(null, 0.0d, 0.0d, null);
	}
	
	public PTNode(double lon, double lat, String node_code) {
		this(null, lon, lat, node_code);
	}
	
	public PTNode(Date time, double lon, double lat, String node_code) {
		super(time, lon, lat);
		_code = node_code;
	}
	
	public String getCode() {
		return _code;
	}
	
	public void setCode(String code) {
		_code = code;
	}
	
	@Override
	public String toString() {
		return String.format("%s,%s", getCode(), super.toString());
	}
}
