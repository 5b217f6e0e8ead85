/*
 * Runs a one-off pipeline on a mobile-phone log file. It loads all records and splits them into
 * stays and trips with TripSegmentation, writing both to CSV. For the first trip only, it builds
 * road-route candidates from a PostgreSQL routing network and prints a likelihood score for each
 * candidate against the observed trajectory. The date format is shared by every export method.
 */
package jp.ac.ut.csis.pflow.label;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LLHCalculator;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.geom.Trip;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.PenaltyLogic;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Route;

public class TestLLH
{
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws IOException
	{
		// Paths are relative to the working directory, and mkdir creates only the last directory
		// level.
		File infile = new File("input-data/dhaka-cdr/dhakaMonth_1.txt");
		File outdir = new File("output-data/dhaka-cdr");
		if(!outdir.exists()) {
			outdir.mkdir();
		}

		long t0 = System.currentTimeMillis();
		List<STPoint> input = loadDhakaCdr(infile);
		long t1 = System.currentTimeMillis();
		System.out.printf("1) load data >> %.03f\n", (t1-t0)/1000.0);

		TripSegmentation detector = new TripSegmentation(20, 5, 4000, 1000, 3);
		detector.segment(input);
		long t2 = System.currentTimeMillis();
		System.out.printf("2) trip segmentation >> %.03f\n", (t2-t1)/1000.0);

		// export stays/trips
		List<STPoint> stays = detector.listStayPoints();
		// Stays and trips are read only after segment has processed the input.
		List<Trip> trips = detector.listTrips();
		exportTrips(outdir, stays, trips);

		// calculate likelihood of route candidates
		final boolean needGeom = true;
		LLHCalculator llh = new LLHCalculator();
		// One calculator and one rectangle-method instance score every candidate.
		LLHCalculator.ILLHMethod llhmethod = new LLHCalculator.RectangleMethod();

		// t is never incremented, so candidate files always carry trip number 1.
		int t = 1;
		for(Trip trip: trips)
		{
			long t3 = System.currentTimeMillis();
			List<List<STPoint>> candidates = getRouteCandidates(trip, needGeom);
			long t4 = System.currentTimeMillis();
			System.out.printf("3-1)generate route candidates >> %.03f\n", (t4-t3)/1000.0);

			exportCandidates(outdir, t, candidates);
			long t5 = System.currentTimeMillis();
			int n=1;
			for(List<STPoint> cand: candidates) {
				double score = llh.getLikelihood(llhmethod, trip.getTrajectory(), cand);
				System.out.printf("\t[%d]%.06f\n", n++, score);
			}
			long t6 = System.currentTimeMillis();
			System.out.printf("3-2) calculate likelihood >> %.03f\n", (t6-t5)/1000.0);
			// The loop exits after the first trip, so only one trip is ever routed and scored.
			break;
		}
	}

	public static List<List<STPoint>> getRouteCandidates(Trip trip, boolean needGeom)
	{
		STPoint org = trip.getOrigin();
		STPoint dst = trip.getDestination();

		PgNetworkLoader loader = new PgNetworkLoader("postgres", "postgres", "pgrouting_drm", "linktable");
		// The network is loaded around the origin and destination coordinates of the trip, and
		// geometry is requested when needGeom is true.
		Network network = loader.load(org.getLon(), org.getLat(), dst.getLon(), dst.getLat(), false, needGeom);
		PenaltyLogic logic = new PenaltyLogic();
		List<Route> routes = logic.getRoute(network, org.getLon(), org.getLat(), dst.getLon(), dst.getLat(), 5);

		List<List<STPoint>> res = new ArrayList<>();
		for(Route route: routes) {
			// With geometry requested, each route's geometry is filled in before its nodes are
			// listed, so the candidate follows the road shape rather than only nodes.
			Route r = needGeom ? logic.fillRouteGeometry(network, route) : route;
			// Timestamps are spread along the route between the trip's origin and destination
			// times, so the candidate can be compared with the trajectory in time.
			res.add(TrajectoryUtils.assignTimeStamp(r.listNodes(), org.getTimeStamp(), dst.getTimeStamp()));
		}
		return res;
	}

	public static List<STPoint> loadDhakaCdr(File file)
	{
		Map<String, List<STPoint>> cdrlogs = DataLoader.loadDhakaCdrLogs(file);
		List<STPoint> input = new ArrayList<STPoint>();
		// Every per-key list is concatenated in the map's iteration order into one flat list.
		for(List<STPoint> p: cdrlogs.values()) {
			input.addAll(p);
		}
		return input;
	}

	protected static void exportCandidates(File outdir, int tripno, List<List<STPoint>> candidates)
	{
		BufferedWriter bw = null;

		try {
			System.out.println("[Candidate routes]");
			int n=1;
			for(List<STPoint> cand: candidates)
			{
				// Each candidate goes to its own file, named candidate-<trip>-<n>.csv with n
				// counting from 1.
				bw = new BufferedWriter(new FileWriter(new File(outdir, String.format("candidate-%d-%d.csv", tripno, n++))));
				bw.write("No,time,lon,lat");
				bw.newLine();

				int m=1;
				for(STPoint p: cand) {
					bw.write(String.format("%d,%s,%f,%f", m++, SDF.format(p.getTimeStamp()), p.getLon(), p.getLat()));
					bw.newLine();
				}

				bw.close();
			}
		}
		catch(IOException exp) {
			exp.printStackTrace();
		}
		finally
		{
			try {
				if(bw != null) bw.close();
			}
			catch(IOException exp)
			{
				exp.printStackTrace();
			}
		}
	}

	protected static void exportTrips(File outdir, List<STPoint> stays, List<Trip> trips)
	{
		BufferedWriter bw = null;
		try {
			System.out.println("[Stay points]");
			// All stays go into one file holding their start and end times, while each trip below
			// gets its own trip-<m>.csv.
			bw = new BufferedWriter(new FileWriter(new File(outdir, String.format("stay.csv"))));
			bw.write("No,start time,end time,lon,lat");
			bw.newLine();

			int n=1;
			for(STPoint p: stays) {
				String ts = SDF.format(p.getDtStart());
				String te = SDF.format(p.getDtEnd());
				bw.write(String.format("%d,%s,%s,%f,%f", n++, ts, te, p.getLon(), p.getLat()));
				bw.newLine();
			}
			bw.close();

			System.out.println("[Trips]");
			int m=1;
			for(Trip trip: trips)
			{
				bw = new BufferedWriter(new FileWriter(new File(outdir, String.format("trip-%d.csv", m++))));
				bw.write("No,time,lon,lat");
				bw.newLine();

				int x=1;
				for(STPoint p: trip.getTrajectory()) {
					bw.write(String.format("%d,%s,%f,%f", x++, SDF.format(p.getTimeStamp()), p.getLon(), p.getLat()));
					bw.newLine();
				}

				bw.close();
			}
		}
		catch(IOException exp) {
			exp.printStackTrace();
		}
		finally
		{
			try {
				if(bw != null) bw.close();
			}
			catch(IOException exp)
			{
				exp.printStackTrace();
			}
		}
	}
}
