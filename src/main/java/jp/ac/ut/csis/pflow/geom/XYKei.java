/*
 * Defines nineteen numbered zones, each with an origin longitude and latitude, looked up by number
 * through getInstance.
 */
package jp.ac.ut.csis.pflow.geom;

public enum XYKei {
	KEI01(1, 129.5d, +33.0d),
	KEI02(2, 131.0d, +33.0d),
	KEI03(3, 132.16666666666666d, +36.0d),
	KEI04(4, 133.5d, +33.0d),

	/**
	 * 403/3 evaluates to 134.333... degrees.
	 */
	KEI05(5, 403.0d/3.0d, +36.0d),
	KEI06(6, 136.0d, +36.0d),
	KEI07(7, 137.16666666666666d, +36.0d),
	KEI08(8, 138.5d, +36.0d),

	KEI09(9, 139.83333333333334d, +36.0d),
	KEI10(10, 140.83333333333334d, +40.0d),
	KEI11(11, 140.25d, +44.0d),
	KEI12(12, 142.25d, +44.0d),

	KEI13(13, 144.25d, +44.0d),
	KEI14(14, 142.0d, +26.0d),
	/** Okinawa ken */
	KEI15(15, 255.0d/2.0d, +26.0d),
	KEI16(16, 124.0d, +26.0d),

	KEI17(17, 131.0d, +26.0d),
	KEI18(18, 136.0d, +20.0d),
	KEI19(19, 154.0d, +26.0);

	private int _keino;
	private LonLat _lonlat;

	public static XYKei getInstance(int no) {
		// Builds the constant name with a two-digit number, so 5 becomes KEI05; numbers outside 1
		// to 19 make valueOf throw IllegalArgumentException.
		return XYKei.valueOf(String.format("KEI%02d", no));
	}

	XYKei(int keino, double lon, double lat) {
		_keino = keino;
		_lonlat = new LonLat(lon, lat);
	}

	public LonLat getOrigin() {
		return _lonlat;
	}

	public int getKeiNo() {
		return _keino;
	}
}
