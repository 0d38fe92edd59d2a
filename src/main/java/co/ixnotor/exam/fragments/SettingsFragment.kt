/*
 * Runs a settings screen where the student views and changes their branch, name and profile
 * picture, and can sign out. Every value is read from and written to appPrefs through PrefsHelper,
 * so appPrefs must be set in onCreateView before any handler runs, because the !! calls depend on
 * it. Labels refresh when a change callback arrives for "user-branch" or "student-name". That
 * listener is registered in onViewCreated and removed in onDestroyView. A picked picture is stored
 * as a URI string under "image-profile" and shown again each time the view is created.
 */
package co.ixnotor.exam.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.ixnotor.exam.R
import co.ixnotor.exam.activities.SignInActivity
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.accountkit.AccountKit
import com.facebook.login.LoginManager
import kotlinx.android.synthetic.main.fragment_settings.*
import org.jetbrains.anko.startActivity

class SettingsFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreateView and used by every read and write on this screen.
     */
    private var appPrefs: SharedPreferences? = null
    /**
     * Kept so the same instance registered in onViewCreated can be unregistered in onDestroyView.
     */
    private var defaultPrefs: SharedPreferences? = null
    /**
     * Maps a stored branch id (1 or 2) to its label. It is filled in onViewCreated before
     * updateBranchLabel reads it.
     */
    private val branchTitles = SparseArray<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        LocaleHelper.applyLocale(activity)
        appPrefs = PrefsHelper.getDefaultPreferences(activity)
        // Gives no view when container is null, because the inflate call is made on the container.
        return container?.inflateView(R.layout.fragment_settings)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ids start at 1 because showBranchDialog stores list position + 1, so list position 0 is
        // stored and shown as 1.
        branchTitles.append(1, getString(R.string.pref_branch_title_scientific))
        branchTitles.append(2, getString(R.string.pref_branch_title_literature))
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = getString(R.string.nav_title_settings)

        updateBranchLabel()
        updateStudentName()
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        defaultPrefs?.registerOnSharedPreferenceChangeListener(this)

        //set image
        if (appPrefs!!.getString("image-profile", "null") != "null") {
            val uri = Uri.parse(appPrefs!!.getString("image-profile", null))
            userImage.setImageURI(uri)
        } else {
            userImage.setImageResource(R.drawable.ic_avatar)
        }
        userImage.setOnClickListener {
            openImagePicker()
        }

        settingBranchTitle.setOnClickListener {
            showBranchDialog()
        }
        settingBranchValue.setOnClickListener {
            showBranchDialog()
        }
        settingEditName.setOnClickListener {
            showNameDialog()
        }
        settingStudentName.setOnClickListener {
            showNameDialog()
        }
        signOut.setOnClickListener {
            signOut()
        }
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated, so no callbacks reach this fragment after
        // its view is gone.
        defaultPrefs?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    private fun openImagePicker() {
        val intent: Intent
        // On KitKat and later the document picker is used, so onActivityResult can take a
        // persistable read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
        }
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/*"
        // With no app able to handle the intent, nothing is started and the picture stays as it
        // is.
        if (intent.resolveActivity(activity.packageManager) != null) {
            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(intent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // With several pictures picked, the first one is kept.
            val uri = data?.data ?: data?.clipData?.getItemAt(0)?.uri
            // A picked document is readable after a restart only with the persisted permission.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A null uri is stored as the text "null", which onViewCreated reads as no picture.
            PrefsHelper.putValue(appPrefs!!, "image-profile", uri.toString())
            userImage.setImageURI(uri)
        }
    }

    private fun updateBranchLabel() {
        // An unset branch gives -1, which has no entry in branchTitles, so the label gets null
        // text.
        val branchId = appPrefs!!.getInt("user-branch", -1)
        settingBranchValue.text = branchTitles[branchId]
    }

    private fun updateStudentName() {
        settingStudentName.text = appPrefs!!.getString("student-name", "Student")
    }

    private fun showBranchDialog() {
        val branchId = appPrefs!!.getInt("user-branch", -1)
        MaterialDialog.Builder(activity)
                .title(R.string.pref_branch_title)
                .items(R.array.pref_branch_list_title)
                .itemsCallbackSingleChoice(
                    branchId - 1,
                    MaterialDialog.ListCallbackSingleChoice { _, _, which, _ ->
                        PrefsHelper.putValue(appPrefs!!, "user-branch", (which + 1))
                        // Returning true accepts the choice. The stored change then refreshes the
                        // label through onSharedPreferenceChanged.
                        true
                    })
                .positiveText(R.string.button_choose).show()
    }

    private fun showNameDialog() {
        // A missing or null name falls back to "Student", the same default that updateStudentName
        // shows.
        val name = appPrefs!!.getString("student-name", null) ?: "Student"

        MaterialDialog.Builder(activity)
                .title(getString(R.string.student_name_dialog_title))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.student_name_hint), name) { _, sequence ->
                    PrefsHelper.putValue(appPrefs!!, "student-name", sequence.toString())
                }
                .show()
    }

    fun signOut() {
        AccountKit.logOut()
        LoginManager.getInstance().logOut()
        // Resets the branch to -1, the same value the reads above treat as unset.
        PrefsHelper.putValue(appPrefs!!, "user-branch", -1)
        startActivity<SignInActivity>()
        // Finishing the host activity keeps Back from returning to this signed-out screen.
        activity.finish()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Only these two keys refresh a label; changes to any other key are ignored.
        if ("user-branch" == key) {
            updateBranchLabel()
        } else if ("student-name" == key) {
            updateStudentName()
        }
    }
}
