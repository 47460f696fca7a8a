/*
 * Stores, lists and deletes image records through a private DatabaseHelper. insert stamps each row
 * with the current time and closes the connection, while selectAll and delete reopen it through
 * writableDatabase. delete also removes the filters rows that carry the same image_id.
 */
package de.melrivik.hesse.colorwriter.db.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import de.melrivik.hesse.colorwriter.db.DatabaseHelper

class DBImageHelper(context: Context) {
    private val dbHelper = DatabaseHelper(context)
    private val logTag = "DBImageHelper"

    /**
     * Returns the new row id, or -1 on failure. image.id and image.time are not written.
     */
    fun insert(image: DBImage): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(DBImage.ATTR_NAME, image.name)
            put(DBImage.ATTR_PATH, image.path)
            // The time is in whole seconds since the epoch; for example, 1700000000123 ms becomes
            // 1700000000.
            put(DBImage.ATTR_TIME, (System.currentTimeMillis() / 1000L))
        }
        var res = -1L
        db.beginTransaction()
        try {
            res = db.insert(DBImage.TABLE_NAME, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
        return res
    }

    /**
     * Rows come back newest first, because AUTOINCREMENT ids only grow and the query sorts them in
     * descending order.
     */
    fun selectAll(): Array<DBImage> {
        val db = dbHelper.writableDatabase
        var list = arrayOf<DBImage>()

        val query = "SELECT * FROM ${DBImage.TABLE_NAME} ORDER BY id DESC"
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex(DBImage.ATTR_ID))
                val name = cursor.getString(cursor.getColumnIndex(DBImage.ATTR_NAME))
                val path = cursor.getString(cursor.getColumnIndex(DBImage.ATTR_PATH))
                // The seconds value is read back as an Int to match DBImage.time.
                val time = cursor.getInt(cursor.getColumnIndex(DBImage.ATTR_TIME))
                list += DBImage(id, name, path, time)
            } while (cursor.moveToNext())
        } else {
            Log.i(logTag, "selectAll returns empty")
        }
        cursor.close()

        return list
    }

    // Deletes the image row and then the filters that belong to it
    fun delete(entry: DBImage): Int {
        val db = dbHelper.writableDatabase
        var res = db.delete(DBImage.TABLE_NAME, "${DBImage.ATTR_ID} = ?", arrayOf(entry.id.toString()))
        if (res != -1) {
            // res is overwritten here, so the method returns the number of filter rows removed
            // rather than the image row count.
            res = db.delete(DBFilter.TABLE_NAME, "${DBFilter.ATTR_IMAGE_ID} = ?", arrayOf(entry.id.toString()))
        }
        return res
    }
}
