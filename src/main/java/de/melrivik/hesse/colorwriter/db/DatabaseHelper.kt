/*
 * Creates the SQLite schema for the images, filters and adjustment_config tables the first time
 * the database file is opened. Each of the three helper classes builds its own DatabaseHelper and
 * gets a connection from it through writableDatabase. Table and column names come from the model
 * companion objects, so renaming a constant there changes the SQL written here. Filter and
 * adjustment rows point at an image only through their image_id column, since no foreign key is
 * declared.
 */
package de.melrivik.hesse.colorwriter.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import de.melrivik.hesse.colorwriter.db.DatabaseValues.DATABASE_NAME
import de.melrivik.hesse.colorwriter.db.DatabaseValues.DATABASE_VERSION
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfig
import de.melrivik.hesse.colorwriter.db.models.DBFilter
import de.melrivik.hesse.colorwriter.db.models.DBImage

class DatabaseHelper(context: Context) : SQLiteOpenHelper (context, DATABASE_NAME, null,
        DATABASE_VERSION) {

    private val logTag = "DatabaseHelper"

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so changing the
     * statements below has no effect on an installed database that already has version 1.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.let {
            val createImageEntries = "CREATE TABLE ${DBImage.TABLE_NAME} ( " +
                    "${DBImage.ATTR_ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "${DBImage.ATTR_NAME} VARCHAR NOT NULL, " +
                    "${DBImage.ATTR_PATH} VARCHAR NOT NULL, " +
                    "${DBImage.ATTR_TIME} VARCHAR NOT NULL)"
            // The statements run one after another; if one throws, the remaining tables are not
            // created by this call.
            db.execSQL(createImageEntries)

            val createFilterEntries = "CREATE TABLE ${DBFilter.TABLE_NAME} (" +
                    "${DBFilter.ATTR_ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "${DBFilter.ATTR_NAME} VARCHAR NOT NULL, " +
                    "${DBFilter.ATTR_R} INTEGER NOT NULL, " +
                    "${DBFilter.ATTR_G} INTEGER NOT NULL, " +
                    "${DBFilter.ATTR_B} INTEGER NOT NULL, " +
                    "${DBFilter.ATTR_IMAGE_ID} VARCHAR NOT NULL)"
            db.execSQL(createFilterEntries)

            // The id has no AUTOINCREMENT, but INTEGER PRIMARY KEY still makes it the rowid, so
            // SQLite assigns it when an insert leaves it out.
            val createAdjustEntries = "CREATE TABLE ${DBAdjustmentConfig.TABLE_NAME} (" +
                    "${DBAdjustmentConfig.ATTR_ID} INTEGER PRIMARY KEY NOT NULL UNIQUE, " +
                    "${DBAdjustmentConfig.ATTR_BRIGHTNESS} VARCHAR NOT NULL, " +
                    " ${DBAdjustmentConfig.ATTR_CONTRAST} VARCHAR NOT NULL, " +
                    " ${DBAdjustmentConfig.ATTR_SATURATION} VARCHAR NOT NULL, " +
                    " ${DBAdjustmentConfig.ATTR_IMAGE_ID} INTEGER NOT NULL)"
            db.execSQL(createAdjustEntries)
        } ?: Log.e(logTag, "DB not found")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        TODO("not implemented")
    }
}
