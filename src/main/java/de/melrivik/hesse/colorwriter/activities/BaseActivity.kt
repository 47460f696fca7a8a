/*
 * Common base for the app's screens. It provides a full-screen window without a title or action
 * bar, guarded navigation, a cached display density, and detection of the app coming back from the
 * background. Utility.activityIsInitating is set when a navigation starts and cleared in the
 * onStart of the next activity, so a double tap opens only one screen. Utility.appState moves
 * through OnUserLeaveHint and OnWindowFocusChangedAfterOnUserLeaveHint, and regaining focus from
 * the second state reopens LaunchScreenActivity. A child that returns ResultFlags.Finish makes its
 * parent finish with the same flag, so the stack unwinds.
 */
package de.melrivik.hesse.colorwriter.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.Window
import android.view.WindowManager

import de.melrivik.hesse.colorwriter.utils.AppState
import de.melrivik.hesse.colorwriter.utils.Utility

abstract class BaseActivity: AppCompatActivity() {
    /**
     * DP Ratio
     *
     * Cached display density, computed on first use
     */
    private var dpRatio = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and any setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        try {
            // If there is no action bar, the thrown exception is only logged, and the screen still
            // opens.
            supportActionBar?.hide()
                    ?: throw NullPointerException()

        } catch (e: NullPointerException) {
            Log.e("BaseActivity", e.toString())
        }
    }

    /**
     * On Activity start
     */
    override fun onStart() {
        super.onStart()

        Utility.activityIsInitating = false
    }

    /**
     * Open a new Activity from this activity
     */
    fun openActivity(nextActivity: Class<*>, requestCode: Int) {
        // While a navigation is in progress the call does nothing. The flag stays set until some
        // activity reaches onStart.
        if (!Utility.activityIsInitating) {
            Utility.activityIsInitating = true
            val intent = Intent(this, nextActivity)
            // If the target is already in the task, the activities above it are closed and it
            // comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // A request code of 0 means no result is wanted. Any other code lets onActivityResult
            // see ResultFlags.Finish.
            if (requestCode != 0)
                startActivityForResult(intent, requestCode)
            else
                startActivity(intent)
        }
    }

    /**
     * Set to [AppState.OnUserLeaveHint] (Background App)
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Utility.appState = AppState.OnUserLeaveHint
    }

    /**
     * Set to [AppState.Default] (Foreground App)
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Utility.appState = AppState.Default
    }

    /**
     * Check for Background App
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes during a navigation are ignored, so losing focus to a newly opened screen
        // is not taken as leaving the app.
        if (!Utility.activityIsInitating) {

            // Pressing Home sets OnUserLeaveHint. The following focus loss moves the state here,
            // and focus regained from this state reopens the launch screen. Every other
            // combination resets the state to Default.
            if (!hasFocus && Utility.appState == AppState.OnUserLeaveHint) {
                Utility.appState = AppState.OnWindowFocusChangedAfterOnUserLeaveHint
                Log.e("ApplyFilterActivity", "Background!")
            } else if (hasFocus && Utility.appState == AppState.OnWindowFocusChangedAfterOnUserLeaveHint) {
                Utility.appState = AppState.Default
                openLaunchScreen()
                Log.e("ApplyFilterActivity", "Back in Foreground!")

            } else {
                Utility.appState = AppState.Default
                Log.e("ApplyFilterActivity", "Default")
            }
        }
    }

    fun getDPRatio(): Float {
        // 0 marks "not yet read". The first call reads the default display's density, and later
        // calls reuse it.
        if (dpRatio == 0f) {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            dpRatio = metrics.density
        }

        return dpRatio
    }

    fun finish(flag: ResultFlags) {
        setResult(flag.key)
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets a Finish result cascade through every BaseActivity that started another one for a
        // result.
        if (resultCode == ResultFlags.Finish.key)
            finish(ResultFlags.Finish)
    }

    enum class ResultFlags(val key: Int) {
        Finish(300)
    }

    /**
     * Guarded by the same flag as openActivity. It also sets isAlreadyLaunched to true on the
     * intent.
     */
    private fun openLaunchScreen() {
        if (!Utility.activityIsInitating) {
            Utility.activityIsInitating = true
            val intent = Intent(this, LaunchScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("isAlreadyLaunched", true)
            startActivity(intent)
        }
    }
}
