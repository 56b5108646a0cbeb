package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers: toasts, time and number formats, device and network facts, versions.
 */
public class Lib {

	private static final String TAG = "ZonePlayer";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void toaster(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toaster(Context context, String message) {
		toaster(context, message, Toast.LENGTH_SHORT);
	}

	public static void toaster(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	/** A position in ms as "h:mm:ss", or "m:ss" under an hour; negative values get a "-". */
	public static String millisToString(long millis) {
		String sign = millis < 0 ? "-" : "";
		long seconds = Math.abs(millis) / 1000;
		long hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, (seconds / 60) % 60, seconds % 60);
		return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
	}

	/** A position in ms as "mm:ss", the minutes running past 59; negative values get a "-". */
	public static String millisToStringWithoutHour(long millis) {
		String sign = millis < 0 ? "-" : "";
		long seconds = Math.abs(millis) / 1000;
		return String.format(Locale.US, "%s%02d:%02d", sign, seconds / 60, seconds % 60);
	}

	/** The value rounded to two decimals. */
	public static float formatFloat(float value) {
		return Math.round(value * 100f) / 100f;
	}

	/** A play rate with one decimal, e.g. "1.2" (always with a dot, so Float.parseFloat reads it). */
	public static String formatRateString(float rate) {
		return String.format(Locale.US, "%.1f", rate);
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Whether the device shows an on-screen navigation bar (no hardware back key). */
	public static boolean hasNavBar() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0)
			return res.getBoolean(id);
		return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	/** Whether a running process's name starts with processName. */
	public static boolean isRunningProcess(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null || StringUtil.isBlank(processName))
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (StringUtil.startsWith(process.processName, processName))
				return true;
		}
		return false;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getModelName() {
		return Build.MODEL;
	}

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Whether this app's version is lower than reqVersion. Versions are compared part by part
	 * as numbers ("1.10" is above "1.9"); a missing part counts as 0. A blank reqVersion
	 * requires nothing.
	 */
	public static boolean isLowerReqVersion(Context context, String reqVersion) {
		if (StringUtil.isBlank(reqVersion))
			return false;
		String[] app = getAppVersionName(context).trim().split("\\.");
		String[] req = reqVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(app.length, req.length); i++) {
			long a = versionPart(app, i);
			long r = versionPart(req, i);
			if (a != r)
				return a < r;
		}
		return false;
	}

	private static long versionPart(String[] parts, int i) {
		if (i >= parts.length)
			return 0;
		String digits = parts[i].replaceAll("[^0-9].*$", "");
		try {
			return digits.isEmpty() ? 0 : Long.parseLong(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The names of the query parameters of uri; empty for no uri or one without a query. */
	public static Set<String> getQueryParameterNames(Uri uri) {
		if (uri == null || uri.isOpaque())
			return Collections.emptySet();
		return uri.getQueryParameterNames();
	}

	/**
	 * False on an emulator or other virtual device, on which the app does not run; true on a
	 * real device.
	 */
	public static boolean checkVirtual() {
		String fingerprint = String.valueOf(Build.FINGERPRINT);
		String model = String.valueOf(Build.MODEL);
		String hardware = String.valueOf(Build.HARDWARE);
		String product = String.valueOf(Build.PRODUCT);
		boolean virtual = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
				|| fingerprint.contains("emulator")
				|| model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")
				|| String.valueOf(Build.MANUFACTURER).contains("Genymotion")
				|| (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
				|| hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox")
				|| product.equals("google_sdk") || product.equals("sdk") || product.startsWith("sdk_")
				|| product.contains("emulator") || product.contains("simulator");
		return !virtual;
	}

	/**
	 * The admin code of this device: the first 8 hex digits (upper case) of the SHA-256 of
	 * "androidId:adminCode".
	 */
	public static String getAdminCode(String androidId, String adminCode) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest((androidId + ":" + adminCode).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++)
				sb.append(String.format(Locale.US, "%02X", hash[i]));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
