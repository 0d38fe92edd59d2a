/*
 * Picks the first real screen without showing a layout: with no Facebook or Account Kit access
 * token it opens sign-in, otherwise the "is-login" preference chooses between StartUpActivity and
 * MainActivity, and in every case the splash then finishes itself.
 */
package co.ixnotor.exam.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import com.facebook.AccessToken
import com.facebook.accountkit.AccountKit
import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyLocale(this)
        val prefs = PrefsHelper.getDefaultPreferences(this)
        val isLogin = prefs.getBoolean("is-login", false)

        val fbToken = AccessToken.getCurrentAccessToken()
        val accountKitToken = AccountKit.getCurrentAccessToken()

        if (fbToken == null && accountKitToken == null) {
            startActivity<SignInActivity>()
        } else {
            if(!isLogin) {
                startActivity<StartUpActivity>()
            } else {
                startActivity<MainActivity>()
            }
        }

        finish()
    }
}
