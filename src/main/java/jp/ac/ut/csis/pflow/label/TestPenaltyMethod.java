/*
 * Two hand-run samples of the penalty routing method. Each one loads a road network from a
 * PostgreSQL routing database between a fixed departure and arrival given as longitude and
 * latitude. It asks PenaltyLogic for routes and prints each route's nodes as CSV lines. The Dhaka
 * sample then stamps each route with times spread over a fixed two-hour span and prints the
 * points, while the Kashiwa sample writes the routes to a KML file.
 */
package jp.ac.ut.csis.pflow.label;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.logic.PenaltyLogic;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;

public class TestPenaltyMethod
{
	public static void main(String[] args) {
		// Only the Dhaka sample runs, and its file argument is not used.
		sample4Dhaka(null);
	}

	public static void sample4Dhaka(File kmlfile)
	{
		//　ダッカ
		double depx, depy, arrx, arry;
		// Departure and arrival are given as longitude (x) and latitude (y).
		depx = 90.252895;
		depy = 23.997045;
		arrx = 90.2442;
		arry = 24.025;

		// request routing
		PgNetworkLoader loader = new PgNetworkLoader("postgres", "postgres", "pgrouting4dhaka", "dhaka_road");
		Network network = loader.load(depx, depy, arrx, arry);
		PenaltyLogic logic = new PenaltyLogic();
		List<Route> routes = logic.getRoute(network, depx, depy, arrx, arry, 5);

		List<List<? extends LonLat>> nodes = new ArrayList<List<? extends LonLat>>(routes.size());
		for (Route r : routes) {
			System.out.println("node,lon,lat");
			for (Node n : r.listNodes()) {
				System.out.printf("%s,%f,%f", n.getId(), n.getLon(), n.getLat());
				System.out.println();
			}
			System.out.println();
			// Node lists are kept so that times can be assigned to each route after printing.
			nodes.add(r.listNodes());
		}

		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date ts = format.parse("2012-07-01 10:00");
			Date te = format.parse("2012-07-01 12:00");
			for (List<? extends LonLat> points : nodes) {
				// Each route's nodes get timestamps between 10:00 and 12:00, regardless of route
				// length.
				List<STPoint> result = TrajectoryUtils.assignTimeStamp(points, ts, te);
				System.out.println();
				for (STPoint res : result) {
					System.out.println(res);
				}
			}
		}
		catch (ParseException exp) {
			exp.printStackTrace();
		}
	}

	public static void sample4Kashiwa(File kmlfile)
	{
		double depx, depy, arrx, arry;
		depx = 139.96925354;
		depy = 35.86356797;
		arrx = 139.93732452;
		arry = 35.9033454;

		// request routing
		PgNetworkLoader loader = new PgNetworkLoader("postgres", "postgres", "pgrouting_drm", "drmlink");
		Network network = loader.load(depx, depy, arrx, arry);
		PenaltyLogic logic = new PenaltyLogic();
		List<Route> routes = logic.getRoute(network, depx, depy, arrx, arry, 5);

		List<List<? extends LonLat>> nodes = new ArrayList<List<? extends LonLat>>(routes.size());
		for (Route r : routes) {
			System.out.println("node,lon,lat");
			for (Node n : r.listNodes()) {
				System.out.printf("%s,%f,%f", n.getId(), n.getLon(), n.getLat());
				System.out.println();
			}
			System.out.println();
			nodes.add(r.listNodes());
		}

		// kmlfile receives all routes; sample4Kashiwa is called from nowhere in this class.
		KmlExporter.exportRoutesAsKml(kmlfile, nodes);
	}
}
