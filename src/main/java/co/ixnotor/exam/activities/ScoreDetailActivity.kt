/*
 * Shows the detail of one past exam score by reading its id and type from the launching intent,
 * loading the joined score and question rows through a CursorLoader, and listing them in a
 * recycler. The loader callbacks drive the flow: onCreate restarts loader 0, onCreateLoader builds
 * the query from detailType, and onLoadFinished folds the rows into one ScoreDetail kept in the
 * score field before building the adapter. The adapter calls back into this activity for sharing
 * and retaking the exam, and both handlers read the score field, so they rely on a load having
 * finished first.
 */
package co.ixnotor.exam.activities

import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import co.ixnotor.exam.R
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.model.Answers
import co.ixnotor.exam.model.Question
import co.ixnotor.exam.model.ScoreDetail
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.views.adapters.ScoreDetailAdapter
import kotlinx.android.synthetic.main.activity_score_detail.*

class ScoreDetailActivity : AppCompatActivity() , LoaderManager.LoaderCallbacks<Cursor> , ScoreDetailAdapter.ActionListener {
    // Id passed by the launcher under "score-detail-id" and added to the content URI when the
    // loader is created.
    private var scoreId: String? = null
    // Only the value "Ministry Exam" is acted on: it selects the URI and projection and turns on
    // reading the year and trail columns.
    private var detailType: String? = null
    // Set only in onLoadFinished, so it stays null until the first load completes.
    private var score: ScoreDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyLocale(this)
        setContentView(R.layout.activity_score_detail)

        // Both extras are read before restartLoader below because onCreateLoader uses them.
        scoreId = intent.getStringExtra("score-detail-id")
        detailType = intent.getStringExtra("score-detail-type")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.score_detail_title)

        val args = Bundle()
        // restartLoader drops any existing loader with id 0 and creates a new one, so the query
        // runs again each time onCreate runs; the empty bundle is not read by onCreateLoader.
        loaderManager.restartLoader(0, args, this)
    }

    // Builds a new adapter over the current score on every finished load, replacing any earlier
    // adapter.
    private fun setupRecycler() {
        val adapter = ScoreDetailAdapter(this, score)
        adapter.setActionListener(this)
        scoreDetailRecycler.setHasFixedSize(false)
        scoreDetailRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        scoreDetailRecycler.adapter = adapter
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        val score = ScoreDetail()
        val questions = arrayListOf<Question>()
        // Used as a flag: 0 until the first row has been read, then 1.
        var firstRow = 0
        // A cursor delivered again is already past its last row.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            // Score-level columns are read from the first row only
            if (firstRow == 0) {
                // Indexes follow PROJECTION order, for example 0 is the detail id, 4 the exam
                // score, and 13 and 14 the year and trails.
                score.scoreId = cursor.getString(0)

                score.subject = cursor.getString(1)
                score.examType = cursor.getString(2)
                score.date = cursor.getLong(3)
                score.result = cursor.getInt(4)
                // Columns 13 and 14 are only part of the ministry projection.
                if (detailType == "Ministry Exam") {
                    score.year = cursor.getString(13)
                    score.trail = cursor.getString(14)
                }

                firstRow++
            }

            // Every row, the first included, becomes one question, so a cursor of 5 rows yields 5
            // questions and an empty cursor yields a score with an empty list and no score-level
            // values.
            val question = Question()
            question.subjectId = cursor.getInt(5)
            question.question = cursor.getString(6)
            question.correctAnswer = cursor.getInt(11)
            question.userAnswer = cursor.getInt(12)

            // Options 1 to 4 come from columns 7 to 10 in that order.
            question.answers = Answers(
                    cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10)
            )

            questions.add(question)
        }

        score.questions = questions
        // Assigned before setupRecycler because the adapter is built from this field.
        this.score = score

        setupRecycler()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves like back; the superclass result is still returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // Only the ministry type sets a URI and projection; selection, arguments and sort stay null,
    // so the score id travels in the URI alone.
    override fun onCreateLoader(id: Int, args: Bundle): Loader<Cursor> {
        var uri: Uri? = null
        var projection: Array<String>? = null
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        var sort: String? = null

        if(detailType == "Ministry Exam") {
            uri = ExamContract.MinistryScoreDetail.withId(scoreId)
            projection = PROJECTION
        }

        return CursorLoader(this, uri, projection, selection, selectionArgs, sort)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    // Shares the text from buildShareText through a chooser; the resolveActivity check skips
    // startActivity when no activity can handle the intent.
    override fun onShareClick() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText())

        val chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_score_with))
        chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if(chooserIntent.resolveActivity(packageManager) != null) {
            startActivity(chooserIntent)
        }
    }

    // Opens ExamDetailActivity for the same subject and exam type, then finishes so back does not
    // return here; the subject id is taken from the first question, so at least one question row
    // must have loaded.
    override fun onExamAgainClick() {
        val intent = Intent(this, ExamDetailActivity::class.java)
        intent.putExtra("subject-title", score?.subject)
        intent.putExtra("subject-id", score!!.questions!![0].subjectId)
        intent.putExtra("exam-type", score?.examType)

        // Only ministry exams also pass year and trail.
        when(score?.examType) {
            "Ministry Exam" -> {
                intent.putExtra("exam-year", score?.year)
                intent.putExtra("exam-trail", score?.trail)
            }
        }

        startActivity(intent)
        finish()
    }

    // Produces the app name, a blank line, the subject label followed by the subject name, then
    // the result label followed by the integer score.
    private fun buildShareText(): String {
        return "${getString(R.string.share_score_app_name)}\n\n" +
                "${getString(R.string.share_score_subject)} ${score!!.subject}\n" +
                "${getString(R.string.share_score_result)} ${score!!.result}"
    }

    companion object {
        /**
         * Order matters: onLoadFinished reads columns by position, so inserting or reordering an
         * entry shifts every index used there.
         */
        private val PROJECTION = arrayOf(
                "ministry_score_detail._id",
                "subject.subject_name",
                "score.exam_type",
                "score.date",
                "score.exam_score",
                "ministry_question.subject_id",
                "ministry_question.question",
                "ministry_question.answer_option_1",
                "ministry_question.answer_option_2",
                "ministry_question.answer_option_3",
                "ministry_question.answer_option_4",
                "ministry_question.correct_answer",
                "ministry_score_detail.student_answer",
                "ministry_question.year",
                "ministry_question.trails"
        )
    }
}
