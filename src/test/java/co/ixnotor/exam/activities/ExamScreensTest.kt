/*
 * Robolectric tests of the exam type dialog, the practice exam and the training screen. Each test
 * first runs reset, sign-in and a full download from the local server. The top-level helpers open
 * an exam for Math 2018 trail 1, tap a button and idle, read the five rows of the answer list, and
 * sit a whole exam. ScoreScreensTest reuses openExam, sitExam and examKeys. Assertions compare
 * compact strings built from views, from the navigation state and from content provider rows.
 */
package co.ixnotor.exam.activities

import android.app.Activity
import android.content.CursorLoader
import android.content.Intent
import android.database.Cursor
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.managers.SyncDataService
import com.github.lzyzsd.circleprogress.DonutProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The extra keys of an exam start, in the order Intent.extras prints them.
 */
internal val examKeys = arrayOf("subject-title", "subject-id", "exam-type", "exam-year", "exam-trail")

/**
 * Renders an intent as its short class name followed by each requested extra's toString, joined by
 * spaces, e.g. ".activities.ExamDetailActivity Math 1 Ministry Exam 2018 1". A missing extra
 * prints as null.
 */
internal fun Intent.extras(vararg keys: String) = "${component?.shortClassName} " + keys.joinToString(" ") { extras!!.get(it).toString() }

internal fun openExam(type: Class<out ExamDetailActivity2>): Activity {
    val intent = Intent(app, type).putExtra("subject-title", "Math").putExtra("subject-id", 1)
        .putExtra("exam-type", "Ministry Exam").putExtra("exam-year", "2018").putExtra("exam-trail", "1")
    val exam = Robolectric.buildActivity(type, intent).setup().get()
    // Returns once the question navigation view is visible, polling for up to 15 seconds.
    TestSupport.waitUntil { exam.findViewById<View>(R.id.questionNavigation)!!.visibility == View.VISIBLE }
    return exam
}

internal fun Activity.click(id: Int) {
    findViewById<View>(id)!!.performClick()
    // waitUntil { true } does not poll: it idles the main looper once, running the work the click
    // posted.
    TestSupport.waitUntil { true }
}

private fun Activity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.answerRecycler)!!
    // Waits for five laid-out children: the question row, then options A to D.
    TestSupport.waitUntil { list.childCount == 5 }
    return (0 until 5).map { list.getChildAt(it) }
}

/** Sits Math 2018/1 in ExamDetailActivity, tapping option options[i] (1-4, 0 none) on question i, then Finish. */
internal fun sitExam(vararg options: Int): Activity = openExam(ExamDetailActivity::class.java).apply {
    options.forEachIndexed { i, o ->
        if (o > 0) rows()[o].performClick()
        click(if (i < options.size - 1) R.id.examNext else R.id.examFinish)
    }
}

/** Jobs 6-8: the exam set-up dialog, the practice exam and training, on downloaded questions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ExamScreensTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn()
        TestSupport.download()
    }

    /**
     * A row with an examQuestion view shows that text. An option row shows its letter and text,
     * followed by " *" when its selected marker is visible, e.g. "D 54 *".
     */
    private fun Activity.screen() = rows().joinToString(" | ") { row ->
        row.findViewById<TextView>(R.id.examQuestion)?.text?.toString()
            ?: "${row.findViewById<TextView>(R.id.answerNumber)!!.text} ${row.findViewById<TextView>(R.id.answerText)!!.text}" +
            if (row.findViewById<View>(R.id.answerSelected)!!.visibility == View.VISIBLE) " *" else ""
    }

    /**
     * The parts are Back enabled, Next visible, Finish visible, the percentage text and the ring
     * progress, e.g. "false true false 25% 25" on question 1 of 4.
     */
    private fun Activity.nav() = listOf(R.id.examBack, R.id.examNext, R.id.examFinish).map { findViewById<View>(it)!! }
        .let { (b, n, f) -> "${b.isEnabled} ${n.visibility == View.VISIBLE} ${f.visibility == View.VISIBLE} " +
            "${findViewById<TextView>(R.id.examPercentage)!!.text} ${findViewById<DonutProgress>(R.id.progress)!!.progress}" }

    /**
     * Each row's columns are joined by ":" and the rows by spaces. use closes the cursor.
     */
    private fun stored(uri: android.net.Uri, where: String, args: Array<String>, vararg cols: String) = app.contentResolver.query(uri, cols, where, args, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) cols.indices.joinToString(":") { c.getString(it) } else null }.joinToString(" ") }

    @Test
    fun dialogListsYearsAndTrailsAndStarts() {
        val next = Intent(app, ExamDetailActivity::class.java)
        val dialog = Robolectric.buildActivity(ExamTypeDialog::class.java, Intent(app, ExamTypeDialog::class.java)
            .putExtra("subject-title", "Math").putExtra("subject-id", 1).putExtra("is-exam", true)
            .putExtra("subject-intent", next)).setup().get()
        val (year, trail) = listOf(R.id.examYear, R.id.examTrail).map { dialog.findViewById<Spinner>(it)!! }
        fun Spinner.items() = (0 until count).joinToString { getItemAtPosition(it).toString() }
        // Waits until the trail spinner has items before both lists are read.
        TestSupport.waitUntil { trail.count > 0 }
        assertEquals("2017, 2018 / 1, 2", "${year.items()} / ${trail.items()}")
        // The property is set only around the year change. The wait then holds until loader 1
        // queries the trails of subject 1 for 2018.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        year.setSelection(1)
        TestSupport.waitUntil {
            (dialog.loaderManager.getLoader<Cursor>(1) as CursorLoader).uri == ExamContract.MinistryQuestion.getSubjectTrails(1, "2018")
        }
        System.clearProperty("robolectric.useRealSpinnerSelection")
        trail.setSelection(1)
        dialog.click(R.id.examStart)
        assertEquals(".activities.ExamDetailActivity Math exam 1 Ministry Exam 2018 2", shadowOf(dialog).nextStartedActivity.extras(*examKeys))
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun practiceExamKeepsAnswersAcrossBackAndNext() {
        val exam = openExam(ExamDetailActivity::class.java)
        assertEquals("What is 9 x 6? | A 45 | B 56 | C 63 | D 54", exam.screen())
        assertEquals("false true false 25% 25", exam.nav())
        // Two taps on one question: the later one, D, is the one shown as selected after Back.
        exam.rows()[2].performClick()
        exam.rows()[4].performClick()
        exam.click(R.id.examNext)
        assertEquals("What is half of 90? | A 40 | B 45 | C 35 | D 50", exam.screen())
        assertEquals("true true false 50% 50", exam.nav())
        exam.click(R.id.examBack)
        assertEquals("What is 9 x 6? | A 45 | B 56 | C 63 | D 54 *", exam.screen())
        // Three more Next presses from question 1 reach question 4 of 4, where Next is hidden and
        // Finish shows.
        repeat(3) { exam.click(R.id.examNext) }
        assertEquals("true false true 100% 100", exam.nav())
    }

    @Test
    fun finishStoresScoreAndAnswers() {
        // Answers D, A, C and none. Two of the four are right, which gives the stored score of 50.
        val exam = sitExam(4, 1, 3, 0)
        val started = shadowOf(exam).nextStartedActivity
        val id = started.getStringExtra("score-detail-id")
        assertEquals(".activities.ScoreDetailActivity $id Ministry Exam Math", started.extras("score-detail-id", "score-detail-type", "score-detail-title"))
        // The date filter keeps only scores stored in the last minute, so the row matched is the
        // one from this Finish.
        assertEquals("1:Ministry Exam:50", stored(ExamContract.Score.CONTENT_URI, "score_id = ? and date > ?",
            arrayOf(id!!, "${System.currentTimeMillis() - 60_000}"), "subject_id", "exam_type", "exam_score"))
        // student_answer is zero-based, with -1 for no answer: options D, A, C and none become 3,
        // 0, 2 and -1 on questions 107 to 110.
        assertEquals("107:3 108:0 109:2 110:-1", stored(ExamContract.MinistryScoreDetail.CONTENT_URI, "score_id = ?", arrayOf(id), "question_id", "student_answer"))
        // Finish also starts SyncDataService.
        assertEquals(SyncDataService::class.java.name, shadowOf(exam.application).nextStartedService.component!!.className)
        assertTrue(exam.isFinishing)
    }

    @Test
    fun trainingMarksTheCorrectOptionAndIgnoresTaps() {
        val training = openExam(TrainingDetailActivity::class.java)
        // In training the tap on A is ignored, and D, the correct option, is marked.
        training.rows()[1].performClick()
        assertEquals("What is 9 x 6? | A 45 | B 56 | C 63 | D 54 *", training.screen())
        training.click(R.id.examNext)
        // On question 2, B is marked without any tap.
        assertEquals("What is half of 90? | A 40 | B 45 * | C 35 | D 50", training.screen())
        repeat(2) { training.click(R.id.examNext) }
        training.click(R.id.examFinish)
        assertTrue(training.isFinishing)
    }
}
