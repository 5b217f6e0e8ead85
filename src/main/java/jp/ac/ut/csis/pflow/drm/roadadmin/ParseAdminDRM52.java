/*
 * Lays out the fixed-width record whose ID bytes read "52". listColumns names its 40 fields and
 * init registers each field's type and width in the same order, so the two lists must change
 * together. accept picks this layout when the first two bytes parse to "52".
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

public class ParseAdminDRM52 extends AParseDRM {

	@Override
	public List<String> listColumns() {
		// The start and end node pairs appear twice, each as a mesh code followed by a node
		// number, with fillers in between.
		return Arrays.asList(new String[]{        
				"レコードID",
				"フィラー",
				"基本道路リンク番号（ノード１＋ノード２）",
				"道路種別コード(E)",
				"一般国道・指定区間該当コード(Y)",
				"路線番号",
				"現道・旧道区分コード(Z-20)",
				"主路線・上下線別コード(Z-30)",
				"フィラー", 
				"主路線・起点側基本道路ノード番号",
				"管理者(小分類)コード(D-20)",
				"フィラー",
				"スパンコード(A)(Z-40)",
				"フィラー",
				"2次メッシュコード",
				"起点側ノード番号",
				"フィラー",
				"2次メッシュコード",
				"終点側ノード番号",
				"フィラー",
				"調査単位区間番号(Z-50)",
				"フィラー",
				"2次メッシュコード",
				"起点側ノード番号",
				"フィラー",
				"2次メッシュコード",
				"終点側ノード側",
				"道路交通センサス年度",
				"調査単位区間種別コード(Z-60)",
				"交通量観測地点位置・主路線・起点側基本道路ノードからの距離",
				"フィラー",
				"交通量観測地点種別コード(Z-70)",
				"交通量常時観測地点種別コード(Z-80)",
				"平日昼間12時間交通量",
				"平日24時間交通量",
				"休日12時間交通量",
				"休日24時間交通量",
				"前回調査単位区間番号(Z-50)",
				"スパンコード(B)(Z-40)",
				"フィラー"});
	}

	@Override
	public void init() {
		super.init();

		// There are 40 entries, one per name in listColumns, and the widths sum to 256 bytes; for
		// example, the first ten give 2+2+8+1+1+4+1+1+1+4 = 25.
		addFormatContent(new FormatContent(DataType.N,  2));
		addFormatContent(new FormatContent(DataType.X,  2));
		addFormatContent(new FormatContent(DataType.N,  8));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N,  4));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.N, 10));
		addFormatContent(new FormatContent(DataType.X,  8));
		addFormatContent(new FormatContent(DataType.N, 12));
		addFormatContent(new FormatContent(DataType.X,  1));
		// A 1-byte filler precedes a mesh code of width 6 and a node number of width 4. The same
		// pattern repeats for the second pair and for both pairs after the section number.
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.X, 10));
		addFormatContent(new FormatContent(DataType.N, 10));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X,  4));
		// From here come the census year (2), the section type (1), the distance (5), a filler
		// (5), two point-type codes (1 each) and four traffic volumes of width 6.
		addFormatContent(new FormatContent(DataType.N,  2));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.X,  5));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N, 10));
		addFormatContent(new FormatContent(DataType.N, 12));
		// The trailing filler of 76 bytes takes the record from byte 180 to byte 256.
		addFormatContent(new FormatContent(DataType.X, 76));
	}

	@Override
	public boolean accept(final byte[] buf) {
		// the first two bytes hold the record ID
		final byte[] b = new byte[]{buf[0], buf[1]};
		return StringUtils.equals(parseByte(b), "52");
	}
}
