/*
 * Runs the app once under Robolectric against an ExamApiServer on loopback. It starts the server,
 * publishes the server's base URL in the exam.api.url system property and follows the chain of
 * activities from the launcher intent. It then prints the last activity's class, title and visible
 * texts, and stops the server.
 */
package co.ixnotor.exam

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import examserver.ExamApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not part of the test run: does the host's part (the API server
 * stand-in on loopback, the manifest's launcher intent) and prints the screen the app lands on.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = ExamApiServer().start()
        // Set before the first activity is built, so any read of exam.api.url during start-up sees
        // this server.
        System.setProperty("exam.api.url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each pass builds the activity the previous one started. An activity that finishes during
        // setup hands over to the next one it started, and the loop ends at the first one that
        // stays open.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        println("Screen: ${activity!!.javaClass.simpleName}")
        // The support action bar title is preferred, and the activity title is used when that
        // title is null.
        println("Title: ${(activity as AppCompatActivity).supportActionBar?.title ?: activity.title}")
        printTexts(activity.findViewById(android.R.id.content))
        server.stop()
    }

    private fun printTexts(view: View) {
        // Hidden and gone views are skipped with their whole subtree. Non-empty TextViews are
        // printed depth first, in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
