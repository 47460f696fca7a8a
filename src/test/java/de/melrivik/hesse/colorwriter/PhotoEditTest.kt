/*
 * Tests the photo editing flow, whose screens share state through the static ImageContainer. It
 * covers camera capture and scaling to the display, the brightness, contrast and saturation bars,
 * choosing stain colours in the paged grid, and the review screen. It also covers saving image
 * files and database rows, and the container's colour matrix maths. Most tests seed the container
 * with edited() instead of passing through the earlier screens, open one screen, and compare its
 * preview filter with a ColorMatrix built in the test, within 1e-4 per entry. Results passed back
 * between screens are fed in by hand with receiveResult.
 */
package de.melrivik.hesse.colorwriter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Point
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import de.melrivik.hesse.colorwriter.activities.AdjustmentActivity
import de.melrivik.hesse.colorwriter.activities.ApplyFilterActivity
import de.melrivik.hesse.colorwriter.activities.BaseActivity
import de.melrivik.hesse.colorwriter.activities.SaveImageActivity
import de.melrivik.hesse.colorwriter.activities.StorageActivity
import de.melrivik.hesse.colorwriter.activities.SuccessActivity
import de.melrivik.hesse.colorwriter.db.models.DBAdjustmentConfigHelper
import de.melrivik.hesse.colorwriter.db.models.DBFilterHelper
import de.melrivik.hesse.colorwriter.db.models.DBImageHelper
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.RGB
import de.melrivik.hesse.colorwriter.utils.StainColor
import de.melrivik.hesse.colorwriter.utils.StainColorObjects
import de.melrivik.hesse.colorwriter.utils.Utility
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

class PhotoEditTest : AppTest() {
    /**
     * Tests pick stain colours by index in this list, so the expected names and matrices follow
     * its order.
     */
    private val stains = StainColorObjects.stainColors

    /**
     * Copies out the 20 floats of a ColorMatrixColorFilter; the cast fails the test if the view
     * holds no filter or a filter of another kind.
     */
    private fun matrix(filter: ColorFilter?) = ColorMatrix().also { (filter as ColorMatrixColorFilter).getColorMatrix(it) }.array

    /**
     * Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
     * capture intent resolves under Robolectric.
     */
    private fun camera() {
        val camera = ComponentName("org.example.camera", "org.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun takePhotoScalesItToTheDisplayAndOpensAdjustment() {
        camera()
        val menu = menu().get()
        menu.findViewById<View>(R.id.takePictureButton).performClick()
        val request = shadowOf(menu).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(Utility.fileprovider, output.authority)
        // The photo path is already set when the capture starts, before the camera has written
        // anything.
        val file = File(ImageContainer.originImagePath!!.path!!)
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cache"), file.parentFile)
        // The test plays the camera and writes a 400 by 300 JPEG through the content Uri it was
        // given.
        app.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, null)
        // A 4:3 photo scaled to the display width keeps its ratio; for example, a display 480
        // pixels wide gives a height of 480 * 3 / 4 = 360.
        val display = Point().also { menu.windowManager.defaultDisplay.getSize(it) }
        assertEquals(display.x, ImageContainer.resizedImage!!.width)
        assertEquals(display.x * 3 / 4, ImageContainer.resizedImage!!.height)
        follow(menu, AdjustmentActivity::class.java)
    }

    @Test
    fun photoCancelDoesNothingOtherResultsAndEmptyPhotosShowTheError() {
        camera()
        val menu = menu().get()
        val button = menu.findViewById<View>(R.id.takePictureButton)
        button.performClick()
        // A cancelled capture starts nothing and shows no dialog.
        shadowOf(menu).receiveResult(shadowOf(menu).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(menu).nextStartedActivity)
        assertNull(dialog())
        button.performClick()
        // RESULT_FIRST_USER is neither OK nor cancelled, and it is answered with the write error.
        shadowOf(menu).receiveResult(shadowOf(menu).nextStartedActivity, Activity.RESULT_FIRST_USER, null)
        assertEquals(app.getString(R.string.SAVE_PAGE_ERROR_WRITE), message())
        assertNull(shadowOf(menu).nextStartedActivity)
        press()
        // the camera reports success but leaves the photo file empty
        button.performClick()
        shadowOf(menu).receiveResult(shadowOf(menu).nextStartedActivity, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.SAVE_PAGE_ERROR_WRITE), message())
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun adjustBarsFilterThePreviewAndResetToFifty() {
        ImageContainer.resizedImage = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        val adjust = open(AdjustmentActivity::class.java).get()
        val preview = adjust.findViewById<ImageView>(R.id.imageViewAdjustment)
        val bars = listOf(R.id.seekBarBrightness, R.id.seekBarContrast, R.id.seekBarSaturation).map { adjust.findViewById<SeekBar>(it) }
        // Setting progress calls each bar's change listener, which writes the new value to the
        // container and refilters the preview. The asserts pin the values for these three
        // positions, and 50 on every bar gives the neutral 0.5, 1 and 1.
        bars[0].progress = 100
        bars[1].progress = 0
        bars[2].progress = 25
        assertEquals(36f, ImageContainer.colorControlBrightness, 1e-4f)
        assertEquals(0.7f, ImageContainer.colorControlContrast, 1e-4f)
        assertEquals(-0.3f, ImageContainer.colorControlSaturation, 1e-4f)
        assertArrayEquals(ImageContainer.adjustImageColorFilterMatrix!!.array, matrix(preview.colorFilter), 1e-4f)
        adjust.findViewById<View>(R.id.white_wrapper_reset_button).performClick()
        assertEquals(listOf(50, 50, 50), bars.map { it.progress })
        assertEquals(0.5f, ImageContainer.colorControlBrightness, 1e-4f)
        assertEquals(1f, ImageContainer.colorControlContrast, 1e-4f)
        assertEquals(1f, ImageContainer.colorControlSaturation, 1e-4f)
        adjust.findViewById<View>(R.id.buttonNextText).performClick()
        // buttonNextText starts the colour screen, while buttonBeforeImage closes the adjustment
        // screen with RESULT_OK.
        follow(adjust, ApplyFilterActivity::class.java)
        adjust.findViewById<View>(R.id.buttonBeforeImage).performClick()
        assertTrue(adjust.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).resultCode)
    }

    @Test
    fun editScreensWithoutImageAskToRestart() {
        // With the container left empty, each of these screens shows the restart message, and
        // confirming it closes the screen with RESULT_CANCELED.
        for (type in listOf(AdjustmentActivity::class.java, SuccessActivity::class.java, SaveImageActivity::class.java)) {
            val screen = open(type).get()
            assertEquals(app.getString(R.string.ERROR_PLEASE_RESTART_APP), message())
            press()
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        }
    }

    /**
     * The active dot is found by comparing drawable constant states; single() fails unless exactly
     * one dot is active.
     */
    private fun dot(filter: ApplyFilterActivity) = filter.findViewById<LinearLayout>(R.id.pagecontrol).let { dots ->
        val active = filter.getDrawable(R.drawable.apply_filter_pagecontrol_dot_active)!!.constantState
        (0 until dots.childCount).single { dots.getChildAt(it).background.constantState == active }
    }

    /**
     * A second of main looper time lets the posted scroll work run, and computeScroll applies the
     * scroller's end position before the dot is read.
     */
    private fun arrow(filter: ApplyFilterActivity, id: Int) {
        filter.findViewById<View>(id).performClick()
        shadowOf(filter.mainLooper).idleFor(Duration.ofSeconds(1))
        filter.findViewById<HorizontalScrollView>(R.id.filtergridScrollView).computeScroll()
    }

    @Test
    fun pickStainColoursUpToFiveAndGoOn() {
        edited()
        val adjust = open(AdjustmentActivity::class.java).get()
        adjust.findViewById<View>(R.id.buttonNextImage).performClick()
        val filter = follow(adjust, ApplyFilterActivity::class.java).get()
        val grid = filter.findViewById<GridLayout>(R.id.filterGrid)
        // 40 buttons in 20 columns make two rows, paged with five dots.
        assertEquals(40, grid.childCount)
        assertEquals(20, grid.columnCount)
        assertEquals(stains[0].name, grid.getChildAt(0).findViewById<TextView>(R.id.apply_filter_button_prototype_text).text)
        assertEquals(5, filter.findViewById<LinearLayout>(R.id.pagecontrol).childCount)
        // From page 0 the right arrow goes to 1, 2, 3 and 4, then stays at 4 on the fifth tap;
        // mapped with 4 - page, the left arrow then goes 3, 2, 1, 0 and stays at 0.
        val expected = listOf(1, 2, 3, 4, 4)
        for (page in expected) {
            arrow(filter, R.id.rightArrow)
            assertEquals(page, dot(filter))
        }
        for (page in expected.map { 4 - it }) {
            arrow(filter, R.id.leftArrow)
            assertEquals(page, dot(filter))
        }
        val scroll = filter.findViewById<HorizontalScrollView>(R.id.filtergridScrollView)
        // 1.6 page widths is nearer page 2 than page 1, so the scroll snaps to 2 and scrollX ends
        // at exactly twice the width.
        scroll.scrollTo(scroll.width * 16 / 10, 0)
        // Android tells the scroll on its next draw, which Robolectric does not run
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        shadowOf(filter.mainLooper).idleFor(Duration.ofSeconds(1))
        scroll.computeScroll()
        assertEquals(2, dot(filter))
        assertEquals(scroll.width * 2, scroll.scrollX)

        val preview = filter.findViewById<ImageView>(R.id.imageViewApplyFilter)
        val chips = filter.findViewById<LinearLayout>(R.id.selected_filter_wrapper)
        // With no colour chosen, the preview shows only the adjustment matrix; a chosen colour's
        // matrix is post-concatenated onto it, so the adjustment is applied first.
        assertArrayEquals(ImageContainer.adjustImageColorFilterMatrix!!.array, matrix(preview.colorFilter), 1e-4f)
        grid.getChildAt(3).performClick()
        val stained = ColorMatrix(ImageContainer.adjustImageColorFilterMatrix).apply { postConcat(stains[3].colorMatrix) }
        assertArrayEquals(stained.array, matrix(preview.colorFilter), 1e-4f)
        // With item 3 already chosen, these five taps make six in all, yet only five chips remain,
        // so one tap is refused with the maximum message.
        for (i in 0 until 5) grid.getChildAt(i).performClick()
        assertEquals(5, chips.childCount)
        assertEquals(app.getString(R.string.APPLY_FILTER_ERROR_MAX_FILTER_REACHED), message())
        press()
        // Tapping a chip removes that colour.
        chips.getChildAt(0).performClick()
        assertEquals(4, chips.childCount)

        val stainedFilter = preview.colorFilter
        // Holding a finger on the preview shows the adjustment filter object alone, and lifting it
        // brings back the same stained filter, so the user can compare before and after.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertSame(ImageContainer.adjustImageColorFilter, preview.colorFilter)
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertSame(stainedFilter, preview.colorFilter)

        filter.findViewById<View>(R.id.buttonNextText).performClick()
        // The four colours left after the first chip was removed are stored in the container as
        // stains 0 to 3.
        assertEquals(listOf(0, 1, 2, 3).map { stains[it] }, ImageContainer.activeFilters)
        follow(filter, SuccessActivity::class.java)
        assertTrue(filter.isFinishing)
        // Finishing with the Finish key instead of RESULT_OK tells the screen below to close too.
        assertEquals(BaseActivity.ResultFlags.Finish.key, shadowOf(filter).resultCode)
        val request = Intent(adjust, ApplyFilterActivity::class.java)
        // A plain RESULT_OK keeps the adjustment screen open, while passing on the colour screen's
        // Finish code closes it as well.
        shadowOf(adjust).receiveResult(request, Activity.RESULT_OK, null)
        assertFalse(adjust.isFinishing)
        shadowOf(adjust).receiveResult(request, shadowOf(filter).resultCode, null)
        assertTrue(adjust.isFinishing)
    }

    @Test
    fun nextWithoutColourAsksForOne() {
        edited()
        val filter = open(ApplyFilterActivity::class.java).get()
        // buttonNextImage with no colour chosen shows a message and keeps the screen open.
        filter.findViewById<View>(R.id.buttonNextImage).performClick()
        assertEquals(app.getString(R.string.APPLY_FILTER_ERROR_NO_FILTERS_CHOSED), message())
        assertFalse(filter.isFinishing)
    }

    @Test
    fun reviewShowsNamesAsksBeforeLeavingAndSaves() {
        edited(stains[0], stains[5])
        val review = open(SuccessActivity::class.java).get()
        // Each chosen colour's name is followed by a newline, in the order of activeFilters.
        assertEquals("${stains[0].name}\n${stains[5].name}\n", review.findViewById<TextView>(R.id.activity_menu_textbox).text)
        assertNotEquals(null, review.findViewById<ImageView>(R.id.imageViewSuccess).colorFilter)
        // Back asks about unsaved changes, and the negative button keeps the screen open.
        review.onBackPressed()
        assertEquals(app.getString(R.string.SAVE_PAGE_QUESTION_NOT_SAVED_CHANGES), message())
        press(android.app.AlertDialog.BUTTON_NEGATIVE)
        assertFalse(review.isFinishing)
        review.findViewById<View>(R.id.success_view_save_wrapper).performClick()
        follow(review, SaveImageActivity::class.java)
        assertTrue(review.isFinishing)

        val again = open(SuccessActivity::class.java).get()
        // The reset button asks first; confirming closes the screen and empties both the image and
        // the chosen colours in the container.
        again.findViewById<View>(R.id.white_wrapper_reset_button).performClick()
        press()
        assertTrue(again.isFinishing)
        assertNull(ImageContainer.resizedImage)
        assertTrue(ImageContainer.activeFilters.isEmpty())
    }

    @Test
    fun saveWritesThreeImagesAndTheRows() {
        edited(stains[0], stains[7])
        val screen = open(SaveImageActivity::class.java).get()
        // A name made of one space is refused with the write error, and no folder is made.
        save(screen, " ", R.string.SAVE_PAGE_ERROR_WRITE_TITLE)
        press()
        assertTrue(folders().isEmpty())
        save(screen, "Kitchen", R.string.SAVE_PAGE_INFO_SUCCESS_TITLE)

        // One save makes one folder with three JPEGs named after the project. The export has the
        // origin's width but stained pixels, and the thumbnail is smaller. The database keeps the
        // name with the folder name, the colours in order, and the adjustment values set by
        // edited().
        val folder = folders().single()
        val origin = BitmapFactory.decodeFile(File(folder, "Kitchen_origin.jpeg").path)
        val export = BitmapFactory.decodeFile(File(folder, "Kitchen_export.jpeg").path)
        val thumbnail = BitmapFactory.decodeFile(File(folder, "Kitchen_thumbnail.jpeg").path)
        assertEquals(origin.width, export.width)
        assertNotEquals(origin.getPixel(200, 150), export.getPixel(200, 150))
        assertTrue(thumbnail.width < origin.width)
        val image = DBImageHelper(app).selectAll().single()
        assertEquals("Kitchen" to folder.name, image.name to image.path)
        assertEquals(listOf(stains[0].name, stains[7].name), DBFilterHelper(app).selectAllWithImageId(image.id).map { it.name })
        val config = DBAdjustmentConfigHelper(app).selectAllWithImageId(image.id).single()
        assertEquals(listOf(10f, 1.2f, 0.8f), listOf(config.brightness, config.contrast, config.saturation))
        // Confirming the success dialog leads on to the storage list.
        press()
        follow(screen, StorageActivity::class.java)
    }

    @Test
    fun saveWithoutOriginPhotoFailsAndCanBeTriedAgain() {
        edited(stains[2])
        // Without an origin photo the save fails, leaves no folder and hides the progress bar
        // again; the same screen saves successfully once a photo is set.
        ImageContainer.originImagePath = null
        val screen = open(SaveImageActivity::class.java).get()
        save(screen, "Hall", R.string.SAVE_PAGE_ERROR_WRITE_TITLE)
        assertTrue(folders().isEmpty())
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.progressBar).visibility)
        press()
        ImageContainer.originImagePath = photo()
        save(screen, "Hall", R.string.SAVE_PAGE_INFO_SUCCESS_TITLE)
        assertEquals(1, folders().size)
    }

    @Test
    fun colourMathsOfTheContainer() {
        val view = ImageView(app)
        ImageContainer.setColorControls(view, 10f, 2f, 1f)
        // no adjustment filter was made yet: the view is left unfiltered
        ImageContainer.applyStainColor(view, listOf())
        assertNull(view.colorFilter)
        ImageContainer.setColorControls(view, 10f, 2f, 1f)
        val m = ImageContainer.adjustImageColorFilterMatrix!!.array
        // In Android's 4 by 5 ColorMatrix, index 0 scales red and index 4 is the offset added to
        // red, so contrast 2 shows as 2 and the red offset for brightness 10 with contrast 2 is
        // -117.5.
        assertEquals(2f, m[0], 1e-4f)
        assertEquals(-117.5f, m[4], 1e-4f)
        assertArrayEquals(m, matrix(view.colorFilter), 1e-4f)

        val white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        ImageContainer.setColorControls(view, 0f, 1f, 1f)
        ImageContainer.activeFilters = listOf(StainColor(RGB(255.0, 127.5, 0.0), "half"))
        val stained = ImageContainer.applyColorMatrix(white).getPixel(1, 1)
        // Applying the matrix twice gives the same pixel, so repeated calls to applyColorMatrix
        // return the same result.
        assertEquals(stained, ImageContainer.applyColorMatrix(white).getPixel(1, 1))
        // White passed through the stain RGB(255, 127.5, 0) keeps red full, drops blue to 0 and
        // leaves green near 90, within 1.5.
        assertEquals(255, Color.red(stained))
        assertEquals(90.0, Color.green(stained).toDouble(), 1.5)
        assertEquals(0, Color.blue(stained))

        // Saturation 0 with no colours turns a coloured pixel grey: red, green and blue agree
        // within 1.5.
        ImageContainer.setColorControls(view, 0f, 1f, 0f)
        ImageContainer.activeFilters = listOf()
        val grey = ImageContainer.applyColorMatrix(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 90)) }).getPixel(0, 0)
        assertEquals(Color.red(grey).toDouble(), Color.green(grey).toDouble(), 1.5)
        assertEquals(Color.green(grey).toDouble(), Color.blue(grey).toDouble(), 1.5)

        ImageContainer.adjustImageColorFilter = ColorMatrixColorFilter(ImageContainer.adjustImageColorFilterMatrix!!)
        // When an adjustment filter object is set and no colours are given, that same object is
        // put on the view.
        ImageContainer.applyStainColor(view, listOf())
        assertSame(ImageContainer.adjustImageColorFilter, view.colorFilter)

        ImageContainer.reset()
        // After reset() the result is fully transparent black, with pixel value 0.
        assertEquals(0, ImageContainer.applyColorMatrix(white).getPixel(1, 1))
    }

    @Test
    fun resizedAndScaledBitmapSizes() {
        // getResizedBitmap stretches to the exact size given, here 400 by 300 to 200 by 200.
        // getScaledBitmap keeps the ratio, so 800 by 600 with a limit of 400 gives 400 by 300.
        val resized = ImageContainer.getResizedBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 200, 200)
        assertEquals(200 to 200, resized.width to resized.height)
        val scaled = ImageContainer.getScaledBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 400)
        assertEquals(400 to 300, scaled.width to scaled.height)
    }
}
