/*
 * Maps the transport codes 1 to 10 to PgrLocalRoadVelQuery modes, with a separate mode for most
 * codes. Codes 9 and 10 both map to the BUS mode.
 */
package jp.ac.ut.csis.pflow.pt.interpolation.roadquery;

import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;

public class RoadQuery08tky implements IRoadQuery {

	@Override
	public int getRoadQueryMode(int pt_transport) {
		switch (pt_transport) 
		{
		case 1:
			return PgrLocalRoadVelQuery.Mode.WALK.getMode();
		case 2:
			return PgrLocalRoadVelQuery.Mode.BICYCLE.getMode();
		case 3:
			return PgrLocalRoadVelQuery.Mode.MOTORBIKE.getMode();
		case 4:
			return PgrLocalRoadVelQuery.Mode.BIKE.getMode();
		case 5:
			return PgrLocalRoadVelQuery.Mode.TAXI.getMode();
		case 6:
			return PgrLocalRoadVelQuery.Mode.VEHICLE.getMode();
		case 7:
			return PgrLocalRoadVelQuery.Mode.LIGHT_VEHICLE.getMode();
		case 8:
			return PgrLocalRoadVelQuery.Mode.SHIPPING_CAR.getMode();
		case 9:
			return PgrLocalRoadVelQuery.Mode.BUS.getMode();
		case 10:
			return PgrLocalRoadVelQuery.Mode.BUS.getMode();
		// Any code outside 1 to 10, such as 0 or 11, yields -1 instead of a mode, so callers must
		// check for it.
		default:
			return -1;
		}
	}

}
