/*
 * Defines a fixed colour per transport category, and implementations turn a transport code into
 * the integer colour written for each output point.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.awt.Color;

/**
 * Each constant parses a six-digit hex string as 0xRRGGBB, and Color(int) makes it fully opaque.
 */
public interface IPTColor {

	/** Color instances */
	public static final Color WALK = new Color(Integer.parseInt("FF0000", 16));
	public static final Color BICYCLE = new Color(Integer.parseInt("FFFF00", 16));
	public static final Color TWO_WHEEL_VEHICLE = new Color(Integer.parseInt("00FFFF", 16));
	public static final Color BUSINESS_VEHICLE = new Color(Integer.parseInt("FF00FF", 16));
	public static final Color PRIVATE_VEHICLE = new Color(Integer.parseInt("00FF00", 16));
	public static final Color RAILWAY = new Color(Integer.parseInt("0000FF", 16));
	public static final Color OTHERS = new Color(Integer.parseInt("0088FF", 16));
	public static final Color STAY = new Color(Integer.parseInt("A0A0A0", 16));
	public static final Color UNKNOWN = new Color(Integer.parseInt("000000", 16));
	
	/** Get color value */
	public int getColor(int transport);
}
