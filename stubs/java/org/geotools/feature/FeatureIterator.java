/*
 * Stands in for geotools' org.geotools.feature.FeatureIterator (geotools is served by no reachable
 * registry). Only the members the project calls.
 */
package org.geotools.feature;

/**
 * Walks the features of a FeatureCollection once.
 */
public interface FeatureIterator<F> {

	boolean hasNext();

	/**
	 * @throws java.util.NoSuchElementException past the last feature
	 */
	F next();

	/**
	 * Releases what the iterator holds; the stand-in's features are already in memory.
	 */
	void close();
}
