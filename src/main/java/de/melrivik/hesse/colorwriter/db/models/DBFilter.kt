/*
 * Holds one filters row in memory, and its companion constants give the table and column names
 * used by DatabaseHelper and DBFilterHelper.
 */
package de.melrivik.hesse.colorwriter.db.models

data class DBFilter (
    var id: Int,
    var name: String,
    var r: String,
    var g: String,
    var b: String,
    var image_id: Int) {
    companion object {
        const val TABLE_NAME = "filters"
        const val ATTR_ID = "id"
        const val ATTR_NAME = "name"
        const val ATTR_R = "r"
        const val ATTR_G = "g"
        const val ATTR_B = "b"
        const val ATTR_IMAGE_ID = "image_id"
    }
}
