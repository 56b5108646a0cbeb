/*
 * Wraps the app's default SharedPreferences in a lazily created, process-wide singleton with typed
 * put and get helpers, removal and a presence check. The first getInstance call fixes the context
 * and the preferences file, and every later call returns that same object and ignores its
 * argument. Each setter opens its own editor and ends with apply. Getters see the value at once,
 * while the disk write happens in the background.
 */
package kr.ixtevio.zoneplayer.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil
{
    private static PreferenceUtil instance;
    private Context context;
    /**
     * This is the default preferences file for the first context's package. Any code that calls
     * PreferenceManager.getDefaultSharedPreferences shares it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Example: getInstance(activity) followed by getInstance(service) returns the object bound to
     * activity both times, because the null check passes only once.
     */
    public static PreferenceUtil getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PreferenceUtil();
            instance.context = context;
            instance.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return instance;
    }

    /**
     * Exposes the raw preferences, for example to register change listeners or to batch several
     * edits in one editor.
     */
    public SharedPreferences getSharedPreferences()
    {
        return sharedPreferences;
    }

    public void putString(String key, String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Each getter returns def when the key is absent. Reading a key stored under a different type
     * throws ClassCastException.
     */
    public String getString(String key, String def)
    {
        return sharedPreferences.getString(key, def);
    }

    public void putInt(String key, int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int def)
    {
        return sharedPreferences.getInt(key, def);
    }

    public void putFloat(String key, float value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public float getFloat(String key, float def)
    {
        return sharedPreferences.getFloat(key, def);
    }

    public void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean def)
    {
        return sharedPreferences.getBoolean(key, def);
    }

    /**
     * Removing a key that is absent changes nothing, and contains then reports false.
     */
    public void remove(String key)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public boolean contains(String key)
    {
        return sharedPreferences.contains(key);
    }
}
