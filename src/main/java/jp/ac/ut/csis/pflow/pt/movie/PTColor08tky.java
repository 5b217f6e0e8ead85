/*
 * Maps transport codes of one survey's code list to IPTColor categories: 1 walk, 2 bicycle, 3-4
 * two-wheel, 5, 8, 9 and 10 business, 6-7 private, 11-12 railway, 13-15 others, 97 white, 99
 * UNKNOWN.
 */
package jp.ac.ut.csis.pflow.pt.movie;

import java.awt.Color;

public class PTColor08tky implements IPTColor {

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
				color = BUSINESS_VEHICLE;				
				break;				
			case 6:
				color = PRIVATE_VEHICLE;				
				break;
			case 7:
				color = PRIVATE_VEHICLE;				
				break;
			case 8:
				color = BUSINESS_VEHICLE;				
				break;
			case 9:
				color = BUSINESS_VEHICLE;				
				break;
			case 10:
				color = BUSINESS_VEHICLE;				
				break;
			case 11:
				color = RAILWAY;				
				break;
			case 12:
				color = RAILWAY;				
				break;
			case 13:
				color = OTHERS;				
				break;
			case 14:
				color = OTHERS;				
				break;
			case 15:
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

		// Codes outside the cases leave color null, so getRGB throws NullPointerException; the
		// mask removes the alpha byte, e.g. opaque white becomes 0xFFFFFF.
		return (0x00ffffff & color.getRGB());
	}

}
