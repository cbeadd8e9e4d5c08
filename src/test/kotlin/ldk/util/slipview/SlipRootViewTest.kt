/*
 * Tests SlipRootView by sending it built-up touch gestures, back key presses, and measure and
 * layout passes. move, touch and lift share downTime, time and last, so every event of one gesture
 * has the same down time and lift releases at the last point moved to. lift drives settling by
 * hand: it runs computeScroll and then advances the main looper 16 ms, 60 times over. Each test
 * gets a fresh ExampleActivity from openOver(null), whose root is the slip view wrapping a
 * ScrollView.
 */
package ldk.util.slipview

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import ldk.util.slipview.example.ExampleApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SlipRootViewTest {
    private val controller = openOver(null)
    private val activity = controller.get()
    private val root = activity.slipRootView
    /**
     * The single child is the ScrollView that ExampleActivity adds.
     */
    private val content = root.getChildAt(0)

    private var downTime = 0L
    private var time = 0L
    private var last = 0f to 0f

    private fun touch(view: View, action: Int, point: Pair<Float, Float>) {
        // Each event shares the gesture's down time and carries a meta state of 0.
        val event = MotionEvent.obtain(downTime, time, action, point.first, point.second, 0)
        view.dispatchTouchEvent(event)
        // The event is recycled right after dispatch, because only the position is kept.
        event.recycle()
        last = point
    }

    /** Presses at the first point and moves through the others, 10 ms apart. */
    private fun move(view: View, vararg points: Pair<Float, Float>) {
        downTime = SystemClock.uptimeMillis()
        time = downTime
        touch(view, MotionEvent.ACTION_DOWN, points[0])
        for (point in points.drop(1)) {
            time += 10
            touch(view, MotionEvent.ACTION_MOVE, point)
        }
    }

    /** Lifts at once (a fling) or after a rest, then steps ViewDragHelper's settling as frames would. */
    private fun lift(view: SlipRootView, fling: Boolean = false) {
        if (!fling) {
            // A second move at the same point, 500 ms after the last one, makes the release look
            // slow. Without it the last move came only 10 ms earlier, which reads as a fling.
            time += 500
            touch(view, MotionEvent.ACTION_MOVE, last)
        }
        touch(view, MotionEvent.ACTION_UP, last)
        // 60 frames of 16 ms, close to one second, are enough for the settle to finish.
        repeat(60) {
            view.computeScroll()
            idle(16)
        }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    @Test
    fun edgeDragPastThirtyPercentFinishesWithoutTransition() {
        // With horizontal-scroll eating off, only a drag from the left edge can move the content.
        root.eatHorizontalScroll = false
        // The press at x = 5 lies on the left edge, and the content is expected at left 200 after
        // the move to 225.
        move(root, 5f to 100f, 25f to 100f, 225f to 100f)
        assertEquals(200, content.left)
        lift(root)

        assertEquals(root.width, content.left)
        assertTrue(activity.isFinishing)
        // A resource id of 0 means finish set no exit transition.
        assertEquals(0, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }

    @Test
    fun edgeDragReleasedShortSettlesBackUnlessFlung() {
        root.eatHorizontalScroll = false
        // This shorter drag, released slowly, is expected to settle back to 0 without finishing.
        move(root, 5f to 100f, 25f to 100f, 75f to 100f)
        lift(root)
        assertEquals(0, content.left)
        assertFalse(activity.isFinishing)

        move(root, 5f to 100f, 25f to 100f, 75f to 100f)
        // The same distance released as a fling finishes the activity anyway.
        lift(root, fling = true)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun horizontalScrollIsTakenFromTheChild() {
        // The press at x = 100 is away from the edge. Because eatHorizontalScroll is on by
        // default, the root takes this horizontal move from the ScrollView. The content follows
        // 150 pixels, from 100 to 250.
        move(root, 100f to 100f, 120f to 100f, 250f to 100f)
        assertEquals(150, content.left)
        lift(root)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun verticalScrollOrDisabledFlagLeavesTheContent() {
        // This mostly vertical move, 40 pixels across and 100 down, is left to the child.
        move(root, 100f to 100f, 120f to 140f, 140f to 200f)
        assertEquals(0, content.left)
        lift(root)

        root.eatHorizontalScroll = false
        move(root, 100f to 100f, 120f to 100f, 250f to 100f)
        assertEquals(0, content.left)
        lift(root)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backSlidesOutThenFinishes() {
        // The back key is sent through the activity. The root takes it and starts a slide, so
        // finishing waits until the slide ends.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)

        // After 400 ms the content is shifted by the full width and the activity is finishing.
        idle(400)
        assertEquals(root.width.toFloat(), content.translationX)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesToTheActivityWhenNotEaten() {
        root.eatBack = false
        // Returning false means the root did not consume the key, so the content is never
        // animated.
        assertFalse(root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle(400)
        assertEquals(0f, content.translationX)
    }

    @Test
    fun previousWindowFollowsTheSlide() {
        val previousWindow = activity.window.decorView
        // The second activity's onCreate starts the exit slide on the first. After 300 ms the
        // first window sits one fifth of its width to the left.
        val second = openOver(controller).get()
        idle(300)
        assertEquals(-previousWindow.width / 5f, previousWindow.translationX)

        val secondRoot = second.slipRootView
        move(secondRoot, 5f to 100f, 25f to 100f, 165f to 100f)
        val left = secondRoot.getChildAt(0).left
        assertTrue(left > 0)
        // While dragging, the previous window trails by a fifth of the uncovered distance. For a
        // width of 320 and a left of 140, that is -(320 - 140) / 5 = -36.
        assertEquals(-(secondRoot.width - left) / 5f, previousWindow.translationX)
        lift(secondRoot)

        assertTrue(second.isFinishing)
        // Once the slide finishes, the previous window is back at 0.
        assertEquals(0f, previousWindow.translationX)
    }

    @Test
    fun attributesSetTheFlags() {
        // Only eatBack is set, so eatHorizontalScroll keeps its default of true.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.eatBack, "false").build()
        val view = SlipRootView(activity, attrs)

        assertFalse(view.eatBack)
        assertTrue(view.eatHorizontalScroll)
    }

    @Test
    fun childIsLaidOutAtItsMargins() {
        // XML layout attributes go through the view's generateLayoutParams. A 5px margin on every
        // side leaves a 90 x 190 child inside 100 x 200.
        val xml = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "match_parent")
            .addAttribute(android.R.attr.layout_height, "match_parent")
            .addAttribute(android.R.attr.layout_margin, "5px")
            .build()
        // Explicit margins of 1, 2, 3 and 4 give a width of 100 − 1 − 3 = 96 and a height of 200 −
        // 2 − 4 = 194.
        val margins = ViewGroup.MarginLayoutParams(10, 10).apply { setMargins(1, 2, 3, 4) }
        // In every case the child fills the parent minus its margins. A plain LayoutParams has no
        // margins, so its 10 x 10 size is ignored and the child spans 100 x 200.
        val cases = listOf(
            { view: SlipRootView -> view.generateLayoutParams(xml) } to intArrayOf(5, 5, 90, 190),
            { _: SlipRootView -> margins } to intArrayOf(1, 2, 96, 194),
            { _: SlipRootView -> ViewGroup.LayoutParams(10, 10) } to intArrayOf(0, 0, 100, 200),
        )
        for ((params, expected) in cases) {
            val view = SlipRootView(activity)
            val child = View(activity)
            view.addView(child, params(view))
            view.measure(exactly(100), exactly(200))
            view.layout(0, 0, 100, 200)
            assertEquals(expected.toList(), listOf(child.left, child.top, child.width, child.height))
        }
    }

    @Test
    fun measureNeedsOneChildAndExactSpecs() {
        val empty = SlipRootView(activity)
        // Measuring is expected to fail with no child, with two children, or with an AT_MOST spec
        // in either direction.
        assertThrows(IllegalStateException::class.java) { empty.measure(exactly(100), exactly(100)) }

        val two = SlipRootView(activity).apply { addView(View(activity)); addView(View(activity)) }
        assertThrows(IllegalStateException::class.java) { two.measure(exactly(100), exactly(100)) }

        val one = SlipRootView(activity).apply { addView(View(activity)) }
        val atMost = MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST)
        assertThrows(IllegalStateException::class.java) { one.measure(atMost, exactly(100)) }
        assertThrows(IllegalStateException::class.java) { one.measure(exactly(100), atMost) }
    }

    @Test
    fun statusBarHeightIsThePlatformDimension() {
        // The platform dimension is looked up by name in the android package, and the view's value
        // must match it.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        assertTrue(root.getStatusBarHeight() > 0)
        assertEquals(activity.resources.getDimensionPixelSize(id), root.getStatusBarHeight())
    }
}
