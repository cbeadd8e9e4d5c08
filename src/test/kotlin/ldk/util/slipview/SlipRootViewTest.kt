package ldk.util.slipview

import ldk.util.slipview.example.ExampleActivity
import ldk.util.slipview.example.ExampleApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SlipRootViewTest {
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    @Test
    fun attributesSetTheFlags() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.eatBack, "false").build()
        val view = SlipRootView(activity, attrs)

        assertFalse(view.eatBack)
        assertTrue(view.eatHorizontalScroll)
    }
}
