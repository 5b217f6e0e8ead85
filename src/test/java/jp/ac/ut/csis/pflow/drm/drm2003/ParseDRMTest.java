/*
 * Tests the DRM 2003 fixed-width parsers. TestParseDRM.main should turn a file of 256-byte records
 * into an SJIS TSV with a header and one row per type-11 record, leaving out the type-43 record.
 * ParseDRM43 should split one 256-byte record into columns and reject records of another type or
 * with an undecodable ID. rec builds the input records byte by byte.
 */
package jp.ac.ut.csis.pflow.drm.drm2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseDRMTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** parts in order (String: ASCII, Integer: that many spaces, byte[]: raw), padded with spaces to size */
	static byte[] rec(int size, Object... parts) throws Exception {
		// Each part is written as raw bytes, so the test controls every byte position of the
		// record.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object p : parts) {
			out.write(p instanceof byte[] ? (byte[])p : p instanceof Integer
					? StringUtils.repeat(" ", (Integer)p).getBytes("US-ASCII") : ((String)p).getBytes("US-ASCII"));
		}
		while(out.size() < size) out.write(' ');
		// Padding never truncates, so parts longer than size fail here.
		assertEquals(size, out.size());
		return out.toByteArray();
	}

	@Test
	public void mainWritesRecord11AsSjisTsvWithKanjiName() throws Exception {
		int len = 256;
		// K field: 東京 (JIS 456C 357E) padded with JIS spaces (2121)
		byte[] kanji = {0x45, 0x6c, 0x35, 0x7e, 0x21, 0x21, 0x21, 0x21, 0x21, 0x21};
		File in = tmp.newFile("drm11");
		File out = new File(tmp.getRoot(), "out.tsv");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Two type-11 records and one type-43 record; only the type-11 ones should reach the
		// output.
		data.write(rec(len, "11533945000125   ", kanji, "9802"));
		data.write(rec(len, "11533946000225   ", kanji, "9903"));
		data.write(rec(len, "43533945"));
		Files.write(in.toPath(), data.toByteArray());

		TestParseDRM.main(new String[]{in.getPath(), out.getPath()});

		List<String> lines = Files.readAllLines(out.toPath(), Charset.forName("SJIS"));
		// Three lines: the header plus one row per type-11 record.
		assertEquals(3, lines.size());
		assertEquals(StringUtils.join(new ParseDRM11().listColumns(), "\t"), lines.get(0));
		// The header and each row have 43 columns. The -1 limit keeps empty trailing fields in the
		// count.
		assertEquals(43, lines.get(0).split("\t").length);
		String[] f = lines.get(1).split("\t", -1);
		assertEquals(43, f.length);
		// "11533945000125   " splits as 11, 533945, 0001, 25, and "9802" as 98, 02.
		assertEquals(Arrays.asList("11", "533945", "0001", "25", "東京", "98", "02"),
				Arrays.asList(f).subList(0, 7));
		assertEquals(Arrays.asList("11", "533946", "0002", "25", "東京", "99", "03"),
				Arrays.asList(lines.get(2).split("\t", -1)).subList(0, 7));
	}

	@Test
	public void parse43ReadsTwentyOnePointsFillerAndFlagIn256Bytes() throws Exception {
		ParseDRM43 inst = new ParseDRM43();
		assertEquals(256, inst.getRecordSize());
		// A record holding only "43" and spaces still yields one value per column.
		assertEquals(inst.listColumns().size(), inst.parseRecord(rec(256, "43")).size());

		StringBuilder points = new StringBuilder();
		// Each point is 11 characters: 1, a 5-digit i, a 5-digit 100+i. The record is then 2 + 7
		// spaces + 10 + 21×11 = 250 bytes, and "ABCDE1" fills it to exactly 256.
		for(int i = 1; i <= 21; i++) points.append(String.format("1%05d%05d", i, 100 + i));
		List<String> r = inst.parseRecord(rec(256, "43", 7, "0012012021", points.toString(), "ABCDE1"));
		// The seven spaces come back as "". "0012012021" splits as 0012, 01, 2, 021.
		assertEquals(Arrays.asList("43", "", "0012", "01", "2", "021"), r.subList(0, 6));
		// Points take 3 columns each from column 6, so point 21 is at columns 66–68. The filler is
		// at 69 and the flag at 70.
		assertEquals(Arrays.asList("1", "00021", "00121", "ABCDE", "1"), r.subList(66, 71));

		// another record type, or an ID that does not decode, is rejected
		assertNull(inst.parseRecord(rec(256, "11")));
		assertNull(inst.parseRecord(rec(256, new byte[]{(byte)0xff, (byte)0xff})));
	}
}
