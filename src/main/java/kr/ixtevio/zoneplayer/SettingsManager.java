/*
 * Reads and writes two boolean flags in the default shared preferences, each false until it is
 * written. GuideActivity reads the intro flag to decide whether to show its welcome slide, and
 * sets it there after a full permission grant. Writes use apply(), so the in-memory value changes
 * at once and the disk write happens in the background.
 */
package kr.ixtevio.zoneplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {

    /**
     * Preference key names; renaming them makes previously stored values unreadable, so the flags
     * fall back to false.
     */
    private static final String KEY_CHECK_INTRO = "done-intro";
    private static final String KEY_TAP_TARGET_FLOAT_MENU = "tap-target-float-menu";

    public static void setCheckIntro(Context context, boolean check) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_CHECK_INTRO, check);
        editor.apply();
    }

    public static boolean getCheckIntro(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_CHECK_INTRO, false);
    }

    public static void setTapTargetFloatMenu(Context context, boolean check) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_TAP_TARGET_FLOAT_MENU, check);
        editor.apply();
    }

    public static boolean getTapTargetFloatMenu(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_TAP_TARGET_FLOAT_MENU, false);
    }
}
