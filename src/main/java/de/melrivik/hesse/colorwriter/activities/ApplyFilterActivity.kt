/*
 * A colour-selection screen where the user picks up to five stain colours from a paged grid and
 * sees them applied to a preview image. onCreate builds the grid tiles, the click handlers and the
 * scroll handling. Once layout is done, it sizes the tiles and creates the page-control dots.
 * onStart reloads the preview from ImageContainer on each start and reapplies either the selected
 * colours or the adjustment filter alone. The chosen colours live in activeFilter and are mirrored
 * as removable chips in selected_filter_wrapper. The scroll snapping and the arrow buttons both
 * keep lastPageId and the active dot in step.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.Activity
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.StainColor
import de.melrivik.hesse.colorwriter.utils.StainColorObjects
import de.melrivik.hesse.colorwriter.utils.Utility
import de.melrivik.hesse.colorwriter.utils.onLayoutFinished

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

class ApplyFilterActivity : BaseActivity() {

    /**
     * Chosen colours in the order they were picked. A tile click appends without checking for
     * duplicates, so one colour can appear more than once. The grid handler caps the list at five
     * entries.
     */
    private var activeFilter = mutableListOf<StainColor>()
    /**
     * Filter that was on the preview at ACTION_DOWN, put back on ACTION_UP or ACTION_CANCEL.
     */
    private var currentColorFilter: ColorFilter? = null
    /**
     * Index of the dot currently shown as active, used to reset that dot before another one is
     * marked.
     */
    private var lastPageId = 0
    /**
     * Stays 0 until initPageControl runs after layout. Until then swipeRelativeTo rejects every
     * target page, so the arrows do nothing.
     */
    private var amountPages = 0
    /**
     * Pending snap job. Each scroll event cancels it and starts a new one, so only the job after
     * 100 ms without scrolling does any work.
     */
    private var scrollTimer: Job? = null

    private lateinit var selectedViewsLayoutParams: LinearLayout.LayoutParams
    private var selectedViewsPadding: Int = 0

    var context: ApplyFilterActivity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_filter)
        // The size is 50 dp rounded up. With a ratio of 2.625, 131.25 becomes 132 px.
        selectedViewsLayoutParams = LinearLayout.LayoutParams(
                Math.ceil(50.0 * getDPRatio()).roundToInt(),
                Math.ceil(50.0 * getDPRatio()).roundToInt()
        )
        // The padding is truncated, so 11 × 2.625 = 28.875 gives 28 px.
        selectedViewsPadding = (11 * getDPRatio()).toInt()
        initOnClickListeners()
        // Must run before initScrollView, whose layout callback resizes the tiles this call adds.
        initFilterViewGridLayout()
        initScrollView()
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs when returning from another screen, so the preview and filters are
        // rebuilt each time. If the adjustment matrix is null, the preview keeps whatever filter
        // it already has.
        findViewById<ImageView>(R.id.imageViewApplyFilter).setImageBitmap(ImageContainer.resizedImage)
        val colorMatrix = ImageContainer.adjustImageColorFilterMatrix
        if(colorMatrix != null) {
            ImageContainer.adjustImageColorFilter = ColorMatrixColorFilter(colorMatrix)
            if (activeFilter.isNotEmpty()) {
                ImageContainer.applyStainColor(findViewById(R.id.imageViewApplyFilter), activeFilter)
            } else {
                findViewById<ImageView>(R.id.imageViewApplyFilter).colorFilter = ImageContainer.adjustImageColorFilter
            }
        }
    }


    private fun initPageControl() {
        val filterGrid = findViewById<GridLayout>(R.id.filterGrid)
        // A page holds 8 tiles (4 columns of a quarter width, 2 rows), and the count is rounded.
        // For example, 12 tiles gives 1.5, which becomes 2 dots, and 18 tiles gives 2.25, which
        // becomes 2 dots.
        amountPages = (filterGrid.childCount / 8.toDouble()).roundToInt()

        for (i in 0 until amountPages) {
            val pageControlDot = View(context)
            // The size is in raw pixels and is not scaled by the screen density.
            pageControlDot.setLayoutParams(LinearLayout.LayoutParams(50, 50))
            if (i == 0) {
                pageControlDot.setBackground(getDrawable(R.drawable.apply_filter_pagecontrol_dot_active))
            } else {
                pageControlDot.setBackground(getDrawable(R.drawable.apply_filter_pagecontrol_dot))
            }
            findViewById<LinearLayout>(R.id.pagecontrol).addView(pageControlDot)
        }
    }

    private fun initScrollView() {
        // Runs after layout so the scroll view width is known. Each tile becomes a square a
        // quarter of that width, for example 270 px when the width is 1080.
        findViewById<HorizontalScrollView>(R.id.filtergridScrollView).onLayoutFinished {
            for (i in 0..findViewById<GridLayout>(R.id.filterGrid).childCount - 1) {
                val child = findViewById<GridLayout>(R.id.filterGrid).getChildAt(i)
                child.layoutParams.width = findViewById<HorizontalScrollView>(R.id.filtergridScrollView).width / 4
                child.layoutParams.height = findViewById<HorizontalScrollView>(R.id.filtergridScrollView).width / 4
            }
            findViewById<HorizontalScrollView>(R.id.filtergridScrollView).visibility = View.GONE
            findViewById<GridLayout>(R.id.filterGrid).visibility = View.GONE
            findViewById<GridLayout>(R.id.filterGrid).visibility = View.VISIBLE
            findViewById<HorizontalScrollView>(R.id.filtergridScrollView).visibility = View.VISIBLE

            // The dots are created only here, so amountPages and the pagecontrol children match.
            initPageControl()
        }

        // Snap to the nearest page once scrolling has paused for 100 ms
        findViewById<HorizontalScrollView>(R.id.filtergridScrollView).viewTreeObserver.addOnScrollChangedListener {
            if (scrollTimer != null) scrollTimer!!.cancel()
            // Runs on the main thread, which owns the views and lastPageId.
            scrollTimer = GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                val scrollWidth = findViewById<HorizontalScrollView>(R.id.filtergridScrollView).width
                // The nearest page is found by rounding. For example, scrollX 1300 at width 1080
                // gives 1.2, which becomes page 1, and the view snaps to x 1080.
                val currentPageId = (findViewById<HorizontalScrollView>(R.id.filtergridScrollView).scrollX / scrollWidth.toDouble()).roundToInt()
                // The dots are swapped only when the page changes. The snap scroll fires this
                // listener again, and the next run finds the same page and target.
                if(lastPageId != currentPageId){
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.pagecontrol).getChildAt(lastPageId).background = getDrawable(R.drawable.apply_filter_pagecontrol_dot)
                        findViewById<LinearLayout>(R.id.pagecontrol).getChildAt(currentPageId).background = getDrawable(R.drawable.apply_filter_pagecontrol_dot_active)
                        lastPageId = currentPageId
                    }
                }
                findViewById<HorizontalScrollView>(R.id.filtergridScrollView).smoothScrollTo(scrollWidth * currentPageId, 0)
            }
        }
    }

    private fun initOnClickListeners() {
        findViewById<ImageView>(R.id.buttonBeforeImage).setOnClickListener {
            // Both back controls end the screen with RESULT_OK.
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<TextView>(R.id.buttonBeforeText).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<ImageView>(R.id.buttonNextImage).setOnClickListener {
            nextActivity()
        }
        findViewById<TextView>(R.id.buttonNextText).setOnClickListener {
            nextActivity()
        }
        // Returning true consumes ACTION_DOWN, so the matching ACTION_UP and ACTION_CANCEL reach
        // this listener.
        findViewById<ImageView>(R.id.imageViewApplyFilter).setOnTouchListener { _, event ->
            switchColorFilter(event)
            true
        }
        findViewById<ImageView>(R.id.apply_filter_eye).setOnTouchListener { _, event ->
            switchColorFilter(event)
            true
        }
        findViewById<ImageView>(R.id.leftArrow).setOnClickListener {
            swipeRelativeTo(-1)
        }
        findViewById<ImageView>(R.id.rightArrow).setOnClickListener {
            swipeRelativeTo(1)
        }
    }

    private fun swipeRelativeTo(offset: Int) {
        val scrollWidth = findViewById<HorizontalScrollView>(R.id.filtergridScrollView).width
        // The target is the rounded current page plus the offset. From page 0 an offset of -1
        // gives x below 0, which is rejected. A target equal to amountPages is also rejected.
        val targetPage = (findViewById<HorizontalScrollView>(R.id.filtergridScrollView).scrollX / scrollWidth.toDouble()).roundToInt() + offset
        val scrollToX = scrollWidth * targetPage
        if (targetPage < amountPages && scrollToX >= 0) {
            findViewById<LinearLayout>(R.id.pagecontrol).getChildAt(lastPageId).background = getDrawable(R.drawable.apply_filter_pagecontrol_dot)
            findViewById<LinearLayout>(R.id.pagecontrol).getChildAt(targetPage).background = getDrawable(R.drawable.apply_filter_pagecontrol_dot_active)
            lastPageId = targetPage
            findViewById<HorizontalScrollView>(R.id.filtergridScrollView).smoothScrollTo(scrollToX, 0)
        }
    }

    private fun nextActivity() {
        // Moving on requires at least one selected colour. Otherwise a dialog is shown and the
        // screen stays open.
        if (activeFilter.isNotEmpty()) {
            ImageContainer.activeFilters = activeFilter
            openActivity(SuccessActivity::class.java, ActivityRequests.OPEN_SUCCESS)
            finish(ResultFlags.Finish)
        } else {
            Utility.infoDialog(
                    this.context,
                    getString(R.string.ERROR_TITLE_DEFAULT),
                    getString(R.string.APPLY_FILTER_ERROR_NO_FILTERS_CHOSED),
                    getString(R.string.BUTTON_TEXT_TRUE),
                    null
            )
        }
    }


    /**
     * While pressed, the preview shows only the adjustment filter. On release or cancel, the filter
     * saved at ACTION_DOWN is restored.
     */
    private fun switchColorFilter(motionEvent: MotionEvent) {
        // ACTION_MOVE and other actions are ignored, so the adjustment-only view lasts until
        // release or cancel.
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                currentColorFilter = findViewById<ImageView>(R.id.imageViewApplyFilter).colorFilter
                findViewById<ImageView>(R.id.imageViewApplyFilter).colorFilter = ImageContainer.adjustImageColorFilter
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                findViewById<ImageView>(R.id.imageViewApplyFilter).colorFilter = currentColorFilter
            }
        }
    }


    private fun initFilterViewGridLayout() {
        val inflater = LayoutInflater.from(this.context)

        for (stainColor in StainColorObjects.stainColors) {
            // Passing the grid as parent gives the tile layout params; attachToRoot is false
            // because the tile is added further down.
            val view = inflater.inflate(
                    R.layout.apply_filter_button_prototype,
                    findViewById(R.id.filterGrid),
                    false
            )
            view.findViewById<TextView>(R.id.apply_filter_button_prototype_text).text = stainColor.name
            view.setOnClickListener {
                // At most five colours can be selected at once. Any further click shows the limit
                // dialog instead.
                if (activeFilter.size < 5) {
                    activeFilter.add(stainColor)
                    // The chip is added before the preview is redrawn, but both follow the same
                    // activeFilter.
                    initSelectedFilterChild(stainColor)
                    ImageContainer.applyStainColor(findViewById(R.id.imageViewApplyFilter), activeFilter)
                } else {
                    Utility.infoDialog(
                            this,
                            getString(R.string.APPLY_FILTER_ERROR_MAX_FILTER_REACHED_TITLE),
                            getString(R.string.APPLY_FILTER_ERROR_MAX_FILTER_REACHED),
                            getString(R.string.BUTTON_TEXT_TRUE),
                            null
                    )
                }
            }

            val bgLayer = view.findViewById<View>(R.id.apply_filter_button_prototype_background)
            val gradientDrawable: Drawable = bgLayer.background
            // The tile background is tinted with the colour's filter so each tile shows its stain.
            gradientDrawable.colorFilter = stainColor.colorFilter

            findViewById<GridLayout>(R.id.filterGrid).addView(view)
        }
        // Half the colour count as columns gives two rows. For example, 16 colours make 8 columns,
        // or two pages of 4 × 2. An odd count such as 7 gives 3 columns and a third row.
        findViewById<GridLayout>(R.id.filterGrid).columnCount = StainColorObjects.stainColors.size / 2
    }

    /**
     * Builds a removable chip for one selected colour.
     */
    private fun initSelectedFilterChild(stainColor: StainColor) {
        val relativeLayout = RelativeLayout(this.context)
        relativeLayout.layoutParams = selectedViewsLayoutParams
        relativeLayout.setPaddingRelative(
                selectedViewsPadding / 2,
                selectedViewsPadding / 2,
                selectedViewsPadding / 2,
                selectedViewsPadding / 2
        )

        // Tapping the chip removes the first equal entry from activeFilter, redraws the preview
        // from what is left, and drops the chip.
        relativeLayout.setOnClickListener {
            activeFilter.remove(stainColor)
            ImageContainer.applyStainColor(findViewById(R.id.imageViewApplyFilter), activeFilter)
            findViewById<LinearLayout>(R.id.selected_filter_wrapper).removeView(relativeLayout)
        }

        val imageView = ImageView(this.context)
        imageView.setImageResource(R.drawable.white_exit)
        // This size is truncated, while the chip wrapper is rounded up, so at a ratio of 2.625 the
        // icon is 131 px inside 132 px.
        imageView.layoutParams = ViewGroup.LayoutParams((50 * getDPRatio()).toInt(), (50 * getDPRatio()).toInt())
        imageView.setPaddingRelative(
                selectedViewsPadding,
                selectedViewsPadding,
                selectedViewsPadding,
                selectedViewsPadding
        )

        imageView.background = getDrawable(R.drawable.apply_filter_selected_filters_prototype)
        val drawable: Drawable = imageView.background

        // The chip background takes the colour's filter, and the exit icon sits on top of it.
        drawable.colorFilter = stainColor.colorFilter


        relativeLayout.addView(imageView)

        // Inserting at index 0 puts the newest selection first in the row.
        findViewById<LinearLayout>(R.id.selected_filter_wrapper).addView(relativeLayout, 0)
    }

}
