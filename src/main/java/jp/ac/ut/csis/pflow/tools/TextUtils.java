/*
 * Joins numeric arrays into delimited strings.
 */
package jp.ac.ut.csis.pflow.tools;

/**
 * 
 * 
 * テキスト処理に関するユーティリティクラス．
 * 
 *
 */
public class TextUtils {
	
	/**
	 * Puts the delimiter before every element, then cuts the first one off. {1,2,3} with ","
	 * becomes 1,2,3, and an empty array gives "".
	 */
	public static String toString(int[] array, String delim){
		StringBuffer buf = new StringBuffer();
		for(int d : array){
			buf.append(delim).append(d);
		}
		if ( buf.length() == 0 ) return "";
		return buf.substring(delim.length());
	}

	public static String toString(double[] array, String delim){
		StringBuffer buf = new StringBuffer();
		for(double d : array){
			buf.append(delim).append(d);
		}
		if ( buf.length() == 0 ) return "";
		return buf.substring(delim.length());
	}
	
}
