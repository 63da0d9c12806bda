/*
 * Thin wrappers over one private SharedPreferences file named after the package. Reads give null,
 * 0 or false for missing keys, and writes use apply, so they return before the data reaches disk.
 */
package com.belvetec.allvpn.util

import android.content.Context
import android.content.SharedPreferences

/** The app's own stored values (not the routing settings, which live in the default preferences). */
object PreferencesUtils {
    /**
     * The file is looked up on every call, and any Context of the app reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
}
