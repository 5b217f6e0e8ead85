/*
 * Contract for turning a survey transport code into a routing query mode number.
 */
package jp.ac.ut.csis.pflow.pt.interpolation.roadquery;

public interface IRoadQuery {

	public int getRoadQueryMode(int pt_transport);
}
