/*
 * Supplies the access token sent with API calls and forces the app's locale.
 */
package co.ixnotor.exam.util2

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.facebook.accountkit.AccountKit
import java.util.Locale

object LocaleHelper {

    /**
     * Prefers the Account Kit token, falls back to the Facebook login token, and is null when
     * neither session exists.
     */
    val accessToken: String?
        get() {
            val accessToken = AccountKit.getCurrentAccessToken()
            val facebookAccessToken = com.facebook.AccessToken.getCurrentAccessToken()
            if (accessToken != null) {
                return accessToken.token
            }
            return facebookAccessToken?.token
        }

    fun applyLocale(context: Context) {
        // Devices before API 21 get Arabic (Egypt); newer ones get the ckb language tag.
        val locale = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) Locale("ar", "EG") else Locale("ckb")
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // This sets the process default locale but updates only this context's resources.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
