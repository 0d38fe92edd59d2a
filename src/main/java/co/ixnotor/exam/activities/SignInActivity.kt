/*
 * Offers three sign-in routes, phone or email through Account Kit and Facebook Login through
 * facebookOrigin, and moves on once one succeeds. Both flows report through onActivityResult:
 * every result is passed to the CallbackManager, which reaches the callback registered in
 * onCreate, while Account Kit results are recognised by request code 1. navigateNext opens
 * MainActivity when a branch is stored in preferences and StartUpActivity otherwise, then finishes
 * this screen.
 */
package co.ixnotor.exam.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import co.ixnotor.exam.R
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.facebook.accountkit.ui.SkinManager
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginResult
import kotlinx.android.synthetic.main.activity_signin.*
import org.jetbrains.anko.startActivity

class SignInActivity : AppCompatActivity() {
    /**
     * Created in onCreate and used in onActivityResult; it has to be the same instance registered
     * on facebookOrigin for results to reach its callback.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyLocale(this)
        setContentView(R.layout.activity_signin)

        val logger = AppEventsLogger.newLogger(this)
        phone.setOnClickListener({
            // An app event is logged before each Account Kit launch.
            logger.logEvent("onPhoneLogin")
            launchAccountKit(LoginType.PHONE)
        })
        email.setOnClickListener({
            logger.logEvent("onEmailLogin")
            launchAccountKit(LoginType.EMAIL)
        })
        // The facebook view only forwards its click, so facebookOrigin and its callback handle the
        // login.
        facebook.setOnClickListener { facebookOrigin.performClick() }
        facebookOrigin.setReadPermissions("email")

        callbackManager = CallbackManager.Factory.create()
        facebookOrigin.registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                navigateNext()
            }

            // Cancel and error leave the user on this screen with no message.
            override fun onCancel() { }

            override fun onError(error: FacebookException) { }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded for every request code so Facebook Login results reach the registered
        // callback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // 1 matches the request code passed in launchAccountKit.
        if (requestCode == 1) {
            val loginResult = data.getParcelableExtra<AccountKitLoginResult>("account_kit_log_in_result")
            // An error is checked first and shown as a toast; a result with neither an error nor a
            // token does nothing.
            if (loginResult.error != null) {
                val toastMessage = loginResult.error!!.errorType.message
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show()
            } else if (loginResult.accessToken != null) {
                navigateNext()
            }
        }
    }

    private fun navigateNext() {
        val prefs = PrefsHelper.getDefaultPreferences(this)
        // -1 is the default when no branch has been saved, and any other value counts as chosen.
        val userBranch = prefs.getInt("user-branch", -1)
        if(userBranch != -1) {
            startActivity<MainActivity>()
        } else {
            startActivity<StartUpActivity>()
        }

        // Finishing keeps back from returning to sign-in.
        finish()
    }

    /**
     * Builds an Account Kit configuration that asks for an access token response, styles it with a
     * SkinManager theme, and starts it for result with request code 1.
     */
    private fun launchAccountKit(loginType: LoginType) {
        val intent = Intent(this, AccountKitActivity::class.java)
        val theme = SkinManager(
                SkinManager.Skin.CONTEMPORARY,
                ContextCompat.getColor(this, R.color.com_facebook_messenger_blue),
                R.drawable.bg_main,
                SkinManager.Tint.BLACK,
                0.7)

        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(loginType, AccountKitActivity.ResponseType.TOKEN)
        configurationBuilder.setUIManager(theme)
        // The default country and the SMS whitelist both use the same country code.
        configurationBuilder.setDefaultCountryCode("IQ")
        configurationBuilder.setSMSWhitelist(arrayOf("IQ"))
        val configuration = configurationBuilder.build()
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration)
        startActivityForResult(intent, 1)
    }
}
