/*
 * Reads and writes string and int values by key in the default SharedPreferences. getInstance
 * builds a new wrapper on every call, but all wrappers reach the same default preferences, so a
 * value set through one is read through any other.
 */
package nl.minenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences
{
    private final SharedPreferences sharedPreferences;

    private Preferences(Context context)
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Preferences getInstance(Context context)
    {
        return new Preferences(context);
    }

    public String getString(String key, String defaultValue)
    {
        return sharedPreferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue)
    {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setValue(String key, String value)
    {
        // commit writes synchronously, so the value is saved before this returns.
        sharedPreferences.edit().putString(key, value).commit();
    }

    public void setValue(String key, int value)
    {
        sharedPreferences.edit().putInt(key, value).commit();
    }
}
