/*
 * Lists stored scores. onViewCreated builds a ScoreAdapter and a RecyclerView, then starts loader
 * 1, whose CursorLoader queries the score-with-subject content URI. When the cursor arrives,
 * bindScores turns each row into a Score and hands the list to the adapter. Tapping a row opens
 * ScoreDetailActivity, passing that score's subject name, exam type and score ID as extras.
 */
package co.ixnotor.exam.fragments

import android.app.Fragment
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.activities.ScoreDetailActivity
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.model.Score
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.views.adapters.ScoreAdapter
import org.jetbrains.anko.startActivity

class ScoreFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var adapter: ScoreAdapter? = null

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        bindScores(loader, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        LocaleHelper.applyLocale(activity)
        return container?.inflateView(R.layout.fragment_score)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.apply {
            setTitle(R.string.nav_title_score)
        }
        val emptyView = view.findViewById<TextView>(R.id.emptyStateScore)

        // Starts with null data; rows arrive later through setScores, and emptyView is handed to
        // the adapter along with the click handler.
        adapter = ScoreAdapter(null, activity, emptyView) {
            //Pass these keys/value pair
            val pairs = arrayOf("score-detail-title" to it.subjectName,
                    "score-detail-type" to it.examType,
                    "score-detail-id" to it.scoreId)
            // Anko's startActivity puts each pair into the intent as an extra, so the detail
            // screen must read these exact keys.
            startActivity<ScoreDetailActivity>(*pairs)
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.scoreRecycler)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        val args = Bundle()
        // initLoader reuses an existing loader with ID 1 if there is one, so on recreation its
        // last cursor is delivered again instead of being queried anew.
        loaderManager?.initLoader(1, args, this)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    override fun onCreateLoader(id: Int, args: Bundle): Loader<Cursor> {
        val uri = ExamContract.Score.CONTENT_URI_WITH_SUBJECT
        // bindScores reads columns by position, so this order fixes the indexes from 0 (score._id)
        // to 6 (score_id); reordering or inserting entries here breaks that mapping.
        val projection = arrayOf("score._id", "subject_id",
                "subject_name",
                "exam_type",
                "date",
                "exam_score",
                "score_id")

        // All three are null, so the query returns every row the URI yields, in the provider's
        // default order.
        val selection = null
        val selectionArgs = null
        val sortOrder = null

        return CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder)
    }

    fun bindScores(loader: Loader<Cursor>, data: Cursor) {
        val scores = mutableListOf<Score>()
        // A retained loader may deliver a cursor that was already read
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            // Indexes follow the projection: for example, column 6 (score_id) becomes the second
            // constructor argument, and column 4 (date) is read as a long.
            scores.add(Score(data.getInt(0), data.getString(6),
                    data.getInt(1), data.getString(2),
                    data.getString(3),
                    data.getLong(4), data.getInt(5)))
        }
        adapter?.setScores(scores)
    }
}
