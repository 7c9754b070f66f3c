package com.letv.recorder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network type, carrier and availability, as reported with the statistics and logged on network
 * changes.
 */
public class NetworkUtils {

	/**
	 * "wifi", the mobile sub-type such as "LTE", another type's name, or "none" when not connected.
	 */
	public static String getNetType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that is known but not connected counts as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// A mobile network with an empty sub-type falls through to the type name, such as
		// "MOBILE".
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null
				&& info.getSubtypeName().length() > 0) {
			return info.getSubtypeName();
		}
		return info.getTypeName();
	}

	/**
	 * The name of the registered network operator, empty when there is none.
	 */
	public static String getNetCarrier(Context context) {
		// Reads the registered network operator, not the SIM's; the name is empty when none is
		// registered.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	public static boolean isNetAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		// Needs the ACCESS_NETWORK_STATE permission; getActiveNetworkInfo returns null when no
		// network is active.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
