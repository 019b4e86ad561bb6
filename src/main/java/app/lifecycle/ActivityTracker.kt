package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.remotelog.RemoteLog

/** Records each screen's comings and goings in the remote log, where they frame what a user did before a report. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = track(activity, "created")
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) = track(activity, "resumed")
    override fun onActivityPaused(activity: Activity) = track(activity, "paused")
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) = track(activity, "destroyed")

    private fun track(activity: Activity, event: String) = RemoteLog.info("PZ/Activity", "${activity.javaClass.simpleName} $event")
}
