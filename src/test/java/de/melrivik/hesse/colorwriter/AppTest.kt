/*
 * Base class for the Robolectric tests. Before each test it clears the app's static state. It then
 * offers helpers that open activities, follow the intent a screen started, drive the main looper
 * and alert dialogs, and fill the shared ImageContainer the way the editing screens would. A
 * typical test seeds state with edited() or project(), opens a screen with open() or follow(),
 * clicks its views, and reads or confirms dialogs through dialog(), message() and press().
 * waitFor() polls for work finished on other threads, idling the main looper between tries so that
 * their posted results arrive.
 */
package de.melrivik.hesse.colorwriter

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import de.melrivik.hesse.colorwriter.activities.MenuActivity
import de.melrivik.hesse.colorwriter.activities.SaveImageActivity
import de.melrivik.hesse.colorwriter.utils.StainColor
import de.melrivik.hesse.colorwriter.utils.AppState
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.PreferencesHelper
import de.melrivik.hesse.colorwriter.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Shared steps: the app's process-wide state is cleared before each test, as on a new start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        Utility.activityIsInitating = false
        Utility.appState = AppState.Default
        ImageContainer.reset()
        ImageContainer.adjustImageColorFilter = null
        // FileProvider keeps its roots in a static cache; each test has new folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible; a null
     * intent lets Robolectric build a plain intent for the class.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Opens the screen that [from] started last, as Android would, after checking its class. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        // Each read pops the oldest recorded intent, so if the screen started nothing the result
        // is null and the test fails here.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    fun menu(): ActivityController<MenuActivity> {
        // Recording an earlier launch keeps the menu from starting the intro screen on its own.
        PreferencesHelper(app).launchedBefore = true
        return open(MenuActivity::class.java)
    }

    /**
     * Runs the tasks already posted to the main looper, so work that a click posts is done before
     * the next assertion.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only the latest dialog is checked; the result is null when none was made or it has been
     * dismissed.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun message(): String = shadowOf(dialog()).message.toString()

    /**
     * Idling after the click lets the button's listener finish whatever it posts before the test
     * goes on.
     */
    fun press(button: Int = AlertDialog.BUTTON_POSITIVE) {
        dialog()!!.getButton(button).performClick()
        idle()
    }

    fun waitFor(condition: () -> Boolean) {
        // 400 tries with 25 ms sleeps give about ten seconds before the timeout; the condition is
        // checked before each sleep, so a condition that is already true returns at once.
        repeat(400) {
            if (condition()) return
            Thread.sleep(25)
            idle()
        }
        fail("timed out")
    }

    /** The state that the photo, adjustment and colour screens leave for the review and save. */
    fun edited(vararg filters: StainColor) {
        ImageContainer.originImagePath = photo()
        // PhotoEditTest reads the 10, 1.2 and 0.8 passed to setColorControls back from the saved
        // adjustment row.
        ImageContainer.resizedImage = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        ImageContainer.setColorControls(ImageView(app), 10f, 1.2f, 0.8f)
        ImageContainer.activeFilters = filters.toList()
    }

    fun save(screen: SaveImageActivity, name: String, title: Int) {
        screen.findViewById<EditText>(R.id.textview).setText(name)
        screen.findViewById<View>(R.id.success_view_save_wrapper).performClick()
        // Callers name the title they expect, so a dialog with another title keeps this waiting
        // until the timeout fails the test.
        waitFor { dialog() != null && shadowOf(dialog()).title == app.getString(title) }
    }

    /** Saves a project through SaveImageActivity and confirms its success dialog. */
    fun project(name: String, vararg filters: StainColor) {
        edited(*filters)
        save(open(SaveImageActivity::class.java).get(), name, R.string.SAVE_PAGE_INFO_SUCCESS_TITLE)
        press()
    }

    /**
     * Every folder here other than cache is one saved project; the !! fail the test if the
     * directory cannot be made or listed.
     */
    fun folders() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.filter { it.name != "cache" }

    /** A photo as the camera leaves it: a JPEG in external Pictures/cache. */
    fun photo(): Uri {
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cache").apply { mkdirs() }
        // Because the name is fixed, each call overwrites the same file and returns the same Uri.
        val file = File(folder, "photo.jpg")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 150, 100)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return Uri.fromFile(file)
    }
}
