/*
 * Tracks each activity from creation to destruction through lifecycle callbacks, so exitApp can
 * finish every one still tracked.
 */
package com.cymevex.qhkh.provider

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's open activities, so that exitApp can close them all.
 */
object KtxActivityManger : Application.ActivityLifecycleCallbacks {

    private val activities = mutableListOf<Activity>()

    fun exitApp() {
        // Walks a copy so that removals from the live list cannot disturb the loop.
        activities.toList().forEach { it.finish() }
        // Clearing also drops entries whose destroy callback has not arrived yet.
        activities.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
