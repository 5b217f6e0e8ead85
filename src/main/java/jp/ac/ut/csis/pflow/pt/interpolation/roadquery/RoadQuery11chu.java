/*
 * Maps the transport codes 1 to 16 to PgrLocalRoadVelQuery modes, and many codes share a mode.
 * Codes 1 to 3 give WALK; 4, 5 and 7 give BICYCLE; 9 and 12 give VEHICLE; 10 and 11 give
 * SHIPPING_CAR; and 13, 15 and 16 give BUS.
 */
package jp.ac.ut.csis.pflow.pt.interpolation.roadquery;

import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;

public class RoadQuery11chu implements IRoadQuery {

	@Override
	public int getRoadQueryMode(int pt_transport) {
		switch (pt_transport) {
		case 1:
			return PgrLocalRoadVelQuery.Mode.WALK.getMode();
		case 2:
			return PgrLocalRoadVelQuery.Mode.WALK.getMode();
		case 3:
			return PgrLocalRoadVelQuery.Mode.WALK.getMode();
		case 4:
			return PgrLocalRoadVelQuery.Mode.BICYCLE.getMode();
		case 5:
			return PgrLocalRoadVelQuery.Mode.BICYCLE.getMode();
		case 6:
			return PgrLocalRoadVelQuery.Mode.MOTORBIKE.getMode();
		case 7:
			return PgrLocalRoadVelQuery.Mode.BICYCLE.getMode();
		case 8:
			return PgrLocalRoadVelQuery.Mode.LIGHT_VEHICLE.getMode();
		case 9:
			return PgrLocalRoadVelQuery.Mode.VEHICLE.getMode();
		case 10:
			return PgrLocalRoadVelQuery.Mode.SHIPPING_CAR.getMode();
		case 11:
			return PgrLocalRoadVelQuery.Mode.SHIPPING_CAR.getMode();
		case 12:
			return PgrLocalRoadVelQuery.Mode.VEHICLE.getMode();
		case 13:
			return PgrLocalRoadVelQuery.Mode.BUS.getMode();
		case 14:
			return PgrLocalRoadVelQuery.Mode.TAXI.getMode();
		case 15:
			return PgrLocalRoadVelQuery.Mode.BUS.getMode();
		case 16:
			return PgrLocalRoadVelQuery.Mode.BUS.getMode();
		// Codes outside 1 to 16 return -1, which is not a mode value, so callers must treat it as
		// unmapped.
		default:
			return -1;
		}
	}

}
