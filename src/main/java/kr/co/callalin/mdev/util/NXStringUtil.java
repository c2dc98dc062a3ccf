/*
 * isNull treats both null and the empty string as missing; isNotNull is its opposite.
 */
package kr.co.callalin.mdev.util;

public class NXStringUtil {
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotNull(String value) {
		return !isNull(value);
	}
}
