/*
 * Converts both ways between a point in a plane coordinate system and a map-sheet code at one of
 * three sheet sizes. The coordinate path runs create(kei, x, y, level), then the constructor, then
 * updateValues. updateValues picks a 30000 by 40000 band lettered from two tables, then a 3000 by
 * 4000 cell numbered by two digits, then an optional sub-cell, and stores the dashed code and the
 * sheet rectangle. create(String) rebuilds a sheet's lower-left corner from a code and passes the
 * sheet's center through the same constructor, so both paths share one computation.
 */
package jp.ac.ut.csis.pflow.geom;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * <p> 図幅コードを表すクラス
 */
public class Zukaku implements Serializable
{
	//----------------------------------------------------

	private static final long serialVersionUID = 9042007067274946359L;

	//----------------------------------------------------

	/** 経度方向の座標上限値 */
	public static final int X_MAX_LENGTH = 300000;

	/** 緯度方向の座標上限値 */
	public static final int Y_MAX_LENGTH = 160000;

	//----------------------------------------------------

	/** 経度方向の大枠単位幅 */
	public static final int X_UNIT_LENGTH = (int) (X_MAX_LENGTH / 10.0);

	/** 緯度方向の大枠単位幅 */
	public static final int Y_UNIT_LENGTH = (int) (Y_MAX_LENGTH / 4.0);

	//----------------------------------------------------

	private static final HashMap<Integer, Character> __X_CODE__ = new HashMap<Integer, Character>();

	private static final Map<Integer, Character> __Y_CODE__ = new HashMap<Integer, Character>();

	//----------------------------------------------------

	static
	{
		// Letters run against the band number on x: bands 10 to 1 map to A to J and -1 to -10 map
		// to K to T, so a larger x gives an earlier letter. On y, bands -4 to 4 map to A to H. No
		// key is 0, which create(String) relies on to spot an unknown letter.
		__X_CODE__.put(10, 'A');
		__X_CODE__.put(9, 'B');
		__X_CODE__.put(8, 'C');
		__X_CODE__.put(7, 'D');
		__X_CODE__.put(6, 'E');
		__X_CODE__.put(5, 'F');
		__X_CODE__.put(4, 'G');
		__X_CODE__.put(3, 'H');
		__X_CODE__.put(2, 'I');
		__X_CODE__.put(1, 'J');
		__X_CODE__.put(-1, 'K');
		__X_CODE__.put(-2, 'L');
		__X_CODE__.put(-3, 'M');
		__X_CODE__.put(-4, 'N');
		__X_CODE__.put(-5, 'O');
		__X_CODE__.put(-6, 'P');
		__X_CODE__.put(-7, 'Q');
		__X_CODE__.put(-8, 'R');
		__X_CODE__.put(-9, 'S');
		__X_CODE__.put(-10, 'T');

		__Y_CODE__.put(4, 'H');
		__Y_CODE__.put(3, 'G');
		__Y_CODE__.put(2, 'F');
		__Y_CODE__.put(1, 'E');
		__Y_CODE__.put(-1, 'D');
		__Y_CODE__.put(-2, 'C');
		__Y_CODE__.put(-3, 'B');
		__Y_CODE__.put(-4, 'A');
	}

	//----------------------------------------------------

	public enum Level
	{
		/**
		 * The widths divide a band evenly. L5000 cuts it into 10 by 10 cells, L2500 splits an
		 * L5000 cell into 2 by 2, and L1000 splits an L5000 cell into 6 columns of 500 and 5 rows
		 * of 800.
		 */
		L5000(3000, 4000), L2500(1500, 2000), L1000(500, 800);

		//-----------------

		/** レベルごとの経度方向の幅 */
		private int _x_len;

		/** レベルごとの緯度方向の幅 */
		private int _y_len;

		//-----------------

		private Level(int x_len, int y_len)
		{
			_x_len = x_len;
			_y_len = y_len;
		}

		public int get_x_length()
		{
			return _x_len;
		}

		public int get_y_length()
		{
			return _y_len;
		}
	}

	//----------------------------------------------------

	private Level _level;

	private XYKei _kei;

	/**
	 * _code and _rect are derived from _point and _level only by updateValues, which runs once, in
	 * the constructor.
	 */
	private String _code;

	private Point2D.Double _point;

	private Rectangle2D.Double _rect;

	//----------------------------------------------------

	/**
	 * 座標系とレベルを指定して<code>Zukaku</code>を作成します。<br>
	 * <code>(x, y)</code>は、指定された座標系の値を使用します。
	 * 範囲外の座標の場合は<code>null</code>を返します。
	 */
	public static Zukaku create(XYKei kei, double x, double y, Level level)
	{
		// A band holds its larger x edge and its smaller y edge (see updateValues), so x = 300000
		// and y = -160000 are in range, and x = -300000 and y = 160000 are not.
		if(x <= -X_MAX_LENGTH || x > X_MAX_LENGTH || y < -Y_MAX_LENGTH || y >= Y_MAX_LENGTH)
			return null;
		return new Zukaku(kei, x, y, level);
	}

	/**
	 * 文字列から 図隔コードを直接生成します。
	 * 不正なコードの場合は<code>null</code>を返します。
	 */
	public static Zukaku create(String zukaku_code)
	{
		// Dashes are dropped, so both 09-JB-861 and 09JB861 parse. The remaining length selects
		// the level: 6 for L5000, 7 for L2500, 8 for L1000.
		String code = zukaku_code.replaceAll("-", "");

		if(code.length() < 6 || code.length() > 8)
			return null;

		//-- 系番号
		String str_kei = code.substring(0, 2);
		if(!str_kei.matches("0[1-9]|1[0-9]"))
			return null;
		XYKei kei = XYKei.valueOf("KEI" + str_kei);

		String str_x = code.substring(2, 3);
		String str_y = code.substring(3, 4);

		int xidx = 0, yidx = 0;
		// The letter is found by scanning the table. The index stays 0 when nothing matches,
		// because no band is numbered 0; lowercase letters never match.
		for(int i : __X_CODE__.keySet())
			if(__X_CODE__.get(i) == str_x.charAt(0))
			{
				xidx = i;
				break;
			}
		for(int i : __Y_CODE__.keySet())
			if(__Y_CODE__.get(i) == str_y.charAt(0))
			{
				yidx = i;
				break;
			}

		if(xidx == 0 || yidx == 0)
			return null;

		int x, y;
		// These are the band edges farther from zero: J gives x = 30000 and B gives y = -120000.
		x = xidx * X_UNIT_LENGTH;
		y = yidx * Y_UNIT_LENGTH;

		int xidx5000, yidx5000;

		xidx5000 = NumberUtils.toInt(code.substring(4, 5), -1);
		yidx5000 = NumberUtils.toInt(code.substring(5, 6), -1);

		if(xidx5000 < 0 || xidx5000 >= 10)
			return null;

		if(yidx5000 < 0 || yidx5000 >= 10)
			return null;

		// Offsets are counted the way updateValues counts them: len_x back from the band's larger
		// x edge, and len_y up from its smaller y edge.
		int len_x = xidx5000 * Level.L5000.get_x_length();
		int len_y = yidx5000 * Level.L5000.get_y_length();
		Level level = Level.L5000;

		if(code.length() == 7)
		{
			int idx2500 = NumberUtils.toInt(code.substring(6, 7), -1);

			if(idx2500 < 1 || idx2500 > 4)
				return null;

			// The digit 1 to 4 encodes (column << 1 | row) + 1. So 1 adds nothing, 2 adds one row
			// of 2000, 3 adds one column of 1500, and 4 adds both.
			len_x += ((idx2500 == 1 || idx2500 == 2) ? 0 : Level.L2500.get_x_length());
			len_y += ((idx2500 == 1 || idx2500 == 3) ? 0 : Level.L2500.get_y_length());

			level = Level.L2500;

		}
		else if(code.length() == 8)
		{
			int idx1000x = NumberUtils.toInt(code.substring(6, 7), -1);
			char str1000y = code.charAt(7);

			if(idx1000x < 0 || idx1000x > 5)
				return null;

			len_x += idx1000x * Level.L1000.get_x_length();

			switch(str1000y)
			{
			case 'A':
				break;
			case 'B':
				len_y += 1 * Level.L1000.get_y_length();
				break;
			case 'C':
				len_y += 2 * Level.L1000.get_y_length();
				break;
			case 'D':
				len_y += 3 * Level.L1000.get_y_length();
				break;
			case 'E':
				len_y += 4 * Level.L1000.get_y_length();
				break;
			default:
				return null;
			}

			level = Level.L1000;

		}

		// 左下の頂点
		x = xidx > 0 ? (x - (len_x + level.get_x_length())) :
			x + (X_UNIT_LENGTH - (len_x + level.get_x_length()));
		y = yidx > 0 ? (y - (Y_UNIT_LENGTH - (len_y))) : y + len_y;

		// The corner above is found by counting back from the band's larger x edge and up from its
		// smaller y edge. For 09-JB-861 it is x = 30000 - (24000 + 1500) = 4500 and y = -120000 +
		// 24000 = -96000.
		Rectangle2D.Double p = new Rectangle2D.Double(x, y, level.get_x_length(),
				level.get_y_length());

		// The center lies strictly inside the sheet, whereas a corner may sit on a band boundary
		// owned by the neighbouring sheet. So updateValues lands in the same cell and rewrites the
		// code in dashed form.
		return new Zukaku(kei, p.getCenterX(), p.getCenterY(), level);

	}

	public static void main(String[] args)
	{
		Zukaku inst0 = Zukaku.create(XYKei.KEI09, 956.09433858, -13018.93989452, Zukaku.Level.L2500);
		System.out.println(inst0);
		System.out.println(inst0.getPoint());

		Zukaku inst1 = Zukaku.create("09-JB-861");
		System.out.println(inst1);
		System.out.println(inst1.getPoint());
	}

	//----------------------------------------------------

	private Zukaku(XYKei kei, double x, double y, Level level)
	{
		_level = level;
		_kei = kei;

		_point = new Point2D.Double(x, y);
		_rect = new Rectangle2D.Double();

		// The constructor is private, so create's range check always runs first; without it, a
		// band outside 1 to 10 or -10 to -1 would find no letter in the table.
		updateValues();
	}

	//----------------------------------------------------

	private void updateValues()
	{
		// 座標値 (x, y)
		double x = _point.getX();
		double y = _point.getY();

		double tempx = x / X_UNIT_LENGTH;
		double tempy = y / Y_UNIT_LENGTH;

		// Bands hold the edge their offsets below count from: (0,30000] is x band 1 and (-30000,0]
		// x band -1, [0,40000) is y band 1 and [-40000,0) y band -1.
		int nx = (int) Math.ceil(tempx) - (tempx > 0 ? 0 : 1);
		int ny = (int) Math.floor(tempy) + (tempy >= 0 ? 1 : 0);

		char cx = __X_CODE__.get(nx);
		char cy = __Y_CODE__.get(ny);

		int x0, y0, x1, y1;
		x0 = nx * X_UNIT_LENGTH;
		y0 = ny * Y_UNIT_LENGTH;
		// x1 and y1 are the band edges nearer zero. xsize0 is always measured from the larger x
		// edge and ysize0 from the smaller y edge, which keeps them in [0, 30000) and [0, 40000).
		x1 = (nx >= 0 ? (nx - 1) : (nx + 1)) * X_UNIT_LENGTH;
		y1 = (ny >= 0 ? (ny - 1) : (ny + 1)) * Y_UNIT_LENGTH;

		// 上下左右端から点までの距離
		double xsize0 = Math.abs(nx >= 0 ? (x0 - x) : (x1 - x));
		double ysize0 = Math.abs(ny >= 0 ? (y1 - y) : (y0 - y));

		//-- 5000 mesh
		int len5000x = Zukaku.Level.L5000.get_x_length();
		int len5000y = Zukaku.Level.L5000.get_y_length();
		// For main's point, x = 956.09 falls in band J and xsize0 = 29043.91. That gives digit 9
		// with xsize1 = 2043.91 left over.
		int n5000x = (int) Math.floor(xsize0 / len5000x);
		int n5000y = (int) Math.floor(ysize0 / len5000y);

		int rx0 = n5000x * len5000x;
		int ry0 = n5000y * len5000y;

		double xsize1 = xsize0 - n5000x * len5000x;
		double ysize1 = ysize0 - n5000y * len5000y;

		String option = "";

		switch(_level)
		{
		case L5000:
			break;
		case L2500:
		{
			int n2500x = (int) Math.floor(xsize1 / _level.get_x_length());
			int n2500y = (int) Math.floor(ysize1 / _level.get_y_length());
			// For main's point, xsize1 = 2043.91 and ysize1 = 2981.06 give column 1, row 1 and
			// digit (2 | 1) + 1 = 4. With band letters JD the code ends -964.
			int n2500 = ((n2500x << 1) | n2500y) + 1;
			option = String.format("%d", n2500);

			rx0 += n2500x * _level.get_x_length();
			ry0 += n2500y * _level.get_y_length();
		}
			break;
		case L1000:
		{
			// The leftovers stay below 3000 and 4000, so n1000x is 0 to 5 and n1000y is 0 to 4.
			// The row becomes the letter A to E read by create(String).
			int n1000x = (int) Math.floor(xsize1 / _level.get_x_length());
			int n1000y = (int) Math.floor(ysize1 / _level.get_y_length());

			char c1000y = 0;
			switch(n1000y)
			{
			case 0:
				c1000y = 'A';
				break;
			case 1:
				c1000y = 'B';
				break;
			case 2:
				c1000y = 'C';
				break;
			case 3:
				c1000y = 'D';
				break;
			case 4:
				c1000y = 'E';
				break;

			}

			option = String.format("%d%c", n1000x, c1000y);

			rx0 += n1000x * _level.get_x_length();
			ry0 += n1000y * _level.get_y_length();
		}
			break;

		}

		// The kei number is padded to two digits, so create(String) can read it back from the
		// first two characters.
		_code = String.format("%02d-%c%c-%d%d%s", _kei.getKeiNo(), cx, cy, n5000x, n5000y, option);

		// The rectangle is rebuilt from the cell offsets, turning the x offset back into a
		// lower-left corner. For 09-JB-861 the corner is (4500, -96000) and the size is 1500 by
		// 2000.
		int rx = x1 + (nx >= 0 ? (X_UNIT_LENGTH - (rx0 + _level.get_x_length()))
			: (-(rx0 + _level.get_x_length())));
		int ry = y1 + (ny >= 0 ? ry0 : -(Y_UNIT_LENGTH - ry0));

		_rect.setRect(rx, ry, _level.get_x_length(), _level.get_y_length());
	}

	//----------------------------------------------------

	/**
	 * 図幅コードを取得します。
	 */
	public String getCode()
	{
		return _code;
	}

	/**
	 * 図幅コードのレベルを取得します。
	 */
	public Level getLevel()
	{
		return _level;
	}

	public XYKei getKei()
	{
		return _kei;
	}

	public Rectangle2D.Double getRect()
	{
		return _rect;
	}

	/**
	 * Both getters return the stored objects, so changes made through them alter this instance
	 * without recomputing the code.
	 */
	public Point2D getPoint()
	{
		return _point;
	}

	@Override
	public String toString()
	{
		return String.format("(%s, %s)", this.getCode(), this.getRect());
	}
}
