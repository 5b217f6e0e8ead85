package jp.ac.ut.csis.pflow.mapmatching;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;

import org.junit.Test;

/**
 * Map matching on src/test/resources/shapefile/roads.shp (described in ShapeNetworkLoaderTest).
 */
public class SimpleMapMatchingShapeTest {

	@Test
	public void runMatchingSnapsPointsOntoTheShapefileLinks() throws Exception {
		File roads = new File(getClass().getResource("/shapefile/roads.shp").toURI());
		SimpleMapMatching matching = new SimpleMapMatching(roads, 0.001);

		// the second point lies on link 1→4, whose road type 8 the default types leave out; the third
		// lies just above the bend of link 2→3
		List<LonLat> out = matching.runMatching(Arrays.asList(new LonLat(139.705, 35.7004), new LonLat(
				139.701, 35.699), new LonLat(139.715, 35.7031)));

		assertEquals(3, out.size());
		assertEquals(139.705, out.get(0).getLon(), 1e-7);
		assertEquals(35.700, out.get(0).getLat(), 1e-7);
		assertEquals(139.701, out.get(1).getLon(), 1e-7);
		assertEquals(35.700, out.get(1).getLat(), 1e-7);
		assertEquals(139.715, out.get(2).getLon(), 1e-7);
		assertEquals(35.703, out.get(2).getLat(), 1e-7);
	}
}
