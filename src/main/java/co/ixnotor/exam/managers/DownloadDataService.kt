/*
 * Downloads subjects, ministry questions, scores and ministry score details from the API and
 * writes them into the app's content provider, then broadcasts one status for the whole round.
 * onHandleIntent stores the preferences and access token, then starts four coroutines on the IO
 * dispatcher that run side by side. Each coroutine reports success or failure to recordResult,
 * which sends the status broadcast once four outcomes are in. The shared running flag keeps a
 * second round from starting until broadcastStatus clears it.
 */
package co.ixnotor.exam.managers

import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import app.net.coroutines.ApiResult
import app.net.coroutines.await
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.network.ApiClient
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.util2.PrefsHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * onHandleIntent returns as soon as the coroutines are launched, and GlobalScope coroutines are
 * not tied to the service, so the downloads keep running after the service has finished handling
 * the intent.
 */
class DownloadDataService : IntentService("DownloadDataService") {

    /**
     * Set once per round before any coroutine starts; each coroutine reads it with !!, so it
     * relies on onHandleIntent having assigned it first.
     */
    private var authToken: String? = null
    /**
     * Assigned before the running check, so it holds a value even when a round is skipped.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Outcomes of the four downloads, in the order they finish; it is only changed inside the
     * synchronized recordResult, because the coroutines finish on different IO threads.
     */
    private val recordedResults = arrayListOf<Boolean>()

    override fun onHandleIntent(intent: Intent?) {
        val preferences = PrefsHelper.getDefaultPreferences(this)
        this.preferences = preferences
        // A start that arrives while a round is running is dropped with no broadcast of its own;
        // the listener gets the status of the round already running.
        if (running) return
        running = true

        // Without an access token no download is made, and the round reports failure at once.
        authToken = LocaleHelper.accessToken ?: return notifyFailure()

        // Each call returns at once with its Job, so the four downloads overlap and finish in no
        // fixed order.
        downloadSubjects()
        downloadMinistryQuestions()
        downloadScores()
        downloadMinistryScoreDetails()

    }

    private fun downloadSubjects() = GlobalScope.launch(Dispatchers.IO) {
        // Every request passes the value stored under "score-update"; only downloadScores writes
        // that key.
        val scoreUpdate: String? = preferences.getString("score-update", null)
        val result = ApiClient.service.getSubjectNames(authToken!!, scoreUpdate.toString()).await()

        when (result) {
            is ApiResult.Success -> {
                val subjects = result.data
                var values: ContentValues
                val contentValues = arrayListOf<ContentValues>()

                subjects.forEach {

                    // A fresh ContentValues for each row, so the list never holds one object
                    // several times.
                    values = ContentValues()
                    values.put("_id", it.id)
                    values.put("branch_id", it.branchId)
                    values.put("subject_name", it.subjectName)
                    values.put("subject_color", it.subjectColor)

                    contentValues.add(values)

                    // Deleting the stored row with the same _id before the bulk insert makes the
                    // insert replace it; the deletes happen while the loop reads, and the inserts
                    // only after it ends.
                    contentResolver.delete(ExamContract.Subject.CONTENT_URI, "_id = ?", arrayOf(it.id.toString()))
                }

                // An empty response skips the insert, but the update date is still saved and the
                // download still counts as a success.
                if (contentValues.size != 0) {
                    contentResolver.bulkInsert(ExamContract.Subject.CONTENT_URI, contentValues.toTypedArray())
                }
                PrefsHelper.putValue(preferences, "subject-update", formatDate(System.currentTimeMillis()))
                recordResult(true)
            }
            else -> {
                recordResult(false)
            }
        }

    }

    private fun downloadMinistryQuestions() = GlobalScope.launch(Dispatchers.IO) {

        val scoreUpdate: String? = preferences.getString("score-update", null)
        val result = ApiClient.service.getMinQuestions(authToken!!, scoreUpdate.toString()).await()

        when (result) {
            is ApiResult.Success -> {
                val questions = result.data
                var values: ContentValues
                val contentValues = arrayListOf<ContentValues>()


                questions.forEach {
                    values = ContentValues()

                    values.put("_id", it.id)
                    values.put("subject_id", it.subjectId)
                    values.put("year", it.year)
                    values.put("trails", it.trail)
                    values.put("question", it.question)
                    values.put("question_images", it.questionImages)
                    values.put("answer_option_1", it.answers?.answerOption1)
                    values.put("answer_option_2", it.answers?.answerOption2)
                    values.put("answer_option_3", it.answers?.answerOption3)
                    values.put("answer_option_4", it.answers?.answerOption4)
                    values.put("answer_images", it.answersImages)
                    values.put("correct_answer", it.correctAnswer)

                    contentValues.add(values)

                    contentResolver.delete(ExamContract.MinistryQuestion.CONTENT_URI, "_id = ?", arrayOf(it.id.toString()))
                }

                // Unlike subjects, bulkInsert is called even when the list is empty.
                contentResolver.bulkInsert(ExamContract.MinistryQuestion.CONTENT_URI, contentValues.toTypedArray())
                PrefsHelper.putValue(preferences, "ministry-question-update", formatDate(System.currentTimeMillis()))
                recordResult(true)
            }
            else -> {
                recordResult(false)
            }
        }
    }

    private fun downloadScores() = GlobalScope.launch(Dispatchers.IO) {
        val scoreUpdate: String? = preferences.getString("score-update", null)
        val result = ApiClient.service.getScores(authToken!!, scoreUpdate.toString()).await()

        when (result) {
            is ApiResult.Success -> {
                val scores = result.data
                var values: ContentValues
                val contentValues = arrayListOf<ContentValues>()

                scores.forEach {
                    values = ContentValues()
                    values.put("score_id", it.scoreId)
                    values.put("subject_id", it.subjectId)
                    values.put("exam_type", it.examType)
                    values.put("exam_score", it.examScore)
                    values.put("date", it.date)
                    // Status 1 marks rows that came from the server.
                    values.put("status", 1)

                    contentValues.add(values)

                    // Scores are matched by score_id, not by _id.
                    contentResolver.delete(ExamContract.Score.CONTENT_URI, "score_id = ?", arrayOf(it.scoreId.toString()))
                }

                contentResolver.bulkInsert(ExamContract.Score.CONTENT_URI, contentValues.toTypedArray())
                PrefsHelper.putValue(preferences, "score-update", formatDate(System.currentTimeMillis()))
                recordResult(true)
            }
            else -> {
                recordResult(false)
            }
        }
    }

    private fun downloadMinistryScoreDetails() = GlobalScope.launch(Dispatchers.IO) {
        val scoreUpdate: String? = preferences.getString("score-update", null)
        val result = ApiClient.service.getMinistryScores(authToken!!, scoreUpdate.toString()).await()

        when (result) {
            is ApiResult.Success -> {
                val scores = result.data
                var values: ContentValues
                val contentValues = arrayListOf<ContentValues>()

                scores.forEach {
                    values = ContentValues()
                    values.put("score_id", it.scoreId)
                    values.put("question_id", it.questionId)
                    values.put("student_answer", it.studentAnswer)
                    values.put("status", 1)

                    // Rows already stored for this score and question are not inserted again
                    val storedRows = contentResolver.query(ExamContract.MinistryScoreDetail.CONTENT_URI, null, "score_id = ? and question_id = ?", arrayOf(it.scoreId!!, it.questionId.toString()), null)
                    // A stored row is left untouched, not replaced, so only new score and question
                    // pairs are inserted.
                    if (storedRows != null && storedRows.count > 0) {
                        storedRows.close()
                    } else {
                        storedRows.close()
                        contentValues.add(values)
                    }
                }

                // Only the pairs that were not found in the query above reach this insert.
                contentResolver.bulkInsert(ExamContract.MinistryScoreDetail.CONTENT_URI, contentValues.toTypedArray())
                PrefsHelper.putValue(preferences, "ministry-score-update", formatDate(System.currentTimeMillis()))
                recordResult(true)
            }
            else -> {
                recordResult(false)
            }
        }
    }

    /**
     * Locks on the service instance, so two coroutines that finish together cannot both see a size
     * of four or miss it. Example: outcomes true, true, false, true lead, on the fourth call, to
     * notifyFailure and status 0.
     */
    @Synchronized
    private fun recordResult(isSuccessful: Boolean) {
        recordedResults.add(isSuccessful)
        // Calls before the fourth only record their outcome; the broadcast is decided by the
        // fourth call alone.
        if (recordedResults.size == 4) {
            if (recordedResults.contains(false)) {
                notifyFailure()
            } else {
                notifySuccess()
            }
        }
    }

    private fun notifySuccess() {
        broadcastStatus(1)
    }

    private fun notifyFailure() {
        broadcastStatus(0)
    }

    /**
     * The date is taken in the device's default time zone; Locale.US keeps the digits in the
     * yyyy-MM-dd text ASCII.
     */
    private fun formatDate(timeMillis: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    private fun broadcastStatus(status: Int) {
        // Cleared before sending, so a receiver that starts a new round on this broadcast is not
        // turned away.
        running = false
        val intent = Intent("download-data")
        // Receivers registered for "download-data" read 1 for a full success and 0 for a failure
        // or a missing token.
        intent.putExtra("download-status", status)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        // Shared by every instance: the service is a new instance each time it is started, while
        // the downloads of an earlier round may still run.
        @Volatile
        private var running = false
    }
}
