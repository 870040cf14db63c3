/*
 * Stores and reads typed values in one private SharedPreferences file, which is opened lazily and
 * kept in a static field that every getter and setter shares. Getters return the class's default
 * constants when the context is null, the key is empty or the key is absent. Setters return false
 * on the same bad input. Otherwise they queue the write with apply, so true means the write was
 * queued, not that it reached disk.
 */
package com.melnelia.ane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PersistenceCenter {

    /**
     * Set on the first call to getTargetSharedPreference from whatever context was passed; every
     * later call reuses it, whichever context is given.
     */
    private static SharedPreferences curSharedPreferences;
    private static final String kDefaultShareKey = "melnelia_tco_data";

    /**
     * Values returned when a lookup cannot be served. A stored value equal to its default, such as
     * an int of -1, reads the same as a missing key.
     */
    public final static String DEFAULT_STRING_V = "empty";
    public final static int DEFAULT_INT_V = -1;
    public final static float DEFAULT_FLOAT_V = 0.0f;
    public final static long DEFAULT_LONG_V = -1L;

    /**
     * Returns null for a null context or empty key, but DEFAULT_STRING_V ("empty") when the key is
     * simply absent, so callers can tell the two cases apart.
     */
    public static String getString(Context context, String key) {
        if(context == null || TextUtils.isEmpty(key))
            return null;
        SharedPreferences sp = getTargetSharedPreference(context);
        if(sp != null)
            return sp.getString(key, DEFAULT_STRING_V);
        return null;
    }

    public static long getLong(Context context, String key) {
        if(context == null || TextUtils.isEmpty(key))
            return DEFAULT_LONG_V;
        SharedPreferences sp = getTargetSharedPreference(context);
        if(sp != null)
            return sp.getLong(key, DEFAULT_LONG_V);
        return DEFAULT_LONG_V;
    }

    public static int getInt(Context context, String key) {
        if(context == null || TextUtils.isEmpty(key))
            return DEFAULT_INT_V;
        SharedPreferences sp = getTargetSharedPreference(context);
        if(sp != null)
            return sp.getInt(key, DEFAULT_INT_V);
        return DEFAULT_INT_V;
    }

    /**
     * Unlike the int and long defaults of -1, a missing float reads as 0.0f.
     */
    public static float getFloat(Context context, String key) {
        if(context == null || TextUtils.isEmpty(key))
            return DEFAULT_FLOAT_V;
        SharedPreferences sp = getTargetSharedPreference(context);
        if(sp != null)
            return sp.getFloat(key, DEFAULT_FLOAT_V);
        return DEFAULT_FLOAT_V;
    }

    /**
     * Also rejects a null or empty value, so an empty string can never be stored through this
     * method and the call returns false.
     */
    public static boolean setString(Context context, String key, String value) {
        if(context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            SharedPreferences sp = getTargetSharedPreference(context);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putString(key, value);
                    // apply updates the in-memory map at once and writes to disk in the
                    // background, so a getter called right after sees the new value.
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean setInt(Context context, String key, int value) {
        if(context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences sp = getTargetSharedPreference(context);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putInt(key, value);
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean setFloat(Context context, String key, float value) {
        if(context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences sp = getTargetSharedPreference(context);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putFloat(key, value);
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean setLong(Context context, String key, long value) {
        if(context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences sp = getTargetSharedPreference(context);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putLong(key, value);
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the file with MODE_PRIVATE under kDefaultShareKey on first use; the context passed to
     * that first call is the one the cached instance comes from.
     */
    private static SharedPreferences getTargetSharedPreference(Context context) {
        if(curSharedPreferences == null) {
            curSharedPreferences = context.getSharedPreferences(kDefaultShareKey, Context.MODE_PRIVATE);
        }
        return curSharedPreferences;
    }

}
