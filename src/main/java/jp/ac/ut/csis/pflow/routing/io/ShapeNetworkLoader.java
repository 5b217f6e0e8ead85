/*
 * Builds a routing Network from a road shapefile read with GeoTools, keeping each feature whose
 * line meets a buffered rectangle and whose road type is allowed. All filtering happens in Java:
 * every feature is read and tested against JTS polygons built before the loop. Each kept line
 * becomes a Link between Nodes at its endpoints. When needGeom is set, the JTS line is converted
 * to the PostGIS type that a Link stores.
 */
package jp.ac.ut.csis.pflow.routing.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.ac.ut.csis.pflow.routing.res.Link;
import jp.ac.ut.csis.pflow.routing.res.Network;
import jp.ac.ut.csis.pflow.routing.res.Node;

import org.apache.commons.lang.ArrayUtils;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class ShapeNetworkLoader extends ANetworkLoader {

    private File _shapefile;

    public ShapeNetworkLoader(final File shapefile) {
        _shapefile = shapefile;
    }

    @Override
    public Network load(final double x0, final double y0, final double x1, final double y1, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        final double[][] rects = { { x0, y0, x1, y1 } };
        return load(rects, buf, road_types, oneway, needGeom);
    }

    @Override
    public Network load(final double[][] rects, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        return load(_shapefile, rects, buf, road_types, oneway, needGeom);
    }

    public Network load(final File shapefile, final double x0, final double y0, final double x1, final double y1, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        final double[][] rects = { { x0, y0, x1, y1 } };
        return load(shapefile, rects, buf, road_types, oneway, needGeom);
    }

    /**
     * Returns null when the file is null or missing, or when reading it raises an IOException.
     * rects must be non-null, and each entry needs at least four values.
     */
    public Network load(final File shapefile, final double[][] rects, final double buf, final int[] road_types, final boolean oneway, final boolean needGeom) {
        if (shapefile == null || !shapefile.exists()) {
            return null;
        }

        // A null road_types falls back to DRM_ROAD_TYPES. An empty array matches no type and so
        // yields an empty network.
        final int[] roads = (road_types == null ? DRM_ROAD_TYPES : road_types);

        final GeometryFactory factory = new GeometryFactory();
        final Polygon[] bboxes = new Polygon[rects.length];
        int i = 0;
        for (final double[] rect : rects) {
            // Each rectangle grows by buf on every side into an axis-aligned box, and its corners
            // may come in either order. For example, {139,35,140,36} with buf 0.01 gives lon
            // 138.99..140.01 and lat 34.99..36.01.
            final double min_lon = Math.min(rect[0], rect[2]) - buf;
            final double max_lon = Math.max(rect[0], rect[2]) + buf;
            final double min_lat = Math.min(rect[1], rect[3]) - buf;
            final double max_lat = Math.max(rect[1], rect[3]) + buf;
            // The ring repeats its first coordinate at the end because a JTS polygon shell must be
            // closed.
            final Coordinate[] array = { new Coordinate(min_lon, min_lat), new Coordinate(max_lon, min_lat), new Coordinate(max_lon, max_lat), new Coordinate(min_lon, max_lat), new Coordinate(min_lon, min_lat) };
            bboxes[i++] = factory.createPolygon(array);
        }

        // The Network is built with oneway only; needGeom is applied to each link below.
        final Network network = new Network(oneway);
        ShapefileDataStore sfds = null;
        FeatureIterator<SimpleFeature> itr = null;
        try {
            sfds = new ShapefileDataStore(shapefile.toURI().toURL());
            final FeatureSource<SimpleFeatureType, SimpleFeature> source = sfds.getFeatureSource();
            final FeatureCollection<SimpleFeatureType, SimpleFeature> col = source.getFeatures();
            itr = col.features();
            while (itr.hasNext()) {
                final SimpleFeature sf = itr.next();

                // Shapefile links carry no id, so every Link here gets a null id.
                final String id = null;
                final String src = String.valueOf(sf.getAttribute("SOURCE"));
                final String tgt = String.valueOf(sf.getAttribute("TARGET"));
                // LENGTH must be stored as a Double and ROAD_TYPE as a Long, or these casts throw
                // ClassCastException.
                final double cst = Double.class.cast(sf.getAttribute("LENGTH"));
                final int typ = Long.class.cast(sf.getAttribute("ROAD_TYPE")).intValue();
                final Geometry geom = Geometry.class.cast(sf.getDefaultGeometry());

                LineString line = null;
                if (geom instanceof LineString) {
                    line = LineString.class.cast(geom);
                } else if (geom instanceof MultiLineString) {
                    // Only the first part of a MultiLineString is kept.
                    line = LineString.class.cast(MultiLineString.class.cast(geom).getGeometryN(0));
                }

                // A feature is kept when its line touches a buffered box and its road type is allowed.
                if (overlaps(bboxes, line) && ArrayUtils.contains(roads, typ)) {
                    // Endpoints set node positions only for ids not already in the network, so the
                    // first feature that names a node fixes its coordinates.
                    final Point p0 = line.getPointN(0);
                    final Point p1 = line.getPointN(line.getNumPoints() - 1);

                    final Node n0 = (network.hasNode(src) ? network.getNode(src) : new Node(src, p0.getX(), p0.getY()));
                    final Node n1 = (network.hasNode(tgt) ? network.getNode(tgt) : new Node(tgt, p1.getX(), p1.getY()));

                    final Link link = (needGeom ? new Link(id, n0, n1, cst, oneway, toPostgis(line)) : new Link(id, n0, n1, cst, oneway));
                    network.addNode(n0);
                    network.addNode(n1);
                    network.addLink(link);
                }
            }

        } catch (MalformedURLException exp) {
            exp.printStackTrace();
            return null;
        } catch (IOException exp) {
            exp.printStackTrace();
            return null;
        } finally {
            // The iterator and data store are released on every path, including the early returns
            // from the catch blocks.
            if (itr != null) itr.close();
            if (sfds != null) sfds.dispose();
        }
        return network;
    }

    // the feature's line as the PostGIS LineString a Link keeps, point by point
    private static org.postgis.LineString toPostgis(final LineString line) {
        // Copies only the x and y of each coordinate, so any z value is dropped.
        final org.postgis.Point[] points = new org.postgis.Point[line.getNumPoints()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new org.postgis.Point(line.getCoordinateN(i).x, line.getCoordinateN(i).y);
        }
        return new org.postgis.LineString(points);
    }

    // true if the line touches any of the (buffered) bounding boxes
    private boolean overlaps(final Polygon[] bboxes, final LineString line) {
        // With an empty array the loop never runs and false is returned, so no feature is kept.
        for (final Polygon bbox : bboxes) {
            if (bbox.intersects(line)) {
                return true;
            }
        }
        return false;
    }

}
