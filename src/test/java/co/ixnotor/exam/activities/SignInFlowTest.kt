/*
 * Robolectric tests of the launch, sign-in and branch registration screens. Each test starts from
 * reset and cleared preferences. The launcher activity must finish at once, and the screen it
 * starts depends on the AccountKit token, the com.facebook AccessToken and the is-login
 * preference. Login results are fed back with receiveResult. The branch screen's login reaches the
 * local server, and the test then checks the login the server recorded for TOKEN.
 */
package co.ixnotor.exam.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import co.ixnotor.exam.R
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.TOKEN
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.util2.PrefsHelper
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookActivity
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import examserver.LoginRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1-3: launch routing, sign-in and branch registration. */
@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {
    private val prefs get() = PrefsHelper.getDefaultPreferences(app)

    @Before
    fun setUp() {
        TestSupport.reset()
        // Clears the default preferences, so user-branch and is-login start unset.
        prefs.edit().clear().commit()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Each call takes one entry from the shadow's queue of started activities.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity.component!!.className

    /**
     * Builds whatever activity the manifest launches, loading its class by name from the launcher
     * intent.
     */
    private fun splash(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, launch).setup().get().also { assertTrue(it.isFinishing) }
    }

    private fun signIn() = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

    @Test
    fun splashRoutesBySession() {
        // With no session, launch goes to SignInActivity. A com.facebook token alone goes to
        // StartUpActivity. An AccountKit token with is-login true goes to MainActivity.
        assertEquals(SignInActivity::class.java.name, splash().next())
        AccessToken.setCurrentAccessToken(AccessToken("fb"))
        assertEquals(StartUpActivity::class.java.name, splash().next())
        // The com.facebook token is cleared, so the last case turns on the AccountKit session and
        // is-login.
        AccessToken.setCurrentAccessToken(null)
        TestSupport.signIn()
        prefs.edit().putBoolean("is-login", true).commit()
        assertEquals(MainActivity::class.java.name, splash().next())
    }

    @Test
    fun accountKitSignInGoesOnOrShowsError() {
        val activity = signIn()
        var request: Intent? = null
        // Both buttons start AccountKitActivity for a result with request code 1, differing only
        // in login type. The last request intent is kept for the results below.
        for ((id, type) in listOf(R.id.email to LoginType.EMAIL, R.id.phone to LoginType.PHONE)) {
            activity.click(id)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(1, started.requestCode)
            assertEquals(AccountKitActivity::class.java.name, started.intent.component!!.className)
            val config = started.intent.getParcelableExtra<AccountKitConfiguration>(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION)
            assertEquals(type, config!!.loginType)
            request = started.intent
        }
        // An error result shows the error type's message as a toast and keeps the screen open.
        val error = AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                Intent().putExtra(AccountKitLoginResult.RESULT_KEY, AccountKitLoginResult(null, error)))
        assertEquals(error.errorType.message, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A result carrying an access token moves on to StartUpActivity and finishes the screen.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                AccountKitLoginResult(com.facebook.accountkit.AccessToken(TOKEN), null)))
        assertEquals(StartUpActivity::class.java.name, activity.next())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun facebookSignInGoesOnToMainOnceBranchIsSet() {
        // With a branch already stored, this sign-in goes straight to MainActivity rather than
        // StartUpActivity.
        prefs.edit().putInt("user-branch", 2).commit()
        val activity = signIn()
        activity.click(R.id.facebook)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(FacebookActivity.EXTRA_TOKEN, "fb"))
        assertEquals(MainActivity::class.java.name, activity.next())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startUpRegistersTheMarkedBranch() {
        TestSupport.signIn()
        val activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        // Get started with no branch marked shows the start_up_title string as a toast and stores
        // no branch.
        activity.click(R.id.getStart)
        assertEquals(app.getString(R.string.start_up_title), ShadowToast.getTextOfLatestToast())
        assertEquals(-1, prefs.getInt("user-branch", -1))
        // The marked branch is stored as 1 at once, and the button stays disabled while the login
        // request runs.
        activity.click(R.id.branchScientific)
        activity.click(R.id.getStart)
        assertEquals(1, prefs.getInt("user-branch", -1))
        assertFalse(activity.findViewById<View>(R.id.getStart)!!.isEnabled)
        TestSupport.waitUntil { activity.isFinishing }
        // refusedLoginOffersTryAgain expects (2, 1) for branch 2, so the first field follows the
        // branch.
        assertEquals(LoginRecord(1, 1), TestSupport.server.loginOf(TOKEN))
        assertTrue(prefs.getBoolean("is-login", false))
        assertEquals(MainActivity::class.java.name, activity.next())
    }

    @Test
    fun loginGoesOnWhileTheScreenIsLeft() {
        TestSupport.signIn()
        val screen = Robolectric.buildActivity(StartUpActivity::class.java).setup()
        screen.get().click(R.id.branchScientific)
        screen.get().click(R.id.getStart)
        // Pausing and stopping right after the click does not keep the login from finishing the
        // activity, and the started MainActivity is read after it resumes.
        screen.pause().stop()
        TestSupport.waitUntil { screen.get().isFinishing }
        screen.restart().start().resume()
        assertEquals(MainActivity::class.java.name, screen.get().next())
    }

    @Test
    fun refusedLoginOffersTryAgain() {
        TestSupport.signIn()
        val activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        val getStart = activity.findViewById<View>(R.id.getStart)!!
        // The server is stopped after setup, so only the branch login fails. The finally block
        // restarts it before the retry below.
        TestSupport.server.stop()
        try {
            activity.click(R.id.branchLiterature)
            activity.click(R.id.getStart)
            assertEquals(2, prefs.getInt("user-branch", -1))
            // Get started is enabled again once the failed login returns.
            TestSupport.waitUntil { getStart.isEnabled }
        } finally {
            TestSupport.server.start()
        }
        assertFalse(activity.isFinishing)
        assertFalse(prefs.getBoolean("is-login", false))
        // The refusal leaves a MaterialDialog showing. Its positive button retries the login, this
        // time against the restarted server.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { activity.isFinishing }
        // Literature is recorded as branch 2.
        assertEquals(LoginRecord(2, 1), TestSupport.server.loginOf(TOKEN))
        assertEquals(MainActivity::class.java.name, activity.next())
    }
}
