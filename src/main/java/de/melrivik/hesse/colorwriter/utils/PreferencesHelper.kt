/*
 * Stores whether the app has launched before in the default shared preferences; the flag is read
 * when the helper is constructed.
 */
package de.melrivik.hesse.colorwriter.utils

import android.content.Context
import android.preference.PreferenceManager

class PreferencesHelper(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // read once on construction; the setter only persists the new value
    var launchedBefore: Boolean = preferences.getBoolean(LAUNCHED_BEFORE, false)
        set(value) {
            // apply() queues the write and returns at once, without waiting for the disk.
            preferences.edit().putBoolean(LAUNCHED_BEFORE, value).apply()
        }

    companion object {
        private const val LAUNCHED_BEFORE = "data.source.prefs.LAUNCHED_BEFORE"
    }

}
