/*
 * Lets the user pick one of two branches, saves the choice as an int in shared preferences, and
 * then sends a login request with that branch and the access token held by LocaleHelper. The
 * selection exists only as the visibility of two marker views, which saveBranchAndProceed reads
 * back. A successful login saves a logged-in flag and replaces this screen with MainActivity. Any
 * other result restores the start button and offers a retry dialog that runs the whole
 * save-and-login path again.
 */
package co.ixnotor.exam.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import app.net.coroutines.ApiResult
import app.net.coroutines.await
import co.ixnotor.exam.R
import co.ixnotor.exam.network.ApiClient
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_start_up.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StartUpActivity: AppCompatActivity() {
    /**
     * Set in onCreate; later code force-unwraps it, so that code relies on onCreate having run
     * first.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Holds the running login coroutine so that onDestroy can cancel it.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before setContentView, so whatever it changes is already in place when the layout
        // is inflated.
        LocaleHelper.applyLocale(this)
        setContentView(R.layout.activity_start_up)

        preferences = PrefsHelper.getDefaultPreferences(this)


        supportActionBar?.setTitle(R.string.start_up_activity_title)

        getStart.setOnClickListener {
            saveBranchAndProceed()
        }

        // Each handler shows its own marker and hides the other, so after any tap exactly one
        // branch reads as selected.
        branchScientific.setOnClickListener {
            branchLiteratureSelected.visibility = View.INVISIBLE
            branchScientificSelected.visibility = View.VISIBLE
        }

        branchLiterature.setOnClickListener {
            branchLiteratureSelected.visibility = View.VISIBLE
            branchScientificSelected.visibility = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // GlobalScope is not tied to this activity, so the login job is cancelled here to stop it
        // touching views after the screen is destroyed.
        job?.cancel()
    }

    private fun saveBranchAndProceed() {
        // The choice is read back from the markers' visibility; no separate selection state is
        // kept.
        val scientificChecked = branchScientificSelected.visibility == View.VISIBLE
        val literatureChecked = branchLiteratureSelected.visibility == View.VISIBLE

        // If neither marker is visible, no branch has been chosen yet, so only a toast is shown
        // and nothing is saved or sent.
        if (!scientificChecked && !literatureChecked) {
            Toast.makeText(this,
                    R.string.start_up_title,
                    Toast.LENGTH_SHORT).show()
        } else {
            // 1 = scientific branch, 2 = literature branch
            if (scientificChecked) {
                PrefsHelper.putValue(preferences!!, "user-branch",
                        1)
            } else {
                PrefsHelper.putValue(preferences!!, "user-branch",
                        2)
            }

            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = true

            // Disabled so that a second login cannot start while one is running; registerUser and
            // the failure branch enable it again.
            getStart.isEnabled = false
            
            registerUser()
          }
    }

    private fun registerUser() {
       // Without an access token no request is made, and the start button is given back.
       if (LocaleHelper.accessToken == null) {
           progressBar.visibility = View.INVISIBLE
           getStart.isEnabled = true
           return
       }

        job = GlobalScope.launch(Dispatchers.Main) {
            // -1 is used only if the key is missing, but saveBranchAndProceed has just written 1
            // or 2.
            val userBranch = preferences!!.getInt("user-branch",
                    -1)

            val loginResult = ApiClient.service.login(
                    userBranch, 1, LocaleHelper.accessToken!!).await()

            when (loginResult) {
                is ApiResult.Success -> {
                    PrefsHelper.putValue(preferences!!,
                            "is-login", true)

                    with (Intent(this@StartUpActivity, MainActivity::class.java)) {
                        startActivity(this)
                    }

                    // Finishing removes this screen, so pressing back in MainActivity does not
                    // return here.
                    finish()
                }

                else -> {
                    // Any non-success result restores the controls before the dialog is shown.
                    progressBar.visibility = View.INVISIBLE
                    getStart.isEnabled = true

                    MaterialDialog.Builder(this@StartUpActivity)
                            .title(R.string.sign_in_error_title)
                            .content(R.string.sign_in_error_content)
                            .positiveText(R.string.sign_in_try_again)
                            .negativeText(R.string.sign_in_cancel)
                            .onPositive { _, _ ->
                                saveBranchAndProceed()
                            }
                            .onNegative { d, _  -> d.dismiss() }
                            .show()
                }
            }
        }
    }
}
