/*
 * Builds a SlipRootView around a scrolling text view and wires the view's previous-activity lookup
 * to the application's tracker. On a fresh start it also begins the previous activity's exit
 * slide.
 */
package ldk.util.slipview.example

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import ldk.util.slipview.SlipRootView

/** An activity the user slides away to the right, uncovering the previous one. */
class ExampleActivity : Activity() {
    lateinit var slipRootView: SlipRootView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val singleTask = (application as ExampleApplication).singleTask

        slipRootView = SlipRootView(this)
        // A lambda is passed, so the tracker is asked for the previous activity at the moment the
        // view needs it, not once at creation.
        slipRootView.previousActivity = { singleTask.previousActivity() }
        val content = ScrollView(this)
        content.addView(TextView(this).apply { text = "Slide me to the right" })
        slipRootView.addView(content)
        setContentView(slipRootView)

        // Only a fresh start, with no saved state, triggers the previous activity's exit slide.
        if (savedInstanceState == null) {
            singleTask.previousActivity()?.let { SlipRootView.preActivityCloseExistAnimation(it) }
        }
    }
}
