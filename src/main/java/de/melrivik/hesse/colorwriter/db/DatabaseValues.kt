/*
 * Holds the database file name and schema version passed to DatabaseHelper.
 */
package de.melrivik.hesse.colorwriter.db

import android.provider.BaseColumns

object DatabaseValues : BaseColumns {
    const val DATABASE_VERSION = 1
    const val DATABASE_NAME = "colorwriter"
}
