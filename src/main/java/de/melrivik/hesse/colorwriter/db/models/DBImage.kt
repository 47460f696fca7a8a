/*
 * Holds one images row in memory. The companion gives the table and column names, plus JPEG
 * file-name endings for origin, export, thumbnail and default images.
 */
package de.melrivik.hesse.colorwriter.db.models

data class DBImage (
        var id: Int,
        var name: String,
        var path: String,
        var time: Int) {
    companion object {
        const val TABLE_NAME = "images"
        const val ATTR_ID = "id"
        const val ATTR_NAME = "name"
        const val ATTR_PATH = "path"
        const val ATTR_TIME = "time"
        const val SUFFIX_ORIGIN = "_origin.jpeg"
        const val SUFFIX_EXPORT = "_export.jpeg"
        const val SUFFIX_THUMBNAIL = "_thumbnail.jpeg"
        const val SUFFIX_DEFAULT = ".jpeg"
    }
}
