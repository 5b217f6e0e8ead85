/*
 * Maps transport codes of one survey's code list to IPTColor categories: 1 walk, 2 bicycle, 3-4
 * two-wheel, 5 and 8 private, 6, 7 and 9 business, 10-11 railway, 12-14 others, 97 white, 99
 * UNKNOWN.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.awt.Color;

public class PTColor07knz implements IPTColor {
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
			color = TWO_WHEEL_VEHICLE;				
			break;
		case 4:
			color = TWO_WHEEL_VEHICLE;				
			break;				
		case 5:
			color = PRIVATE_VEHICLE;				
			break;				
		case 6:
			color = BUSINESS_VEHICLE;				
			break;
		case 7:
			color = BUSINESS_VEHICLE;				
			break;
		case 8:
			color = PRIVATE_VEHICLE;				
			break;
		case 9:
			color = BUSINESS_VEHICLE;				
			break;
		case 10:
			color = RAILWAY;				
			break;
		case 11:
			color = RAILWAY;
			break;
		case 12:
			color = OTHERS;
			break;
		case 13:
			color = OTHERS;				
			break;
		case 14:
			color = OTHERS;				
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

		// Unlisted codes leave color null, so getRGB throws NullPointerException; the mask strips
		// alpha, leaving 24-bit RGB.
		return (0x00ffffff & color.getRGB());
	}

}
