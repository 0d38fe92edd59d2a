/*
 * Runs the app's download and sync services against the test API server, then checks the
 * content-provider rows and server records they leave. It also checks the three outcomes of
 * await() on a Retrofit Call. storeUnsent() inserts local rows and starts one SyncDataService
 * pass, unsent() lists what is still marked unsent, and awaited() runs await() on GlobalScope and
 * polls until it completes. Tests that stop the server restart it in finally, so a failed
 * assertion still leaves it running for later tests.
 */
package co.ixnotor.exam.managers

import android.content.Intent
import android.preference.PreferenceManager
import app.net.coroutines.ApiResult
import app.net.coroutines.await
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.TOKEN
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.TestSupport.server
import co.ixnotor.exam.contract.ExamContract.MinistryQuestion
import co.ixnotor.exam.contract.ExamContract.MinistryScoreDetail
import co.ixnotor.exam.contract.ExamContract.Score
import co.ixnotor.exam.contract.ExamContract.Subject
import co.ixnotor.exam.network.ApiClient
import co.ixnotor.exam.network.RequestStatus
import co.ixnotor.exam.provider.answer
import co.ixnotor.exam.provider.rows
import co.ixnotor.exam.provider.score
import com.facebook.accountkit.AccountKit
import examserver.MinistryScoreRecord
import examserver.ScoreRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** DownloadDataService and SyncDataService against the API server stand-in, and await()'s outcomes. */
@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn()
    }

    private fun storeUnsent(id: String) {
        // One unsent score plus a status-1 "-sent" twin that the upload must skip; answers carry
        // no status, so they start as unsent.
        app.contentResolver.bulkInsert(Score.CONTENT_URI, arrayOf(score(id, 2, 5000), score("$id-sent", 1, 4000, 1)))
        app.contentResolver.bulkInsert(MinistryScoreDetail.CONTENT_URI, arrayOf(answer(id, 201, 2), answer(id, 202, 0)))
        // handleIntent() runs one pass on the test thread; the posts finish later, so callers wait
        // for their effect.
        Robolectric.buildIntentService(SyncDataService::class.java, Intent(app, SyncDataService::class.java)).create().handleIntent()
    }

    /**
     * Score ids, then question ids, of status-0 rows, as strings; after a failed upload of "f1"
     * this is [f1, 201, 202].
     */
    private fun unsent() = Score.withStatus(0).rows("score_id") + MinistryScoreDetail.CONTENT_URI.rows("question_id", "status = ?", "0")

    private fun <T : Any> awaited(call: Call<T>): ApiResult<T> {
        val result = GlobalScope.async { call.await() }
        // Polls until the deferred completes, so the runBlocking below returns at once with its
        // result.
        TestSupport.waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun downloadFillsTheStoreWithWhatTheTokenUploaded() {
        // Seeds the server with a score and an answer for this token, which the download must
        // bring back.
        ApiClient.service.postScore("d1", 1, "Book Exam", 9, 7000, TOKEN).execute()
        ApiClient.service.postMinistryScore("d1", 101, 3, TOKEN).execute()
        // A full download gives 1; the two failing cases below give 0.
        assertEquals(1, TestSupport.download())
        assertEquals(7, Subject.CONTENT_URI.rows("_id").size)
        assertEquals(19, MinistryQuestion.CONTENT_URI.rows("_id").size)
        // Every score the server holds for the token is stored, not only d1.
        assertEquals(server.scoresOf(TOKEN).size, Score.CONTENT_URI.rows("_id").size)
        // Downloaded rows are stored with status 1, so they count as already sent.
        assertEquals(listOf("1|Book Exam|9|7000|1"), Score.CONTENT_URI.rows("subject_id,exam_type,exam_score,date,status", "score_id = ?", "d1"))
        assertEquals(listOf("101|3|1"), MinistryScoreDetail.CONTENT_URI.rows("question_id,student_answer,status", "score_id = ?", "d1"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // All four update keys hold today's date as yyyy-MM-dd in the US locale.
        assertEquals(List(4) { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) },
            listOf("subject-update", "ministry-question-update", "score-update", "ministry-score-update").map { prefs.getString(it, null) })
    }

    @Test
    fun downloadWithTheServerDownBroadcastsZero() {
        server.stop()
        try {
            assertEquals(0, TestSupport.download())
        } finally {
            server.start()
        }
    }

    @Test
    fun downloadWithoutAccessTokenBroadcastsZero() {
        AccountKit.logOut()
        assertEquals(0, TestSupport.download())
    }

    @Test
    fun uploadPostsUnsentRowsAndMarksThemSent() {
        storeUnsent("u1")
        TestSupport.waitUntil { unsent().isEmpty() }
        // Exam type "Ministry Exam" and score 5 are score()'s defaults; only u1 is posted, not
        // u1-sent.
        assertEquals(listOf(ScoreRecord("u1", 2, "Ministry Exam", 5, 5000)), server.scoresOf(TOKEN).filter { it.scoreId.startsWith("u1") })
        assertEquals(setOf(MinistryScoreRecord("u1", 201, 2), MinistryScoreRecord("u1", 202, 0)),
            server.ministryScoresOf(TOKEN).filter { it.scoreId == "u1" }.toSet())
    }

    @Test
    fun uploadWithTheServerDownLeavesRowsUnsent() {
        server.stop()
        try {
            storeUnsent("f1")
            // Three errors: one failed post for the score and one for each of its two answers.
            TestSupport.waitUntil { ShadowLog.getLogsForTag("TAG").count { it.msg == "error" } == 3 }
        } finally {
            server.start()
        }
        // Failed posts leave every row at status 0.
        assertEquals(listOf("f1", "201", "202"), unsent())
        assertTrue(server.scoresOf(TOKEN).none { it.scoreId == "f1" })
    }

    @Test
    fun awaitGivesSuccessHttpErrorOrFailureForAnEmptyBody() {
        assertEquals(7, (awaited(ApiClient.service.getSubjectNames(TOKEN, "")) as ApiResult.Success).data.size)
        // An empty token draws HTTP 401, which await() returns as HttpError rather than Failure.
        assertEquals(401, (awaited(ApiClient.service.getSubjectNames("", "")) as ApiResult.HttpError).exception.code())
        val empty = object : Call<RequestStatus> {
            override fun enqueue(callback: Callback<RequestStatus>) = callback.onResponse(this, Response.success(null))
            override fun execute(): Nothing = TODO()
            override fun isExecuted() = true
            override fun cancel() {}
            override fun isCanceled() = false
            override fun clone() = this
            override fun request(): Nothing = TODO()
            override fun timeout(): Nothing = TODO()
        }
        // A successful response without a body becomes Failure, not Success.
        assertTrue(awaited(empty) is ApiResult.Failure)
    }
}
