package jp.ac.ut.csis.pflow.drm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the parsers for fixed-width DRM (digital road map) records.
 * A subclass lays out its fields in record order in init() (after calling super.init()) and
 * gives the matching column names in listColumns().
 */
public abstract class AParseDRM {

	/** charset of N and X fields (JIS X 0201, which Shift_JIS decodes) */
	private static final Charset CHARSET_X = Charset.forName("Shift_JIS");
	/** charset of K fields once the high bit of each byte is set (JIS X 0208 -> EUC-JP) */
	private static final Charset CHARSET_K = Charset.forName("EUC-JP");

	/** data type of a field */
	public enum DataType {
		/** numeric */
		N,
		/** alphanumeric (JIS X 0201) */
		X,
		/** kanji (two-byte JIS X 0208 codes without escape sequences) */
		K
	}

	/** type and width (bytes) of a field */
	public static class FormatContent {
		private DataType __type;
		private int      __width;

		public FormatContent(DataType type, int width) {
			__type  = type;
			__width = width;
		}
	}

	/** field layout in record order */
	private List<FormatContent> _formats;

	public AParseDRM() {
		init();
	}

	/**
	 * starts an empty layout. subclasses call this first, then add their fields
	 */
	public void init() {
		_formats = new ArrayList<FormatContent>();
	}

	/**
	 * appends a field to the layout
	 * @param content field type and width
	 */
	protected void addFormatContent(FormatContent content) {
		_formats.add(content);
	}

	/**
	 * @return column names in the order of the fields
	 */
	public abstract List<String> listColumns();

	/**
	 * @param record one record
	 * @return true if this parser handles the record
	 */
	public abstract boolean accept(byte[] record);

	/**
	 * by default, any existing regular file is accepted
	 * @param file input file
	 * @return true if the file can be read by this parser
	 */
	public boolean accept(File file) {
		return file.isFile();
	}

	/**
	 * @return record size in bytes (sum of the field widths)
	 */
	public int getRecordSize() {
		int size = 0;
		for(FormatContent content : _formats) {
			size += content.__width;
		}
		return size;
	}

	/**
	 * decodes bytes of an N or X field
	 * @param buf bytes
	 * @return text, or null if the bytes cannot be decoded
	 */
	protected String parseByte(byte[] buf) {
		return decode(buf, CHARSET_X);
	}

	/**
	 * decodes bytes of a K field: JIS X 0208 codes become EUC-JP by setting the high bit
	 * (bytes outside 0x21-0x7E, e.g. half-width spaces, are kept as they are)
	 * @param buf bytes
	 * @return text, or null if the bytes cannot be decoded
	 */
	private String parseKanji(byte[] buf) {
		byte[] euc = new byte[buf.length];
		for(int i = 0; i < buf.length; i++) {
			euc[i] = (0x21 <= buf[i] && buf[i] <= 0x7e) ? (byte)(buf[i] | 0x80) : buf[i];
		}
		return decode(euc, CHARSET_K);
	}

	private String decode(byte[] buf, Charset charset) {
		try {
			return charset.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(buf)).toString();
		}
		catch(CharacterCodingException exp) {
			return null;
		}
	}

	/**
	 * parses one record
	 * @param record bytes of one record (getRecordSize() bytes)
	 * @return one string per field in layout order (spaces trimmed), or null if the record is not accepted
	 */
	public List<String> parseRecord(byte[] record) {
		if(!accept(record)) {
			return null;
		}
		List<String> result = new ArrayList<String>(_formats.size());
		int offset = 0;
		for(FormatContent content : _formats) {
			byte[] buf = Arrays.copyOfRange(record, offset, offset + content.__width);
			offset += content.__width;
			String value = content.__type == DataType.K ? parseKanji(buf) : parseByte(buf);
			result.add(StringUtils.strip(value));
		}
		return result;
	}
}
