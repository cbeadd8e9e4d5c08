/*
 * A ViewGroup that holds exactly one child, which the user can drag rightward from the left edge
 * or with a mostly horizontal swipe to close the hosting Activity. ViewDragHelper drives the drag
 * through the inner ViewDragCallback. Each position change goes to onTranslationXChanged, which
 * stores the offset as a fraction of the width in the child's LayoutParams.onScreen and shifts
 * previousActivity's decor view in step. When the helper goes idle, updateState finishes the
 * activity if onScreen is 1. The back key plays the same slide as an animation, and computeScroll
 * must keep calling continueSettling so that released drags animate to rest.
 */
package ldk.util.slipview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.v4.view.MotionEventCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListener
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

class SlipRootView : ViewGroup {
    companion object {
        /**
         * While true, each callback is logged and a null event in onTouchEvent throws instead of
         * returning false.
         */
        val DEBUG = true
        val TAG = "SlipRootView"
        /**
         * These alias ViewDragHelper's state constants, so mDrawerState and the callback's state
         * argument can be compared with them directly.
         */
        val STATE_IDLE = ViewDragHelper.STATE_IDLE
        val STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING
        val STATE_SETTING = ViewDragHelper.STATE_SETTLING

        private val TOUCH_SLOP_SENSITIVITY = 1.0f
        private val MIN_FLING_VELOCITY = 400

        /**
         * Slides the given activity's decor view left by a fifth of its width over 250 ms. This
         * matches the offset onTranslationXChanged gives the previous activity at onScreen 0:
         * width * (0 - 1) / 5 = -width/5.
         */
        fun preActivityCloseExistAnimation(activity: Activity) {
            val view = activity.window.decorView
            val animator = ViewCompat.animate(view).translationX(-view.width/5f)
            animator.duration = 250
            animator.start()
        }
    }

    private lateinit var mDragger: ViewDragHelper
    private lateinit var mDragCallback: ViewDragCallback
    /**
     * Mirrors mDragger.viewDragState; it is written only by updateState.
     */
    private var mDrawerState = STATE_IDLE
    private var mInLayout = false
    private var mFirstLayout = true
    /**
     * Recorded on ACTION_DOWN in onInterceptTouchEvent, then used to measure drift on MOVE and to
     * rebuild a synthetic DOWN at the original point.
     */
    private var mInitialMotionX = -1f
    private var mInitialMotionY = -1f
    private var mDownTime = -1L
    private var mEventTime = -1L
    /**
     * A release with zero horizontal velocity still slides the child off if onScreen exceeds this.
     * For example, width 1000 released at left 400 gives 0.4 > 0.3, so the child settles at 1000.
     */
    private var mMinBackPercent = 0.3f
    private var mTouchSlop = 0

    /**
     * When true, a mostly rightward swipe starting anywhere is taken from the children, not only a
     * swipe from the edge. The XML default is true.
     */
    var eatHorizontalScroll = false
    var eatBack = false
    /**
     * Called on every offset change; a null result means no other activity is moved.
     */
    var previousActivity: () -> Activity? = { null }

    /**
     * The minimum fling velocity of 400 is multiplied by density, so density 2 gives 800 px/s.
     * Only the left edge is tracked, so onEdgeDragStarted fires just for drags from that side. The
     * context!! throws if context is null.
     */
    constructor(context: Context?, attrs: AttributeSet? = null) : super(context, attrs) {
        val minVel = MIN_FLING_VELOCITY * resources.displayMetrics.density

        mDragCallback = ViewDragCallback()
        mDragger = ViewDragHelper.create(this, TOUCH_SLOP_SENSITIVITY, mDragCallback)
        mDragger.setMinVelocity(minVel)
        mDragger.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)

        // So that we can catch the back button
        isFocusableInTouchMode = true
        ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)

        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

        val ta = context!!.obtainStyledAttributes(attrs, R.styleable.SlipRootView)
        eatHorizontalScroll = ta.getBoolean(R.styleable.SlipRootView_eatHorizontalScroll, true)
        eatBack = ta.getBoolean(R.styleable.SlipRootView_eatBack, true)
        ta.recycle()

        setWillNotDraw(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mFirstLayout = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mFirstLayout = false
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It throws on the first context
     * that is neither, or on a null base.
     */
    private fun getActivity(): Activity{
        var context = getContext()
        while (context != null) {
            when (context) {
                is Activity -> return context
                is ContextWrapper -> context = context.baseContext
                else -> throw IllegalStateException("Your View must attached on activity")
            }
        }
        throw IllegalStateException("Your View must attached on activity")
    }

    private fun getChildLayoutParams(): SlipRootView.LayoutParams {
        val child = getChildAt(0)
        return child.layoutParams as SlipRootView.LayoutParams
    }

    fun getStatusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when no such dimen exists, so the method then returns 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Both dimensions must be EXACTLY and there must be exactly one child. The child gets the size
     * minus its margins, so 1080 wide with left and right margins of 16 measures it at exactly
     * 1048.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // we should check every measure specs
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            if (childCount != 1) {
                throw IllegalStateException("SlipRootView only support one child")
            }

            setMeasuredDimension(widthSize, heightSize)

            val child = getChildAt(0)
            // This cast relies on checkLayoutParams forcing every child to carry the inner
            // LayoutParams.
            val lp = child.layoutParams as SlipRootView.LayoutParams
            val contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY)
            val contentHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY)
            child.measure(contentWidthSpec, contentHeightSpec)
        } else {
            throw IllegalStateException("SlipRootView must be measured with MeasureSpec.EXACTLY")
        }
    }

    /**
     * Places the child at its margins and ignores l and t, so any layout pass puts the child back
     * at its left margin, whatever offset a drag gave it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        mInLayout = true

        val child = getChildAt(0)

        if (child.visibility != View.GONE) {
            val lp = child.layoutParams as LayoutParams
            child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.measuredWidth, lp.topMargin + child.measuredHeight)
        }
    }

    /**
     * The state argument only decides whether to act; the stored state is read from the helper. At
     * idle a settle has ended at left 0 or left width, so onScreen is 0 (stay) or 1 (finish), and
     * any other value throws.
     */
    private fun updateState(state: Int) {
        mDrawerState = mDragger.viewDragState

        if (state == STATE_IDLE) {
            val child = getChildAt(0)
            val lp = child.layoutParams as LayoutParams

            if (DEBUG) {
                Log.v(TAG, "updateState, and lp.onScreen is ${lp.onScreen}")
            }

            when (lp.onScreen) {
                0f -> { /* do nothing */ }
                1f -> finishActivity()
                else ->
                {
                    throw IllegalStateException("lp.onScreen is ${lp.onScreen}, must be 0 or 1")
                }
            }
        }
    }

    /**
     * Animates the child's translationX, not its left, to the full width over 300 ms. Each frame
     * goes through onTranslationXChanged so the previous activity slides in step. On end, the
     * activity finishes and the final offset of 1 is forced.
     */
    fun finishActivityWithAnimation() {
        val animator = ViewCompat.animate(getChildAt(0)).translationX(width.toFloat())
        animator.duration = 300
        animator.setUpdateListener { onTranslationXChanged(it.translationX) }
        animator.setListener(object : ViewPropertyAnimatorListener {
            override fun onAnimationEnd(view: View?) {
                if (DEBUG) {
                    Log.v(TAG, "onAnimationEnd")
                }

                finishActivity()
                onTranslationXChanged(width.toFloat())
            }

            override fun onAnimationCancel(view: View?) {
            }

            override fun onAnimationStart(view: View?) {
                if (DEBUG) {
                    Log.v(TAG, "onAnimationStart")
                }
            }
        })
        animator.start()
    }

    /**
     * Converts a pixel offset into a fraction of the width and returns early when it is unchanged.
     * With width 1000 and offset 500, onScreen is 0.5 and the previous activity sits at 1000 *
     * (0.5 - 1) / 5 = -100 px. At onScreen 1 it returns to 0.
     */
    private fun onTranslationXChanged(translationX: Float) {
        val onScreen = translationX / width
        val child = getChildAt(0)
        val lp = child.layoutParams as LayoutParams

        if (lp.onScreen == onScreen) {
            return
        }

        lp.onScreen = onScreen



        val otherActivityTranslationX = width * (onScreen - 1f) / 5f

        if (DEBUG) {
            Log.v(TAG, "otherActivityTranslationX = " + otherActivityTranslationX)
        }

        val activity = previousActivity.invoke()
        if (activity != null) {
            activity.window?.decorView?.translationX = otherActivityTranslationX
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        /// intercept back, and make a slipping animation
        if (keyCode == KeyEvent.KEYCODE_BACK && eatBack) {
            finishActivityWithAnimation()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun finishActivity() {
        val activity = getActivity()

        activity.finish()
        // Passing 0, 0 suppresses the system transition, so nothing plays after the slide already
        // shown.
        activity.overridePendingTransition(0, 0)
    }


    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return super.onInterceptTouchEvent(ev)
        }

        // The helper sees every event first, so its edge detection and DOWN bookkeeping stay
        // current even when this method does not intercept.
        val action = MotionEventCompat.getActionMasked(ev)
        val interceptForDrag = mDragger.shouldInterceptTouchEvent(ev)
        var interceptForScroll = false

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                mInitialMotionX = ev.x
                mInitialMotionY = ev.y
                mDownTime = ev.downTime
                mEventTime = ev.eventTime
            }

            MotionEvent.ACTION_MOVE -> {
                val xDiff = ev.x - mInitialMotionX
                val yDiff = ev.y - mInitialMotionY

                // The rightward drift must exceed the touch slop and be more than twice the
                // vertical drift. With a slop of 16, x +40 and y 15: 40 > 16 and 20 > 15, so the
                // swipe is intercepted. With y 25 it is not, since 20 < 25.
                if (eatHorizontalScroll && xDiff > mTouchSlop && (xDiff * 0.5f) > Math.abs(yDiff)) {
                    interceptForScroll = true

                    // Replays the original DOWN so the helper's drag starts where the finger first
                    // landed, not at the current MOVE.
                    val fakeEvent = MotionEvent.obtain(mDownTime, mEventTime, MotionEvent.ACTION_DOWN, mInitialMotionX, mInitialMotionY, 0)
                    mDragger.processTouchEvent(fakeEvent)
                }
            }
        }

        if (DEBUG) { Log.v(TAG, "onInterceptTouchEvent, and ${interceptForDrag} ${interceptForScroll}") }

        return interceptForDrag or interceptForScroll
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            if (DEBUG) {
                throw IllegalStateException("unknown reason , but event is null")
            }
            return false
        }

        // Once intercepted, every event goes to the helper; returning true keeps the rest of the
        // gesture coming here.
        mDragger.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        // Advances a running settle by one frame and re-posts until it ends, which is why
        // onViewReleased invalidates.
        if (mDragger.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Only the inner LayoutParams passes, so children added with other params are converted
     * through generateLayoutParams, and onScreen starts at 0.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return when (p) {
            is SlipRootView.LayoutParams, is ViewGroup.MarginLayoutParams -> LayoutParams(p)
            else -> LayoutParams(p)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }


    inner class ViewDragCallback : ViewDragHelper.Callback() {
        /**
         * With a single child, any pointer may capture it.
         */
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            if (DEBUG) {
                Log.v(TAG, "tryCaptureView, and pointerId: ${pointerId}")
            }

            // we only have only one child
            return true
        }

        override fun onViewDragStateChanged(state: Int) {
            super.onViewDragStateChanged(state)
            if (DEBUG) {
                Log.v(TAG, "onViewDragStateChanged ${state}")
            }

            updateState(state)
        }

        override fun onViewReleased(releasedChild: View?, xvel: Float, yvel: Float) {
            super.onViewReleased(releasedChild, xvel, yvel)

            if (DEBUG) {
                Log.v(TAG, "onViewReleased: x=${xvel}, y=${yvel}")
            }

            val offset = (releasedChild!!.layoutParams as LayoutParams).onScreen


            // A positive velocity always slides the child off. A velocity that truncates to 0
            // (under 1 px/s either way) slides it off only if onScreen exceeds mMinBackPercent. A
            // negative velocity always returns it to 0.
            val left = if (xvel > 0 || (xvel.toInt() == 0 && offset > mMinBackPercent)) {
                width
            } else {
                0
            }

            // settleCapturedViewAt only starts the settle; computeScroll drives the frames until
            // the helper goes idle and updateState runs.
            mDragger.settleCapturedViewAt(left, releasedChild.top)

            // we must invalidate if we want to make an animation
            this@SlipRootView.invalidate()
        }


        override fun onViewPositionChanged(changedView: View?, left: Int, top: Int, dx: Int, dy: Int) {
            if (DEBUG) {
                Log.v(TAG, "onViewPositionChanged, ${left}, ${top}, ${dx}, ${dy}")
            }

            // The child's left in pixels becomes the offset; the drag moves left directly, without
            // translationX.
            this@SlipRootView.onTranslationXChanged(left.toFloat())
        }

        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int)  {
            super.onEdgeDragStarted(edgeFlags, pointerId)

            if (DEBUG) {
                Log.v(TAG, "onEdgeDragStarted, and edgeFlags is ${edgeFlags}")
            }

            val child = this@SlipRootView.getChildAt(0)
            // An edge drag does not capture by itself, so the only child is captured explicitly
            // for that pointer.
            mDragger.captureChildView(child, pointerId)
        }

        override fun clampViewPositionHorizontal(child: View?, left: Int, dx: Int): Int {
            // Keeps the child between its resting place and fully off the right side: with width
            // 1000, left -30 becomes 0 and 1200 becomes 1000.
            return Math.max(Math.min(left, width), 0)
        }

        override fun clampViewPositionVertical(child: View?, top: Int, dy: Int): Int {
            // Keeps the child at its top margin; it only moves horizontally.
            return child!!.top
        }
    }


    inner class LayoutParams : ViewGroup.MarginLayoutParams {
        /**
         * The child's offset to the right as a fraction of the width, from 0 to 1. It is written
         * by onTranslationXChanged and read by updateState and onViewReleased.
         */
        var onScreen = 0f

        constructor(c: Context?, attrs: AttributeSet?) : super(c, attrs)

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)

        constructor(source: ViewGroup.LayoutParams?) : super(source)

    }
}
