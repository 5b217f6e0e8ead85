/*
 * Tests the road-administration DRM parsers. TestParseAdminDRM.main should write an SJIS TSV with
 * a header and rows only for type-52 records. The type-13, 51, 53 and 52 parsers should all use
 * 256-byte records and split known fields at the right columns. rec pads each record to 256 bytes.
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.drm.AParseDRM;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseAdminDRMTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** parts in order (String: ASCII, Integer: that many spaces, byte[]: raw), padded with spaces to 256 bytes */
	static byte[] rec(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object p : parts) {
			out.write(p instanceof byte[] ? (byte[])p : p instanceof Integer
					? StringUtils.repeat(" ", (Integer)p).getBytes("US-ASCII") : ((String)p).getBytes("US-ASCII"));
		}
		while(out.size() < 256) out.write(' ');
		// Padding never truncates, so parts longer than 256 bytes fail here.
		assertEquals(256, out.size());
		return out.toByteArray();
	}

	@Test
	public void mainWritesOnlyType52Records() throws Exception {
		File in = tmp.newFile("admin.dat");
		File out = new File(tmp.getRoot(), "out.tsv");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// One record each of types 13, 51, 52 and 53; only the type-52 record should be written.
		data.write(rec("13533945"));
		data.write(rec("51 0012"));
		// link number, first mesh code at byte 56, census year at byte 119
		data.write(rec("52  12345678", 44, "533945", 57, "13"));
		data.write(rec("53"));
		Files.write(in.toPath(), data.toByteArray());

		TestParseAdminDRM.main(new String[]{in.getPath(), out.getPath()});

		List<String> lines = Files.readAllLines(out.toPath(), Charset.forName("SJIS"));
		// Header plus the single type-52 row.
		assertEquals(2, lines.size());
		assertEquals(StringUtils.join(new ParseAdminDRM52().listColumns(), "\t"), lines.get(0));
		String[] f = lines.get(1).split("\t", -1);
		assertEquals(40, f.length);
		// The two spaces after "52" come back as an empty field before the link number.
		assertEquals(Arrays.asList("52", "", "12345678"), Arrays.asList(f).subList(0, 3));
		// The mesh code lands in column 14 and the census year in column 27 of the 40.
		assertEquals("533945", f[14]);
		assertEquals("13", f[27]);
	}

	@Test
	public void parsersSplit256ByteRecordsOfTheirType() throws Exception {
		AParseDRM p13 = new ParseAdminDRM13(), p51 = new ParseAdminDRM51(), p53 = new ParseAdminDRM53();
		for(AParseDRM p : new AParseDRM[]{p13, p51, p53, new ParseAdminDRM52()}) {
			assertEquals(256, p.getRecordSize());
		}

		// 18 bytes + 204 spaces place "END" at bytes 222–224, which comes back as column 38.
		List<String> r = p13.parseRecord(rec("135339450001030401", 204, "END"));
		assertEquals(p13.listColumns().size(), r.size());
		assertEquals(Arrays.asList("13", "533945", "0001", "030401"), r.subList(0, 4));
		assertEquals("END", r.get(38));

		// X fields are JIS X 0201: 0xB1 is the half-width katakana ｱ
		r = p51.parseRecord(rec("51 0012", 45, new byte[]{(byte)0xb1}));
		// Even a record that is mostly spaces yields one value per column.
		assertEquals(p51.listColumns().size(), r.size());
		assertEquals("0012", r.get(2));
		assertEquals("ｱ", r.get(11));

		// 2 + 46 spaces place "+000100123" at bytes 48–57. Then 197 spaces put "1" at byte 255,
		// the last byte.
		r = p53.parseRecord(rec("53", 46, "+000100123", 197, "1"));
		assertEquals(p53.listColumns().size(), r.size());
		// The signed field splits as sign, 4 digits, 5 digits.
		assertEquals(Arrays.asList("+", "0001", "00123"), r.subList(19, 22));
		assertEquals("1", r.get(80));

		// The type-51 parser returns null for a type-53 record.
		assertNull(p51.parseRecord(rec("53")));
	}
}
