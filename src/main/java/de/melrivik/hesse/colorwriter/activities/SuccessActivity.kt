/*
 * Shows the edited image held in the shared ImageContainer state with its active filters applied,
 * lists those filters by name, and lets the user reset the edit or move on to saving it. onCreate
 * inflates the layout before binding listeners and text, so the view lookups succeed. onStart
 * re-binds the image every time the screen becomes visible. If the filter state is missing, it
 * asks for a restart and cancels.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.Utility

class SuccessActivity : BaseActivity() {

    /**
     * Activity reference passed as the Context to the dialog builders inside the click listeners.
     */
    val context: SuccessActivity = this@SuccessActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_success)

        initOnClickListeners()
        initTextView()
    }

    override fun onStart() {
        super.onStart()

        findViewById<ImageView>(R.id.imageViewSuccess).setImageBitmap(ImageContainer.resizedImage)

        // Both a colour matrix and at least one active filter are required to tint the image;
        // otherwise the error dialog below is shown.
        if (ImageContainer.adjustImageColorFilterMatrix != null && ImageContainer.activeFilters.isNotEmpty())
            ImageContainer.applyStainColor(findViewById(R.id.imageViewSuccess), ImageContainer.activeFilters)
        else {
            Utility.infoDialog(context, getString(R.string.ERROR_TITLE_DEFAULT), getString(R.string.ERROR_PLEASE_RESTART_APP),
                    getString(R.string.BUTTON_TEXT_TRUE), DialogInterface.OnClickListener { _, _ ->
                setResult(RESULT_CANCELED)
                // Ends with RESULT_CANCELED so the caller can tell the image was not shown.
                finish()
            })
        }
    }

    private fun initTextView() {
        val textBox = StringBuilder()
        // Puts each filter name on its own line, e.g. filters A and B give "A\nB\n"; an empty list
        // leaves the text empty.
        for(item in ImageContainer.activeFilters) {
            textBox.append(item.name + "\n")
        }
        findViewById<TextView>(R.id.activity_menu_textbox).text = textBox.toString()
    }

    private fun initOnClickListeners() {
        findViewById<View>(R.id.white_wrapper_reset_button).setOnClickListener {
            AlertDialog.Builder(context)
                    .setTitle(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES_TITLE))
                    .setMessage(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.BUTTON_TEXT_TRUE),
                            DialogInterface.OnClickListener { _, _ ->
                                ImageContainer.reset()
                                // Clears the shared image and filter state before closing, so the
                                // unsaved edits are discarded.
                                finish()
                            })
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        }

        findViewById<LinearLayout>(R.id.success_view_save_wrapper).setOnClickListener {
            openActivity(SaveImageActivity::class.java, ActivityRequests.OPEN_SAVE_IMAGE)
            // Finishes right after launching the save screen, so going back from there skips this
            // one.
            finish()
        }
    }

    override fun onBackPressed() {
        // Back only proceeds through the positive button; cancel leaves the activity open, and the
        // dialog cannot be dismissed any other way.
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES_TITLE))
                .setMessage(getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.BUTTON_TEXT_TRUE),
                        DialogInterface.OnClickListener { _, _ -> super.onBackPressed() })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

}
