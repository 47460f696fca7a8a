/*
 * Writes and reads rows of the filters table through a private DatabaseHelper. insert wraps a
 * single insert in a transaction and then closes the connection. selectAllWithImageId reopens the
 * database and turns every row whose image_id matches into a DBFilter. The r, g and b values are
 * stored and returned as strings exactly as given.
 */
package de.melrivik.hesse.colorwriter.db.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import de.melrivik.hesse.colorwriter.db.DatabaseHelper

class DBFilterHelper(context: Context) {
    private val dbHelper = DatabaseHelper(context)
    private val logTag = "DBFilterHelper"

    /**
     * Returns the new row id, or -1 on failure. The id is not put, so SQLite assigns it.
     */
    fun insert(filter: DBFilter): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(DBFilter.ATTR_NAME, filter.name)
            put(DBFilter.ATTR_R, filter.r)
            put(DBFilter.ATTR_G, filter.g)
            put(DBFilter.ATTR_B, filter.b)
            put(DBFilter.ATTR_IMAGE_ID, filter.image_id)
        }
        var res = -1L
        // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
        db.beginTransaction()
        try {
            res = db.insert(DBFilter.TABLE_NAME, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
        return res
    }


    /**
     * Returns an empty array and logs when nothing matches.
     */
    fun selectAllWithImageId(image_id: Int): Array<DBFilter> {
        val db = dbHelper.writableDatabase
        var list = arrayOf<DBFilter>()

        val query = "SELECT * FROM ${DBFilter.TABLE_NAME} WHERE ${DBFilter.ATTR_IMAGE_ID} = ?"
        val cursor = db.rawQuery(query, arrayOf(image_id.toString()))

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex(DBFilter.ATTR_ID))
                val name = cursor.getString(cursor.getColumnIndex(DBFilter.ATTR_NAME))
                val r = cursor.getString(cursor.getColumnIndex(DBFilter.ATTR_R))
                val g = cursor.getString(cursor.getColumnIndex(DBFilter.ATTR_G))
                val b = cursor.getString(cursor.getColumnIndex(DBFilter.ATTR_B))
                val imageId = cursor.getInt(cursor.getColumnIndex(DBFilter.ATTR_IMAGE_ID))
                // Appending builds a new array each time, so n rows cost n copies.
                list += DBFilter(id, name, r, g, b, imageId)
            } while (cursor.moveToNext())
        } else {
            Log.i(logTag, "selectAll returns empty")
        }
        cursor.close()

        return list
    }
}
