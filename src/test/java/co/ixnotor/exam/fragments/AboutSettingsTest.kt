/*
 * Drives MainActivity under Robolectric on its About and Settings tabs, checking what each tab
 * shows, which intents its views start and what they write to the default shared preferences.
 * Every test starts from TestSupport.reset() and signIn() with branch 1 stored, opens a fresh
 * activity on one tab through open(), then clicks views through helpers that read the next started
 * activity from the activity's shadow. answer() makes given intents resolvable in the shadow
 * package manager, and the email and link tests call it before clicking. The picture test serves a
 * real PNG through the shadow content resolver and hands the picker's result back by hand.
 */
package co.ixnotor.exam.fragments

import android.app.Activity
import android.content.Intent
import android.content.Intent.*
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.TestSupport.tab
import co.ixnotor.exam.activities.MainActivity
import co.ixnotor.exam.activities.SignInActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.accountkit.AccountKit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** About and Settings tabs of the main screen. */
@RunWith(RobolectricTestRunner::class)
class AboutSettingsTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn()
        // Branch 1 shows as "Scientific" on the Settings tab; settingsWithoutBranchAndSignOut
        // removes the key to see the empty case.
        prefs.edit().putInt("user-branch", 1).commit()
    }

    /**
     * setup() takes the activity through create, start and resume before TestSupport's tab()
     * switches it to the wanted tab.
     */
    private fun open(tab: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.tab(tab) }
    private fun Activity.view(id: Int) = findViewById<View>(id)!!
    private fun Activity.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Returns the intent the click started, or null if it started none; nextStartedActivity takes
     * it off the shadow's queue, so each click sees only its own intent.
     */
    private fun Activity.click(id: Int): Intent? = view(id).performClick().let { shadowOf(this).nextStartedActivity }
    /**
     * Registers an answering activity in another package for each intent, so resolving or starting
     * an equal intent finds a handler; once checkActivities(true) is on, an unanswered intent
     * fails to start.
     */
    private fun answer(vararg intents: Intent) = intents.forEach {
        shadowOf(app.packageManager).addResolveInfoForIntent(it, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Other" }
        })
    }
    private fun view(uri: String) = Intent(ACTION_VIEW, Uri.parse(uri))
    /**
     * Reads the addresses of the email intent wrapped in a chooser's EXTRA_INTENT; the !! fails
     * the test if either layer is missing.
     */
    private fun Intent.mailTo() = getParcelableExtra<Intent>(EXTRA_INTENT)!!.getStringArrayExtra(EXTRA_EMAIL)!!.toList()

    @Test
    fun aboutShowsVersionAndWritesEmails() {
        val a = open(R.id.nav_about)
        assertEquals("About", a.supportActionBar!!.title)
        assertTrue(a.text(R.id.appVersion).contains("v1.1.2"))
        // Both the email intent and the chooser are made resolvable before the feedback click.
        answer(Intent(ACTION_SEND).setType("text/email"), Intent(ACTION_CHOOSER))
        val feedback = a.click(R.id.appFeedback)!!
        assertEquals(ACTION_CHOOSER, feedback.action)
        assertEquals(listOf("feedback@exam-app.example"), feedback.mailTo())
        val body = feedback.getParcelableExtra<Intent>(EXTRA_INTENT)!!.getStringExtra(EXTRA_TEXT)!!
        // The body is the assertion message, so a failure shows the text actually sent.
        assertTrue(body, body.contains("Api: (${Build.VERSION.SDK_INT})") && body.contains("Model: (${Build.MODEL})"))
        assertEquals(listOf("info@exam-app.example"), a.click(R.id.ixnotorEmail)!!.mailTo())
    }

    @Test
    fun aboutLinksOpenAppsElseWebPages() {
        // From here, starting an intent that no activity resolves throws instead of being
        // recorded, so a link opens only what answer() has registered.
        shadowOf(app as android.app.Application).checkActivities(true)
        val a = open(R.id.nav_about)
        // ids, web and apps are index-aligned: the i-th view should open the i-th URL of either
        // list.
        val ids = listOf(R.id.appRate, R.id.appFacebook, R.id.ixnotorFacebook, R.id.ixnotorTwitter, R.id.ixnotorInstagram, R.id.ixnotorWeb)
        val fb = "https://www.facebook.com/profile.php?id=10000000000000"
        val site = "http://www.sample-studio.example"
        val web = listOf("http://play.google.com/store/apps/details?id=co.ixnotor.exam", fb + 1, fb + 2,
                "https://twitter.com/SampleStudio", "https://instagram.com/sample_studio", site)
        val apps = listOf("market://details?id=co.ixnotor.exam", "fb://page/100000000000001", "fb://page/100000000000002",
                "twitter://user?screen_name=SampleStudio", "instagram://user?username=sample_studio", site)
        // Only the web URLs resolve now, so each link falls back to its web page; a click that
        // started nothing maps to null and breaks the equality.
        answer(*web.map(::view).toTypedArray())
        assertEquals(web, ids.map { a.click(it)?.dataString })
        // Now the app URIs resolve as well and win over the web ones; the site has no app form, so
        // both lists end with the same URL.
        answer(*apps.map(::view).toTypedArray())
        assertEquals(apps, ids.map { a.click(it)?.dataString })
    }

    @Test
    fun settingsStoresBranchNameAndPicture() {
        val a = open(R.id.nav_settings)
        assertEquals("Settings", a.supportActionBar!!.title)
        assertEquals("Scientific", a.text(R.id.settingBranchValue))
        assertEquals("Student", a.text(R.id.settingStudentName))

        a.view(R.id.settingBranchValue).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply { selectedIndex = 1 }.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(2, prefs.getInt("user-branch", 0))
        assertEquals("Literature", a.text(R.id.settingBranchValue))

        a.view(R.id.settingStudentName).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply { inputEditText!!.setText("Sara") }.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("Sara", prefs.getString("student-name", null))
        assertEquals("Sara", a.text(R.id.settingStudentName))

        val uri = Uri.parse("content://picker.test/picture/1")
        // A real 2x2 PNG, so whatever decodes the picked picture gets a valid image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        answer(Intent(ACTION_OPEN_DOCUMENT).setType("image/*"))
        a.view(R.id.userImage).performClick()
        // Hands the picker's request back as RESULT_OK with the picture URI, as a user picking it
        // would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri.toString(), prefs.getString("image-profile", null))
        // The picked URI must also be kept as a persisted permission, not only stored in
        // preferences.
        assertEquals(listOf(uri), app.contentResolver.persistedUriPermissions.map { it.uri })
        // Read by reflection from the view's private mUri field, since the view exposes no getter
        // for the URI it was given.
        assertEquals(uri, getField<Uri>(a.view(R.id.userImage), "mUri"))
        // Leaving the tab and coming back must still show the same picture.
        a.tab(R.id.nav_about)
        a.tab(R.id.nav_settings)
        assertEquals(uri, getField<Uri>(a.view(R.id.userImage), "mUri"))
    }

    @Test
    fun settingsWithoutBranchAndSignOut() {
        prefs.edit().remove("user-branch").commit()
        // A Facebook token as well, so sign-out can be seen clearing both logins.
        com.facebook.AccessToken.setCurrentAccessToken(com.facebook.AccessToken("fb-token"))
        val a = open(R.id.nav_settings)
        assertEquals("", a.text(R.id.settingBranchValue))
        val next = a.click(R.id.signOut)!!
        assertNull(AccountKit.getCurrentAccessToken())
        assertNull(com.facebook.AccessToken.getCurrentAccessToken())
        // Sign-out stores -1 rather than removing the key; a removed key would read as the default
        // 0 here.
        assertEquals(-1, prefs.getInt("user-branch", 0))
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
        // Sign-out starts SignInActivity and finishes the main screen.
        assertTrue(a.isFinishing)
    }
}
