/*
 * Reads SIM and line details from the TelephonyManager; getMcc and getMnc split the SIM operator
 * string after its third character.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NXTelephonyUtil {
	/**
	 * The SIM operator is the MCC (3 digits) followed by the MNC; empty without a SIM.
	 */
	public static String getMcc(Context context) {
		String operator = getSimOperator(context);
		return operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	public static String getMnc(Context context) {
		String operator = getSimOperator(context);
		// For operator "45005" the MCC is "450" and this gives "05"; an operator of three or fewer
		// characters gives an empty string.
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	public static String getPhoneNumber(Context context) {
		return getTelephonyManager(context).getLine1Number();
	}

	private static String getSimOperator(Context context) {
		String operator = getTelephonyManager(context).getSimOperator();
		return operator == null ? "" : operator;
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
