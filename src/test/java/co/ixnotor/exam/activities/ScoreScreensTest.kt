/*
 * Robolectric tests of the score tab and the score detail screen. Each test signs in with a token
 * made from nanoTime, and the first test expects an empty list after a download under it. Scores
 * come either from finishing an exam with sitExam or from posting them to the server and then
 * downloading. Rows are read by binding adapter view holders directly, and the score colour is
 * read from the result view's GradientDrawable.
 */
package co.ixnotor.exam.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.TestSupport.tab
import co.ixnotor.exam.network.ApiClient
import com.facebook.accountkit.AccessToken
import com.facebook.accountkit.AccountKit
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

/** Jobs 9-10: the score tab and score detail, on scores from the exam's Finish or the download. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ScoreScreensTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own token.
     */
    private val token = "scores-${System.nanoTime()}"

    @Before
    fun setUp() {
        TestSupport.reset()
        AccountKit.setCurrentAccessToken(AccessToken(token))
    }

    private fun View.text(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it)!!.text }

    /**
     * Creates and binds a holder for position i instead of reading laid-out children, so rows
     * outside the visible area can be read too.
     */
    private fun RecyclerView.row(i: Int) = adapter!!.let { a -> a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }

    private fun RecyclerView.rows(n: Int): List<View> {
        // Waits for the adapter to report exactly n items. Any other final count times out.
        TestSupport.waitUntil { adapter?.itemCount == n }
        return (0 until n).map { row(it) }
    }

    private fun scoreTab(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        tab(R.id.nav_score)
        // Waits until the score list view exists after the tab change.
        TestSupport.waitUntil { findViewById<View>(R.id.scoreRecycler) != null }
    }

    private fun View.line() = text(R.id.scoreSubject, R.id.scoreType, R.id.scoreDate, R.id.scoreResult)

    /**
     * Compares the default colour of the background's colour state list with colour resources.
     */
    private fun View.colour() = (findViewById<View>(R.id.scoreResult)!!.background as GradientDrawable).color!!.defaultColor

    private fun colours(vararg ids: Int) = ids.map { ContextCompat.getColor(app, it) }

    @Test
    fun scoreTabListsTheExamScoreAndOpensIt() {
        TestSupport.download()
        val empty = scoreTab().findViewById<View>(R.id.emptyStateScore)!!
        // Before any exam the list is empty, which the empty-state view shows.
        TestSupport.waitUntil { empty.visibility == View.VISIBLE }
        val id = shadowOf(sitExam(4, 1, 3, 0)).nextStartedActivity.getStringExtra("score-detail-id")
        val main = scoreTab()
        val row = main.findViewById<RecyclerView>(R.id.scoreRecycler)!!.rows(1)[0]
        // A score of 50 from sitExam(4, 1, 3, 0) gets the accept colour. The date reads "now"
        // because the score is less than a minute old.
        assertEquals("Math Ministry exam now 50% ${colours(R.color.score_accept_color)}", "${row.line()} ${listOf(row.colour())}")
        row.performClick()
        assertEquals(".activities.ScoreDetailActivity $id Ministry Exam Math",
            shadowOf(main).nextStartedActivity.extras("score-detail-id", "score-detail-type", "score-detail-title"))
    }

    @Test
    fun scoreTabShowsNewestFirstInColourBands() {
        val now = System.currentTimeMillis()
        // Six scores, one second apart and ending one second before now, alternate subjects 1 and
        // 2 by i % 2. Only i = 0 is a Book Exam. execute runs each post synchronously on this
        // thread.
        listOf(49, 50, 69, 70, 89, 90).forEachIndexed { i, score ->
            ApiClient.service.postScore("$token-$i", 1 + i % 2, if (i == 0) "Book Exam" else "Ministry Exam", score, now - 6000 + i * 1000, token).execute()
        }
        TestSupport.download()
        val list = scoreTab().findViewById<RecyclerView>(R.id.scoreRecycler)!!
        val rows = list.rows(6)
        // Newest first: i = 5 (90) down to i = 0 (49).
        assertEquals(listOf("Physic Ministry exam now 90%", "Math Ministry exam now 89%", "Physic Ministry exam now 70%",
            "Math Ministry exam now 69%", "Physic Ministry exam now 50%", "Math Book exam now 49%"), rows.map { it.line() })
        // The bands for the values used: 90 excellent, 89 and 70 good, 69 and 50 accept, 49 fail.
        assertEquals(colours(R.color.score_excellent_color, R.color.score_good_color, R.color.score_good_color,
            R.color.score_accept_color, R.color.score_accept_color, R.color.score_fail_color), rows.map { it.colour() })
    }

    @Test
    fun scoreDetailMarksAnswersSharesAndExamsAgain() {
        TestSupport.download()
        // The detail screen opens with the intent that Finish started.
        val detail = Robolectric.buildActivity(ScoreDetailActivity::class.java, shadowOf(sitExam(4, 1, 3, 0)).nextStartedActivity).setup().get()
        // Five rows: a header, then one row per question.
        val rows = detail.findViewById<RecyclerView>(R.id.scoreDetailRecycler)!!.rows(5)
        val ring = rows[0].findViewById<DonutProgress>(R.id.scoreProgress)!!
        assertEquals("Math Ministry exam now 50% 50 ${colours(R.color.score_accept_color)}", rows[0].text(R.id.scoreDetailTitle,
            R.id.scoreDetailType, R.id.scoreDetailDate, R.id.scoreDetailProgress) + " ${ring.progress} ${listOf(ring.finishedStrokeColor)}")
        // Each question row has four marks: v for the check drawable, x for any other visible
        // drawable and . for a hidden one. For example, "xv.." on question 2, where A was chosen
        // and B is right.
        assertEquals(listOf("What is 9 x 6? ...v", "What is half of 90? xv..", "What is 3 + 4 x 2? ..v.", "How many degrees are in a right angle? vxxx"),
            rows.drop(1).map { row ->
                row.text(R.id.examQuestion) + " " + listOf(R.id.iv_answer_image1, R.id.iv_answer_image2, R.id.iv_answer_image3, R.id.iv_answer_image4)
                    .joinToString("") {
                        val mark = row.findViewById<ImageView>(it)!!
                        if (mark.visibility != View.VISIBLE) "." else if (shadowOf(mark.drawable).createdFromResId == R.drawable.ic_check_circle) "v" else "x"
                    }
            })
        // Registers an activity for ACTION_CHOOSER, so a chooser intent resolves in Robolectric's
        // package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        rows[0].findViewById<View>(R.id.scoreShare)!!.performClick()
        // The shared text is the EXTRA_TEXT of the intent wrapped in the chooser's EXTRA_INTENT.
        assertEquals("My score in Exam Practice\n\nSubject: Math\nResult (percent): 50",
            shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        rows[0].findViewById<View>(R.id.scoreExamAgain)!!.performClick()
        // Exam again restarts the same exam, Math 2018 trail 1, and finishes the detail screen.
        assertEquals(".activities.ExamDetailActivity Math 1 Ministry Exam 2018 1", shadowOf(detail).nextStartedActivity.extras(*examKeys))
        assertTrue(detail.isFinishing)
    }
}
