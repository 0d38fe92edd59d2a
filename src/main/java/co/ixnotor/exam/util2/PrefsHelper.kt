/*
 * Saves a single value into SharedPreferences, choosing the typed put method by the value's
 * runtime type and writing asynchronously with apply().
 */
package co.ixnotor.exam.util2

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PrefsHelper {
    /**
     * Wraps edit()/apply() so each put below is written by itself; the inner no-argument edit()
     * resolves to the SharedPreferences member.
     */
    private fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit) {
        edit().apply(block).apply()
    }

    fun putValue(prefs: SharedPreferences, key: String, value: Any?) = with(prefs) {
        // Checks run in order, and any type not listed, such as Double, throws
        // UnsupportedOperationException.
        when {
            // String? also matches null, so a null value stores a null string, which
            // SharedPreferences treats as removing the key.
            value is String? -> edit { putString(key, value) }
            value is Int -> edit { putInt(key, value) }
            value is Boolean -> edit { putBoolean(key, value) }
            value is Float -> edit { putFloat(key, value) }
            value is Long -> edit { putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    fun getDefaultPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
