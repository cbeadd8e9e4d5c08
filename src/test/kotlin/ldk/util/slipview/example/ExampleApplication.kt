package ldk.util.slipview.example

import android.app.Application
import ldk.util.slipview.ApplicationSingleTask

/** The app's part: the tracker is made once, here, and registers itself. */
class ExampleApplication : Application() {
    lateinit var singleTask: ApplicationSingleTask

    override fun onCreate() {
        super.onCreate()
        singleTask = ApplicationSingleTask(this)
    }
}
