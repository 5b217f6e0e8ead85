/*
 * Map-matches points onto a road network loaded through a PgNetworkLoader. runMatching(List) first
 * reduces the points to level-3 mesh boxes with generateMeshBounds. It loads one Network covering
 * those boxes with the margin, then snaps each point with the single-point runMatching from
 * AMapMatching, keeping input order. The overload that takes a Network skips loading and reuses
 * the network it is given.
 */
package jp.ac.ut.csis.pflow.mapmatching;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.routing.io.PgNetworkLoader;
import jp.ac.ut.csis.pflow.routing.res.Network;

public class PgMapMatching extends AMapMatching {

    /**
     * The default margin is the longitude width of one level-3 mesh cell; it is handed to the
     * loader together with the boxes.
     */
    public static final double DEFAULT_MARGIN = Mesh.LNG_WIDTH_MESH3.doubleValue();

    public static <T extends LonLat> double[][] generateMeshBounds(List<T> points) {
        return generateMeshBounds(points,3);
    }


    /**
     * Returns one {minX,minY,maxX,maxY} box per distinct meshLevel mesh cell that holds a point,
     * sorted by mesh code through the TreeMap. Repeated cells collapse, and empty input gives an
     * empty array.
     */
    public static <T extends LonLat> double[][] generateMeshBounds(List<T> points, int meshLevel) {
        Map<String,double[]> rects = new TreeMap<>();

        for( T point : points ) {
            Mesh             mesh     = new Mesh(meshLevel,point.getLon(),point.getLat());
            String           meshcode = mesh.getCode();
            Rectangle2D.Double rect   = mesh.getRect();

            // Every point in one cell yields the same rectangle, so only the first one per code is
            // stored and later points add nothing.
            if( !rects.containsKey(meshcode) ) rects.put(meshcode, new double[]{rect.getMinX(),rect.getMinY(),rect.getMaxX(),rect.getMaxY()});
        }

        double[][] out = new double[rects.size()][4]; int i = 0;
        for( double[] r : rects.values() ) out[i++] = r;

        return out;
    }

    private double        _margin;
    private PgNetworkLoader _loader;

    public PgMapMatching(PgNetworkLoader loader) {
        this(loader,DEFAULT_MARGIN);
    }


    public PgMapMatching(PgNetworkLoader loader, double margin){
        _loader = loader;
        _margin = margin;
    }


    @Override
    public <T extends LonLat> List<LonLat> runMatching(Network network, List<T> points) {
        List<LonLat> result   = new ArrayList<>();

        for( T point : points ) {
            // One foot is added per point, so result index i matches input index i.
            LonLat         foot = runMatching(network,point);
            result.add(foot);
        }

        return result;
    }


    public <T extends LonLat> List<LonLat> runMatching(List<T> points) {
        List<LonLat> result = new ArrayList<>(points.size());
        double[][]    bounds   = generateMeshBounds(points,3);
        // A single load covers every point, so the loop below makes no further loader calls.
        Network    network  = _loader.load(bounds,_margin,null,true,true);

        for( T point : points ) {
            LonLat foot = runMatching(network,point);
            result.add(foot);
        }

        return result;
    }
}
