/*
 * Describes the fixed-width layout of one record type and recognises records of that type.
 * listColumns gives the field names and init registers one type and width per field, in the same
 * order, so position i of one pairs with position i of the other. The two accept methods decide
 * membership, one from a record buffer's leading two-byte ID and one from a file name.
 */
package jp.ac.ut.csis.pflow.drm.drm2003;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;

public class ParseDRM43 extends AParseDRM {

  @Override
  public List<String> listColumns() {
    // Holds 71 names: six header fields, 21 interpolation points of three names each (63), then
    // filler and continuation flag. The filler name occurs twice, so the names cannot serve as
    // unique keys. Any change here needs the same change in init, since entries are paired only by
    // position.
    return Arrays.asList("レコードID", "フィラー", "アイテム番号", "アイテム内レコード番号",
      "鉄道種別コード", "補間点総数", "補間点(1)地下部分コード", "補間点(1)正規化X座標",
      "補間点(1)正規化Y座標", "補間点(2)地下部分コード", "補間点(2)正規化X座標",
      "補間点(2)正規化Y座標", "補間点(3)地下部分コード", "補間点(3)正規化X座標",
      "補間点(3)正規化Y座標", "補間点(4)地下部分コード", "補間点(4)正規化X座標",
      "補間点(4)正規化Y座標", "補間点(5)地下部分コード", "補間点(5)正規化X座標",
      "補間点(5)正規化Y座標", "補間点(6)地下部分コード", "補間点(6)正規化X座標",
      "補間点(6)正規化Y座標", "補間点(7)地下部分コード", "補間点(7)正規化X座標",
      "補間点(7)正規化Y座標", "補間点(8)地下部分コード", "補間点(8)正規化X座標",
      "補間点(8)正規化Y座標", "補間点(9)地下部分コード", "補間点(9)正規化X座標",
      "補間点(9)正規化Y座標", "補間点(10)地下部分コード", "補間点(10)正規化X座標",
      "補間点(10)正規化Y座標", "補間点(11)地下部分コード", "補間点(11)正規化X座標",
      "補間点(11)正規化Y座標", "補間点(12)地下部分コード", "補間点(12)正規化X座標",
      "補間点(12)正規化Y座標", "補間点(13)地下部分コード", "補間点(13)正規化X座標",
      "補間点(13)正規化Y座標", "補間点(14)地下部分コード", "補間点(14)正規化X座標",
      "補間点(14)正規化Y座標", "補間点(15)地下部分コード", "補間点(15)正規化X座標",
      "補間点(15)正規化Y座標", "補間点(16)地下部分コード", "補間点(16)正規化X座標",
      "補間点(16)正規化Y座標", "補間点(17)地下部分コード", "補間点(17)正規化X座標",
      "補間点(17)正規化Y座標", "補間点(18)地下部分コード", "補間点(18)正規化X座標",
      "補間点(18)正規化Y座標", "補間点(19)地下部分コード", "補間点(19)正規化X座標",
      "補間点(19)正規化Y座標", "補間点(20)地下部分コード", "補間点(20)正規化X座標",
      "補間点(20)正規化Y座標", "補間点(21)地下部分コード", "補間点(21)正規化X座標",
      "補間点(21)正規化Y座標", "フィラー", "継続フラグ");
  }

  @Override
  public void init() {
    // The base setup runs first; each call below adds the next field, so call order is field
    // order.
    super.init();
    // Header fields in listColumns order: record ID (2, the two bytes accept checks against "43"),
    // filler (7, type X), item number (4), record number within the item (2), railway type code
    // (1) and interpolation point total (3), 19 positions in all.
    this.addFormatContent(new FormatContent(DataType.N, 2));
    this.addFormatContent(new FormatContent(DataType.X, 7));
    this.addFormatContent(new FormatContent(DataType.N, 4));
    this.addFormatContent(new FormatContent(DataType.N, 2));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 3));
    // From here, each interpolation point is a triple of N1, N5 and N5, repeated 21 times,
    // then the filler and the continuation flag.
    this.addFormatContent(new FormatContent(DataType.N, 1));
    // Each triple spans 1 + 5 + 5 = 11 positions, so the 21 triples take 231. All 21 are
    // registered whatever the point total field holds.
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 1));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    this.addFormatContent(new FormatContent(DataType.N, 5));
    // The layout sums to 19 + 231 + 5 + 1 = 256 positions over 71 fields, matching the 71 names.
    // Adding or dropping a triple without changing the names shifts every later column.
    this.addFormatContent(new FormatContent(DataType.X, 5));
    this.addFormatContent(new FormatContent(DataType.X, 1));
  }

  @Override
  public boolean accept(byte[] buf) {
    // Only the record ID field is copied out and parsed; a buffer shorter than two bytes throws
    // ArrayIndexOutOfBoundsException.
    byte[] b = {buf[0], buf[1]};
    // StringUtils.equals is null-safe, so a null parse result yields false instead of an
    // exception.
    return StringUtils.equals(this.parseByte(b), "43");
  }

  @Override
  public boolean accept(File infile) {
    // Decides from the name alone, without reading any bytes: "road43" passes, while "43.dat"
    // fails because the suffix must sit at the very end.
    return infile.getName().endsWith("43");
  }

}
