/*
 * Starts the app as a test run. It opens the launcher activity named by the launch intent, waits,
 * and opens the screen that activity started. It then prints that screen's class name and the
 * visible, non-blank texts it shows.
 */
package de.melrivik.hesse.colorwriter

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start: `mvn -B test -Dtest=StartApp` opens the launcher activity under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        // Real time passes here without the main looper idling; if no screen was started by then,
        // nextStartedActivity is null and the test stops on the next line.
        Thread.sleep(2500)
        val next: Intent = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        println("Screen: ${screen.javaClass.simpleName}")
        labels(screen.window.decorView).forEach { println("  $it") }
    }

    /**
     * Walks the view tree depth first in child order; a view that is not VISIBLE drops its whole
     * subtree.
     */
    private fun labels(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
        else -> emptyList()
    }
}
