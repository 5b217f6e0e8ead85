/*
 * Declares how a routing Network is loaded for one bounding box or a set of rectangles, with an
 * optional buffer, road-type filter, one-way handling and link geometry. The eight-argument box
 * form and the five-argument rectangle form carry every option; ANetworkLoader reduces the other
 * overloads to them.
 */
package jp.ac.ut.csis.pflow.routing.io;

import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.routing.res.Network;

public interface INetworkLoader {

    /**
     * Road type codes 1 through 7 and 9, built by createDrmRoadTypes. ShapeNetworkLoader falls
     * back to them when no road types are given.
     */
    public static final int[] DRM_ROAD_TYPES = createDrmRoadTypes();

    public static final double DEFAULT_BUF_SIZE = Mesh.LNG_WIDTH_MESH3.doubleValue();

    Network load(double minx, double miny, double maxx, double maxy);

    Network load(double rects[][]);

    Network load(double minx, double miny, double maxx, double maxy, boolean oneway);

    Network load(double rects[][], boolean oneway);

    Network load(double minx, double miny, double maxx, double maxy, double buf, boolean oneway);

    Network load(double rects[][], double buf, boolean oneway);

    Network load(double minx, double miny, double maxx, double maxy, double buf, int[] road_types, boolean oneway);

    Network load(double rects[][], double buf, int[] road_types, boolean oneway);

    Network load(double minx, double miny, double maxx, double maxy, boolean oneway, boolean needGeom);

    Network load(double rects[][], boolean oneway, boolean needGeom);

    Network load(double minx, double miny, double maxx, double maxy, double buf, int[] road_types, boolean oneway, boolean needGeom);

    Network load(double rects[][], double buf, int[] road_types, boolean oneway, boolean needGeom);

    static int[] createDrmRoadTypes() {
        int[] types = new int[8];
        types[0] = 1;
        types[1] = 2;
        types[2] = 3;
        types[3] = 4;
        types[4] = 5;
        types[5] = 6;
        types[6] = 7;
        types[7] = 9;
        return types;
    }

}
