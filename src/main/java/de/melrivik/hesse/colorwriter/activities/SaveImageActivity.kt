/*
 * Lets the user name and save the image currently being edited in ImageContainer. A tap on the
 * save area checks the name, then a background coroutine writes three JPEGs into a new folder with
 * a random name under the app's external pictures directory: the original, the color-adjusted
 * export and a thumbnail. It then records the image, its active stain filters and its brightness,
 * contrast and saturation in the database, resets ImageContainer and moves on to StorageActivity.
 * isSaving blocks a second save while one is running. Going back asks for confirmation first.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfig
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfigHelper
import de.melrivik.hesse.colorwriter.db.models.DBFilter
import de.melrivik.hesse.colorwriter.db.models.DBFilterHelper
import de.melrivik.hesse.colorwriter.db.models.DBImage
import de.melrivik.hesse.colorwriter.db.models.DBImageHelper
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.StainColor
import de.melrivik.hesse.colorwriter.utils.Utility

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SaveImageActivity : BaseActivity() {
    /**
     * Set to true when a save starts and set back to false only in the failure branch; on success
     * the activity finishes with it still true.
     */
    var isSaving = false
    val context = this

    private val logTag: String = "SaveImageActivity"
    /**
     * Set in the save click handler before the coroutine starts, because writeImageToDB reads it
     * rather than taking the name as a parameter.
     */
    var projectName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_image)

        findViewById<EditText>(R.id.textview).requestFocus()

        findViewById<LinearLayout>(R.id.success_view_save_wrapper).setOnClickListener {
            // A name that is empty or only whitespace shows the error dialog and saves nothing.
            if (findViewById<EditText>(R.id.textview).text.isBlank()) {
                Utility.infoDialog(
                    context,
                    getString(R.string.SAVE_PAGE_ERROR_WRITE_TITLE),
                    getString(R.string.SAVE_PAGE_ERROR_WRITE),
                    getString(R.string.BUTTON_TEXT_TRUE), null
                )
            } else if (!isSaving) {
                // Stops the name field from taking focus while the save is in progress.
                findViewById<EditText>(R.id.textview).isFocusable = false
                projectName = findViewById<EditText>(R.id.textview).text.toString()
                isSaving = true

                findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.VISIBLE

                // Saving runs off the main thread, so every view change and dialog below goes
                // through runOnUiThread.
                GlobalScope.launch {
                    // A non-null result is the new folder's name, not a full file path, and that
                    // name is what the database stores.
                    val path: String? = saveImages(projectName)
                    // writeImageToDB reads activeFilters and the color-control values from
                    // ImageContainer, so it has to run before ImageContainer.reset() below.
                    if (path != null) {
                        // save to db
                        writeImageToDB(path)
                        // reset Image Container
                        ImageContainer.reset()

                        runOnUiThread {
                            Utility.infoDialog(
                                context,
                                getString(R.string.SAVE_PAGE_INFO_SUCCESS_TITLE),
                                getString(R.string.SAVE_PAGE_INFO_SUCCESS),
                                getString(R.string.BUTTON_TEXT_TRUE),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        // The success dialog's button opens the storage screen and
                                        // closes this one.
                                        openActivity(StorageActivity::class.java, ActivityRequests.OPEN_STORAGE)
                                        finish()
                                    }
                                }
                            )
                        }
                    } else {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.INVISIBLE
                            Utility.infoDialog(
                                context,
                                getString(R.string.SAVE_PAGE_ERROR_WRITE_TITLE),
                                getString(R.string.SAVE_PAGE_ERROR_WRITE),
                                getString(R.string.BUTTON_TEXT_TRUE), null
                            )
                            // Cleared on failure so that the user can tap save again and retry.
                            isSaving = false
                        }
                    }
                }
            }
        }

        // reset Button
        findViewById<View>(R.id.white_wrapper_reset_button).setOnClickListener {
            onBackPressed()
        }

        // Needs both a color matrix and at least one active filter. Otherwise it shows a restart
        // dialog that cancels the activity, and the return skips the preview setup. The click
        // listeners above are already attached by this point.
        if (ImageContainer.adjustImageColorFilterMatrix == null || ImageContainer.activeFilters.isEmpty()) {
            Utility.infoDialog(
                context,
                getString(R.string.ERROR_TITLE_DEFAULT),
                getString(R.string.ERROR_PLEASE_RESTART_APP),
                getString(R.string.BUTTON_TEXT_TRUE),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                }
            )
            return
        }

        // The preview shows the resized image with the active stain colors applied to the view.
        findViewById<ImageView>(R.id.imageViewSuccess).setImageBitmap(ImageContainer.resizedImage)
        ImageContainer.applyStainColor(findViewById<ImageView>(R.id.imageViewSuccess), ImageContainer.activeFilters)
    }

    /**
     * Runs on the save coroutine's thread. Inserts the image row, converts its returned id to Int
     * and uses it as the link for each filter row and for a single adjustment-config row.
     */
    internal fun writeImageToDB(path: String) {
        val dbImageHelper: DBImageHelper = DBImageHelper(context)
        val dbFilterHelper: DBFilterHelper = DBFilterHelper(context)
        val dbAdjustmentConfigHelper: DBAdjustmentConfigHelper = DBAdjustmentConfigHelper(context)

        val dbImage = DBImage(0, projectName, path, 0)
        val dbImageInsertedId = dbImageHelper.insert(dbImage)

        // Adds one filter row per active filter, with its R, G and B values stored as strings; an
        // empty list adds no filter rows.
        for (color: StainColor in ImageContainer.activeFilters) {
            dbFilterHelper.insert(
                DBFilter(
                    0,
                    color.name,
                    color.color.R.toString(),
                    color.color.G.toString(),
                    color.color.B.toString(),
                    dbImageInsertedId.toInt()
                )
            )
        }

        dbAdjustmentConfigHelper.insert(
            DBAdjustmentConfig(
                0,
                ImageContainer.colorControlBrightness,
                ImageContainer.colorControlContrast,
                ImageContainer.colorControlSaturation,
                dbImageInsertedId.toInt()
            )
        )
    }

    /**
     * Loads the full-size original and builds the export and the thumbnail from it. It returns the
     * folder name, or null after any handled error: an I/O or state error while writing, running
     * out of memory, or a NullPointerException.
     */
    internal fun saveImages(name: String): String? {
        try {
            val originBitmap = MediaStore.Images.Media.getBitmap(contentResolver, ImageContainer.originImagePath)

            // Each save gets its own UUID folder, so saving the same name twice writes into
            // separate folders.
            val imageDirName = UUID.randomUUID().toString()
            val outputDir: File = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageDirName)
            val outputOriginFile: File = File(outputDir, name + DBImage.SUFFIX_ORIGIN)
            val outputExportFile: File = File(outputDir, name + DBImage.SUFFIX_EXPORT)
            val outputThumbnailFile: File = File(outputDir, name + DBImage.SUFFIX_THUMBNAIL)
            // The folder has to exist before writeImage opens files inside it.
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            var finalExportBitmap: Bitmap
            var finalThumbnailBitmap: Bitmap

            try {
                // The color matrix is applied to a mutable copy, which leaves originBitmap
                // unchanged for the origin file.
                finalExportBitmap = ImageContainer.applyColorMatrix(originBitmap.copy(originBitmap.config, true))
                // The thumbnail width is the DP ratio times the storage_image_width dimension; for
                // example, a ratio of 2 and a dimension of 150 gives 300.
                finalThumbnailBitmap = ImageContainer.getScaledBitmap(finalExportBitmap, (getDPRatio() * resources.getDimension(R.dimen.storage_image_width)).toInt())

                try {
                    writeImage(outputOriginFile, originBitmap)
                    writeImage(outputExportFile, finalExportBitmap)
                    writeImage(outputThumbnailFile, finalThumbnailBitmap)

                    // These bitmaps are recycled only after all three writes have returned without
                    // an exception.
                    originBitmap.recycle()
                    finalExportBitmap.recycle()
                    finalThumbnailBitmap.recycle()
                } catch (e1: IOException) {
                    Log.e(logTag, "$e1${getString(R.string.SAVE_PAGE_ERROR_WRITE)}")
                    return null
                } catch (e2: IllegalStateException) {
                    Log.e(logTag, "$e2${getString(R.string.SAVE_PAGE_ERROR_WRITE)}")
                    return null
                }
            } catch (oom: OutOfMemoryError) {
                Log.e(logTag, oom.toString())
                return null
            }

            // Only the folder name is returned; the files inside it are found from the name plus
            // the DBImage suffixes.
            return imageDirName
        } catch (e: NullPointerException) {
            // A NullPointerException anywhere in loading, building or writing is logged and
            // reported to the caller as failure.
            if (e.stackTrace != null) Log.e(logTag, e.stackTrace.contentDeepToString())
            return null
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; only the positive button leaves through the normal
     * back handling. The reset button also comes here.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES_TITLE))
            .setMessage(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.BUTTON_TEXT_TRUE), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    super@SaveImageActivity.onBackPressed()
                }
            })
            .setNegativeButton(context.getString(R.string.cancel), null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Writes the bitmap as JPEG at quality 100; an IOException is passed up to saveImages, which
     * logs it and returns null.
     */
    @Throws(IOException::class)
    fun writeImage(file: File, bitmap: Bitmap) {
        try {
            val fOut: OutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: IOException) {
            throw e
        }
    }
}
