/*
 * Gives the field names, types and widths of the fixed-width record whose ID bytes read "51".
 * accept takes a buffer only when its first two bytes parse to that ID.
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

public class ParseAdminDRM51 extends AParseDRM {

	@Override
	public List<String> listColumns() {
		return Arrays.asList(new String[]{        
				"レコードID",
				"フィラー",
				"基本道路ノード番号",
				"集合交差点該当コード(Y)",
				"フィラー",
				"2次メッシュコード",
				"代表ノード番号",
				"フィラー",
				"特車交差点番号(B)",
				"道路交通センサス調査単位区間境界該当コード(Y)",
				"特車交差点番号(A)",
				"フィラー"});
	}

	@Override
	public void init() {
		super.init();

		// Widths add up to 2+1+4+1+1+6+4+14+6+1+12+204 = 256 bytes. The 12 entries pair by
		// position with the 12 names in listColumns, so the node number is read as X with width 4.
		addFormatContent(new FormatContent(DataType.N,  2));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.X,  1));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.X,  4));
		addFormatContent(new FormatContent(DataType.X, 14));
		addFormatContent(new FormatContent(DataType.N,  6));
		addFormatContent(new FormatContent(DataType.N,  1));
		addFormatContent(new FormatContent(DataType.N, 12));
		addFormatContent(new FormatContent(DataType.X,204));
	}

	@Override
	public boolean accept(final byte[] buf) {
		// the first two bytes hold the record ID
		final byte[] b = new byte[]{buf[0], buf[1]};
		return StringUtils.equals(parseByte(b), "51");
	}
}
