/*
 * Describes the layout of one fixed-width record type, type 53, for a parser built on AParseDRM,
 * and recognises raw records of that type. listColumns gives a display name for each field. init
 * registers each field's data type and width with the base class, in record order. accept tests a
 * record's leading two bytes. The two lists hold 81 entries each, in the same order, so the Nth
 * name labels the Nth registered field.
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state of its own and relies on the inherited addFormatContent and parseByte for the
 * layout and the type check.
 */
public class ParseAdminDRM53 extends AParseDRM {
	/**
	 * Returns the names in field order, so a header row joined from this list lines up with the
	 * parsed values only while this list and init are edited together. The test tool builds such a
	 * row for type 52.
	 */
	@Override
	public List<String> listColumns() {
		// The 81 names are, in order: 10 leading fields; two 4-name groups (sign, marker number,
		// distance from marker, match mark); the intermediate marker count; twenty 3-name groups
		// (sign, marker number, distance from the start-side node); a filler; and a continuation
		// flag. Names such as フィラー and 正負符号 repeat, so a name alone does not identify a column.
		return Arrays.asList(new String[] {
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
				"正負符号",
				"距離標番号(百米標)",
				"距離標からの距離",
				"一致マーク",
				"正負符号",
				"距離標番号(百米標)",
				"距離標からの距離",
				"一致マーク",
				"主路線・中間距離標総数",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"正負符号",
				"距離標番号(百米標)",
				"起点側基本道路ノードからの距離(m)",
				"フィラー",
				"継続フラグ"
		});
	}

	/**
	 * The 81 widths sum to 256. That is 25 for the leading fields, 20 for the two marker groups, 3
	 * for the count, 200 for twenty groups of 1+4+5, and 8 for the trailing filler and flag.
	 */
	@Override
	public void init() {
		// Runs before any field is appended, so the fields below are registered after whatever the
		// base init sets up.
		super.init();

		// レコードID
		addFormatContent(new FormatContent(DataType.N, 2));
		// フィラー
		addFormatContent(new FormatContent(DataType.X, 2));
		// 基本道路リンク番号（ノード１＋ノード２）
		addFormatContent(new FormatContent(DataType.X, 8));
		// 道路種別コード(E)
		addFormatContent(new FormatContent(DataType.N, 1));
		// 一般国道・指定区間該当コード(Y)
		addFormatContent(new FormatContent(DataType.N, 1));
		// 路線番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 現道・旧道区分コード(Z-20)
		addFormatContent(new FormatContent(DataType.N, 1));
		// 主路線・上下線別コード(Z-30)
		addFormatContent(new FormatContent(DataType.N, 1));
		// フィラー
		addFormatContent(new FormatContent(DataType.X, 1));
		// 主路線・起点側基本道路ノード番号
		addFormatContent(new FormatContent(DataType.X, 4));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 距離標からの距離
		addFormatContent(new FormatContent(DataType.N, 4));
		// 一致マーク
		addFormatContent(new FormatContent(DataType.X, 1));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 距離標からの距離
		addFormatContent(new FormatContent(DataType.N, 4));
		// 一致マーク
		addFormatContent(new FormatContent(DataType.X, 1));
		// 主路線・中間距離標総数
		addFormatContent(new FormatContent(DataType.N, 3));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// 正負符号
		addFormatContent(new FormatContent(DataType.X, 1));
		// 距離標番号
		addFormatContent(new FormatContent(DataType.N, 4));
		// 起点側基本道路ノードからの距離
		addFormatContent(new FormatContent(DataType.N, 5));
		// フィラー
		addFormatContent(new FormatContent(DataType.X, 7));
		// 継続フラグ
		addFormatContent(new FormatContent(DataType.N, 1));
	}

	@Override
	public boolean accept(byte[] buf) {
		// Only buf[0] and buf[1] are read, and a buffer shorter than two entries throws
		// ArrayIndexOutOfBoundsException.
		byte[] b = new byte[] {
				buf[0], buf[1]
		};
		// StringUtils.equals returns false instead of throwing when parseByte yields null. A
		// record is therefore accepted only when its leading pair comes out as the text 53.
		return StringUtils.equals(parseByte(b), "53");
	}
}
