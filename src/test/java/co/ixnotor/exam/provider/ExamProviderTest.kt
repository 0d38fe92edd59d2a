/*
 * Exercises ExamProvider only through ContentResolver. It covers question URIs that filter by
 * subject, year and trail together with the caller's selection, all-or-nothing bulk inserts and
 * batches, joined reads, change notifications, MIME types and the rejection of unknown paths. The
 * top-level helpers are shared with other tests of the app. values, score and answer build
 * ContentValues rows, and rows() reads a query back as "a|b" strings in cursor order, so expected
 * lists also check sort order.
 */
package co.ixnotor.exam.provider

import android.content.ContentProviderOperation.newInsert
import android.content.ContentProviderOperation.newUpdate
import android.content.ContentValues
import android.database.ContentObserver
import android.database.SQLException
import android.net.Uri
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.contract.ExamContract.MinistryQuestion
import co.ixnotor.exam.contract.ExamContract.MinistryScoreDetail
import co.ixnotor.exam.contract.ExamContract.Score
import co.ixnotor.exam.contract.ExamContract.Subject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun values(vararg p: Pair<String, Any>) = ContentValues().apply { p.forEach { putObject(it.first, it.second) } }

/**
 * The defaults give an unsent (status 0) "Ministry Exam" row; exam_score is always 5.
 */
fun score(id: String, subject: Int, date: Long, status: Int = 0, type: String = "Ministry Exam") =
    values("score_id" to id, "subject_id" to subject, "exam_type" to type, "date" to date, "exam_score" to 5, "status" to status)

/**
 * No status column, so the table's default applies; DataServicesTest reads it back as 0.
 */
fun answer(score: String, question: Int, choice: Int) = values("score_id" to score, "question_id" to question, "student_answer" to choice)

/** Each row of this URI's query as its columns (comma-separated) joined with "|". */
fun Uri.rows(cols: String, sel: String? = null, vararg args: String) =
    TestSupport.app.contentResolver.query(this, cols.split(",").toTypedArray(), sel, args, null)!!.use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString("|") { c.getString(it) } }
    }

/** ExamProvider through contentResolver, as the manifest registers it. */
@RunWith(RobolectricTestRunner::class)
class ExamProviderTest {
    private val cr get() = TestSupport.app.contentResolver

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The question text is "q" plus the id; correct_answer defaults to 0.
     */
    private fun q(id: Int, subject: Int, year: String, trail: String, correct: Int = 0) =
        values("_id" to id, "subject_id" to subject, "year" to year, "trails" to trail, "question" to "q$id", "correct_answer" to correct)

    private fun subject(id: Int, name: String) = values("_id" to id, "subject_name" to name, "branch_id" to 1, "subject_color" to "#000")

    @Test
    fun screensReadTheDownloadedExams() {
        TestSupport.signIn()
        assertEquals(1, TestSupport.download())
        // Subjects of branches 1 and 3 in the downloaded data.
        assertEquals(listOf("1", "2", "3", "6", "7"), Subject.CONTENT_URI.rows("_id", "branch_id = ? OR branch_id = ?", "1", "3"))
        // Each year, or trail, appears once, in ascending order.
        assertEquals(listOf("2017", "2018"), MinistryQuestion.getSubjectYears(1).rows("year"))
        assertEquals(listOf("1", "2"), MinistryQuestion.getSubjectTrails(1, "2018").rows("trails"))
        assertEquals(listOf("107", "108", "109", "110"), MinistryQuestion.withYearAndTrail(1, "2018", "1").rows("_id"))
    }

    @Test
    fun pathFiltersAndTheCallerSelectionAllHold() {
        // Subject 1 has 2017 trail 1 (ids 1, 2), 2017 trail 2 (id 3) and 2018 trail 3 (id 4); id 5
        // belongs to subject 2.
        cr.bulkInsert(MinistryQuestion.CONTENT_URI, arrayOf(q(1, 1, "2017", "1"), q(2, 1, "2017", "1", 1),
            q(3, 1, "2017", "2"), q(4, 1, "2018", "3"), q(5, 2, "2016", "1")))
        // The path keeps ids 1 and 2, and the caller's correct_answer = 0 keeps only 1, so both
        // filters apply together.
        assertEquals(listOf("1"), MinistryQuestion.withYearAndTrail(1, "2017", "1").rows("_id", "correct_answer = ?", "0"))
        assertEquals(listOf("2017", "2018"), MinistryQuestion.getSubjectYears(1).rows("year"))
        assertEquals(listOf("1", "2"), MinistryQuestion.getSubjectTrails(1, "2017").rows("trails"))
        // The same path with correct_answer = 1 updates only id 2.
        assertEquals(1, cr.update(MinistryQuestion.withYearAndTrail(1, "2017", "1"), values("question" to "x"), "correct_answer = ?", arrayOf("1")))
        assertEquals(listOf("2"), MinistryQuestion.CONTENT_URI.rows("_id", "question = ?", "x"))
        // The trails URI deletes by subject and year (ids 1 to 3) and the years URI by subject (id
        // 4); subject 2's id 5 stays.
        assertEquals(3, cr.delete(MinistryQuestion.getSubjectTrails(1, "2017"), null, null))
        assertEquals(1, cr.delete(MinistryQuestion.getSubjectYears(1), null, null))
        assertEquals(listOf("5"), MinistryQuestion.CONTENT_URI.rows("_id"))
    }

    @Test
    fun bulkInsertKeepsNoRowWhenOneBreaksACheckOrUniqueRule() {
        // Each call pairs a good row "a" with one that breaks a rule: type "Quiz", a second "a",
        // or status 2; every call must throw.
        for (bad in listOf(score("b", 1, 2, type = "Quiz"), score("a", 1, 2), score("b", 1, 2, status = 2))) {
            assertThrows(SQLException::class.java) { cr.bulkInsert(Score.CONTENT_URI, arrayOf(score("a", 1, 1), bad)) }
        }
        assertThrows(SQLException::class.java) {
            // branch_id 4 is rejected, so the Math row inserted before it must not stay either.
            cr.bulkInsert(Subject.CONTENT_URI, arrayOf(subject(1, "Math"), subject(2, "X").apply { put("branch_id", 4) }))
        }
        // Nothing stays: a failing bulk insert rolls back the rows before the bad one.
        assertEquals(0, Score.CONTENT_URI.rows("_id").size + Subject.CONTENT_URI.rows("_id").size)
    }

    @Test
    fun joinsTheScreensRead() {
        cr.bulkInsert(Subject.CONTENT_URI, arrayOf(subject(1, "Math"), subject(2, "Physic")))
        cr.bulkInsert(MinistryQuestion.CONTENT_URI, arrayOf(q(101, 1, "2017", "1"), q(102, 1, "2017", "1")))
        // Dates 100, 200 and 300 set the order; old is already sent (status 1).
        cr.bulkInsert(Score.CONTENT_URI, arrayOf(score("old", 1, 100, 1), score("new", 2, 300), score("mid", 1, 200)))
        cr.bulkInsert(MinistryScoreDetail.CONTENT_URI, arrayOf(answer("mid", 101, 1), answer("mid", 102, 3), answer("old", 101, 0)))
        // Newest first by date, each with its subject's name joined in.
        assertEquals(listOf("new|Physic", "mid|Math", "old|Math"), Score.CONTENT_URI_WITH_SUBJECT.rows("score_id,subject_name"))
        // Status 0 leaves out old but keeps the same order.
        assertEquals(listOf("new", "mid"), Score.withStatus(0).rows("score_id"))
        // Table-qualified names pick columns from the answer, score, subject and question tables
        // that the join brings together.
        assertEquals(listOf("Math|200|q101|1", "Math|200|q102|3"),
            MinistryScoreDetail.withId("mid").rows("subject.subject_name,score.date,ministry_question.question,ministry_score_detail.student_answer"))
    }

    @Test
    fun batchTypeNotificationsAndUnknownUris() {
        val seen = mutableListOf<Uri?>()
        // notifyForDescendants is false, so only changes reported for exactly Score.CONTENT_URI
        // count.
        cr.registerContentObserver(Score.CONTENT_URI, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) { seen += uri }
        })
        cr.insert(Score.CONTENT_URI, score("a", 1, 1))
        cr.update(Score.CONTENT_URI, values("exam_score" to 9), "score_id = ?", arrayOf("a"))
        cr.update(Score.CONTENT_URI, values("exam_score" to 9), "score_id = ?", arrayOf("none"))
        cr.delete(Score.CONTENT_URI, null, null)
        // Four writes give three notifications: the update that matched no row sends none.
        assertEquals(List(3) { Score.CONTENT_URI }, seen)

        val auth = Score.CONTENT_URI.authority!!
        val ok = cr.applyBatch(auth, arrayListOf(newInsert(Score.CONTENT_URI).withValues(score("a", 1, 1)).build(),
            newUpdate(Score.CONTENT_URI).withValues(values("status" to 1)).build()))
        assertEquals(1, ok[1].count)
        // The second insert of "a" fails, and "b", inserted before it in the batch, is rolled back
        // too.
        assertThrows(SQLException::class.java) {
            cr.applyBatch(auth, arrayListOf(newInsert(Score.CONTENT_URI).withValues(score("b", 1, 1)).build(),
                newInsert(Score.CONTENT_URI).withValues(score("a", 1, 1)).build()))
        }
        // Only the first batch's row remains, with the status that batch set.
        assertEquals(listOf("a|1"), Score.CONTENT_URI.rows("score_id,status"))

        // Status lists use the dir type; a subject's years use the item type.
        assertEquals("vnd.android.cursor.dir/list", cr.getType(Score.withStatus(0)))
        assertEquals("vnd.android.cursor.item/list", cr.getType(MinistryQuestion.getSubjectYears(1)))
        // Unknown path: every operation throws IllegalArgumentException.
        val bad = Uri.withAppendedPath(Subject.CONTENT_URI, "x")
        listOf({ cr.query(bad, null, null, null, null) }, { cr.insert(bad, values("_id" to 1)) },
            { cr.update(bad, values("_id" to 1), null, null) }, { cr.delete(bad, null, null) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
