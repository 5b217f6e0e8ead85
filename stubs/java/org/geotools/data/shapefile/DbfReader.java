/*
 * Part of the stand-in for geotools' shapefile reading (geotools is served by no reachable
 * registry): reads the dBase III table (.dbf) that holds the attributes of a shapefile.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The .dbf holds a 32-byte header (little-endian: number of records at byte 4, header length at 8,
 * record length at 10), 32-byte field descriptors (name in 11 bytes, type at 11, length at 16,
 * decimal count at 17) ended by 0x0D, then fixed-length records, each led by a deletion flag
 * ('*' deleted, ' ' valid) and holding the fields as text.
 */
final class DbfReader {

	private static final int FIELD_LENGTH = 32;
	private static final byte HEADER_END = 0x0D;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private byte[] _data;
	private Charset _charset;
	private int _numRecords;
	private int _headerLength;
	private int _recordLength;
	private String[] _names;
	private char[] _types;
	private int[] _offsets;
	private int[] _lengths;
	private int[] _decimals;

	DbfReader(byte[] data, Charset charset) throws IOException {
		_data = data;
		_charset = charset;
		if (data.length < FIELD_LENGTH + 1) {
			throw new IOException("not a dBase file");
		}
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		_numRecords = buf.getInt(4);
		_headerLength = buf.getShort(8) & 0xFFFF;
		_recordLength = buf.getShort(10) & 0xFFFF;

		List<Integer> starts = new ArrayList<Integer>();
		for (int pos = FIELD_LENGTH; pos + FIELD_LENGTH <= Math.min(_headerLength, data.length)
				&& data[pos] != HEADER_END; pos += FIELD_LENGTH) {
			starts.add(pos);
		}
		int numFields = starts.size();
		_names = new String[numFields];
		_types = new char[numFields];
		_offsets = new int[numFields];
		_lengths = new int[numFields];
		_decimals = new int[numFields];
		int offset = 1; // after the deletion flag
		for (int i = 0; i < numFields; i++) {
			int pos = starts.get(i);
			int n = 0;
			while (n < 11 && data[pos + n] != 0) {
				n++;
			}
			_names[i] = new String(data, pos, n, charset).trim();
			_types[i] = (char) data[pos + 11];
			_offsets[i] = offset;
			_lengths[i] = data[pos + 16] & 0xFF;
			_decimals[i] = data[pos + 17] & 0xFF;
			offset += _lengths[i];
		}
		if (_numRecords < 0 || offset > _recordLength
				|| _headerLength + (long) _numRecords * _recordLength > data.length) {
			throw new IOException("broken dBase file");
		}
	}

	int numRecords() {
		return _numRecords;
	}

	String[] getNames() {
		return _names;
	}

	boolean isDeleted(int record) {
		return _data[_headerLength + record * _recordLength] == '*';
	}

	/**
	 * The values of one record in field order.
	 */
	Object[] readRecord(int record) {
		int start = _headerLength + record * _recordLength;
		Object[] values = new Object[_names.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = parse(_types[i], _decimals[i], new String(_data, start + _offsets[i],
					_lengths[i], _types[i] == 'C' ? _charset : ASCII).trim());
		}
		return values;
	}

	/**
	 * C as String, N and F with decimals as Double and without as Long, other types as String;
	 * blank or unreadable as null.
	 */
	private static Object parse(char type, int decimals, String text) {
		if (text.isEmpty()) {
			return null;
		}
		try {
			switch (type) {
			case 'N':
			case 'F':
				return decimals > 0 ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
			default:
				return text;
			}
		} catch (NumberFormatException exp) {
			return null; // e.g. a number too wide for its field, written as asterisks
		}
	}
}
