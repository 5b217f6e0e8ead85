/*
 * Describes one fixed-width record layout and picks out which records and files use it.
 * listColumns and init each list the same 43 fields in the same order, so list index i gives the
 * label of the i-th field that init registers. The two accept overloads decide whether a record or
 * a file belongs to this layout: the record check reads its leading ID, and the file check reads
 * only the file's name.
 */
package jp.ac.ut.csis.pflow.drm.drm2003;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

public class ParseDRM11 extends AParseDRM {

	@Override
	public List<String> listColumns() {
		return Arrays.asList(
			"レコードID",
			"２次メッシュコード",
			"版番号",
			"使用基図の縮尺",
			"使用基図の名称",
			"使用基図の観測年",
			"使用基図の修正年",
			"地磁気偏角（西偏）",
			"実距離データ・区画下辺",
			"実距離データ・区画右辺",
			"実距離データ・区画上辺",
			"実距離データ・区画左辺",
			"基準/更新年月日・基本道路ノードデータ",
			"基準/更新年月日・基本道路リンクデータ",
			"基準/更新年月日・基本道路リンク内属性データ",
			"基準/更新年月日・ビーコン位置データ",
			"基準/更新年月日・全道路ノードデータ",
			"基準/更新年月日・全道路リンクデータ",
			"基準/更新年月日・水系データ",
			"基準/更新年月日・行政界位置データ",
			"基準/更新年月日・鉄道位置データ",
			"基準/更新年月日・施設等位置データ",
			"基準/更新年月日・施設等形状データ",
			"基準/更新年月日・地名等表示位置データ",
			"基準/更新年月日・基本道路リンク/全道路リンク対応データ",
			"基準/更新年月日・全道路リンク内属性データ",
			"フィラー",
			"修正年月日・基本道路ノードデータ",
			"修正年月日・基本道路リンクデータ",
			"修正年月日・基本道路リンク内属性データ",
			"修正年月日・ビーコン位置データ",
			"修正年月日・全道路ノードデータ",
			"修正年月日・全道路リンクデータ",
			"修正年月日・水系データ",
			"修正年月日・行政界位置データ",
			"修正年月日・鉄道位置データ",
			"修正年月日・施設など位置データ",
			"修正年月日・施設など形状データ",
			"修正年月日・地名など表示位置データ",
			"修正年月日・基本道路リンク/全道路リンク対応データ",
			"修正年月日・全道路リンク内属性データ",
			"最終更新修正年月日",
			"フィラー"
		);
	}

	@Override
	public void init() {
		// The base setup runs before any field is added, so the fields below are appended after
		// whatever the base class sets up.
		super.init();

		// The widths registered below add up to 256: 2+6+4+5+10+2+2+3, then four fields of 5, then
		// fourteen fields of 6, a filler of 12, fourteen more fields of 6, then 6 and a final
		// filler of 16. Changing any width moves the start of every field after it.
		addFormatContent(new FormatContent(DataType.N, 2)); // レコードID（１）
		addFormatContent(new FormatContent(DataType.N, 6)); // ２次メッシュコード（２）
		addFormatContent(new FormatContent(DataType.N, 4)); // 版番号（８）
		addFormatContent(new FormatContent(DataType.N, 5)); // 使用基図の縮尺（１２）
		addFormatContent(new FormatContent(DataType.K, 10)); // 使用基図の名称（１７）
		addFormatContent(new FormatContent(DataType.N, 2)); // 使用基図の観測年（２７）
		addFormatContent(new FormatContent(DataType.N, 2)); // 使用基図の修正年（２９）
		addFormatContent(new FormatContent(DataType.N, 3)); // 地磁気偏角（西偏）（３１）
		addFormatContent(new FormatContent(DataType.N, 5)); // 実距離データ・区画下辺（３４）
		addFormatContent(new FormatContent(DataType.N, 5)); // 実距離データ・区画右辺（３９）
		addFormatContent(new FormatContent(DataType.N, 5)); // 実距離データ・区画上辺（４４）
		addFormatContent(new FormatContent(DataType.N, 5)); // 実距離データ・区画左辺（４９）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・基本道路ノードデータ（５４）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・基本道路リンクデータ（６０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・基本道路リンク内属性データ（６６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・ビーコン位置データ（７２）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・全道路ノードデータ（７８）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・全道路リンクデータ（８４）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・水系データ（９０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・行政界位置データ（９６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・鉄道位置データ（１０２）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・施設等位置データ（１０８）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・施設等形状データ（１１４）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・地名等表示位置データ（１２０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・基本道路リンク/全道路リンク対応データ（１２６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 基準/更新年月日・全道路リンク内属性データ（１３２）
		// This 12-wide filler separates the two blocks of fourteen dates. Removing it would shift
		// each 修正年月日 field 12 places earlier.
		addFormatContent(new FormatContent(DataType.X, 12)); // フィラー（１３８）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・基本道路ノードデータ（１５０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・基本道路リンクデータ（１５６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・基本道路リンク内属性データ（１６２）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・ビーコン位置データ（１６８）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・全道路ノードデータ（１７４）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・全道路リンクデータ（１８０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・水系データ（１８６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・行政界位置データ（１９２）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・鉄道位置データ（１９８）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・施設など位置データ（２０４）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・施設など形状データ（２１０）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・地名など表示位置データ（２１６）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・基本道路リンク/全道路リンク対応データ（２２２）
		addFormatContent(new FormatContent(DataType.N, 6)); // 修正年月日・全道路リンク内属性データ（２２８）
		addFormatContent(new FormatContent(DataType.X, 6)); // 最終更新修正年月日（２３４）
		addFormatContent(new FormatContent(DataType.X, 16)); // フィラー（２４０）

	}

	@Override
	public boolean accept(byte[] buf) {
		// The first two bytes correspond to the width-2 レコードID field registered first in init. A
		// buffer shorter than two bytes throws ArrayIndexOutOfBoundsException here, before any
		// comparison happens.
		byte[] b = new byte[]{buf[0], buf[1]};
		// StringUtils.equals returns false, not an exception, when parseByte yields null, so a
		// record that cannot be decoded is simply rejected.
		return StringUtils.equals(parseByte(b), "11");
	}

	@Override
	public boolean accept(File infile) {
		// Only the name's ending is checked, and the contents are not read. A name ending in "11"
		// is accepted, but the same name followed by an extension such as ".txt" is rejected.
		return infile.getName().endsWith("11");
	}
}
