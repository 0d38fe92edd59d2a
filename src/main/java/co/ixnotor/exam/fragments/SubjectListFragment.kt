/*
 * Shows subjects from the exam content provider in a grid and, while none are stored, switches to
 * a download screen until a local broadcast reports the outcome. onViewCreated builds the adapter
 * and grid, then restarts loader 0; onCreateLoader queries subjects for the saved branch plus
 * branch 3, and onLoadFinished passes the cursor to populateSubjects, which copies rows into
 * Subject objects and animates the grid. An empty result calls showDownloading, which registers
 * DownloadStatusReceiver before hiding the grid; status 1 restores the grid, status 0 offers
 * try-again, which starts DownloadDataService. Subclasses supply the title and the intent handed
 * to ExamTypeDialog.
 */
package co.ixnotor.exam.fragments

import android.app.Fragment
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import co.ixnotor.exam.R
import co.ixnotor.exam.activities.ExamTypeDialog
import co.ixnotor.exam.model.Subject
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.managers.DownloadDataService
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import co.ixnotor.exam.views.adapters.SubjectAdapter
import kotlinx.android.synthetic.main.fragment_subject.*
import org.jetbrains.anko.startActivity

/**
 * Subclasses only supply getTitle and getDetailIntent; everything else is shared.
 */
abstract class SubjectListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Null until onViewCreated; populateSubjects skips setSubjects while it is still null.
     */
    private var adapter: SubjectAdapter? = null

    /**
     * One instance is reused for every register and unregister call, so LocalBroadcastManager
     * always matches the same receiver.
     */
    private val downloadReceiver = DownloadStatusReceiver()

    inner class DownloadStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "download-data") {
                // A broadcast without the extra reads as 0 and is handled as a failure.
                when (intent.getIntExtra("download-status", 0)) {
                    0 -> {
                        downloadProgressBar.visibility = View.INVISIBLE
                        downloadTitle.text = getString(R.string.download_exam_failed)
                        tryAgain.visibility = View.VISIBLE
                    }
                    1 -> {
                        // Stops listening once the download succeeded; a later empty load
                        // registers again through showDownloading.
                        unregisterDownloadReceiver()

                        downloadProgressBar.visibility = View.INVISIBLE
                        downloadTitle.visibility = View.INVISIBLE
                        tryAgain.visibility = View.INVISIBLE

                        subjectRecycler.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        populateSubjects(loader, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        LocaleHelper.applyLocale(activity)
        // With no container nothing is inflated and null is returned.
        return container?.inflateView(R.layout.fragment_subject)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.title = getTitle()

        // isExam is true only when the subclass title equals the exam navigation title; the
        // training subclass yields false.
        val listener: (Subject) -> Unit = {
            val isExam = getTitle() == getString(R.string.nav_title_exam)

            activity.startActivity<ExamTypeDialog>(
                    "subject-title" to it.subjectName,
                    "subject-id" to it.id, "is-exam" to isExam,
                    "subject-intent" to getDetailIntent()
            )
        }

        adapter = SubjectAdapter(null, activity, listener)

        subjectRecycler.setHasFixedSize(true)
        // The column count is read once, when the view is created.
        subjectRecycler.layoutManager = GridLayoutManager(activity, getColumnCount())
        subjectRecycler.adapter = adapter

        tryAgain.setOnClickListener {
            showDownloading()
            activity.startService(Intent(activity, DownloadDataService::class.java))
        }

        // restartLoader drops any earlier loader with id 0, so a recreated view queries afresh;
        // the result arrives in onLoadFinished.
        loaderManager.restartLoader(0, Bundle(), this)
    }

    private fun runLayoutAnimation() {
        val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.grid_layout_animation_from_bottom)

        subjectRecycler.layoutAnimation = controller
        // Rebinds every item so the newly set layout animation plays across the whole grid.
        subjectRecycler.adapter.notifyDataSetChanged()
        subjectRecycler.scheduleLayoutAnimation()
    }

    private fun showDownloading() {
        // Registered before the views change and before the service is started by try-again, so
        // its status broadcast is caught.
        registerDownloadReceiver()

        subjectRecycler.visibility = View.INVISIBLE

        downloadTitle.visibility = View.VISIBLE
        downloadProgressBar.visibility = View.VISIBLE
        downloadTitle.text = getString(R.string.download_exam_start)
        tryAgain.visibility = View.INVISIBLE
    }

    private fun registerDownloadReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        val filter = IntentFilter()
        filter.addAction("download-data")
        localBroadcastManager.registerReceiver(downloadReceiver, filter)
    }

    private fun unregisterDownloadReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        localBroadcastManager.unregisterReceiver(downloadReceiver)
    }

    // Two columns on narrow portrait screens (below 600dp wide), three otherwise
    private fun getColumnCount(): Int {
        val displayMetrics = resources.displayMetrics
        // Example: 1080x1920 pixels at density 3 give 360 by 640 dp; width is below height and
        // below 600, so 2 columns. Landscape 1920x1080 gives 640 by 360 dp and 3 columns.
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        return if (dpWidth >= dpHeight || dpWidth >= 600) {
            3
        } else {
            2
        }
    }

    override fun onDestroyView() {
        // Keeps status broadcasts away from the views once they are gone. A paused fragment still
        // hears them, so a download that ends meanwhile shows its result.
        unregisterDownloadReceiver()
        super.onDestroyView()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * With "user-branch" set to 2 the arguments are "2" and "3"; when unset the first becomes
     * "-1", so only branch 3 rows match.
     */
    override fun onCreateLoader(i: Int, args: Bundle): Loader<Cursor> {
        val prefs = PrefsHelper.getDefaultPreferences(activity)

        return CursorLoader(activity, ExamContract.Subject.CONTENT_URI, arrayOf(
                BaseColumns._ID, "branch_id",
                "subject_name", "subject_color"),
                "branch_id = ? OR branch_id = ?",
                arrayOf("${prefs.getInt("user-branch", -1)}", "3"), null)
    }

    fun populateSubjects(loader: Loader<Cursor>, data: Cursor) {
        // An empty cursor still goes on to clear the adapter and animate, leaving an empty grid
        // behind the download views.
        if (data.count == 0) {
            showDownloading()
        }

        val subjects = mutableListOf<Subject>()

        // A cursor delivered again is already past its last row.
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            val subject = Subject()
            // Column indexes follow the projection order in onCreateLoader: id, branch_id,
            // subject_name, subject_color.
            subject.id = data.getInt(0)
            subject.branchId = data.getInt(1)
            subject.subjectName = data.getString(2)
            subject.subjectColor = data.getString(3)
            subjects.add(subject)
        }

        adapter?.setSubjects(subjects)

        runLayoutAnimation()
    }

    /**
     * Shown in the action bar and compared with the exam navigation title to decide "is-exam".
     */
    protected abstract fun getTitle(): String

    /**
     * Passed unchanged to ExamTypeDialog under "subject-intent".
     */
    protected abstract fun getDetailIntent(): Intent
}
