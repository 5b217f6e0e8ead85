/*
 * Command-line converter from a fixed-size record file to tab-separated text. It checks the input
 * by file name, writes a header row from listColumns, then reads chunks of getRecordSize bytes,
 * parses each and writes one line per parsed record, finally printing elapsed seconds.
 */
package jp.ac.ut.csis.pflow.drm.drm2003;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TestParseDRM {

	public static void main(String[] args) {
		long dtstart = System.currentTimeMillis();
		
		File infile = new File(args[0]);
		File outfile = new File(args[1]);
		ParseDRM11 inst = new ParseDRM11();
		if(!inst.accept(infile)){
			System.out.println("invalid file: " + infile.getAbsolutePath());
			System.exit(1);
		}
		
		FileInputStream stream = null;
		BufferedWriter bw = null;
		try{
			stream = new FileInputStream(infile);
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outfile, false), "SJIS"));
			
			String line;
			// head line
			line = StringUtils.join(inst.listColumns(), "\t");
			bw.write(line);
			bw.newLine();
			// body
			int len = inst.getRecordSize();
			byte[] buf;
			// available() is checked once per record, so a trailing partial chunk is still read;
			// each missing byte comes from read() returning -1, stored as (byte) -1.
			while(stream.available() > 0){
				buf = new byte[len];
				for(int i = 0; i < len; i++){
					buf[i] = (byte) stream.read();
				}
				List<String> record = inst.parseRecord(buf);
				// records that cannot be parsed are skipped
				if(record == null) continue;
				line = StringUtils.join(record, "\t");
				bw.write(line);
				bw.newLine();
			}
		}catch(IOException exp){
			exp.printStackTrace();
		}finally{
			try{
				if(stream != null) stream.close();
				if(bw != null) bw.close();
			}catch(IOException exp){
				exp.printStackTrace();
			}
			
		}
		
		long dtend = System.currentTimeMillis();
		// Milliseconds are divided by 1000.0, so 1500 ms prints 1.5.
		System.out.println("time : " + (dtend-dtstart)/1000.0 + "[sec]");
		
	}

}
