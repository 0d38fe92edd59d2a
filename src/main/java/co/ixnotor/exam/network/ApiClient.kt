/*
 * Builds a single shared Retrofit ApiService when the object is first used. Gson maps camelCase
 * fields to snake_case JSON keys. OkHttp carries a logging interceptor set to NONE, so nothing is
 * logged. The base URL comes from the exam.api.url system property, with a built-in default.
 */
package co.ixnotor.exam.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * For example, a field scoreId is read from and written as the JSON key score_id.
     */
    private val gson: Gson =
        GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

    val service: ApiService
    private val httpClient: OkHttpClient

    init {
        val builder = OkHttpClient().newBuilder()

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        httpClient = builder.addInterceptor(httpLoggingInterceptor).build()

        service = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(System.getProperty("exam.api.url", "https://api.exam.example/examsite/api/v1/")).client(httpClient).build()
            .create(ApiService::class.java)

    }
}
