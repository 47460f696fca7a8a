/*
 * Tests the storage list of saved projects and the database helpers behind it. It covers the empty
 * list, the order, date and thumbnail of entries, selecting by long click, and deleting and
 * sharing a project. It also covers the reads, inserts and deletes of the image, filter and
 * adjustment rows. Projects are made through SaveImageActivity with project(), so their folders,
 * files and rows are real. The database tests insert rows directly and check what comes back by
 * image id.
 */
package de.melrivik.hesse.colorwriter

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import de.melrivik.hesse.colorwriter.activities.StorageActivity
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfig
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfigHelper
import de.melrivik.hesse.colorwriter.db.models.DBFilter
import de.melrivik.hesse.colorwriter.db.models.DBFilterHelper
import de.melrivik.hesse.colorwriter.db.models.DBImage
import de.melrivik.hesse.colorwriter.db.models.DBImageHelper
import de.melrivik.hesse.colorwriter.utils.StainColorObjects
import de.melrivik.hesse.colorwriter.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.DateFormat
import java.util.Date

class StorageTest : AppTest() {
    private val stains = StainColorObjects.stainColors
    /**
     * Project folders and the cache folder of photos are made under this directory.
     */
    private val pictures get() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    private fun table(storage: StorageActivity) = storage.findViewById<TableLayout>(R.id.entryTableLayout)
    /**
     * Entries are in table order, newest project first, so index 0 is the last one saved.
     */
    private fun row(storage: StorageActivity, i: Int) = table(storage).getChildAt(i).findViewById<View>(R.id.apply_filter_button_prototype_background)
    private fun titles(storage: StorageActivity) = (0 until table(storage).childCount).map { table(storage).getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun browseWithoutProjectsSaysSoAndCloses() {
        // With no saved projects the list shows a message, and confirming it closes the screen
        // with RESULT_CANCELED.
        val storage = open(StorageActivity::class.java).get()
        assertEquals(app.getString(R.string.STORAGE_PAGE_ERROR_NO_ENTRIES_FOUND_TEXT), message())
        press()
        assertTrue(storage.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(storage).resultCode)
    }

    @Test
    fun browseListsProjectsNewestFirstWithThumbnailAndDate() {
        project("First", stains[0])
        project("Second", stains[1], stains[2])
        // The extra photo leaves a cache folder, which opening the list removes.
        photo()
        val menu = menu().get()
        menu.findViewById<View>(R.id.activity_menu_label_open_storage).performClick()
        val storage = follow(menu, StorageActivity::class.java).get()
        assertFalse(File(pictures, "cache").exists())
        assertEquals(listOf("Second", "First"), titles(storage))
        val entry = table(storage).getChildAt(0)
        // The entry's date is today's date in the medium format of the default locale, and its
        // thumbnail is shown 80 pixels wide.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()), entry.findViewById<TextView>(R.id.text).text)
        assertEquals(80, (entry.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.width)
        row(storage, 0).performClick()
        // Tapping an entry lists its colour names, each after a newline and a space.
        assertEquals("\n ${stains[1].name}\n ${stains[2].name}", message())
    }

    @Test
    fun deleteAsksThenRemovesFolderRowsAndEntry() {
        project("First", stains[0])
        project("Second", stains[1], stains[2])
        val second = DBImageHelper(app).selectAll()[0]
        val storage = open(StorageActivity::class.java).get()
        // A long click selects the entry and a second one on it deselects it. The exit_menu button
        // and back also clear the selection, and back with a selection does not close the screen.
        row(storage, 0).performLongClick()
        assertEquals(listOf(second), storage.selectedViewDBImages)
        row(storage, 0).performLongClick()
        assertTrue(storage.selectedViews.isEmpty())
        row(storage, 0).performLongClick()
        storage.findViewById<View>(R.id.exit_menu).performClick()
        assertTrue(storage.selectedViews.isEmpty())
        row(storage, 0).performLongClick()
        storage.onBackPressed()
        assertTrue(storage.selectedViews.isEmpty())
        assertFalse(storage.isFinishing)

        row(storage, 1).performLongClick()
        // A long click on another entry replaces the selection, so only the newest project stays
        // selected.
        row(storage, 0).performLongClick()
        assertEquals(listOf(second), storage.selectedViewDBImages)
        // Delete asks first; confirming removes the folder, the image row, its filter rows and the
        // table entry, and clears the selection.
        storage.findViewById<View>(R.id.delete).performClick()
        assertEquals(app.getString(R.string.STORAGE_PAGE_QUESTION_DELETE_IMAGE_TEXT), message())
        press()
        assertFalse(File(pictures, second.path).exists())
        assertEquals(listOf("First"), DBImageHelper(app).selectAll().map { it.name })
        assertTrue(DBFilterHelper(app).selectAllWithImageId(second.id).isEmpty())
        assertEquals(listOf("First"), titles(storage))
        assertTrue(storage.selectedViews.isEmpty())
    }

    /**
     * Selects the newest entry, taps share and returns the intent wrapped inside the chooser.
     */
    private fun share(storage: StorageActivity): Intent {
        row(storage, 0).performLongClick()
        storage.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(storage).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun mailCarriesNameFiltersAndExportAttachment() {
        project("Second", stains[1], stains[2])
        val storage = open(StorageActivity::class.java).get()
        val mail = share(storage)
        assertEquals(Intent.ACTION_SEND, mail.action)
        val text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        assertTrue(text, text.contains("Name: Second") && text.contains(stains[1].name) && text.contains(stains[2].name))
        val attachment = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The export file is attached through the app's FileProvider and can be read back through
        // the content resolver.
        assertEquals(Utility.fileprovider, attachment.authority)
        assertTrue(attachment.path!!.endsWith("Second_export.jpeg"))
        assertTrue(app.contentResolver.openInputStream(attachment)!!.use { it.read() } >= 0)

        storage.findViewById<View>(R.id.exit_menu).performClick()
        // Sharing again after the export file is gone shows a message and sends the mail without
        // an attachment.
        assertTrue(File(folders().single(), "Second_export.jpeg").delete())
        val withoutFile = share(storage)
        assertEquals(app.getString(R.string.STORAGE_PAGE_ERROR_NO_MAIL_ATTACHMENT), message())
        assertNull(withoutFile.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun savedAdjustmentsAreReadBackForTheirImageOnly() {
        val configs = DBAdjustmentConfigHelper(app)
        // The last argument is the image id: only the row for image 7 comes back for it, and an id
        // with no rows gives an empty list.
        configs.insert(DBAdjustmentConfig(0, 0.5f, 1.3f, 2f, 7))
        configs.insert(DBAdjustmentConfig(0, 9f, 0.7f, 0f, 8))
        val config = configs.selectAllWithImageId(7).single()
        assertEquals(listOf(0.5f, 1.3f, 2f), listOf(config.brightness, config.contrast, config.saturation))
        assertTrue(configs.selectAllWithImageId(9).isEmpty())
    }

    @Test
    fun imageRowsListNewestFirstAndTakeTheirFiltersAlongWhenDeleted() {
        val images = DBImageHelper(app)
        val filters = DBFilterHelper(app)
        val first = images.insert(DBImage(0, "a", "p1", 0)).toInt()
        val second = images.insert(DBImage(0, "b", "p2", 0)).toInt()
        // insert returns the new row id, and consecutive inserts get consecutive ids.
        assertEquals(first + 1, second)
        filters.insert(DBFilter(0, "x", "1", "2", "3", first))
        filters.insert(DBFilter(0, "y", "4", "5", "6", second))
        filters.insert(DBFilter(0, "z", "7", "8", "9", second))
        val listed = images.selectAll()
        assertEquals(listOf("b", "a"), listed.map { it.name })
        // The stored time is in seconds and lies within a minute of now.
        assertTrue(Math.abs(listed[0].time - System.currentTimeMillis() / 1000) < 60)
        // Deleting the image that has two filter rows returns 2, removes those rows and leaves the
        // other image's filter in place.
        assertEquals(2, images.delete(listed[0]))
        assertEquals(listOf("a"), images.selectAll().map { it.name })
        assertTrue(filters.selectAllWithImageId(second).isEmpty())
        assertEquals(listOf("x"), filters.selectAllWithImageId(first).map { it.name })
    }

    @Test
    fun deleteFileRemovesNestedFoldersAndFailsOnMissing() {
        val root = File(pictures, "project")
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.jpeg").writeText("c")
        File(root, "d.jpeg").writeText("d")
        // deleteFile removes the folder along with the nested folder and files inside it and
        // returns true; it returns false for a missing file or null.
        assertTrue(Utility.deleteFile(root))
        assertFalse(root.exists())
        assertFalse(Utility.deleteFile(root))
        assertFalse(Utility.deleteFile(null))
    }
}
