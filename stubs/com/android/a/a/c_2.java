/*
 * Stand-in for com.android.a.a.c_2, the shrunk name of a PreferenceObfuscator in the style of
 * Google's Play licensing library (LVL), which is not on Maven Central. Only the members that
 * tools.AppPreferences calls. Values are stored in the given SharedPreferences; a call with
 * secure = true passes the value through the obfuscator a_2 (as text) on its way in and out.
 * Every write is applied at once; the editor stays in field b for AppPreferences.applyChanges.
 */
package com.android.a.a;

import android.content.SharedPreferences;

public class c_2 {

    public final SharedPreferences a;
    public SharedPreferences.Editor b;
    private final a_2 obfuscator;

    public c_2(SharedPreferences preferences, a_2 obfuscator) {
        this.a = preferences;
        this.obfuscator = obfuscator;
    }

    private SharedPreferences.Editor editor() {
        if (b == null) {
            b = a.edit();
        }
        return b;
    }

    private void putSecure(String key, String value) {
        editor().putString(key, value == null ? null : obfuscator.a(value, key)).apply();
    }

    /**
     * Reads a value written with secure = true; null when it is missing or stored in another type.
     */
    private String getSecure(String key) {
        try {
            String stored = a.getString(key, null);
            return stored == null ? null : obfuscator.b(stored, key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public void a(String key, String value, boolean secure) {
        if (secure) {
            putSecure(key, value);
        } else {
            editor().putString(key, value).apply();
        }
    }

    public String b(String key, String defValue, boolean secure) {
        if (secure) {
            String value = getSecure(key);
            return value == null ? defValue : value;
        }
        try {
            return a.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void a(String key, int value, boolean secure) {
        if (secure) {
            putSecure(key, String.valueOf(value));
        } else {
            editor().putInt(key, value).apply();
        }
    }

    public int b(String key, int defValue, boolean secure) {
        if (secure) {
            try {
                String value = getSecure(key);
                return value == null ? defValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        try {
            return a.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void a(String key, boolean value, boolean secure) {
        if (secure) {
            putSecure(key, String.valueOf(value));
        } else {
            editor().putBoolean(key, value).apply();
        }
    }

    public boolean c(String key, boolean defValue, boolean secure) {
        if (secure) {
            String value = getSecure(key);
            return value == null ? defValue : Boolean.parseBoolean(value);
        }
        try {
            return a.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void a(String key, float value) {
        editor().putFloat(key, value).apply();
    }

    public float b(String key, float defValue) {
        try {
            return a.getFloat(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void a(String key, long value) {
        editor().putLong(key, value).apply();
    }

    public long b(String key, long defValue) {
        try {
            return a.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * Plain string, null when missing.
     */
    public String b(String key) {
        return b(key, null, false);
    }

    /**
     * String written with secure = true, null when missing.
     */
    public String c(String key) {
        return getSecure(key);
    }

    public void a(String key) {
        editor().remove(key).apply();
    }

    /**
     * Removes the keys in one edit. Keys are stored under their own names either way, so the flag
     * only tells which kind of entries the caller means.
     */
    public void a(boolean secure, String... keys) {
        SharedPreferences.Editor editor = editor();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
