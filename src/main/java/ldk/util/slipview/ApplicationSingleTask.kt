package ldk.util.slipview

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray

open class ApplicationSingleTask(application: Application) : Application.ActivityLifecycleCallbacks {
    val TAG = "ApplicationSingleTask"
    val INDEX = "SingleTask_Index"
    protected val mIndex2Activities = SparseArray<Activity>()
    private val mIndex2HasSaveState = SparseBooleanArray()
    private var mLargestIndex = -1
    /**
     * Placeholder for a slot whose activity was destroyed after saving state, so the index stays
     * reserved until the activity is re-created from that state.
     */
    private val mDestroyedActivity: Activity = Activity()
    private var mCurrentVisibleActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
        if (SlipRootView.DEBUG) Log.v(TAG, "constructor")
    }

    fun currentActivity(): Activity? {
        // Between stop and the next resume nothing is visible, so the activity with the highest
        // index is returned instead.
        return if (mCurrentVisibleActivity != null)
            mCurrentVisibleActivity
        else
            mIndex2Activities.get(mLargestIndex)
    }

    /**
     * resume 和 stop 之间
     */
    fun isInFront(): Boolean {
        return mCurrentVisibleActivity != null
    }

    fun previousActivity(): Activity? {
        if (mLargestIndex < 1) return null
        // Walks down from just below the top index, skipping empty keys, so the nearest lower live
        // activity is returned.
        for (index in mLargestIndex - 1 downTo 0) {
            val activity = mIndex2Activities.get(index) ?: continue
            if (activity == mDestroyedActivity) {
                throw IllegalStateException("previous was destroyed by system, and not restored")
            }
            return activity
        }
        return null
    }

    override fun onActivityPaused(activity: Activity?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivityPaused, ${activity?.componentName}")
    }

    override fun onActivityResumed(activity: Activity?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivityResumed, ${activity?.componentName}")
        mCurrentVisibleActivity = activity
    }

    override fun onActivityStarted(activity: Activity?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivityStarted, ${activity?.componentName}")
    }

    override fun onActivityDestroyed(activity: Activity?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivityDestroyed, ${activity?.componentName}")
        val index = indexOf(activity)
        // A finishing activity is never restored, so state it saved earlier keeps no slot.
        val hasSaveState = mIndex2HasSaveState.get(index) && activity?.isFinishing != true
        if (hasSaveState) {
            // Keep the slot so ordering survives; previousActivity throws if it reaches this
            // placeholder.
            mIndex2Activities.put(index, mDestroyedActivity)
        } else {
            // Only the top index is given back, with any freed slots below it. With A, B, C at
            // 0, 1, 2, destroying C unsaved lowers mLargestIndex to 1, while destroying B leaves
            // it at 2, and destroying C after that lowers it to 0.
            mIndex2HasSaveState.delete(index)
            mIndex2Activities.delete(index)
            while (mLargestIndex >= 0 && mIndex2Activities.get(mLargestIndex) == null) {
                --mLargestIndex
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivitySaveInstanceState, ${activity?.componentName}")
        val index = indexOf(activity)
        // Throws if outState is null.
        outState!!.putInt(INDEX, index)
        mIndex2HasSaveState.put(index, true)
    }

    // Returns the key under which the activity is stored, or -1 if it is not stored
    private fun indexOf(activity: Activity?): Int {
        val position = mIndex2Activities.indexOfValue(activity)
        if (position == -1 && SlipRootView.DEBUG) {
            throw IllegalStateException("$activity index is -1, this is not right")
        }
        return if (position == -1) -1 else mIndex2Activities.keyAt(position)
    }

    override fun onActivityStopped(activity: Activity?) {
        if (SlipRootView.DEBUG) Log.v(TAG, "onActivityStopped, ${activity?.componentName}")
        if (activity == mCurrentVisibleActivity) {
            mCurrentVisibleActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        if (SlipRootView.DEBUG) Log.v(
            TAG,
            "onActivityCreated, ${activity?.componentName}， $savedInstanceState"
        )
        val index: Int
        if (savedInstanceState != null) {
            // A re-created activity takes back the index it saved, landing in its placeholder
            // slot. After the process was killed mLargestIndex starts over, so it is raised to
            // that index and later activities open above it.
            index = savedInstanceState.getInt(INDEX)
            mLargestIndex = Math.max(mLargestIndex, index)
        } else {
            index = ++mLargestIndex
        }
        mIndex2Activities.put(index, activity)
    }
}
