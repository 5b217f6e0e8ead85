/*
 * Stands in for geotools' org.geotools.data.FeatureSource (geotools is served by no reachable
 * registry). Only the members the project calls.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

/**
 * Gives the features of one data store.
 */
public interface FeatureSource<T, F> {

	/**
	 * Reads all features. A missing or broken file surfaces as IOException.
	 */
	FeatureCollection<T, F> getFeatures() throws IOException;
}
