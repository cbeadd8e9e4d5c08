/*
 * Tests how ApplicationSingleTask tracks an app's activities by driving ExampleActivity instances
 * through Robolectric lifecycle steps. Each test then checks what currentActivity,
 * previousActivity and isInFront report. openOver copies the order the system uses when one
 * activity opens over another, and every test builds its stack with it. The tracker under test is
 * the one ExampleApplication creates, which the @Config annotation installs as the test
 * application.
 */
package ldk.util.slipview

import android.os.Bundle
import ldk.util.slipview.example.ExampleActivity
import ldk.util.slipview.example.ExampleApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Opens an ExampleActivity over [previous] in the order the system does: pause, open, stop. */
internal fun openOver(previous: ActivityController<ExampleActivity>?): ActivityController<ExampleActivity> {
    // The previous activity is paused before the new one is created and stopped only after the new
    // one is set up, so the tracker sees each step in the order a real activity switch produces.
    previous?.pause()
    val next = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    previous?.stop()
    return next
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ApplicationSingleTaskTest {
    /**
     * The tracker is read from the running application, where ExampleApplication.onCreate builds
     * it before any activity opens.
     */
    private val singleTask = (RuntimeEnvironment.getApplication() as ExampleApplication).singleTask

    @Test
    fun tracksCurrentFrontAndPrevious() {
        val first = openOver(null)
        assertSame(first.get(), singleTask.currentActivity())
        assertTrue(singleTask.isInFront())
        assertNull(singleTask.previousActivity())

        // Opening a second activity makes it the current one and leaves the first as the previous
        // one.
        val second = openOver(first)
        assertSame(second.get(), singleTask.currentActivity())
        assertSame(first.get(), singleTask.previousActivity())

        // Back from the second: the first resumes before the second stops.
        second.pause()
        // Restarting and resuming the first before the second stops reproduces a return with the
        // back key.
        first.restart().resume()
        second.stop()
        assertSame(first.get(), singleTask.currentActivity())
        assertTrue(singleTask.isInFront())

        // The newest stands in for the current one between stop and resume.
        first.pause().stop()
        // With every activity stopped, nothing is in front.
        assertFalse(singleTask.isInFront())
        assertSame(second.get(), singleTask.currentActivity())
    }

    @Test
    fun destroyedWithoutSavedStateFreesItsSlot() {
        val first = openOver(null)
        val second = openOver(first)
        val third = openOver(second)

        // A middle activity destroyed without saved state drops out, so the first becomes the
        // previous one for the third.
        second.pause().stop().destroy()
        assertSame(first.get(), singleTask.previousActivity())

        third.pause().stop().destroy()
        // With the third also gone, only the first remains, so there is no previous activity.
        assertNull(singleTask.previousActivity())
        openOver(first)
        assertSame(first.get(), singleTask.previousActivity())
    }

    @Test
    fun finishedAfterSavingStateFreesItsSlot() {
        val first = openOver(null)
        // Even with its state saved, an activity that finishes gives up its slot once destroyed.
        first.pause().stop().saveInstanceState(Bundle())
        first.get().finish()
        first.destroy()

        openOver(null)
        assertNull(singleTask.previousActivity())
    }

    @Test
    fun savedAndDestroyedKeepsItsSlotUntilRecreated() {
        val first = openOver(null)
        openOver(first)
        val state = Bundle()
        // Here the state is saved and the activity is destroyed without finishing, so its slot
        // stays reserved.
        first.saveInstanceState(state).destroy()

        // The reserved slot has no live instance, so asking for the previous activity throws.
        assertThrows(IllegalStateException::class.java) { singleTask.previousActivity() }

        // Creating an activity from the saved bundle fills the reserved slot again.
        val recreated = Robolectric.buildActivity(ExampleActivity::class.java).create(state)
        assertSame(recreated.get(), singleTask.previousActivity())
    }

    @Test
    fun restoredAfterTheProcessDiedKeepsNewActivitiesAboveIt() {
        // The value 2 is stored under the tracker's INDEX key, as a bundle saved before the
        // process died would carry it.
        val state = Bundle().apply { putInt(singleTask.INDEX, 2) }
        val restored = Robolectric.buildActivity(ExampleActivity::class.java).setup(state)

        openOver(restored)
        assertSame(restored.get(), singleTask.previousActivity())
    }
}
