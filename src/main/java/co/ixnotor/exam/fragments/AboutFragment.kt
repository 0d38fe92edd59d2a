/*
 * Shows the About screen: it inflates the layout, sets the action-bar title and the version label,
 * and connects each button and icon to an outgoing intent. Feedback and company contact build
 * ACTION_SEND mail intents. The rating and social links first try an app-specific URI and fall
 * back to a web URL when no activity handles it. Every launch path either catches
 * ActivityNotFoundException or checks resolveActivity first, so a tap with no matching app does
 * nothing instead of crashing.
 */
package co.ixnotor.exam.fragments

import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util2.LocaleHelper
import java.util.Locale

class AboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Runs before inflation so the layout is built after the locale setup; with a null
        // container the safe call returns null and no view is created.
        LocaleHelper.applyLocale(activity)
        return container?.inflateView(R.layout.fragment_about)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.apply {
            setTitle(getString(R.string.nav_title_about))
        }

        view.findViewById<TextView>(R.id.appVersion).apply {
            // The version text is written in code, and sendFeedbackEmail repeats the same string,
            // so the two must be changed together.
            text = getString(R.string.app_version, "v1.1.2")
        }

        view.findViewById<Button>(R.id.appFeedback).apply {
            setOnClickListener { sendFeedbackEmail() }
        }

        view.findViewById<Button>(R.id.appRate).apply {
            setOnClickListener { openPlayStore() }
        }

        view.findViewById<ImageView>(R.id.appFacebook).apply {
            // Both Facebook icons share openFacebookPage and differ only in the page ID they pass.
            setOnClickListener { openFacebookPage("100000000000001") }
        }

        view.findViewById<ImageView>(R.id.ixnotorFacebook).apply {
            setOnClickListener { openFacebookPage("100000000000002") }
        }

        view.findViewById<ImageView>(R.id.ixnotorTwitter).apply {
            setOnClickListener { openTwitterPage() }
        }

        view.findViewById<ImageView>(R.id.ixnotorInstagram).apply {
            setOnClickListener { openInstagramPage() }
        }

        view.findViewById<ImageView>(R.id.ixnotorWeb).apply {
            setOnClickListener { openWebsite() }
        }

        view.findViewById<ImageView>(R.id.ixnotorEmail).apply {
            setOnClickListener { sendCompanyEmail() }
        }
    }

    private fun sendFeedbackEmail(){

        // Prefills the mail body with version, default locale, API level, manufacturer and model,
        // one per line in parentheses, such as "Api: (28)"; the trailing newlines leave blank
        // lines after this block.
        val metaData = "Version: (v1.1.2)" + "\n" +
                "Locale: (${Locale.getDefault()})" + "\n" +
                "Api: (${Build.VERSION.SDK_INT})" + "\n" +
                "Manufacturer: (${Build.MANUFACTURER})" + "\n" +
                "Model: (${Build.MODEL})" + " \n\n\n\n"

        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/email"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title))
            putExtra(Intent.EXTRA_TEXT, metaData)
        }

        // When no mail-capable app resolves the intent, the tap is ignored; the chooser appears
        // only if at least one handler exists.
        if(emailIntent.resolveActivity(activity.packageManager) != null )
            startActivity(Intent.createChooser(emailIntent, "Send Feedback:"))
    }

    private fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val backupIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${activity.packageName}"))

            if(backupIntent.resolveActivity(activity.packageManager) != null ) {
                startActivity(backupIntent)
            }
        }
    }

    private fun openFacebookPage(pageId: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$pageId")))
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=$pageId"))
            if(intent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    private fun openTwitterPage() {
        try {
            // Same app-then-web pattern as openFacebookPage, but the account name is written into
            // both URIs instead of being passed in.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=SampleStudio")))
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SampleStudio"))
            if(intent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    fun openInstagramPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=sample_studio")))
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/sample_studio"))
            if (intent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    fun openWebsite() {
        // There is no app-specific URI to try here, only a resolveActivity check before launching.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-studio.example"))
        if(intent.resolveActivity(activity.packageManager) != null ) {
            startActivity(intent)
        }
    }

    fun sendCompanyEmail() {

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/email"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.company_email)))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title))
        }

        // Unlike sendFeedbackEmail, the intent is wrapped in the chooser before the resolve check,
        // and no body is attached; only recipient and subject are set.
        val emailIntent = Intent.createChooser(intent, "Send Feedback:")
        if(emailIntent.resolveActivity(activity.packageManager) != null ) {
            startActivity(emailIntent)
        }
    }
}
