/*
 * Loads every shapefile in a test resource folder through GeometryChecker4Zone, keyed by the ZONE
 * field. It checks point lookups inside a plain square, in a hole, on an island inside the hole,
 * in each part of a two-part zone, and with the coordinates swapped. A copy of the folder with one
 * unreadable .shp gives no zone at all. assignTripODZone is checked to fill origin and destination
 * zones only where a trip has none.
 */
package jp.ac.ut.csis.pflow.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * src/test/resources/shapefile/zones (written by GDAL, UTF-8 .dbf, field ZONE):
 * zones_a.shp: "A1" square 139.70-139.72 x 35.60-35.62; "千代田" square 139.74-139.78 x 35.66-35.70
 * with a hole 139.75-139.77 x 35.67-35.69 and an island 139.755-139.765 x 35.675-35.685 in the
 * hole. zones_b.shp: "B" two squares 139.80-139.81 and 139.82-139.83 x 35.60-35.61.
 */
public class GeometryChecker4ZoneTest {

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File zoneDir() throws Exception {
		// getResource looks the folder up on the test classpath, and new File(URI) needs a file:
		// URI, so the resources must be plain files on disk.
		return new File(GeometryChecker4ZoneTest.class.getResource("/shapefile/zones").toURI());
	}

	@Test
	public void overlappingZoneOfEveryShapefileInTheFolder() throws Exception {
		GeometryChecker4Zone checker = new GeometryChecker4Zone(zoneDir(), "ZONE");

		assertEquals("A1", checker.getOverlappingZone(139.71, 35.61));
		assertEquals("千代田", checker.getOverlappingZone(139.745, 35.665));
		assertNull(checker.getOverlappingZone(139.752, 35.672)); // in the hole
		assertEquals("千代田", checker.getOverlappingZone(139.76, 35.68)); // island in the hole
		assertEquals("B", checker.getOverlappingZone(139.825, 35.605)); // second part
		assertNull(checker.getOverlappingZone(139.815, 35.605)); // between the parts
		// Arguments go longitude first, so the swapped pair lands in no polygon.
		assertNull(checker.getOverlappingZone(35.61, 139.71)); // lat/lon swapped
	}

	@Test
	public void unreadableShapefileLeavesNoZones() throws Exception {
		File dir = tmp.newFolder("zones");
		// Every good file is copied, so the only difference from the resource folder is the extra
		// lone.shp.
		for (File f : zoneDir().listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		// a .shp without its .dbf
		Files.copy(new File(zoneDir(), "zones_b.shp").toPath(), new File(dir, "lone.shp").toPath());

		GeometryChecker4Zone checker = new GeometryChecker4Zone(dir, "ZONE");

		// This point is in A1 in the resource folder, yet it finds nothing here: one bad file
		// leaves the whole checker without zones.
		assertNull(checker.getOverlappingZone(139.71, 35.61));
	}

	@Test
	public void assignTripODZoneFillsOnlyMissingZones() throws Exception {
		// The time is irrelevant to zone lookup, so epoch zero is used.
		Date t = new Date(0);
		Trip trip = new Trip(Arrays.asList(new STPoint(t, 139.71, 35.61), new STPoint(t, 139.80, 35.70),
				new STPoint(t, 139.805, 35.605)));
		// The origin zone "X" is already set, and it survives even though the first point lies in
		// A1. The destination (0, 0) is in no zone, so it stays null.
		Trip kept = new Trip("X", null, Arrays.asList(new STPoint(t, 139.71, 35.61), new STPoint(t, 0, 0)));
		// A trip with no points passes through and both of its zones stay null.
		Trip empty = new Trip();

		List<Trip> trips = new GeometryChecker4Zone(zoneDir(), "ZONE").assignTripODZone(Arrays.asList(trip,
				kept, empty));

		assertEquals("A1", trips.get(0).getOriginZone());
		// The middle point (139.80, 35.70) lies in no zone. The destination comes from the last
		// point, which is in B's first square.
		assertEquals("B", trips.get(0).getDestinationZone());
		assertEquals("X", trips.get(1).getOriginZone());
		assertNull(trips.get(1).getDestinationZone());
		assertNull(trips.get(2).getOriginZone());
		assertNull(trips.get(2).getDestinationZone());
	}
}
