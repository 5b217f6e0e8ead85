/*
 * Colours records from a 22-code transport list and also offers colour scales by age code, stay
 * state, speed and distance, each returned as 24-bit RGB with alpha masked off. getColor uses the
 * IPTColor categories: 1 walk, 2-5 bicycle, 6-7 two-wheel, 8, 9, 13 and 22 private, 10-12 and
 * 14-16 business, 17-18 railway, 19-21 others, 97 white, 99 UNKNOWN.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.awt.Color;

public class PTColor11chu implements IPTColor {

	@Override
	public int getColor(int transport) {
		Color color  = null;
		switch(transport) {
			case 1:
				color = WALK;				
				break;
			case 2:
				color = BICYCLE;				
				break;				
			case 3:
				color = BICYCLE;				
				break;
			case 4:
				color = BICYCLE;				
				break;				
			case 5:
				color = BICYCLE;				
				break;				
			case 6:
				color = TWO_WHEEL_VEHICLE;				
				break;
			case 7:
				color = TWO_WHEEL_VEHICLE;				
				break;
			case 8:
				color = PRIVATE_VEHICLE;				
				break;
			case 9:
				color = PRIVATE_VEHICLE;				
				break;
				
			case 10:
				color = BUSINESS_VEHICLE;				
				break;
			case 11:
				color = BUSINESS_VEHICLE;				
				break;
			case 12:
				color = BUSINESS_VEHICLE;				
				break;
			case 13:
				color = PRIVATE_VEHICLE;				
				break;
			case 14:
				color = BUSINESS_VEHICLE;				
				break;
			case 15:
				color = BUSINESS_VEHICLE;				
				break;
			case 16:
				color = BUSINESS_VEHICLE;				
				break;
				
			case 17:
				color = RAILWAY;				
				break;
			case 18:
				color = RAILWAY;
				break;
			case 19:
				color = OTHERS;
				break;
			case 20:
				color = OTHERS;				
				break;
			case 21:
				color = OTHERS;				
				break;				
			case 22:
				color = PRIVATE_VEHICLE;				
				break;								
			
			case 97:
				// 停滞
				color = Color.WHITE;				
				break;
			case 99:
				// 不明・無回答
				color = UNKNOWN;
				break;
		}

		// Codes outside the cases leave color null, so getRGB throws NullPointerException.
		return (0x00ffffff & color.getRGB());
	}

	/**
	 * Codes 0-2 are cyan, 3-4 blue, 5-12 green and 13-14 red; any other code, negative included,
	 * falls to pink.
	 */
	public int getAgeColor(int agecode) {
		Color color = null;
		switch(agecode) {
		case 0:
		case 1:
		case 2:
			color = Color.CYAN;
			break;
		case 3:
		case 4:
			color = Color.BLUE;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			color = Color.GREEN;
			break;
		case 13:
		case 14:
			color = Color.RED;
			break;
		default:
			color  = Color.PINK;
			break;
		}
		return (0x00ffffff & color.getRGB());
	}

	/**
	 * Code 97 is blue, every other code cyan.
	 */
	public int getStateColor(int transport) {
		Color color = null;
		if (transport == 97) {
			color = Color.BLUE;
		} else {
			color =  Color.CYAN;
		}
		return (0x00ffffff & color.getRGB());
	}

	public int getSpeedColor(double speed_ms) {
		float ms = 27.777779f;
		// 27.777779 m/s is 100 km/h, so the hue runs from blue at 2/3 when at rest to red at 1.0
		// at that speed; 13.89 m/s gives 5/6. Faster speeds switch to hue 1/6 at half brightness.
		float hue = 2.0f/3.0f + (float)(speed_ms/ms)/3.0f;
		float bri = 1f;
		if (hue > 1.0f) {
			hue = 1.0f/6.0f;
			bri = 0.5f;
		}
		Color color = Color.getHSBColor(hue, 1.0f, bri);
		return (0x00ffffff & color.getRGB());
	}

	public int getDistantColor(double distance) {
		// The hue climbs from 2/3 at distance 0 to 1.0 at 50000, e.g. 25000 gives 5/6, and is
		// capped at 1.0 beyond.
		float hue = 2.0f/3.0f + (float)(distance/50000)/3.0f;
		if (hue > 1.0f) {
			hue = 1.0f;
		}
		Color color = Color.getHSBColor(hue, 1.0f, 1f);
		return (0x00ffffff & color.getRGB());
	}
}
