/*
 * Shows every stored image as a table row with its thumbnail, name and medium-format creation
 * date, and lets a long-press select one row to slide in a menu for deleting or mailing that
 * image. Two parallel lists hold the selection: the row backgrounds and their DBImage entries,
 * always filled and cleared together. isMenuOpen and one ValueAnimator track and drive the menu:
 * start() slides it in and reverse() slides it out. Sharing opens a mail chooser, and
 * onActivityResult resets the shared Utility state when that chooser returns.
 */
package de.melrivik.hesse.colorwriter.activities

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.text.Html
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.db.models.DBFilter
import de.melrivik.hesse.colorwriter.db.models.DBFilterHelper
import de.melrivik.hesse.colorwriter.db.models.DBImage
import de.melrivik.hesse.colorwriter.db.models.DBImageHelper
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.AppState
import de.melrivik.hesse.colorwriter.utils.Utility

import java.text.DateFormat
import java.util.Date
import java.util.Locale

class StorageActivity : BaseActivity() {
    val context: StorageActivity = this
    private val logTag = "StorageActivity"


    /**
     * Moves extraMenu's translationY from the scaled menu height to 0, so start() reveals the menu
     * and reverse() hides it again.
     */
    private lateinit var valueAnimator: ValueAnimator

    private var isMenuOpen = false
    /**
     * Index-aligned with selectedViewDBImages. With the shown handlers both lists hold at most one
     * entry, because selecting another row clears them first, and delete and share read only index
     * 0.
     */
    var selectedViews = ArrayList<View>()
    var selectedViewDBImages = ArrayList<DBImage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)
        initValueAnimator()
        setOnClickListeners()
        initTableView()
        Utility.clearFileCache(context)
    }

    private fun setOnClickListeners() {
        findViewById<ImageView>(R.id.activity_storage_exit).setOnClickListener {
            // Returns RESULT_OK to the caller, unlike the RESULT_CANCELED sent when no entries
            // exist.
            setResult(RESULT_OK)
            finish()
        }

        findViewById<ImageView>(R.id.exit_menu).setOnClickListener {
            cleanSelectedViews()
            closeMenu()
        }

        findViewById<ImageView>(R.id.delete).setOnClickListener {
            Utility.createAlertDialog(context, R.string.STORAGE_PAGE_QUESTION_DELETE_IMAGE_TITLE, R.string.STORAGE_PAGE_QUESTION_DELETE_IMAGE_TEXT,
                    {
                        // Deletes the picture file first, then the database row, then the table
                        // row. The cancel lambda does nothing, so the selection and the open menu
                        // survive a cancel.
                        val dbImage = selectedViewDBImages[0]

                        val imageHelper = DBImageHelper(context)
                        val fileToDelete = Utility.getPictureFile(context, dbImage.path, "")
                        Utility.deleteFile(fileToDelete)
                        imageHelper.delete(dbImage)

                        val tableLayout = findViewById<TableLayout>(R.id.entryTableLayout)
                        // The long-press listener was set on the row's background layout, so its
                        // parent is treated as the inflated row that initTableView added to
                        // entryTableLayout.
                        val viewToDelete = selectedViews[0].parent as View
                        tableLayout.removeView(viewToDelete)
                        closeMenu()
                        cleanSelectedViews()
                    },
                    {

                    }).show()
        }


        findViewById<ImageView>(R.id.share).setOnClickListener {
            // With an empty selection, tapping share does nothing.
            if (selectedViewDBImages.size > 0) {
                val dbImage = selectedViewDBImages[0]
                // The HTML body lists the name, the text before the filters, one line per filter
                // of this image and then the closing text.
                val result = StringBuilder("<b>Name: </b>" + dbImage.name + "<br /><br />" +
                        getString(R.string.STORAGE_PAGE_SHARE_MAIL_TEXT_BEFORE_FILTER) + " <br />")

                val dbFilters = DBFilterHelper(context).selectAllWithImageId(dbImage.id)
                if (dbFilters.isNotEmpty()) {
                    for (entity in dbFilters) {
                        result.append(entity.name + " <br />")
                    }
                }
                result.append(getString(R.string.STORAGE_PAGE_SHARE_MAIL_TEXT_AFTER_FILTER))

                // The export file is looked up by the entry name plus SUFFIX_EXPORT. When the URI
                // is null, the mail is sent without an attachment.
                val uri = Utility.getPictureFileUri(context, dbImage.name + DBImage.SUFFIX_EXPORT, dbImage.path)

                val intent = Intent(Intent.ACTION_SEND)
                intent.data = Uri.parse("mailto:")
                intent.type = "text/html"

                uri?.let {
                    intent.putExtra(Intent.EXTRA_STREAM, it)
                }

                // The two-argument Html.fromHtml overload exists only from API 24, so older
                // devices fall back to the deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    //noinspection WrongConstant
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result.toString(), 1))
                } else {
                    //noinspection deprecation
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result.toString()))
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, "ColorWriter")
                // The flag stays set while the chooser is open and is cleared in onActivityResult
                // under the same request code, SEND_MAIL.
                Utility.activityIsInitating = true
                startActivityForResult(Intent.createChooser(intent, getString(R.string.send_mail)), ActivityRequests.SEND_MAIL)
            }
        }
    }

    /**
     * Only the SEND_MAIL request is handled, and appState is reset whatever resultCode the chooser
     * returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivityRequests.SEND_MAIL) {
            Utility.activityIsInitating = false
            Utility.appState = AppState.Default
        }
    }

    /*
     * Fills the table with one row per stored image, or shows a dialog and closes when there are none.
     */
    private fun initTableView() {
        val availableDbImages = DBImageHelper(this.context).selectAll()

        // With no stored images, the dialog's confirm button ends the activity with
        // RESULT_CANCELED, and no rows are built.
        if (availableDbImages.isEmpty()) {
            Utility.infoDialog(
                    context,
                    getString(R.string.STORAGE_PAGE_ERROR_NO_ENTRIES_FOUND_TITLE),
                    getString(R.string.STORAGE_PAGE_ERROR_NO_ENTRIES_FOUND_TEXT),
                    getString(R.string.BUTTON_TEXT_TRUE),
                    DialogInterface.OnClickListener {
                        _, _ ->
                        setResult(RESULT_CANCELED)
                        finish()
                    })
        } else
            for (entry in availableDbImages) {

                val inflater = layoutInflater

                val entryView = inflater.inflate(R.layout.storage_list_prototype, findViewById<TableLayout>(R.id.entryTableLayout), false)

                val date = entryView.findViewById<TextView>(R.id.text)
                val mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                val backgroundLayout = entryView.findViewById<ConstraintLayout>(R.id.apply_filter_button_prototype_background)

                // entry.time is read as seconds and converted to milliseconds; for example,
                // 1_700_000 becomes 1_700_000_000 ms. The Long literal keeps the product in Long
                // range.
                val entryCreationDate = Date(entry.time * 1000L)

                // The three cases are: a long-press on the selected row while the menu is open
                // closes it and deselects; a long-press on another row while open moves the
                // selection; with the menu closed, the menu opens and this row is selected.
                // Returning true consumes the long-press, so the click listener below does not
                // also fire.
                backgroundLayout.setOnLongClickListener {
                    if (selectedViews.contains(it) && isMenuOpen) {
                        closeMenu()
                        selectedViews.remove(it)
                        selectedViewDBImages.remove(entry)
                        setColor(it, R.color.transparent)
                        cleanSelectedViews()
                    } else if (isMenuOpen) {
                        cleanSelectedViews()
                        selectedViews.add(it)
                        selectedViewDBImages.add(entry)
                        setColor(it, R.color.seekBarBackgroundColor)
                    } else {
                        valueAnimator.start()
                        isMenuOpen = true
                        selectedViews.add(it)
                        selectedViewDBImages.add(entry)
                        setColor(it, R.color.seekBarBackgroundColor)
                    }
                    true
                }

                val image = entryView.findViewById<ImageView>(R.id.image)
                val name = entryView.findViewById<TextView>(R.id.title)

                date.text = mediumDateFormat.format(entryCreationDate)

                // The thumbnail is found by name plus SUFFIX_THUMBNAIL. A null URI leaves the
                // ImageView with its layout default.
                val miniatureUri = Utility.getPictureFileUri(this.context, entry.name + DBImage.SUFFIX_THUMBNAIL, entry.path)
                miniatureUri?.let {
                    image.setImageBitmap(MediaStore.Images.Media.getBitmap(context.contentResolver, it))
                }
                // Clips the bitmap to the view's outline, which comes from its background shape.
                image.clipToOutline = true
                name.text = entry.name

                // A short tap lists this image's filter names, each on its own line prefixed by
                // "\n ". With no filters, it only logs an error and shows no dialog.
                backgroundLayout.setOnClickListener {
                    val dbFilters = DBFilterHelper(context).selectAllWithImageId(entry.id)
                    if (dbFilters.isNotEmpty()) {
                        var result = ""
                        for (entity: DBFilter in dbFilters) {
                            result += "\n " + entity.name
                        }
                        Utility.infoDialog(context, "Info", result, getString(R.string.BUTTON_TEXT_TRUE), null)

                    } else {
                        Log.e(logTag, "Filter konnten nicht gefunden werden")
                    }
                }

                // Rows appear in the order selectAll returns them.
                findViewById<TableLayout>(R.id.entryTableLayout).addView(entryView)
            }
    }

    /**
     * While the menu is open, back closes it and clears the selection instead of leaving the
     * activity.
     */
    override fun onBackPressed() {
        when (isMenuOpen) {
            true -> {
                closeMenu()
                cleanSelectedViews()
            }

            else -> super.onBackPressed()
        }
    }

    /**
     * Resets each selected row's background to transparent before emptying both lists, so no row
     * stays highlighted after deselection.
     */
    fun cleanSelectedViews() {
        selectedViews.forEach {
            setColor(it, R.color.transparent)
        }
        selectedViews.clear()
        selectedViewDBImages.clear()
    }

    private fun initValueAnimator() {
        // The start offset is the menu dimension times getDPRatio(). The menu begins shifted by
        // that amount and animates to 0.
        val height = getDPRatio() * resources.getDimension(R.dimen.storage_menu_height)

        valueAnimator = ValueAnimator.ofFloat(height, 0f)
        valueAnimator.addUpdateListener { valueAnimator ->
            findViewById<ConstraintLayout>(R.id.extraMenu).translationY = (valueAnimator.animatedValue as Float)
        }
        valueAnimator.interpolator = LinearInterpolator()
        // The duration is 300 ms each way, since reverse() reuses the same duration.
        valueAnimator.duration = 300
    }

    /**
     * Resources.getColor(int, Theme) exists from API 23. The theme is passed as null, and older
     * devices use the deprecated overload.
     */
    private fun setColor(view: View, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setBackgroundColor(context.resources.getColor(color, null))
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundColor(context.resources.getColor(color))
        }
    }

    /**
     * reverse() plays the animator backward from its current value, so closing mid-animation
     * slides back from where the menu is.
     */
    fun closeMenu() {
        valueAnimator.reverse()
        isMenuOpen = false
    }
}
