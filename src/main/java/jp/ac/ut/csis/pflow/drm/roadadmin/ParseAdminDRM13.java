/*
 * Describes the fixed-width layout of records whose first two bytes read "13". listColumns names
 * each field and init registers a type and width for each one in the same order. accept decides
 * from the record ID whether this layout applies. After a three-field header, four blocks repeat
 * the same eight data fields, each block closed by a filler.
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

public class ParseAdminDRM13 extends AParseDRM {

	/**
	 * Protected, so only subclasses or classes in this package can create the parser directly.
	 */
	protected ParseAdminDRM13() {
	}
	
	@Override
	public List<String> listColumns() {
		// 39 names: record ID, mesh code and version, then four blocks of eight data names, each
		// closed by a フィラー entry. Each name lines up by position with one entry added in init(),
		// so the two lists must be edited together.
		return Arrays.asList(new String[]{
		        "レコードID",
		        "mesh-code",
		        "版番号",
				"道路管理関係基本道路ノードデータ",
				"道路管理関係基本道路リンクデータ",
				"距離標位置データ",
				"道路上施設事象等位置データ",
				"道路上施設事象等区間データ",
				"一般施設事象等位置データ",
				"一般施設事象等形状データ",
				"重用区間の現旧新道区分コード",
		        "フィラー",
				"道路管理関係基本道路ノードデータ",
				"道路管理関係基本道路リンクデータ",
				"距離標位置データ",
				"道路上施設事象等位置データ",
				"道路上施設事象等区間データ",
				"一般施設事象等位置データ",
				"一般施設事象等形状データ",
				"重用区間の現旧新道区分コード",
		        "フィラー",
				"道路管理関係基本道路ノードデータ",
				"道路管理関係基本道路リンクデータ",
				"距離標位置データ",
				"道路上施設事象等位置データ",
				"道路上施設事象等区間データ",
				"一般施設事象等位置データ",
				"一般施設事象等形状データ",
				"重用区間の現旧新道区分コード",
				"フィラー",
				"道路管理関係基本道路ノードデータ",
				"道路管理関係基本道路リンクデータ",
				"距離標位置データ",
				"道路上施設事象等位置データ",
				"道路上施設事象等区間データ",
				"一般施設事象等位置データ",
				"一般施設事象等形状データ",
				"重用区間の現旧新道区分コード",
				"フィラー"});
	}
	
	@Override
	public void init() {
		super.init();

		// The header widths 2 + 6 + 4 = 12 bytes match the first three column names.
		addFormatContent(new FormatContent(DataType.N,  2));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  4));
		// The first two blocks give each of eight fields width 6 and end with a 12-byte X filler,
		// so each block is 60 bytes.
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X, 12));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X, 12));
		// The last two blocks shrink each field to width 5 and use fillers of 10 and 34, so the
		// record totals 12 + 60 + 60 + 50 + 74 = 256 bytes.
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.X, 10));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.N,  5));
		addFormatContent(new FormatContent(DataType.X, 34));
	}
	
	@Override
	public boolean accept(final byte[] buf) {
	    // the first two bytes hold the record ID
	    final byte[] b = new byte[]{buf[0], buf[1]};
	    // StringUtils.equals returns false rather than throwing when the parsed value is null, so
	    // anything but the exact text "13" is rejected.
	    return StringUtils.equals(parseByte(b), "13");
	}
}
