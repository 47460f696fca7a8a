package de.melrivik.hesse.colorwriter.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R

class IntroPagerAdapter(val context: Context) : PagerAdapter() {

    data class IntroPages(val title: String, val text: String, val imageId: Int)

    private var pages: List<IntroPages>

    /**
     * Strings are resolved once from the given context. A later language change does not update an
     * existing adapter. Three pages give getCount() == 3.
     */
    init {
        pages = listOf(
                IntroPages(context.getString(R.string.INTRO_PAGE1_TITLE), context.getString(R.string.INTRO_PAGE1_TEXT),
                        R.drawable.intro_page1),
                IntroPages(context.getString(R.string.INTRO_PAGE2_TITLE), context.getString(R.string.INTRO_PAGE2_TEXT),
                        R.drawable.intro_page2),
                IntroPages(context.getString(R.string.INTRO_PAGE3_TITLE), context.getString(R.string.INTRO_PAGE3_TEXT),
                        R.drawable.intro_page3)
        )
    }

    /**
     * Create the page for the given position. The adapter is responsible for adding the view to the
     * container given here, although it only must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page. This does not need to be a View, but can
     * be some other container of the page.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false so inflate returns the page itself rather than the container. The
        // page is added manually below and returned as its own key.
        val layout = inflater.inflate(R.layout.intro_page_content, container, false)

        val title = layout.findViewById<TextView>(R.id.title)
        // position must be 0 to 2, or the list lookup throws IndexOutOfBoundsException.
        title.text = pages[position].title
        val text = layout.findViewById<TextView>(R.id.text)
        text.text = pages[position].text
        val image = layout.findViewById<ImageView>(R.id.image)
        image.setImageResource(pages[position].imageId)

        container.addView(layout)

        return layout
    }

    /**
     * Remove a page for the given position. The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from [.finishUpdate].
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param obj       The same object that was returned by
     * [.instantiateItem].
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem returns the inflated View as the key.
        container.removeView(obj as View)
    }

    /**
     * Return the number of views available.
     */
    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by [.instantiateItem]. This method is
     * required for a PagerAdapter to function properly.
     *
     * @param view   Page View to check for association with `object`
     * @param obj Object to check for association with `view`
     * @return true if `view` is associated with the key object `object`
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because each page's key object is the page View itself.
        return view === obj
    }

}
