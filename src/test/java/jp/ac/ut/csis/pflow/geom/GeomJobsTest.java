/*
 * Runs the main methods of Zukaku and TrajectoryComparator with System.out captured and compares
 * the printed lines. It then checks TrajectoryComparator.evaluateRank, LLHCalculator under its
 * rectangle and Gaussian methods, and Trip's time stamping, length, origin, destination and
 * interpolation against values worked out by hand. Every time is built on one fixed date, so each
 * test only gives a time of day.
 */
package jp.ac.ut.csis.pflow.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class GeomJobsTest {

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Swaps System.out for an autoflushing buffer and restores the original in finally, even when
	 * main throws. Splitting on \R accepts both LF and CRLF, and split drops trailing empty
	 * strings, so a final newline adds no element.
	 */
	private static String[] run(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString().split("\\R");
	}

	/**
	 * Joins the time of day to the fixed date and parses it with SDF; a malformed string throws
	 * ParseException.
	 */
	private static Date t(String hms) throws Exception {
		return SDF.parse("2012-07-01 " + hms);
	}

	@Test
	public void testZukakuMain() {
		// Two pairs of lines are expected, each a sheet code with its rectangle and then a point.
		assertEquals(Arrays.asList("(09-JD-964, java.awt.geom.Rectangle2D$Double[x=0.0,y=-14000.0,w=1500.0,h=2000.0])",
				"Point2D.Double[956.09433858, -13018.93989452]",
				"(09-JB-861, java.awt.geom.Rectangle2D$Double[x=4500.0,y=-96000.0,w=1500.0,h=2000.0])",
				"Point2D.Double[5250.0, -95000.0]"), Arrays.asList(run(() -> Zukaku.main(new String[0]))));
	}

	@Test
	public void testTrajectoryComparatorRanksNearestCandidateFirst() {
		String[] out = run(() -> TrajectoryComparator.main(new String[0]));
		assertEquals("(0)::score=2.59917", out[0]);
		assertEquals("(1)::score=5.19834", out[1]);
		// Only the start of the third line is checked; its first point is printed in the Point2D
		// form.
		assertTrue(out[2], out[2].startsWith("[Point2D.Double[90.3942, 23.7656]"));

		List<LonLat> truth = Arrays.asList(new LonLat(139.0, 35.0), new LonLat(139.0, 35.1));
		List<LonLat> far = Arrays.asList(new LonLat(139.2, 35.0), new LonLat(139.2, 35.1));
		List<LonLat> near = Arrays.asList(new LonLat(139.01, 35.0), new LonLat(139.01, 35.1));
		// evaluateRank returns the candidate list object itself, so assertSame works. The
		// candidate 0.01° from the truth wins over the one 0.2° away.
		assertSame(near, TrajectoryComparator.evaluateRank(Arrays.asList(far, near), truth));
	}

	@Test
	public void testLikelihoodWithBothMethods() throws Exception {
		List<STPoint> obs = Arrays.asList(new STPoint(t("10:00:00"), 90.4, 23.7), new STPoint(t("10:10:00"), 90.4, 23.71));
		// nearest in time to each observation: the point at the same place (the 10:30 point is far away)
		List<STPoint> near = Arrays.asList(new STPoint(t("09:58:00"), 90.4, 23.7), new STPoint(t("10:09:00"), 90.4, 23.71),
				new STPoint(t("10:30:00"), 91.0, 24.0));
		List<STPoint> far = Arrays.asList(new STPoint(t("10:00:00"), 90.5, 23.7), new STPoint(t("10:10:00"), 90.5, 23.71));
		LLHCalculator llh = new LLHCalculator();

		LLHCalculator.ILLHMethod rect = new LLHCalculator.RectangleMethod();
		// c is the area of a 4000 m disk. A point within the radius scores (1-1e-10)/c and one
		// outside scores 1e-10/c. The far list is 0.1° of longitude away, about 10.2 km, so both
		// of its points fall outside. The logs of the two observations add up.
		double c = Math.PI * 4000 * 4000;
		assertEquals(2 * Math.log((1 - 1e-10) / c), llh.getLikelihood(rect, obs, near), 1e-9);
		assertEquals(2 * Math.log(1e-10 / c), llh.getLikelihood(rect, obs, far), 1e-9);

		LLHCalculator.ILLHMethod gauss = new LLHCalculator.GaussianMethod();
		// With sigma 2000 m, the log density of a point at zero distance is log(1/(2πσ²)). Each
		// distant point also loses d²/(2σ²).
		double s2 = 2000.0 * 2000.0, g = Math.log(1 / (2 * Math.PI * s2));
		assertEquals(2 * g, llh.getLikelihood(gauss, obs, near), 1e-9);
		double d0 = 10198.63, d1 = 10197.85; // 0.1 degree of longitude at lat 23.70 and 23.71
		assertEquals(2 * g - (d0 * d0 + d1 * d1) / (2 * s2), llh.getLikelihood(gauss, obs, far), 0.01);
	}

	@Test
	public void testTripLengthTimeStampsInterpolationAndOD() throws Exception {
		List<LonLat> line = Arrays.asList(new LonLat(139.0, 35.0), new LonLat(139.01, 35.0), new LonLat(139.03, 35.0));
		// Time is shared out by distance. The first leg, 0.01°, is a third of the 0.03° line, so
		// it takes 10 of the 30 minutes.
		List<STPoint> trac = Trip.assignTimeStamp(line, t("10:00:00"), t("10:30:00"));
		assertEquals(t("10:00:00"), trac.get(0).getTimeStamp());
		assertEquals(t("10:10:00"), trac.get(1).getTimeStamp());
		assertEquals(t("10:30:00"), trac.get(2).getTimeStamp());
		// List.equals calls LonLat.equals on each stamped point, and that returns true here, so
		// the time stamps do not break equality.
		assertEquals(line, trac);

		Trip trip = new Trip(trac);
		// 0.03° of longitude at 35°N is about 2738.6 m.
		assertEquals(2738.645, trip.tripLength(), 0.01);
		assertSame(trac.get(0), trip.getOrigin());
		assertSame(trac.get(2), trip.getDestination());
		// A trip built with no points has length 0 and a null origin instead of throwing.
		Trip empty = new Trip();
		assertEquals(0.0, empty.tripLength(), 0.0);
		assertNull(empty.getOrigin());

		// one point a minute at constant speed, the last at te
		List<STPoint> res = Trip.invokeSTInterpolation(line, t("10:00:00"), t("10:03:00"));
		// 0.03° over 3 minutes is 0.01° per minute, so points fall at minutes 0, 1, 2 and 3.
		assertEquals(4, res.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(t("10:0" + i + ":00"), res.get(i).getTimeStamp());
			assertEquals(139.0 + 0.01 * i, res.get(i).getLon(), 1e-9);
			assertEquals(35.0, res.get(i).getLat(), 1e-9);
		}
		// With a 2-minute step, points fall at 0 and 2 minutes, and te at 2:30 is added last. At 2
		// minutes the share is 2/2.5 of 0.03°, so the longitude is 139.024.
		res = Trip.invokeSTInterpolation(line, t("10:00:00"), t("10:02:30"), 2);
		assertEquals(3, res.size());
		assertEquals(t("10:02:00"), res.get(1).getTimeStamp());
		assertEquals(139.024, res.get(1).getLon(), 1e-9);
		assertEquals(t("10:02:30"), res.get(2).getTimeStamp());
		assertEquals(139.03, res.get(2).getLon(), 1e-9);
	}
}
