/*
 * Scores how well an estimated trajectory explains observed points by pairing each observation
 * with the estimated point nearest in time and summing the log of a pluggable likelihood for each
 * pair.
 */
package jp.ac.ut.csis.pflow.geom;

import java.util.Date;
import java.util.List;

public class LLHCalculator {

	public double getLikelihood(ILLHMethod method, List<STPoint> obs,
			List<STPoint> est) {
		double llh = 0.0d;
		for (STPoint obspoint : obs) {
			STPoint target = getClosePointInTime(est, obspoint.getTimeStamp());
			llh += Math.log(method.calcLikelihood(obspoint, target));
		}
		return llh;
	}

	protected STPoint getClosePointInTime(List<STPoint> points, Date needle) {
		long dist = Long.MAX_VALUE;
		STPoint result = null;
		for (STPoint p : points) {
			long d = Math.abs(STPoint.getDuration(needle, p.getTimeStamp()));
			// Strict comparison keeps the earliest-listed point on ties, and an empty list yields
			// null.
			if (d < dist) {
				dist = d;
				result = p;
			}
		}
		return result;
	}

	public static interface ILLHMethod {
		public double calcLikelihood(LonLat from, LonLat to);
	}

	public static class GaussianMethod implements ILLHMethod {

		private double __sig;

		public GaussianMethod() {
			this(2000.0d);
		}

		public GaussianMethod(double sigma) {
			__sig = sigma;
		}

		@Override
		public double calcLikelihood(LonLat from, LonLat to) {
			// x varies only longitude and y only latitude, both measured from the observed point,
			// giving east-west and north-south offsets for a two-dimensional isotropic Gaussian
			// density.
			double x = DistanceUtils.distance(from.getLon(), from.getLat(),
					to.getLon(), from.getLat());
			double y = DistanceUtils.distance(from.getLon(), from.getLat(),
					from.getLon(), to.getLat());
			double x2 = x * x;
			double y2 = y * y;
			double s2 = __sig * __sig;
			return 1.0d / (2.0d * Math.PI * s2) * Math.exp((x2 + y2) / (-2.0d * s2));
		}
	}

	public static class RectangleMethod implements ILLHMethod {
		private double __r;
		private double __e;

		public RectangleMethod() {
			this(4000.0d, 1.0d / Math.pow(10, 10));
		}

		public RectangleMethod(double radius) {
			this(radius, 1.0d / Math.pow(10, 10));
		}

		public RectangleMethod(double radius, double epsilon) {
			__r = radius;
			__e = epsilon;
		}

		@Override
		public double calcLikelihood(LonLat from, LonLat to) {
			double C = 1.0d / (Math.PI * __r * __r);
			double dist = DistanceUtils.distance(from, to);
			// Inside the radius the value is (1 - epsilon) over the disc area, and outside it is
			// epsilon over that area, so the log in getLikelihood never receives zero.
			double I = (__r < dist) ? __e : 1.0d - __e;
			return C * I;
		}
	}

}
