/*
 * Stands in for geotools' org.geotools.feature.FeatureCollection (geotools is served by no
 * reachable registry). Only the members the project calls.
 */
package org.geotools.feature;

/**
 * Features already read into memory.
 */
public interface FeatureCollection<T, F> {

	/**
	 * A new iterator over the features in file order.
	 */
	FeatureIterator<F> features();
}
