/*
 * Holds one adjustment_config row in memory, and its companion constants give the table and column
 * names that DatabaseHelper and DBAdjustmentConfigHelper put into their SQL.
 */
package de.melrivik.hesse.colorwriter.db.models

data class DBAdjustmentConfig(
        var id: Int,
        var brightness: Float,
        var contrast: Float,
        var saturation: Float,
        var imageId: Int
) {
    companion object {
        const val TABLE_NAME = "adjustment_config"
        const val ATTR_ID = "id"
        const val ATTR_BRIGHTNESS = "brightness"
        const val ATTR_CONTRAST = "contrast"
        const val ATTR_SATURATION = "saturation"
        const val ATTR_IMAGE_ID = "image_id"
    }
}
