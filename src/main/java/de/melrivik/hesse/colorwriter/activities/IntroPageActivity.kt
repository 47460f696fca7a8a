/*
 * Shows a swipeable intro whose pages come from IntroPagerAdapter, with a page indicator bound to
 * the pager, left and right tap areas that step one page at a time, and an exit button that closes
 * the screen. Selecting a page, by swipe or by tap, relabels the exit button from string resources
 * for indices 0 to 2.
 */
package de.melrivik.hesse.colorwriter.activities

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.adapter.IntroPagerAdapter

import kotlinx.android.synthetic.main.activity_intro_page.*

class IntroPageActivity : BaseActivity() {

    val context: IntroPageActivity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_page)

        pager.adapter = IntroPagerAdapter(context);
        pagecontrol.setupWithViewPager(pager, true);
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Other positions leave the label as it was, and page changes started by the tap areas
            // through setCurrentItem also arrive here.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> exit.text = context.getString(R.string.INTRO_PAGE1_EXIT_BUTTON)
                    1 -> exit.text = context.getString(R.string.INTRO_PAGE2_EXIT_BUTTON)
                    2 -> exit.text = context.getString(R.string.INTRO_PAGE3_EXIT_BUTTON)
                }
            }

        })

        setOnClickListeners();
    }

    private fun setOnClickListeners(){
        exit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                finish();
            }
        })

        left_wrapper.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Stops at the first page: from index 0 the target -1 fails the check and the
                // pager does not move.
                if (pager.currentItem - 1 >= 0){
                    pager.setCurrentItem(pager.currentItem - 1, true);
                }
            }
        })

        right_wrapper.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The last index is fixed at 2 here, matching the three labels above, so a tap on
                // page 2 does nothing.
                if (pager.currentItem + 1 <= 2){
                    pager.setCurrentItem(pager.currentItem + 1, true);
                }
            }
        })
    }
}
