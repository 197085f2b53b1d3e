/*
 * Reads and writes single values in one private preferences file named by GLOBAL_KEY, opening it
 * afresh on each call and saving with commit, which writes before returning.
 */
package com.pelritia.unitejnv.helpers

import android.content.Context

class SharedPreferenceHelper(val context: Context) {
    val GLOBAL_KEY = "GLOBAL"


    fun getString(key: String): String? {
        val pref = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE)
        return pref.getString(key, null)
    }

    fun putString(key: String, value: String) {
        val edit = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE).edit()
        edit.putString(key, value)
        edit.commit()
    }

    fun getBoolean(key: String): Boolean? {
        val pref = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE)
        // contains lets a stored false be told apart from a missing key, which returns null.
        return if (pref.contains(key)) pref.getBoolean(key, false) else null
    }

    fun putBoolean(key: String, value: Boolean) {
        val edit = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE).edit()
        edit.putBoolean(key, value)
        edit.commit()
    }

    fun getInt(key: String): Int {
        val pref = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE)
        // A missing key reads as -1, so a stored -1 cannot be told apart from no value.
        return pref.getInt(key, -1)
    }

    fun putInt(key: String, value: Int) {
        val edit = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE).edit()
        edit.putInt(key, value)
        edit.commit()
    }

    fun deleteValue(key: String) {
        val edit = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE).edit()
        edit.remove(key)
        edit.commit()
    }


    /**
     * Each removal is committed as it is made, so there is one file write per key.
     */
    private fun deleteSharedPreferences(vararg keys: String) {
        val edit = context.getSharedPreferences(GLOBAL_KEY, Context.MODE_PRIVATE).edit()
        for (key in keys) {
            edit.remove(key)
            edit.commit()
        }
    }

}
