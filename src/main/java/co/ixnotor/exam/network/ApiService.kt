/*
 * Declares the server's HTTP endpoints for Retrofit. Four GETs download subject names, questions,
 * scores and ministry scores, each taking an access token and an updateTime as query parameters.
 * Three form-encoded POSTs send login details, one score or one ministry answer, and each returns
 * a RequestStatus. Every method only builds a Call; SyncDataService runs the two upload calls with
 * await.
 */
package co.ixnotor.exam.network

import co.ixnotor.exam.model.Question
import co.ixnotor.exam.model.Score
import co.ixnotor.exam.model.ScoreDetailApi
import co.ixnotor.exam.model.Subject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * updateTime is passed through as a plain string query value; each GET parses the reply into a
     * list of models with ApiClient's snake_case Gson.
     */
    @GET("table/subjectname")
    fun getSubjectNames(
            @Query("accesstoken") accesstoken: String,
            @Query("updateTime") updateTime: String
    ): Call<List<Subject>>

    @GET("table/minQ")
    fun getMinQuestions(
            @Query("accesstoken") accesstoken: String,
            @Query("updateTime") updateTime: String
    ): Call<List<Question>>

    @GET("score")
    fun getScores(
            @Query("accesstoken") accesstoken: String,
            @Query("updateTime") updateTime: String
    ): Call<List<Score>>

    @GET("score/ministry")
    fun getMinistryScores(
            @Query("accesstoken") accesstoken: String,
            @Query("updateTime") updateTime: String
    ): Call<List<ScoreDetailApi>>

    @FormUrlEncoded
    @POST("login")
    fun login(
            @Field("branch") branch: Int,
            @Field("grade") grade: Int,
            @Field("accesstoken") accesstoken: String
    ): Call<RequestStatus>

    /**
     * Form field names match the local score columns, so a row's values map one to one; a null
     * accesstoken field is omitted from the form by Retrofit.
     */
    @FormUrlEncoded
    @POST("score")
    fun postScore(
            @Field("score_id") scoreId: String,
            @Field("subject_id") subjectId: Int,
            @Field("exam_type") examType: String,
            @Field("exam_score") examScore: Int,
            @Field("date") date: Long,
            @Field("accesstoken") accesstoken: String?
    ): Call<RequestStatus>

    /**
     * Each call carries one answer row: the score it belongs to, the question and the chosen
     * answer as integers.
     */
    @FormUrlEncoded
    @POST("score/ministry")
    fun postMinistryScore(@Field("score_id") scoreId: String, @Field("question_id") questionId: Int, @Field("student_answer") studentAnswer: Int, @Field("accesstoken") accesstoken: String?): Call<RequestStatus>


}
