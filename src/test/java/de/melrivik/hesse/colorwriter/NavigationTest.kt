/*
 * Checks how the screens lead to one another: the splash that hands over to the menu, the intro
 * shown on first launch and its pager, and the legal texts reached from the menu's popup. It also
 * covers the splash shown on return from the background and the guard that lets a double tap start
 * only one screen. Each test opens a screen through the AppTest helpers and clicks its views. It
 * then checks the intent recorded as started next, or the screen's finishing state and result
 * code.
 */
package de.melrivik.hesse.colorwriter

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.Spanned
import android.widget.PopupMenu
import android.widget.TextView
import de.melrivik.hesse.colorwriter.activities.DataProtectionActivity
import de.melrivik.hesse.colorwriter.activities.ImprintActivity
import de.melrivik.hesse.colorwriter.activities.IntroPageActivity
import de.melrivik.hesse.colorwriter.activities.LaunchScreenActivity
import de.melrivik.hesse.colorwriter.activities.MenuActivity
import de.melrivik.hesse.colorwriter.activities.StorageActivity
import de.melrivik.hesse.colorwriter.activities.TOSActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Locale

class NavigationTest : AppTest() {

    @Test
    fun startShowsSplashThenMenu() {
        // The splash gets the same intent the launcher would send.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = open(LaunchScreenActivity::class.java, launch).get()
        // Right after setup nothing has been started yet; the menu is started only by the time the
        // splash finishes, which waitFor polls for.
        assertNull(shadowOf(splash).nextStartedActivity)
        waitFor { splash.isFinishing }
        assertEquals(MenuActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun introOpensOnFirstLaunchOnly() {
        // There is no menu() call here, so no earlier launch is recorded and the first menu starts
        // the intro; the second menu starts nothing, because the first launch was kept in
        // preferences.
        val first = open(MenuActivity::class.java).get()
        follow(first, IntroPageActivity::class.java)
        val second = open(MenuActivity::class.java).get()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun introPagesMoveAndStopAtTheEnds() {
        val menu = menu().get()
        menu.findViewById<android.view.View>(R.id.icon_to_intro).performClick()
        val intro = follow(menu, IntroPageActivity::class.java).get()
        val pager = intro.findViewById<ViewPager>(R.id.pager)
        val exit = intro.findViewById<TextView>(R.id.exit)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, intro.findViewById<TabLayout>(R.id.pagecontrol).tabCount)
        assertEquals(app.getString(R.string.INTRO_PAGE1_TITLE), intro.findViewById<TextView>(R.id.title).text)
        val right = intro.findViewById<android.view.View>(R.id.right_wrapper)
        val left = intro.findViewById<android.view.View>(R.id.left_wrapper)
        val exits = listOf(R.string.INTRO_PAGE1_EXIT_BUTTON, R.string.INTRO_PAGE2_EXIT_BUTTON, R.string.INTRO_PAGE3_EXIT_BUTTON)
        // Starting at page 0, three taps to the right go to 1, then 2, then stay at 2, the last
        // page; three taps to the left then give 1, 0, 0. The expected exit label is taken from
        // the list at the page index.
        for (page in listOf(1, 2, 2)) {
            right.performClick()
            assertEquals(page, pager.currentItem)
            assertEquals(app.getString(exits[page]), exit.text)
        }
        for (page in listOf(1, 0, 0)) {
            left.performClick()
            assertEquals(page, pager.currentItem)
            assertEquals(app.getString(exits[page]), exit.text)
        }
        exit.performClick()
        assertTrue(intro.isFinishing)
    }

    /**
     * Opens the popup from the terms icon and calls its item listener directly with the menu item,
     * then follows to the legal screen, taps its exit and checks that it closes with RESULT_OK;
     * the text view is returned for checks made after the screen is gone.
     */
    private fun legal(item: Int, type: Class<out Activity>, text: Int, exit: Int): TextView {
        val menu = menu().get()
        menu.findViewById<android.view.View>(R.id.icon_to_tos).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        val screen = follow(menu, type).get()
        val view = screen.findViewById<TextView>(text)
        screen.findViewById<android.view.View>(exit).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return view
    }

    /**
     * A heading at the start, a LinkMovementMethod and at least one URLSpan together show that the
     * text was parsed as HTML with clickable links.
     */
    private fun assertHtml(view: TextView, heading: String) {
        assertTrue(view.text.toString(), view.text.startsWith(heading))
        assertTrue(view.movementMethod is LinkMovementMethod)
        assertTrue((view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).isNotEmpty())
    }

    @Test
    fun legalScreensShowTheirTextsInTheLocaleLanguage() {
        assertHtml(legal(R.id.imprint, ImprintActivity::class.java, R.id.textview_imprint, R.id.activity_imprint_exit), "Imprint")
        assertHtml(legal(R.id.data_protection, DataProtectionActivity::class.java, R.id.textview_data_protection, R.id.activity_tos_exit), "Data protection")
        val terms = legal(R.id.agb, TOSActivity::class.java, R.id.textview_tos, R.id.activity_tos_exit)
        // The terms are compared with the string resource as plain text, not checked as HTML.
        assertEquals(app.getString(R.string.tos_text), terms.text.toString())
        val before = Locale.getDefault()
        // The original locale is restored in finally, so a failed assertion does not leave the
        // German locale in place for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertHtml(legal(R.id.imprint, ImprintActivity::class.java, R.id.textview_imprint, R.id.activity_imprint_exit), "Impressum")
            assertHtml(legal(R.id.data_protection, DataProtectionActivity::class.java, R.id.textview_data_protection, R.id.activity_tos_exit), "Datenschutz")
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun comingBackFromBackgroundShowsSplashWithoutSecondMenu() {
        val controller = menu()
        // Losing and regaining focus alone starts nothing. Only after userLeaving, as when the
        // user leaves the app, does regained focus start the splash with isAlreadyLaunched set.
        controller.windowFocusChanged(false).windowFocusChanged(true)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.userLeaving().windowFocusChanged(false).windowFocusChanged(true)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(LaunchScreenActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("isAlreadyLaunched", false))
        val splash = open(LaunchScreenActivity::class.java, intent).get()
        assertTrue(splash.isAlreadyLaunched)
        waitFor { splash.isFinishing }
        // That splash finishes without starting another menu.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun openActivityIgnoresSecondCallUntilNextStart() {
        val menu = menu().get()
        val storage = menu.findViewById<android.view.View>(R.id.layoutOpenStorage)
        storage.performClick()
        // The second tap comes before any screen has been created, so only one intent is recorded.
        storage.performClick()
        val started = shadowOf(menu).nextStartedActivity
        assertNull(shadowOf(menu).nextStartedActivity)
        // Creating the started screen lets the menu start screens again, so the third tap records
        // a new intent.
        open(StorageActivity::class.java, started)
        storage.performClick()
        assertEquals(StorageActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }
}
