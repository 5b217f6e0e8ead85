/*
 * Stands in for the opengis/geotools type org.opengis.feature.simple.SimpleFeature (geotools is
 * served by no reachable registry). Only the members the project calls.
 */
package org.opengis.feature.simple;

/**
 * One record of a shapefile: its shape and the row of the dBase table beside it.
 */
public interface SimpleFeature {

	/**
	 * The shape as a JTS geometry (Point, MultiPoint, LineString, MultiLineString, Polygon or
	 * MultiPolygon); null for a null shape.
	 */
	Object getDefaultGeometry();

	/**
	 * The value of the dBase field of that name (case-sensitive): C as a trimmed String, N/F with
	 * decimals as Double and without as Long, other types as String. null when the field is
	 * blank, not readable as its type, or missing.
	 */
	Object getAttribute(String name);
}
