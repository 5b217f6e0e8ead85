/*
 * Part of the stand-in for geotools' shapefile reading (geotools is served by no reachable
 * registry): reads the shapes of an ESRI shapefile main file (.shp) as JTS geometries.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

/**
 * The .shp holds a 100-byte header (file code 9994, big-endian), then records: an 8-byte
 * big-endian header (record number, content length in 16-bit words) and the content in
 * little-endian (shape type, then the shape). Only x and y are read; the z and m values of the Z
 * and M types are skipped.
 */
final class ShpReader {

	private static final int FILE_CODE = 9994;
	private static final int HEADER_LENGTH = 100;

	private static final int NULL_SHAPE = 0;
	private static final int POINT = 1;
	private static final int POLYLINE = 3;
	private static final int POLYGON = 5;
	private static final int POINT_Z = 11;
	private static final int POLYLINE_Z = 13;
	private static final int POLYGON_Z = 15;
	private static final int POINT_M = 21;
	private static final int POLYLINE_M = 23;
	private static final int POLYGON_M = 25;

	private ShpReader() {
	}

	/**
	 * The shapes in record order; a null shape gives null.
	 */
	static List<Geometry> read(byte[] data, GeometryFactory factory) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
		if (data.length < HEADER_LENGTH || buf.getInt(0) != FILE_CODE) {
			throw new IOException("not a shapefile");
		}
		List<Geometry> shapes = new ArrayList<Geometry>();
		try {
			for (int pos = HEADER_LENGTH; pos < data.length;) {
				int length = buf.getInt(pos + 4) * 2;
				ByteBuffer content = ByteBuffer.wrap(data, pos + 8, length).slice();
				shapes.add(readShape(content.order(ByteOrder.LITTLE_ENDIAN), factory));
				pos += 8 + length;
			}
		} catch (RuntimeException exp) {
			// a record cut short, an index out of range, a ring or line with too few points
			throw new IOException("broken shapefile record " + (shapes.size() + 1), exp);
		}
		return shapes;
	}

	private static Geometry readShape(ByteBuffer rec, GeometryFactory factory) throws IOException {
		int type = rec.getInt();
		switch (type) {
		case NULL_SHAPE:
			return null;
		case POINT:
		case POINT_Z:
		case POINT_M:
			return factory.createPoint(new Coordinate(rec.getDouble(), rec.getDouble()));
		case POLYLINE:
		case POLYLINE_Z:
		case POLYLINE_M:
			return toLines(readParts(rec), factory);
		case POLYGON:
		case POLYGON_Z:
		case POLYGON_M:
			return toPolygons(readParts(rec), factory);
		default:
			throw new IOException("unsupported shape type " + type);
		}
	}

	private static Coordinate[] readPoints(ByteBuffer rec, int numPoints) {
		if (numPoints < 0 || numPoints > rec.remaining() / 16) {
			throw new BufferUnderflowException();
		}
		Coordinate[] points = new Coordinate[numPoints];
		for (int i = 0; i < numPoints; i++) {
			points[i] = new Coordinate(rec.getDouble(), rec.getDouble());
		}
		return points;
	}

	/**
	 * Bounding box, number of parts, number of points, the start index of each part, the points.
	 */
	private static List<Coordinate[]> readParts(ByteBuffer rec) {
		rec.position(rec.position() + 32);
		int numParts = rec.getInt();
		int numPoints = rec.getInt();
		if (numParts < 0 || numParts > rec.remaining() / 4) {
			throw new BufferUnderflowException();
		}
		int[] starts = new int[numParts + 1];
		for (int i = 0; i < numParts; i++) {
			starts[i] = rec.getInt();
		}
		starts[numParts] = numPoints;
		Coordinate[] points = readPoints(rec, numPoints);
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>(numParts);
		for (int i = 0; i < numParts; i++) {
			parts.add(Arrays.copyOfRange(points, starts[i], starts[i + 1]));
		}
		return parts;
	}

	/**
	 * One part gives a LineString, several a MultiLineString.
	 */
	private static Geometry toLines(List<Coordinate[]> parts, GeometryFactory factory) {
		if (parts.size() == 1) {
			return factory.createLineString(parts.get(0));
		}
		LineString[] lines = new LineString[parts.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = factory.createLineString(parts.get(i));
		}
		return factory.createMultiLineString(lines);
	}

	/**
	 * Clockwise rings are shells, counter-clockwise rings holes (x east, y north). Each hole goes
	 * to the smallest shell that covers it; a hole that no shell covers is taken as a shell. One
	 * shell gives a Polygon, several a MultiPolygon.
	 */
	private static Geometry toPolygons(List<Coordinate[]> parts, GeometryFactory factory) {
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<LinearRing> holes = new ArrayList<LinearRing>();
		for (Coordinate[] part : parts) {
			Coordinate[] ring = part;
			if (ring.length > 0 && !ring[0].equals2D(ring[ring.length - 1])) {
				ring = Arrays.copyOf(part, part.length + 1);
				ring[part.length] = new Coordinate(part[0]);
			}
			(CGAlgorithms.isCCW(ring) ? holes : shells).add(factory.createLinearRing(ring));
		}

		int numShells = shells.size();
		List<List<LinearRing>> holesOf = new ArrayList<List<LinearRing>>();
		Polygon[] outlines = new Polygon[numShells];
		for (int i = 0; i < numShells; i++) {
			holesOf.add(new ArrayList<LinearRing>());
			outlines[i] = factory.createPolygon(shells.get(i), null);
		}
		for (LinearRing hole : holes) {
			int owner = -1;
			for (int i = 0; i < numShells; i++) {
				if (outlines[i].getEnvelopeInternal().covers(hole.getEnvelopeInternal())
						&& outlines[i].covers(hole)
						&& (owner < 0 || outlines[i].getArea() < outlines[owner].getArea())) {
					owner = i;
				}
			}
			if (owner < 0) {
				shells.add(hole);
				holesOf.add(new ArrayList<LinearRing>());
			} else {
				holesOf.get(owner).add(hole);
			}
		}

		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			List<LinearRing> inner = holesOf.get(i);
			polygons[i] = factory.createPolygon(shells.get(i),
					inner.toArray(new LinearRing[inner.size()]));
		}
		return polygons.length == 1 ? polygons[0] : factory.createMultiPolygon(polygons);
	}
}
