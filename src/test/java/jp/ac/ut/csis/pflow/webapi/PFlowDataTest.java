/*
 * Checks that PFlowData.parseCsv reads the fourteen columns of a person-trip line and that
 * getCsvString writes them back. A malformed line gives null instead of a record.
 */
package jp.ac.ut.csis.pflow.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class PFlowDataTest {

	/**
	 * The columns, in order, are pid, trip, sub-trip, time, lon, lat, sex, age, address, work,
	 * purpose, exfactor1, exfactor2 and transport. Transport 97 makes isStay true.
	 */
	private static final String LINE = "123,2,3,2008-10-01 08:15:30,139.7654321,35.681,2,45,13101,04,05,120,7,97";

	@Test
	public void parseCsvReadsTheFourteenColumnsInComposeResultOrder() throws Exception {
		PFlowData d = PFlowData.parseCsv(LINE);
		assertEquals("123|2|3|13101", d.getPID() + "|" + d.getTripNo() + "|" + d.getSubTripNo() + "|" + d.getAddress());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2008-10-01 08:15:30"), d.getTimeStamp());
		assertEquals(139.7654321, d.getLon(), 0);
		assertEquals(35.681, d.getLat(), 0);
		// Work "04" and purpose "05" come back as 4 and 5, while the pid and trip numbers keep
		// their text.
		assertEquals("2 45 4 5 120 7 97", d.getSex() + " " + d.getAge() + " " + d.getWork() + " " + d.getPurpose()
				+ " " + d.getExfactor1() + " " + d.getExfactor2() + " " + d.getTransport());
		assertTrue(d.isStay());
		// Transport 01 instead of 97 means the record is not a stay.
		assertFalse(PFlowData.parseCsv(LINE.replace(",97", ",01")).isStay());
	}

	@Test
	public void minuteTimeIsAcceptedAndWrittenBackWithSeconds() {
		PFlowData d = PFlowData.parseCsv("00000001,01,02,2008-10-01 08:15,139.710000,35.681000,1,08,13101,02,03,10,1,12");
		// A time given only to the minute gets ":00" added. 139.710000 is written back as 139.71,
		// while the zero-padded "00000001" and "01" keep their padding.
		assertEquals("00000001,01,02,2008-10-01 08:15:00,139.71,35.681,1,08,13101,02,03,10,1,12", d.getCsvString());
	}

	@Test
	public void roundTripKeepsEveryColumn() {
		PFlowData d = PFlowData.parseCsv(LINE);
		assertEquals("123,2,3,2008-10-01 08:15:30,139.7654321,35.681,2,45,13101,04,05,120,7,97", d.getCsvString());
		assertEquals(d.getCsvString(), PFlowData.parseCsv(d.getCsvString()).getCsvString());
	}

	@Test
	public void badLinesGiveNull() {
		// The bad lines are: empty, a single field, 13 columns, 15 columns, bad seconds, a date
		// with no time, month 13 (so dates are read strictly), a non-numeric lon, a non-numeric
		// age, and an empty transport.
		String[] bad = { "", "garbage", LINE.substring(0, LINE.lastIndexOf(',')), LINE + ",1",
				LINE.replace("08:15:30", "08:15:3x"), LINE.replace("2008-10-01 08:15:30", "2008-10-01"),
				LINE.replace("2008-10-01", "2008-13-01"), LINE.replace("139.7654321", "E139"),
				LINE.replace(",45,", ",4x,"), LINE.replace(",97", ",") };
		for (String line : bad) {
			assertNull(line, PFlowData.parseCsv(line));
		}
	}
}
