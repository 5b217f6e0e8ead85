/*
 * Command-line converter from a fixed-width record file to SJIS tab-separated text, using
 * ParseAdminDRM52. It checks the input with accept, writes a header row from listColumns, then
 * reads records of getRecordSize length one after another. Each record is parsed and written as a
 * row, and the elapsed time is printed last.
 */
package jp.ac.ut.csis.pflow.drm.roadadmin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TestParseAdminDRM {
	public static void main(String[] args) {
		long dtstart = System.currentTimeMillis();
		// args[0] is the input and args[1] the output. The output is opened with append off, so an
		// existing file is overwritten.
		File infile = new File(args[0]);
		File outfile = new File(args[1]);

		ParseAdminDRM52 inst = new ParseAdminDRM52();
		if(!inst.accept(infile)) {
			System.out.println("invalid file: " + infile.getAbsolutePath());
			System.exit(1);
		}

		FileInputStream stream = null;
		BufferedWriter bw = null;

		try {
			stream = new FileInputStream(infile);
			bw = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(outfile, false),
								"SJIS"));

			bw.write(StringUtils.join(inst.listColumns(), "\t"));
			bw.newLine();
			int len = inst.getRecordSize();
			// If the file length is not a multiple of len, read returns -1 for the missing bytes
			// and the cast stores each as 0xFF.
			while(stream.available() > 0) {
				byte[] buf = new byte[len];
				for (int i = 0; i < len; i++) {
					int c = stream.read();
					buf[i] = (byte)c;
				}

				List<String> record = inst.parseRecord(buf);
				// unparsable records are skipped
				if (record == null)
					continue;
				String line = StringUtils.join(record, "\t");
				bw.write(line);
				bw.newLine();
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if(stream != null)
					stream.close();
				if(bw != null)
					bw.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		long dtend = System.currentTimeMillis();
		// Milliseconds divided by 1000. give fractional seconds, so 2500 ms prints 2.5[sec]. This
		// line also runs after an IOException, since that is only printed.
		System.out.println("time : " + ((dtend - dtstart) / 1000.) + "[sec]");
	}
}
