/*
 * Converts between lon/lat points, JIS X 0410 mesh codes and mesh rectangles by keeping two
 * integer indexes counted in third-level cells: latitude from 0 degrees at 120 per degree,
 * longitude from 100 degrees east at 80 per degree. Codes and rectangles for levels 1 to 3 are
 * both read off these indexes.
 */
package jp.ac.ut.csis.pflow.geom;

import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 標準地域メッシュ (JIS X 0410)
 * <ul>
 * <li>1次メッシュ (4桁): 緯度40分 × 経度1度</li>
 * <li>2次メッシュ (6桁): 1次メッシュの8×8分割 (緯度5分 × 経度7.5分)</li>
 * <li>3次メッシュ (8桁): 2次メッシュの10×10分割 (緯度30秒 × 経度45秒)</li>
 * </ul>
 * 南端・西端上の点はそのメッシュに属する
 */
public class Mesh {

	/** 3次メッシュの経度幅 (45秒) */
	public static final BigDecimal LNG_WIDTH_MESH3 = new BigDecimal("0.0125");

	/** 3次メッシュの数 (1度あたり): 緯度120, 経度80 */
	private static final int LAT_DIV = 120;
	private static final int LNG_DIV = 80;

	private int _level;
	/** 3次メッシュ単位の番号 (緯度方向, 経度方向; 経度は100度起点) */
	private int _latIndex;
	private int _lngIndex;

	public Mesh(int level, double lon, double lat) {
		_level = level;
		// BigDecimal.valueOf uses the double's decimal form and FLOOR rounds down, so a point on a
		// cell's south or west edge falls into that cell; e.g. lat 35.5 gives 4260 and lon 139.75
		// gives 3180.
		_latIndex = BigDecimal.valueOf(lat).multiply(BigDecimal.valueOf(LAT_DIV)).setScale(0, RoundingMode.FLOOR).intValue();
		_lngIndex = BigDecimal.valueOf(lon).subtract(BigDecimal.valueOf(100)).multiply(BigDecimal.valueOf(LNG_DIV)).setScale(0, RoundingMode.FLOOR).intValue();
	}

	public Mesh(String code) {
		// 4, 6 or 8 digits give level 1, 2 or 3; each first-level digit pair is worth 80 index
		// units and each second-level digit 10.
		_level = code.length() / 2 - 1;
		int lat = Integer.parseInt(code.substring(0, 2)) * 80;
		int lng = Integer.parseInt(code.substring(2, 4)) * 80;
		if (_level >= 2) {
			lat += Integer.parseInt(code.substring(4, 5)) * 10;
			lng += Integer.parseInt(code.substring(5, 6)) * 10;
		}
		if (_level >= 3) {
			lat += Integer.parseInt(code.substring(6, 7));
			lng += Integer.parseInt(code.substring(7, 8));
		}
		_latIndex = lat;
		_lngIndex = lng;
	}

	public String getCode() {
		// E.g. indexes 4260 and 3180 give 5339, then 26 at level 2 (4260 % 80 / 10, 3180 % 80 /
		// 10) and 00 at level 3.
		String code = String.format("%02d%02d", _latIndex / 80, _lngIndex / 80);
		if (_level >= 2) {
			code += String.format("%d%d", _latIndex % 80 / 10, _lngIndex % 80 / 10);
		}
		if (_level >= 3) {
			code += String.format("%d%d", _latIndex % 10, _lngIndex % 10);
		}
		return code;
	}

	/**
	 * メッシュの矩形 (経度緯度)
	 */
	public Rectangle2D.Double getRect() {
		// Indexes are rounded down to the cell size of the level (80, 10 or 1 units) to get the
		// south-west corner; one unit is 1/80 degree of longitude and 1/120 degree of latitude.
		int unit = _level == 1 ? 80 : (_level == 2 ? 10 : 1);
		int lat = _latIndex / unit * unit;
		int lng = _lngIndex / unit * unit;
		return new Rectangle2D.Double(100.0d + (double) lng / LNG_DIV, (double) lat / LAT_DIV,
				(double) unit / LNG_DIV, (double) unit / LAT_DIV);
	}

}
