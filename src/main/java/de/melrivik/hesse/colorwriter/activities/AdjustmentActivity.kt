/*
 * Lets the user tune brightness, contrast and saturation of the shared resized image with three
 * seek bars, and shows the result live. onCreate wires the bars and the navigation controls.
 * onStart shows ImageContainer.resizedImage, or shows an error dialog that cancels and closes the
 * screen if there is no image. Each bar's listener maps its progress onto its own range through
 * calcValue, stores the result in its field, and re-applies all three values through
 * ImageContainer.setColorControls. The back controls finish with RESULT_OK, and the next controls
 * open ApplyFilterActivity.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.Utility

class AdjustmentActivity : BaseActivity() {
    /**
     * Alias for this activity, passed to Utility.infoDialog as the dialog's context.
     */
    val context: AdjustmentActivity = this
    /**
     * Last values computed by the listeners. Every listener passes all three to
     * ImageContainer.setColorControls, so each field must keep the latest value of its bar. All
     * three start at 1. Contrast and saturation also give 1 at progress 50, but brightness gives
     * 0.5 there.
     */
    var seekBarBrightnessValue: Float = 1f
    var seekBarContrastValue: Float = 1f
    var seekBarSaturationValue: Float = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adjustment)

        initSeekBars()
        initOnClickListener()
    }

    /**
     * On Activity start
     */
    override fun onStart() {
        super.onStart()
        // Runs on every start, including the return from ApplyFilterActivity. Without a resized
        // image there is nothing to adjust, so the dialog's only button ends the screen with
        // RESULT_CANCELED.
        if (ImageContainer.resizedImage == null) {
            Utility.infoDialog(this.context,
                    getString(R.string.ERROR_TITLE_DEFAULT),
                    getString(R.string.ERROR_PLEASE_RESTART_APP),
                    getString(R.string.BUTTON_TEXT_TRUE),
                    DialogInterface.OnClickListener { dialog, which ->
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    })
        } else {
            this.findViewById<ImageView>(R.id.imageViewAdjustment).setImageBitmap(ImageContainer.resizedImage)

            // Re-applies the stored values, so the preview still shows the earlier adjustment when
            // the user comes back from the next screen.
            ImageContainer.setColorControls(this.findViewById<ImageView>(R.id.imageViewAdjustment),
                    seekBarBrightnessValue, seekBarContrastValue, seekBarSaturationValue)
        }
    }

    /**
     * Init all Image/Text Views for the next and back activity
     */
    private fun initOnClickListener() {
        this.findViewById<ImageView>(R.id.buttonBeforeImage).setOnClickListener { beforeAction() }
        this.findViewById<TextView>(R.id.buttonBeforeText).setOnClickListener { beforeAction() }

        this.findViewById<ImageView>(R.id.buttonNextImage).setOnClickListener { nextAction() }
        this.findViewById<TextView>(R.id.buttonNextText).setOnClickListener { nextAction() }

        this.findViewById<View>(R.id.white_wrapper_reset_button)
                .setOnClickListener {
                    // Move away from 50 first so the change listeners fire even if the bars are already at 50
                    this.findViewById<SeekBar>(R.id.seekBarBrightness).progress = 51
                    this.findViewById<SeekBar>(R.id.seekBarContrast).progress = 51
                    this.findViewById<SeekBar>(R.id.seekBarSaturation).progress = 51

                    // Each of the six assignments fires a listener, so the preview is redrawn with
                    // the intermediate 51 values before it settles at 50.
                    this.findViewById<SeekBar>(R.id.seekBarBrightness).progress = 50
                    this.findViewById<SeekBar>(R.id.seekBarContrast).progress = 50
                    this.findViewById<SeekBar>(R.id.seekBarSaturation).progress = 50
                }
    }

    /**
     * Return to the previous Activity
     */
    private fun beforeAction() {
        // Finishes with RESULT_OK for the activity that started this one for a result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Open the next Activity
     */
    private fun nextAction() {
        // Ignored while Utility.activityIsInitating is set, so repeated taps open only one
        // ApplyFilterActivity.
        openActivity(ApplyFilterActivity::class.java, ActivityRequests.OPEN_APPLY_FILTER)
    }

    /**
     * Init and apply changes to the ImageView if a seekbar is changed
     */
    private fun initSeekBars() {
        this.findViewById<SeekBar>(R.id.seekBarBrightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Range -35..36. For example, progress 50 gives -35 + 0.5 * 71 = 0.5.
                seekBarBrightnessValue = calcValue(progress, -35f, 36f)
                ImageContainer.setColorControls(this@AdjustmentActivity.findViewById<ImageView>(R.id.imageViewAdjustment), seekBarBrightnessValue, seekBarContrastValue, seekBarSaturationValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        this.findViewById<SeekBar>(R.id.seekBarContrast).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Range 0.7..1.3, so progress 50 gives exactly 1.0 and each step changes contrast
                // by 0.006.
                seekBarContrastValue = calcValue(progress, 0.7f, 1.3f)
                ImageContainer.setColorControls(this@AdjustmentActivity.findViewById<ImageView>(R.id.imageViewAdjustment), seekBarBrightnessValue, seekBarContrastValue, seekBarSaturationValue)
            }


            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        this.findViewById<SeekBar>(R.id.seekBarSaturation).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Range -1.6..3.6, so progress 50 gives -1.6 + 0.5 * 5.2 = 1.0.
                seekBarSaturationValue = calcValue(progress, -1.6f, 3.6f)
                ImageContainer.setColorControls(this@AdjustmentActivity.findViewById<ImageView>(R.id.imageViewAdjustment), seekBarBrightnessValue, seekBarContrastValue, seekBarSaturationValue)
            }


            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Convert the current value of the Seekbars into one value
     * @param value
     * @param min
     * @param max
     */
    fun calcValue(value: Int, min: Float, max: Float): Float {
        // Linear mapping that treats value as a percentage: 0 gives min and 100 gives max. Values
        // outside 0..100 land outside min..max. For example, value 25 with 0.7..1.3 gives 0.25 *
        // 0.6 + 0.7 = 0.85.
        return (value / 100f * (max - min) + min)
    }
}
