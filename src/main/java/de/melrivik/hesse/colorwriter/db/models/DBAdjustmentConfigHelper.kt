/*
 * Writes and reads adjustment_config rows through a private DatabaseHelper. insert runs one insert
 * inside a transaction and closes the connection afterwards. selectAllWithImageId then opens a new
 * connection through writableDatabase and maps each matching row to a DBAdjustmentConfig.
 */
package de.melrivik.hesse.colorwriter.db.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import de.melrivik.hesse.colorwriter.db.DatabaseHelper

class DBAdjustmentConfigHelper(context: Context) {
    private val dbHelper = DatabaseHelper(context)
    private val logTag = "DBAdjConfigHelper"

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
     */
    fun insert(entry: DBAdjustmentConfig): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            // The id is not put, so SQLite assigns the rowid and entry.id is ignored.
            put(DBAdjustmentConfig.ATTR_IMAGE_ID, entry.imageId)
            put(DBAdjustmentConfig.ATTR_BRIGHTNESS, entry.brightness)
            put(DBAdjustmentConfig.ATTR_SATURATION, entry.saturation)
            put(DBAdjustmentConfig.ATTR_CONTRAST, entry.contrast)
        }
        var res = -1L
        // If the insert throws, endTransaction runs without the success mark, which rolls back
        // before the exception propagates.
        db.beginTransaction()
        try {
            res = db.insert(DBAdjustmentConfig.TABLE_NAME, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
        return res
    }

    /**
     * Returns an empty array when no row has this image_id.
     */
    fun selectAllWithImageId(image_id: Int): Array<DBAdjustmentConfig> {
        val db = dbHelper.writableDatabase
        var list = arrayOf<DBAdjustmentConfig>()

        val query = "SELECT * FROM ${DBAdjustmentConfig.TABLE_NAME} WHERE ${DBAdjustmentConfig.ATTR_IMAGE_ID} = ?"
        // The id is bound as a string argument instead of being concatenated into the SQL.
        val cursor = db.rawQuery(query, arrayOf(image_id.toString()))

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex(DBAdjustmentConfig.ATTR_ID))
                val brightness = cursor.getFloat(cursor.getColumnIndex(DBAdjustmentConfig.ATTR_BRIGHTNESS))
                val saturation = cursor.getFloat(cursor.getColumnIndex(DBAdjustmentConfig.ATTR_SATURATION))
                val contrast = cursor.getFloat(cursor.getColumnIndex(DBAdjustmentConfig.ATTR_CONTRAST))
                val imageId = cursor.getInt(cursor.getColumnIndex(DBAdjustmentConfig.ATTR_IMAGE_ID))
                // Columns are read in a different order, but they are passed in constructor order
                // (id, brightness, contrast, saturation, imageId), and each row copies the array
                // into one that is larger by one.
                list += DBAdjustmentConfig(id, brightness, contrast, saturation, imageId)
            } while (cursor.moveToNext())
        } else {
            Log.i(logTag, "selectAll returns empty")
        }
        cursor.close()

        return list
    }
}
