/*
 * Encodes a lon/lat point as a 7-character base32 geohash, and decodes a geohash back to the
 * center of its cell; both directions halve the same longitude and latitude ranges bit by bit,
 * starting with longitude.
 */
package jp.ac.ut.csis.pflow.geom;

/**
 * Geohash (base32)
 */
public class Geohash {

	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

	/** デフォルトの桁数 */
	private static final int DEFAULT_LENGTH = 7;

	private String _geohash;

	public Geohash(double lon, double lat) {
		double[] lonRange = { -180.0d, 180.0d };
		double[] latRange = { -90.0d, 90.0d };
		StringBuilder buf = new StringBuilder();
		int bits = 0;
		int value = 0;
		boolean even = true;
		// Bits alternate longitude, latitude; five bits make one base32 character, so 7 characters
		// hold 35 bits, 18 for longitude and 17 for latitude.
		while (buf.length() < DEFAULT_LENGTH) {
			double[] range = even ? lonRange : latRange;
			double val = even ? lon : lat;
			double mid = (range[0] + range[1]) / 2.0d;
			value <<= 1;
			// A value exactly on the midpoint takes the upper half and bit 1.
			if (val >= mid) {
				value |= 1;
				range[0] = mid;
			}
			else {
				range[1] = mid;
			}
			even = !even;
			if (++bits == 5) {
				buf.append(BASE32.charAt(value));
				bits = 0;
				value = 0;
			}
		}
		_geohash = buf.toString();
	}

	public Geohash(String hash) {
		_geohash = hash;
	}

	public String getGeohash() {
		return _geohash;
	}

	/**
	 * セルの中心点
	 */
	public LonLat getCenter() {
		double[] lonRange = { -180.0d, 180.0d };
		double[] latRange = { -90.0d, 90.0d };
		boolean even = true;
		for (char c : _geohash.toCharArray()) {
			int value = BASE32.indexOf(c);
			// Reads each character's five bits from most to least significant, narrowing the same
			// alternating ranges as the encoder; the midpoint of the final ranges is the returned
			// center.
			for (int bit = 4; bit >= 0; bit--) {
				double[] range = even ? lonRange : latRange;
				double mid = (range[0] + range[1]) / 2.0d;
				if (((value >> bit) & 1) == 1) {
					range[0] = mid;
				}
				else {
					range[1] = mid;
				}
				even = !even;
			}
		}
		return new LonLat((lonRange[0] + lonRange[1]) / 2.0d, (latRange[0] + latRange[1]) / 2.0d);
	}

}
