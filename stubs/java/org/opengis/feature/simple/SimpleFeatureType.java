/*
 * Stands in for the opengis/geotools type org.opengis.feature.simple.SimpleFeatureType (geotools is
 * served by no reachable registry). The callers only name it as a type parameter, so it is empty.
 */
package org.opengis.feature.simple;

/**
 * The type of the features of one shapefile; used only as a type parameter here.
 */
public interface SimpleFeatureType {
}
