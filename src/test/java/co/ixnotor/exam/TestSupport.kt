/*
 * Shared helpers for the Robolectric tests. One lazily started ExamApiServer publishes its base
 * URL in the exam.api.url system property. reset clears process-wide singletons and sign-in state,
 * and signIn sets an AccountKit token. waitUntil polls while driving the main looper, and other
 * helpers switch a main-screen tab or run DownloadDataService to its broadcast result. Tests call
 * reset first, then signIn if needed, then wait or download.
 */
package co.ixnotor.exam

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import co.ixnotor.exam.activities.MainActivity
import co.ixnotor.exam.managers.DownloadDataService
import co.ixnotor.exam.provider.ExamDatabaseHelper
import com.facebook.accountkit.AccessToken
import com.facebook.accountkit.AccountKit
import com.facebook.login.LoginManager
import examserver.ExamApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared set-up: the API server stand-in on loopback (the app is pointed at it before ApiClient is
 * first used), a fresh local store and signed-out stand-ins for each test.
 */
object TestSupport {
    const val TOKEN = "student-token"

    /**
     * Lazy, so the first access both starts the server and sets the property, once per JVM. reset
     * reaches it first in each test.
     */
    val server: ExamApiServer by lazy {
        ExamApiServer().start().also { System.setProperty("exam.api.url", it.baseUrl) }
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Call first in each test: singletons of the app and the support library outlive one test. */
    fun reset() {
        server.start()
        // Sets the private static singleton fields to null by reflection, dropping the instances
        // left by the previous test.
        ExamDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        AccountKit.logOut()
        LoginManager.getInstance().logOut()
    }

    fun signIn() = AccountKit.setCurrentAccessToken(AccessToken(TOKEN))

    /** Runs the main looper until [done] holds; the app's network work runs on real threads. */
    fun waitUntil(done: () -> Boolean) {
        // The limit is 15 seconds of wall time. Once it passes, check throws IllegalStateException
        // with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs main-thread work queued so far, including what background threads
            // posted. The sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A last idle runs work posted during the same pass that made done true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Shows a tab of the main screen as a tap on the bottom navigation would. */
    fun MainActivity.tab(id: Int) {
        // Setting selectedItemId goes through the view's selection listener as a tap does. The
        // idle then runs what the listener posted to the main looper.
        findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs DownloadDataService as Android starts it and returns the status it broadcasts. */
    fun download(intent: Intent = Intent(app, DownloadDataService::class.java)): Int {
        var status: Int? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // -1 stands for a broadcast without the download-status extra, so status is
                // non-null as soon as any download-data broadcast arrives.
                status = intent.getIntExtra("download-status", -1)
            }
        }
        // Registered before the service runs, so a broadcast sent during handleIntent is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("download-data"))
        // handleIntent runs the service's work on this thread. waitUntil then also catches a
        // broadcast sent later from another thread.
        Robolectric.buildIntentService(DownloadDataService::class.java, intent).create().handleIntent()
        waitUntil { status != null }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        // The receiver is removed before returning, so a later download in the same test gets its
        // own status.
        return status!!
    }
}
