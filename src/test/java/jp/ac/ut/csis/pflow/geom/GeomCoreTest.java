/*
 * Tests the geom package: geodesic distances and bounding boxes; grid mesh codes and cell
 * rectangles; zone origins and sheet (Zukaku) codes; geohash encoding and decoding; STPoint
 * ordering, equality and durations; and time assignment along point lists. Each test asserts exact
 * values, with tolerances where floating point or the encoding's resolution needs them.
 */
package jp.ac.ut.csis.pflow.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class GeomCoreTest {

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Test
	public void testDistanceIsGeodesicInMetres() {
		// geodesic distances on GRS80 (Vincenty's inverse formula)
		double[][] cases = { { 139.7671, 35.6812, 139.6380, 35.4437, 28833.18 }, { 139.0, 35.0, 139.7, 35.7, 100399.00 },
				{ 139.0, 35.0, 140.1, 35.0, 100416.48 }, { 90.4, 23.0, 90.4, 23.9, 99675.33 }, { 10.0, 60.0, 11.5, 60.5, 100014.55 } };
		for (double[] c : cases) {
			// The tolerance is 0.5% of the expected value; for 28833.18 m that is about 144 m.
			assertEquals(c[4], DistanceUtils.distance(c[0], c[1], c[2], c[3]), c[4] * 0.005);
		}
		STPoint a = new STPoint(null, 139.7671, 35.6812), b = new STPoint(new Date(), 139.6380, 35.4437);
		// 144 m matches the 0.5% tolerance of the first case.
		assertEquals(28833.18, a.distance(b), 144);
		// The instance and static forms, with arguments in either order, must agree to 1e-9.
		assertEquals(a.distance(b), LonLat.distance(a, b), 1e-9);
		assertEquals(a.distance(b), STPoint.distance(b, a), 1e-9);

		// symmetric: the one-point list is near every point of itself but not the other way round
		List<LonLat> two = Arrays.asList(new LonLat(139.0, 35.0), new LonLat(139.0, 35.1));
		// The result must equal the distance between the two points, 0.1° of latitude apart.
		assertEquals(DistanceUtils.distance(two.get(0), two.get(1)), DistanceUtils.hausdorff(two.subList(0, 1), two), 1e-9);

		Rectangle2D.Double mbr = LonLat.makeMBR(Arrays.asList(new LonLat(139.5, 35.9), new LonLat(139.2, 36.1), new LonLat(139.4, 35.8)));
		// MBR: min lon 139.2, min lat 35.8, width 139.5 − 139.2 = 0.3, height 36.1 − 35.8 = 0.3.
		assertRect(139.2, 35.8, 0.3, 0.3, mbr);
	}

	@Test
	public void testMeshCodesAndBoundaries() {
		// The same point at levels 3, 2 and 1 gives 8-, 6- and 4-digit codes, each a prefix of the
		// one before.
		assertEquals("53393526", new Mesh(3, 139.7, 35.6).getCode());
		assertEquals("533935", new Mesh(2, 139.7, 35.6).getCode());
		assertEquals("5339", new Mesh(1, 139.7, 35.6).getCode());
		// a point on the south-west corner belongs to that cell, one just inside the neighbours does not
		assertEquals("53392600", new Mesh(3, 139.75, 35.5).getCode());
		// Moving 1e-9 below the corner in both longitude and latitude changes the code.
		assertEquals("53391599", new Mesh(3, 139.75 - 1e-9, 35.5 - 1e-9).getCode());

		// Cell sizes asserted: level 1 is 1.0 × 2/3, level 2 is 0.125 × 1/12, level 3 is 0.0125 ×
		// 1/120.
		assertRect(139.0, 35.0 + 1.0 / 3, 1.0, 2.0 / 3, new Mesh("5339").getRect());
		assertRect(139.625, 35.5833333, 0.125, 1.0 / 12, new Mesh("533935").getRect());
		assertRect(139.7, 35.6, Mesh.LNG_WIDTH_MESH3.doubleValue(), 1.0 / 120, new Mesh("53393526").getRect());
		assertEquals(0.0125, Mesh.LNG_WIDTH_MESH3.doubleValue(), 0.0);
	}

	private static void assertRect(double x, double y, double w, double h, Rectangle2D.Double r) {
		// The origin is checked to 1e-6, looser than the 1e-9 used for width and height.
		assertEquals(x, r.x, 1e-6);
		assertEquals(y, r.y, 1e-6);
		assertEquals(w, r.width, 1e-9);
		assertEquals(h, r.height, 1e-9);
	}

	@Test
	public void testZoneOriginsAndSheetsOnBandEdges() {
		assertEquals(44.0, XYKei.KEI11.getOrigin().getLat(), 0.0);
		assertEquals(140.25, XYKei.KEI11.getOrigin().getLon(), 0.0);
		// the zone origin and a band corner fall in the sheet that starts there; its code gives it back
		Zukaku origin = Zukaku.create(XYKei.KEI09, 0, 0, Zukaku.Level.L5000);
		assertEquals("09-KE-00", origin.getCode());
		// The sheet spans x −3000..0 and y 0..4000, so the origin lies on its edge.
		assertRect(-3000, 0, 3000, 4000, origin.getRect());
		Zukaku corner = Zukaku.create(XYKei.KEI09, -30000, 40000, Zukaku.Level.L2500);
		assertEquals("09-LF-001", corner.getCode());
		// Parsing the code back gives the same rectangle.
		assertEquals(corner.getRect(), Zukaku.create("09-LF-001").getRect());
		// An x of −300000 gives no sheet, so the result is null.
		assertNull(Zukaku.create(XYKei.KEI09, -300000, 0, Zukaku.Level.L5000));
	}

	@Test
	public void testGeohash() {
		assertEquals("u4pruyd", new Geohash(10.40744, 57.64911).getGeohash());
		LonLat c = new Geohash("u4pruyd").getCenter();
		// Seven characters hold 35 bits, 18 for longitude and 17 for latitude. The tolerance is
		// half a cell in each direction.
		assertEquals(10.40744, c.getLon(), 360.0 / (1 << 18) / 2);
		assertEquals(57.64911, c.getLat(), 180.0 / (1 << 17) / 2);
		// Re-encoding the decoded centre must give the same hash.
		assertEquals("u4pruyd", new Geohash(c.getLon(), c.getLat()).getGeohash());
		assertTrue(new Geohash(-5.603, 42.605).getGeohash().startsWith("ezs42"));
	}

	@Test
	public void testSTPointOrderingIgnoresTimeInEquality() throws Exception {
		Date t9 = SDF.parse("2012-07-01 09:00:00"), t10 = SDF.parse("2012-07-01 10:00:00");
		STPoint span = new STPoint(SDF.parse("2012-07-01 08:00:00"), 139.0, 35.0);
		// After this, span's start is 11:00, not the 8:00 it was created with.
		span.setTimeSpan(SDF.parse("2012-07-01 11:00:00"), SDF.parse("2012-07-01 12:00:00"));
		STPoint none = new STPoint(null, 140.0, 36.0), p9 = new STPoint(t9, 139.5, 35.0);
		// same time: by lon, then lat
		STPoint c = new STPoint(t10, 139.2, 35.0), b = new STPoint(t10, 139.1, 35.1), a = new STPoint(t10, 139.1, 35.0);
		List<STPoint> list = new ArrayList<>(Arrays.asList(span, c, b, p9, a, none));
		Collections.sort(list);
		// Expected order: the null time first, then 9:00, then the three 10:00 points by lon then
		// lat (a, b, c), and last span at its 11:00 start.
		assertEquals(Arrays.asList(none, p9, a, b, c, span), list);
		// A span prints as start, end, lon, lat, with six decimals for the coordinates.
		assertEquals("2012-07-01 11:00:00,2012-07-01 12:00:00,139.000000,35.000000", span.toString());

		STPoint same = new STPoint(t9, t10, 139.0, 35.0);
		// same has a different time span than span but equal coordinates, and still matches in
		// equals and hashCode.
		assertTrue(same.equals(span) && same.hashCode() == span.hashCode());
		span.setTimeSpan(null, null);
		assertTrue(span.isTimeStamp());
		// The result is the second time minus the first: 9:00 − 10:00 = −3600000 ms.
		assertEquals(-3600000L, STPoint.getDuration(t10, t9));
	}

	@Test
	public void testInterpolationOfStaysAndZeroLength() throws Exception {
		Date ts = SDF.parse("2012-07-01 10:00:00"), te = SDF.parse("2012-07-01 10:02:00");
		List<LonLat> stay = Arrays.asList(new LonLat(139.0, 35.0), new LonLat(139.0, 35.0), new LonLat(139.0, 35.0));
		// Three identical points over two minutes come back as three points, all at that location.
		List<STPoint> res = TrajectoryUtils.interpolateUnitTime(stay, ts, te);
		assertEquals(3, res.size());
		for (STPoint p : res) {
			assertEquals(stay.get(0), p);
		}
		// zero length: stamped by index
		res = TrajectoryUtils.assignTimeStamp(stay, ts, te);
		// With zero length, point 1 of 3 gets the midpoint time 10:01 and the last point gets te.
		assertEquals(SDF.parse("2012-07-01 10:01:00"), res.get(1).getTimeStamp());
		assertEquals(te, res.get(2).getTimeStamp());
		assertEquals(0.0, TrajectoryUtils.length(stay.subList(0, 1)), 0.0);
		// The WKT is written as "lon lat" pairs separated by commas.
		assertEquals("LINESTRING(139.0 35.0,139.5 35.25)",
				TrajectoryUtils.formaLineStringWKT(Arrays.asList(new LonLat(139.0, 35.0), new LonLat(139.5, 35.25))));
	}
}
