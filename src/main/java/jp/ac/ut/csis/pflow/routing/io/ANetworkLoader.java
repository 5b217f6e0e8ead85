/*
 * Supplies the shorthand load overloads of INetworkLoader by filling in defaults and delegating,
 * so a subclass only has to implement the two full forms, one for a single box and one for a
 * rectangle array. A missing buffer becomes DEFAULT_BUF_SIZE, missing road types become null, and
 * a missing oneway or needGeom becomes false.
 */
package jp.ac.ut.csis.pflow.routing.io;

import jp.ac.ut.csis.pflow.routing.res.Network;

public abstract class ANetworkLoader implements INetworkLoader {

    @Override
    public Network load(double x0, double y0, double x1, double y1) {
        return load(x0, y0, x1, y1, false);
    }

    @Override
    public Network load(double[][] rects) {
        return load(rects, false);
    }

    @Override
    public Network load(double x0, double y0, double x1, double y1, boolean oneway) {
        return load(x0, y0, x1, y1, DEFAULT_BUF_SIZE, oneway);
    }

    @Override
    public Network load(double[][] rects, boolean oneway) {
        return load(rects, DEFAULT_BUF_SIZE, oneway);
    }

    @Override
    public Network load(double x0, double y0, double x1, double y1, double buf, boolean oneway) {
        return load(x0, y0, x1, y1, buf, null, oneway, false);
    }

    @Override
    public Network load(double[][] rects, double buf, boolean oneway) {
        return load(rects, buf, null, oneway, false);
    }

    @Override
    public Network load(double x0, double y0, double x1, double y1, double buf, int[] road_types, boolean oneway) {
        return load(x0, y0, x1, y1, buf, road_types, oneway, false);
    }

    @Override
    public Network load(double[][] rects, double buf, int[] road_types, boolean oneway) {
        return load(rects, buf, road_types, oneway, false);
    }

    /**
     * Unlike the shorter overloads, this one goes straight to the full form, so a caller can ask
     * for geometry without giving a buffer or road types.
     */
    @Override
    public Network load(double x0, double y0, double x1, double y1, boolean oneway, boolean needGeom) {
        return load(x0, y0, x1, y1, DEFAULT_BUF_SIZE, null, oneway, needGeom);
    }

    @Override
    public Network load(double[][] rects, boolean oneway, boolean needGeom) {
        return load(rects, DEFAULT_BUF_SIZE, null, oneway, needGeom);
    }

}
