/*
 * Wraps one private SharedPreferences file and offers typed put and get helpers for booleans and
 * ints.
 */
package com.zalrobex.downloadmusic.utils

import android.content.Context
import android.content.SharedPreferences

class PreferenceUtils(context: Context) {
    private val PREFS_NAME = "kotlincodes"

    private val context: Context
    val sharedPref: SharedPreferences
    fun put(keyName: String, value: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(keyName, value)
        // commit writes synchronously on the calling thread, unlike the apply used by
        // FlashMainActivity.
        editor.commit()
    }

    fun getValueBoolean(keyName: String): Boolean {
        // Returns false for a missing key, and getValueInt returns 0, so an unset key cannot be
        // told apart from a stored default.
        return sharedPref.getBoolean(keyName, false)
    }

    fun put(keyName: String, value: Int) {
        val editor = sharedPref.edit()
        editor.putInt(keyName, value)
        editor.commit()
    }

    fun getValueInt(keyName: String): Int {
        return sharedPref.getInt(keyName, 0)
    }



    init {
        this.context = context
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
