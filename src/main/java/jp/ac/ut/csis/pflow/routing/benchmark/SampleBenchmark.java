/*
 * Benchmarks pgRouting shortest-path searches between random points inside the rectangle of mesh
 * 5339. main only prints that rectangle as a WKT polygon. main_ runs the benchmark: it needs
 * DBCPLoader initialised first and closes the pool at the end. It collects 100 successful samples,
 * each snapped to the nearest nodes and routed three ways: all roads, local-road velocity for
 * vehicles, then for walking. It writes each route's cost, search time and WKT line to its own
 * file, and the pairwise Hausdorff distances between the routes to a validation file.
 */
package jp.ac.ut.csis.pflow.routing.benchmark;

import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrQuery;
import jp.ac.ut.csis.pflow.routing.res.Node;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

/**
 * ルーティングのベンチマーク
 *
 */
public class SampleBenchmark {

	/**
	 * Rebuilds the mesh rectangle as a Rectangle2D.Double, deriving width and height from its min
	 * and max corners.
	 */
	public static Rectangle2D.Double getDefaultBounds() {
		Mesh mesh5339 = new Mesh("5339");
		Rectangle2D rect5339 = mesh5339.getRect();
		double x = rect5339.getMinX();
		double y = rect5339.getMinY();
		double w = rect5339.getMaxX() - x;
		double h = rect5339.getMaxY() - y;
		
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	public static LonLat randomPointWithin(Rectangle2D bounds) {
		double x = bounds.getMinX();
		double y = bounds.getMinY();
		double w = bounds.getWidth();
		double h = bounds.getHeight();
		
		double rx = Math.random();
		double ry = Math.random();
		
		// Math.random is in [0,1), so points fall in the half-open box from min to min plus width
		// or height.
		return new LonLat(x + w * rx, y + h * ry);
	}
	
	public static void main(String[] args) {
		
		Rectangle2D rect = getDefaultBounds();
		double x0 = rect.getMinX();
		double y0 = rect.getMinY();
		double x1 = rect.getMaxX();
		double y1 = rect.getMaxY();
		
		// Five coordinate pairs, with the first corner repeated to close the ring, as WKT
		// requires.
		System.out.printf("POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))", 
				x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
		
	}
	
	/**
	 * Not called by main.
	 */
	public static void main_(String[] args) throws Exception {
		DBCPLoader.initPgSQLConnection();

		File outdir = new File(args[0]);
		
		BufferedWriter bw01 = new BufferedWriter(new FileWriter(new File(outdir, "result_length.tsv")));
		BufferedWriter bw02 = new BufferedWriter(new FileWriter(new File(outdir, "result_vehicle.tsv")));
		BufferedWriter bw03 = new BufferedWriter(new FileWriter(new File(outdir, "result_walk.tsv")));
		BufferedWriter bw = new BufferedWriter(new FileWriter(new File(outdir, "result_validate.tsv")));
		
		bw01.write("NO\tlon0\tlat0\tlon1\tlat1\tcost\ttime\twkt");
		bw01.newLine();
		bw02.write("NO\tlon0\tlat0\tlon1\tlat1\tcost\ttime\twkt");
		bw02.newLine();
		bw03.write("NO\tlon0\tlat0\tlon1\tlat1\tcost\ttime\twkt");
		bw03.newLine();
		bw.write("No\tlength_vs_vehicle\tlength_vs_walk\tvehivle_vs_walk");
		bw.newLine();
		
		
		// The casts throw ClassCastException if the PgRouting constants are not of these query
		// types.
		PgrQuery query01 = PgrQuery.class.cast(PgRouting.ALLROAD_V1);
		PgrLocalRoadVelQuery query02 = PgrLocalRoadVelQuery.class.cast(PgRouting.LOCALROAD_VEL_V1);
		
		//ROUTINGオブジェクト
		PgRouting routing = new PgRouting(query01);
		
		//サンプル出発到着点取得範囲
		Rectangle2D.Double bounds = getDefaultBounds();
		
		for(int i = 1; i <= 100; i++) {
			
			System.out.print("start " + i);
			
			LonLat dep = randomPointWithin(bounds);
			LonLat arr = randomPointWithin(bounds);

			// Each sample takes a pooled connection and closes it on every path through the loop.
			Connection con = DBCPLoader.getPgSQLConnection();
			
			//ノード
			Node n0 = routing.getNearestNode(con, dep.getLon(), dep.getLat());
			Node n1 = routing.getNearestNode(con, arr.getLon(), arr.getLat());			
			
			// Decrementing i before continue retries the same sample number, so i counts only
			// successes. The loop ends only after 100 usable pairs, and it never ends if none are
			// found.
			if( n0 == null || n1 == null || n0.equals(n1)) {
				con.close();
				System.out.println(" failed");
				i--;
				continue;
			}
			
			// The timestamps bracket only the pgrDijkstra calls, so node lookup is excluded from
			// the times.
			long t0 = System.currentTimeMillis();
			
			//ROUTE01 探索
			routing.setQuery(query01);
			Route route01 = routing.pgrDijkstra(con, n0, n1);
			
			long t1 = System.currentTimeMillis();
			
			//ROUTE02 探索
			query02.setTransport(PgrLocalRoadVelQuery.Mode.VEHICLE.getMode());
			routing.setQuery(query02);
			Route route02 = routing.pgrDijkstra(con, n0, n1);
			
			long t2 = System.currentTimeMillis();
			
			//ROUTE03 探索
			query02.setTransport(PgrLocalRoadVelQuery.Mode.WALK.getMode());
			// routing already holds query02 from the earlier setQuery, so changing its transport
			// to WALK takes effect without another setQuery. The vehicle search must run before
			// that change.
			Route route03 = routing.pgrDijkstra(con, n0, n1);
			
			long t3 = System.currentTimeMillis();
			
			// Any empty route discards the whole sample and retries it, so all three files stay
			// row-aligned.
			if(route01.numNodes() == 0 || route02.numNodes() == 0 || route03.numNodes() == 0) {
				con.close();
				System.out.println(" failed");
				i--;
				continue;
			}
			
			//探索時間(秒)
			double time01 = (double)(t1 - t0) / 1000;
			double time02 = (double)(t2 - t1) / 1000;
			double time03 = (double)(t3 - t2) / 1000;
			
			//ハウスドルフ距離
			double score01_02 = DistanceUtils.hausdorff(route01.listNodes(), route02.listNodes());
			double score01_03 = DistanceUtils.hausdorff(route01.listNodes(), route03.listNodes());
			double score02_03 = DistanceUtils.hausdorff(route02.listNodes(), route03.listNodes());
			
			
			//結果を書き込み
			bw01.write(String.format("%03d\t%.06f\t%.06f\t%.06f\t%.06f\t%f\t%.03f\t%s",
					i, 
					n0.getLon(), n0.getLat(),
					n1.getLon(), n1.getLat(),
					route01.getCost(), 
					time01,
					TrajectoryUtils.formaLineStringWKT(route01.listNodes())));
			bw01.newLine();
			
			bw02.write(String.format("%03d\t%.06f\t%.06f\t%.06f\t%.06f\t%f\t%.03f\t%s",
					i, 
					n0.getLon(), n0.getLat(),
					n1.getLon(), n1.getLat(),
					route02.getCost(), 
					time02,
					TrajectoryUtils.formaLineStringWKT(route02.listNodes())));
			bw02.newLine();
			bw03.write(String.format("%03d\t%.06f\t%.06f\t%.06f\t%.06f\t%f\t%.03f\t%s",
					i, 
					n0.getLon(), n0.getLat(),
					n1.getLon(), n1.getLat(),
					route03.getCost(), 
					time03,
					TrajectoryUtils.formaLineStringWKT(route03.listNodes())));
			bw03.newLine();
			// Columns follow the header: all-road vs vehicle, all-road vs walk, vehicle vs walk.
			bw.write(String.format("%03d\t%f\t%f\t%f",
					i,
					score01_02,
					score01_03,
					score02_03));
			bw.newLine();
			con.close();
			System.out.println("done");
		}
		
		bw01.close();
		bw02.close();
		bw03.close();
		bw.close();
		DBCPLoader.closePgSQLConnection();
	}	
}
