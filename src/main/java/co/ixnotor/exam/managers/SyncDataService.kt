/*
 * Uploads locally stored scores and ministry answer rows that are still marked unsent (status 0),
 * and marks each one the server accepts as sent (status 1). onHandleIntent runs syncScores and
 * then syncMinistryDetails on the service's worker thread. Each reads a cursor of pending rows,
 * copies every row into a model object and launches one IO coroutine per row to post it. The
 * provider's status column is the only state shared between runs: a row stays at 0, and is picked
 * up again next time, unless the reply reports success.
 */
package co.ixnotor.exam.managers

import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.util.Log
import app.net.coroutines.ApiResult
import app.net.coroutines.await
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.model.ScoreDetailApi
import co.ixnotor.exam.network.ApiClient
import co.ixnotor.exam.util2.LocaleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SyncDataService : IntentService("SyncDataService") {

    override fun onHandleIntent(intent: Intent?) {
        Log.i("TAG", "onHandleIntent: start synd")
        syncScores()
        syncMinistryDetails()
    }

    private fun syncScores() {

        val projection = arrayOf(
            "score_id",
            "subject_id",
            "exam_type",
            "exam_score",
            "date"
        )
        // Column indices read below (0 to 4) follow the order of this projection.
        val cursor = contentResolver.query(ExamContract.Score.withStatus(0), projection, null, null, null)
        cursor?.apply {
            while (moveToNext()) {
                // The row is copied out before launching, because the cursor moves on each loop
                // and is closed after it, while the coroutine runs later.
                val score = co.ixnotor.exam.model.Score().also {
                    it.scoreId = getString(0)
                    it.subjectId = getInt(1)
                    it.examType = getString(2)
                    it.examScore = getInt(3)
                    it.date = getLong(4)
                }
                // launch returns at once, so every pending row's request runs concurrently and
                // none is awaited before the next row or close().
                GlobalScope.launch(Dispatchers.IO) {

                    val apiCall= ApiClient.service.postScore(
                        score.scoreId!!,
                        score.subjectId,
                        score.examType!!,
                        score.examScore,
                        score.date,
                        LocaleHelper.accessToken
                    )
                    when (val result = apiCall.await()) {
                        is ApiResult.Success -> {
                            // An HTTP success is not enough; the body's error flag must also be
                            // false before the row is marked sent.
                            if (result.data.isSuccess) {
                                val contentValues = ContentValues().also {
                                    it.put("status", 1)
                                }
                                // Rows are matched by the same score_id that was uploaded, so only
                                // that score flips to status 1.
                                contentResolver.update(
                                    ExamContract.Score.CONTENT_URI,
                                    contentValues,
                                    "score_id = ?",
                                    arrayOf(score.scoreId)
                                )
                            }
                        }
                        else -> {
                            // Failed calls and non-success results change nothing, leaving status
                            // 0 so the row is sent again on a later run.
                            Log.i("TAG", "error")
                        }
                    }
                }
            }
            // Closing here is possible only because the launched coroutines hold copied objects,
            // not the cursor.
            close()
        }

    }

    private fun syncMinistryDetails() {
        val projection = arrayOf(
            "ministry_score_detail._id",
            "ministry_score_detail.score_id",
            "question_id",
            "student_answer"
        )
        // Here pending rows are chosen with an explicit status = '0' selection on the plain
        // content URI.
        val cursor = contentResolver.query(ExamContract.MinistryScoreDetail.CONTENT_URI, projection, "status=?", arrayOf("0"), null)
        cursor?.apply {
            while (moveToNext()) {
                val ministryScoreDetail =
                    ScoreDetailApi().also {
                        it.id = getInt(0)
                        it.scoreId = getString(1)
                        it.questionId = getInt(2)
                        it.studentAnswer = getInt(3)
                    }
                GlobalScope.launch(Dispatchers.IO) {

                    val apiCall=
                            ApiClient.service.postMinistryScore(ministryScoreDetail.scoreId!!, ministryScoreDetail.questionId, ministryScoreDetail.studentAnswer, LocaleHelper.accessToken)
                    when (val result = apiCall.await()) {
                        is ApiResult.Success -> {
                            if (result.data.isSuccess) {
                                val contentValues = ContentValues().also {
                                    it.put("status", 1)
                                }
                                // The update is matched by the local _id rather than score_id, so
                                // only the one uploaded answer row is marked sent.
                                contentResolver.update(ExamContract.MinistryScoreDetail.CONTENT_URI, contentValues, "_id = ?", arrayOf(
                                        ministryScoreDetail.id.toString()
                                ))
                            }
                        }
                        else -> {
                            Log.i("TAG", "error")

                        }
                    }
                }

            }
            close()
        }
    }
}
