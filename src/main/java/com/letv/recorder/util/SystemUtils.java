/*
 * Caches the package name, version code and device id from the Context given to setContext, and
 * reads everything else straight from android.os.Build. Until setContext runs, getPackageName
 * returns an empty string and getAPPVersion returns 0.
 */
package com.letv.recorder.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

public class SystemUtils {
	private static String phoneId = "", deviceId = "";
	private static int versionCode;
	private static String packageName = "";
	public static void setContext(Context context) {
		packageName = context.getPackageName();
		try {
			// If the package lookup fails, versionCode keeps its previous value, which is 0 on
			// first use.
			versionCode = context.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;
		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
	}

	public static String getPhoneType() {
		return android.os.Build.MODEL;
	}

	public static String getSystemSDK() {
		return android.os.Build.VERSION.SDK;
	}

	public static int getAPPVersion() {
		return versionCode;
	}

	public static String getPhoneName() {
		return android.os.Build.MANUFACTURER;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getSDKVersion() {
		return "2.1.1";
	}

	public static String getPhoneID() {

		// Rebuilt on each call by joining the device id and the serial number.
		phoneId = deviceId + Build.SERIAL;

		return phoneId;
	}

	public static String getCPUType() {
		StringBuilder sb = new StringBuilder();
		// On API 21 and above the supported ABIs are joined with commas and the trailing comma is
		// removed; older devices report CPU_ABI and CPU_ABI2, such as armeabi-v7a,armeabi.
		if (Build.VERSION.SDK_INT >= 21) {
			for (String arch : Build.SUPPORTED_ABIS) {
				sb.append(arch+",");
			}
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append(Build.CPU_ABI+","+Build.CPU_ABI2);
		}
		return sb.toString();
	}
	
	public static String getCPUTypeOne(){
		return Build.CPU_ABI;
	}

}
