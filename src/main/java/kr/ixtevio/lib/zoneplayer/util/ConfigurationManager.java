/*
 * Keeps the player and app settings as single values in the package's default SharedPreferences,
 * each under a fixed string key. Every setter opens an editor, puts one value and applies it, and
 * every getter reads the same key with its own default, so a setting read before it is first
 * written gets that default. The methods are static and share no state beyond the preferences
 * file, so they can be called in any order from any Context of the app.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player and app settings, kept in the default shared preferences. Each getter gives the
 * default below until the setting is written.
 */
public class ConfigurationManager {

	/**
	 * The stored names of the settings: values saved by earlier runs are found only under these
	 * exact strings, so renaming one makes its getter fall back to its default. Each key also
	 * keeps one type (int, long, float or boolean); reading a key stored as another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	private static final String KEY_DECODER_MODE = "decoder-mode";
	private static final String KEY_FAST_SEEK_TIME = "fast-seek-time";
	private static final String KEY_ROTATION = "rotation";
	private static final String KEY_PAUSE_PROGRESS = "pause-progress";
	private static final String KEY_PLAY_END_ALERT = "play-end-alert";
	private static final String KEY_USE_SUBTITLES = "use-subtitles";
	private static final String KEY_SUBTITLES_TRACK = "subtitles-track";
	private static final String KEY_ALLOW_CAPTURE = "allow-capture";
	private static final String KEY_ALLOW_MIRACAST = "allow-miracast";
	private static final String KEY_ALLOW_DATA_NETWORK = "allow-data-network";
	private static final String KEY_ALLOW_RATE_4X = "allow-rate-4x";
	private static final String KEY_ALLOW_NON_DRM_AUTH = "allow-non-drm-auth";
	private static final String KEY_HEADSET_DETECT = "headset-detect";
	private static final String KEY_RESTORE_HARDWARE_SETTINGS = "restore-hardware-settings";
	private static final String KEY_DEBUG = "debug";
	private static final String KEY_WINDOW_PLAYER = "window-player";
	private static final String KEY_PLAYER_BRIGHTNESS = "player-brightness";
	private static final String KEY_PLAY_RATE = "play-rate";
	private static final String KEY_IS_ADMIN = "is-admin";
	private static final String KEY_USE_DOWNLOAD_NOTIFICATION = "use-download-notification";
	private static final String KEY_USE_EXT_SDCARD = "use-ext-sdcard";
	private static final String KEY_SCREEN_OFF_PLAY = "screen-off-play";
	private static final String KEY_HOME_KEY_CLOSE = "home-key-close";

	/** 0 = Android MediaPlayer, 1 = ExoPlayer (decoder_option). */
	private static final int DEFAULT_DECODER_MODE = 1;
	/** Seconds skipped by one forward/rewind step; the settings allow 5 to 60. */
	private static final int DEFAULT_FAST_SEEK_TIME = 10;

	/**
	 * Resolves the package's default preferences file on every call, so an Activity or a Service
	 * of the app reaches the same values.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * apply() updates the in-memory values at once and writes the file in the background, so a
	 * getter called right after sees the new value even before the write ends; no result of the
	 * write is returned.
	 */
	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The same one-value apply() write as putBoolean, used for the int settings (decoder mode,
	 * seek time, rotation).
	 */
	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void setDecoderMode(Context context, int mode) {
		putInt(context, KEY_DECODER_MODE, mode);
	}

	/**
	 * Gives 1 until setDecoderMode stores another mode; the value is not checked, so any stored
	 * int comes back as it is.
	 */
	public static int getDecoderMode(Context context) {
		return prefs(context).getInt(KEY_DECODER_MODE, DEFAULT_DECODER_MODE);
	}

	public static void setFastSeekTime(Context context, int seconds) {
		putInt(context, KEY_FAST_SEEK_TIME, seconds);
	}

	/**
	 * Gives 10 until a value is set; no bound is applied here, so setFastSeekTime stores any int
	 * unchanged, for example 0 or 120.
	 */
	public static int getFastSeekTime(Context context) {
		return prefs(context).getInt(KEY_FAST_SEEK_TIME, DEFAULT_FAST_SEEK_TIME);
	}

	/** 0 = follow the device, 1 = landscape, 2 = portrait (rotation_option). */
	public static void setRotation(Context context, int rotation) {
		putInt(context, KEY_ROTATION, rotation);
	}

	public static int getRotation(Context context) {
		return prefs(context).getInt(KEY_ROTATION, 0);
	}

	/**
	 * Stored as a long, the only long setting, so this key must be read with getLong, as
	 * getPauseProgress does.
	 */
	public static void setPauseProgress(Context context, long progress) {
		prefs(context).edit().putLong(KEY_PAUSE_PROGRESS, progress).apply();
	}

	/**
	 * 0 until a progress is saved.
	 */
	public static long getPauseProgress(Context context) {
		return prefs(context).getLong(KEY_PAUSE_PROGRESS, 0);
	}

	public static void setPlayEndAlert(Context context, boolean on) {
		putBoolean(context, KEY_PLAY_END_ALERT, on);
	}

	/**
	 * Defaults to true, as do use-subtitles, headset-detect, restore-hardware-settings and
	 * use-download-notification; every other boolean here defaults to false.
	 */
	public static boolean getPlayEndAlert(Context context) {
		return prefs(context).getBoolean(KEY_PLAY_END_ALERT, true);
	}

	public static void setUseSubtitles(Context context, boolean on) {
		putBoolean(context, KEY_USE_SUBTITLES, on);
	}

	public static boolean getUseSubtitles(Context context) {
		return prefs(context).getBoolean(KEY_USE_SUBTITLES, true);
	}

	/** On: subtitles go through the subtitles2 track engine; off: through the SMI track. */
	public static void setSubtitlesTrack(Context context, boolean on) {
		putBoolean(context, KEY_SUBTITLES_TRACK, on);
	}

	/**
	 * false by default, so without a stored value the SMI track is used.
	 */
	public static boolean getSubtitlesTrack(Context context) {
		return prefs(context).getBoolean(KEY_SUBTITLES_TRACK, false);
	}

	public static void setAllowCapture(Context context, boolean on) {
		putBoolean(context, KEY_ALLOW_CAPTURE, on);
	}

	public static boolean getAllowCapture(Context context) {
		return prefs(context).getBoolean(KEY_ALLOW_CAPTURE, false);
	}

	public static void setAllowMiracast(Context context, boolean on) {
		putBoolean(context, KEY_ALLOW_MIRACAST, on);
	}

	public static boolean getAllowMiracast(Context context) {
		return prefs(context).getBoolean(KEY_ALLOW_MIRACAST, false);
	}

	public static void setAllowDataNetwork(Context context, boolean on) {
		putBoolean(context, KEY_ALLOW_DATA_NETWORK, on);
	}

	public static boolean getAllowDataNetwork(Context context) {
		return prefs(context).getBoolean(KEY_ALLOW_DATA_NETWORK, false);
	}

	public static void setAllowRate4x(Context context, boolean on) {
		putBoolean(context, KEY_ALLOW_RATE_4X, on);
	}

	public static boolean getAllowRate4x(Context context) {
		return prefs(context).getBoolean(KEY_ALLOW_RATE_4X, false);
	}

	public static void setAllowNonDRMAuth(Context context, boolean on) {
		putBoolean(context, KEY_ALLOW_NON_DRM_AUTH, on);
	}

	public static boolean getAllowNonDRMAuth(Context context) {
		return prefs(context).getBoolean(KEY_ALLOW_NON_DRM_AUTH, false);
	}

	/**
	 * This class writes nothing under this key, so the getter gives true until some value is
	 * stored under "headset-detect"; getRestoreHardwareSettings below works the same way with its
	 * own key.
	 */
	public static boolean getHeadsetDetect(Context context) {
		return prefs(context).getBoolean(KEY_HEADSET_DETECT, true);
	}

	public static boolean getRestoreHardwareSettings(Context context) {
		return prefs(context).getBoolean(KEY_RESTORE_HARDWARE_SETTINGS, true);
	}

	public static void setDebug(Context context, boolean on) {
		putBoolean(context, KEY_DEBUG, on);
	}

	public static boolean getDebug(Context context) {
		return prefs(context).getBoolean(KEY_DEBUG, false);
	}

	public static void setWindowPlayer(Context context, boolean on) {
		putBoolean(context, KEY_WINDOW_PLAYER, on);
	}

	public static boolean getWindowPlayer(Context context) {
		return prefs(context).getBoolean(KEY_WINDOW_PLAYER, false);
	}

	public static void setPlayerBrightness(Context context, float brightness) {
		prefs(context).edit().putFloat(KEY_PLAYER_BRIGHTNESS, brightness).apply();
	}

	/** The saved brightness, or defaultBrightness when none was saved. */
	public static float getPlayerBrightness(Context context, float defaultBrightness) {
		// The caller picks the fallback, so an unsaved brightness reads as whatever is passed:
		// getPlayerBrightness(context, 0.5f) gives 0.5 until setPlayerBrightness stores a value.
		return prefs(context).getFloat(KEY_PLAYER_BRIGHTNESS, defaultBrightness);
	}

	public static void setPlayRate(Context context, float rate) {
		prefs(context).edit().putFloat(KEY_PLAY_RATE, rate).apply();
	}

	/**
	 * 1.0f until a rate is saved; a saved 2.0f comes back as 2.0f, as no range is checked.
	 */
	public static float getPlayRate(Context context) {
		return prefs(context).getFloat(KEY_PLAY_RATE, 1.0f);
	}

	public static void setIsAdmin(Context context, boolean on) {
		putBoolean(context, KEY_IS_ADMIN, on);
	}

	public static boolean getIsAdmin(Context context) {
		return prefs(context).getBoolean(KEY_IS_ADMIN, false);
	}

	public static void setUseDownloadNotification(Context context, boolean on) {
		putBoolean(context, KEY_USE_DOWNLOAD_NOTIFICATION, on);
	}

	public static boolean getUseDownloadNotification(Context context) {
		return prefs(context).getBoolean(KEY_USE_DOWNLOAD_NOTIFICATION, true);
	}

	public static void setUseExtSDCard(Context context, boolean on) {
		putBoolean(context, KEY_USE_EXT_SDCARD, on);
	}

	public static boolean getUseExtSDCard(Context context) {
		return prefs(context).getBoolean(KEY_USE_EXT_SDCARD, false);
	}

	public static void setScreenOffPlay(Context context, boolean on) {
		putBoolean(context, KEY_SCREEN_OFF_PLAY, on);
	}

	public static boolean getScreenOffPlay(Context context) {
		return prefs(context).getBoolean(KEY_SCREEN_OFF_PLAY, false);
	}

	public static void setHomeKeyClose(Context context, boolean on) {
		putBoolean(context, KEY_HOME_KEY_CLOSE, on);
	}

	public static boolean getHomeKeyClose(Context context) {
		return prefs(context).getBoolean(KEY_HOME_KEY_CLOSE, false);
	}
}
