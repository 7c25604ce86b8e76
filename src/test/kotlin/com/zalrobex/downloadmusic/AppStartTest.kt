/*
 * Walks the app's start path the way a launcher and a user would. It resets the shared host,
 * starts the music service so bind requests are answered, then builds each activity that the
 * previous one starts, beginning with the launch intent. A permission screen is answered by
 * granting exactly what it requested. After each screen other than MainActivity, the main looper
 * is idled in 100 ms clock steps until a new activity intent appears. The asserts then check the
 * last activity reached, its show_ads extra and the record-audio grant.
 */
package com.zalrobex.downloadmusic

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gun0912.tedpermission.TedPermissionActivity
import com.zalrobex.downloadmusic.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches the manifest's launcher activity and follows each screen it opens, granting
 * the permissions when asked as a user would, until MainActivity; prints each screen's views.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheLauncherAndReachesMainActivity() {
        AppHost.reset()
        // The service and its binder are registered before any activity exists, so a bindService
        // call made while an activity below is set up gets this instance.
        AppHost.startService()
        val app = AppHost.app
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // The loop ends either at MainActivity or when a screen starts nothing, leaving intent
        // null; the first assert then names the screen it stopped on.
        while (intent != null && activity !is MainActivity) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            println("== " + cls.simpleName + " " + intent.extras?.keySet()?.sorted())
            activity.window.decorView.findViewById<View>(android.R.id.content)?.let { printViews(it, "  ") }
            if (activity is TedPermissionActivity) {
                // The shadow keeps the last requestPermissions call. The same permissions are
                // granted on the application so later checkSelfPermission calls pass, and the
                // result callback is then driven by hand with one PERMISSION_GRANTED per requested
                // permission.
                val asked = shadowOf(activity).lastRequestedPermission
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            // Cleared before waiting, so a screen that starts nothing ends the loop instead of
            // reusing the previous intent.
            intent = null
            // idleUntil returns false after 20 s of real time. That result is ignored, so a
            // timeout leaves intent null and the loop ends.
            if (activity !is MainActivity) AppHost.idleUntil(100) {
                // nextStartedActivity consumes each intent it returns. Intents without a component
                // are dropped and polling goes on, so Class.forName above always gets a class
                // name.
                intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
                intent != null
            }
        }
        assertEquals(MainActivity::class.java, activity!!.javaClass)
        // The extra is read from the intent that actually reached MainActivity, so whichever
        // screen started it must have set show_ads to true.
        assertEquals(true, activity.intent.getBooleanExtra("show_ads", false))
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.RECORD_AUDIO))
    }

    /**
     * Prints the view tree depth-first, one line per view and two more spaces per level. Each line
     * has the resource entry name or '-' when the view has no id, quoted text for a TextView, and
     * the visibility, where any value other than VISIBLE or INVISIBLE prints as gone.
     */
    private fun printViews(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        println("$indent${view.javaClass.simpleName} id=$id$text $shown")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
