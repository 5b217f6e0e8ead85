/*
 * Runs Kml's two mains on temporary files and checks the KML text they write. It also checks that
 * time stamps and spans keep their instant when the default zone is not UTC. main reads a
 * Shift_JIS CSV of title, lat, lon into one placemark per row plus a polyline. main2 places one
 * placemark for each .jpg in a folder, inside a fixed rectangle.
 */
package jp.ac.ut.csis.pflow.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesPlacemarksAndPolylineFromSjisCsv() throws Exception {
		File csv = tmp.newFile("spots.csv");
		File kml = new File(tmp.getRoot(), "spots.kml");
		// The CSV has a header row and a quoted title with a line break inside it. The expected
		// name "渋谷駅" shows that the break is dropped.
		Files.write(csv.toPath(), "title,lat,lon\n東京駅,35.681,139.767\n\"渋谷\n駅\",35.658,139.701\n".getBytes(Charset.forName("SJIS")));

		Kml.main(new String[] { csv.getPath(), kml.getPath() });

		String out = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
		assertTrue(out.contains("<name>東京駅</name>"));
		assertTrue(out.contains("<name>渋谷駅</name>"));
		// Coordinates are written as lon,lat,altitude, so the row with lat 35.681 and lon 139.767
		// becomes "139.767,35.681,0.0".
		assertTrue(out.contains("<coordinates>139.767,35.681,0.0</coordinates>"));
		assertTrue(out.contains("<name>polyline</name>"));
		// Two rows plus the polyline give three placemarks.
		assertEquals(3, count(out, "<Placemark>"));
	}

	@Test
	public void main2PlacesEachJpgInsideTheRectangle() throws Exception {
		File dir = tmp.newFolder("img");
		new File(dir, "a.jpg").createNewFile();
		new File(dir, "b.jpg").createNewFile();
		// The .png file must be skipped.
		new File(dir, "c.png").createNewFile();
		File kml = new File(tmp.getRoot(), "img.kml");

		Kml.main2(new String[] { dir.getPath(), kml.getPath() });

		String out = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
		assertEquals(2, count(out, "<Placemark>"));
		// The placemarks are numbered #01 and #02 in order.
		assertTrue(out.contains("#01") && out.contains("#02") && !out.contains("c.png"));
		// Each coordinate has altitude 1000.0 and must fall inside the rectangle's bounds.
		Matcher m = Pattern.compile("<coordinates>([^,]+),([^,]+),1000.0</coordinates>").matcher(out);
		while (m.find()) {
			double lon = Double.parseDouble(m.group(1)), lat = Double.parseDouble(m.group(2));
			assertTrue(135.0054 < lon && lon < 135.3159 && 35.5130 < lat && lat < 35.7853);
		}
	}

	@Test
	public void timeStampAndSpanKeepTheInstantOutsideUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The old zone is saved so the finally block can restore it.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// a fresh Kml class, whose time format is made while the default zone is Tokyo
		URL[] path = { Kml.class.getProtectionDomain().getCodeSource().getLocation(),
				Element.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent stops the new loader from handing Kml to the class loader that already
		// initialised it. JDOM's location is included because Kml uses JDOM's Element.
		try (URLClassLoader loader = new URLClassLoader(path, null)) {
			Class<?> kml = loader.loadClass(Kml.class.getName());
			// Reflection is needed because the Kml loaded here is a different class from the one
			// compiled against. This call stamps epoch 0.
			Object stamp = kml.getMethod("createTimeStamp", Date.class).invoke(null, new Date(0));
			// A null start gives a span with only an end, one hour after epoch 0.
			Object span = kml.getMethod("createTimeSpan", Date.class, Date.class).invoke(null, null, new Date(3600000));
			// The text is parsed back as an offset date-time and must give the same instant, so
			// the zone offset has to be written with the time.
			assertEquals(0, OffsetDateTime.parse(text(stamp)).toInstant().toEpochMilli());
			assertEquals(3600000, OffsetDateTime.parse(text(span)).toInstant().toEpochMilli());
		} finally {
			// Restoring the zone keeps later tests from running under Tokyo time.
			TimeZone.setDefault(zone);
		}
	}

	private static String text(Object element) throws Exception {
		// getValue is called through reflection because this Element comes from the other class
		// loader.
		return (String) element.getClass().getMethod("getValue").invoke(element);
	}

	private static int count(String text, String needle) {
		// Pattern.quote makes the needle literal. The limit -1 keeps trailing empty pieces, so a
		// needle at the very end still counts, and the count is the number of pieces minus one.
		return text.split(Pattern.quote(needle), -1).length - 1;
	}
}
