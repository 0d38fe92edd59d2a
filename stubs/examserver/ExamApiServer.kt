// Stands in for the exam API server that ApiService calls (base path /examsite/api/v1/). It serves
// the subjects and ministry questions from exam-seed.json and keeps logins and scores in memory.
package examserver

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

data class LoginRecord(val branch: Int, val grade: Int)

data class ScoreRecord(val scoreId: String, val subjectId: Int, val examType: String, val examScore: Int, val date: Long)

data class MinistryScoreRecord(val scoreId: String, val questionId: Int, val studentAnswer: Int)

/**
 * Binds 127.0.0.1 only. With port 0 the first start picks a free port, and later starts reuse it,
 * so a test can stop the server and start it again at the same baseUrl.
 */
class ExamApiServer(port: Int = 0) {
    var port: Int = port
        private set

    val baseUrl: String
        get() = "http://127.0.0.1:$port$BASE_PATH"

    private val gson: Gson =
        GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val seed: JsonObject = InputStreamReader(
        ExamApiServer::class.java.getResourceAsStream("exam-seed.json")!!, Charsets.UTF_8
    ).use { gson.fromJson(it, JsonObject::class.java) }

    // All three maps are keyed by access token and guarded by lock.
    private val lock = Any()
    private val logins = HashMap<String, LoginRecord>()
    private val scores = HashMap<String, LinkedHashMap<String, ScoreRecord>>()
    private val ministryScores = HashMap<String, LinkedHashMap<Pair<String, Int>, MinistryScoreRecord>>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Synchronized
    fun start(): ExamApiServer {
        if (server != null) return this
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool()
        httpServer.createContext(BASE_PATH) { handle(it) }
        httpServer.executor = pool
        httpServer.start()
        port = httpServer.address.port
        server = httpServer
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun loginOf(token: String): LoginRecord? = synchronized(lock) { logins[token] }

    fun scoresOf(token: String): List<ScoreRecord> = synchronized(lock) { scores[token]?.values?.toList() ?: emptyList() }

    fun ministryScoresOf(token: String): List<MinistryScoreRecord> =
        synchronized(lock) { ministryScores[token]?.values?.toList() ?: emptyList() }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix(BASE_PATH)
            val method = exchange.requestMethod
            val methods = ROUTES[path] ?: return send(exchange, 404, status("not found: $path"))
            if (method !in methods) return send(exchange, 405, status("method not allowed: $method"))

            val params = parseForm(exchange.requestURI.rawQuery).toMutableMap()
            if (method == "POST") params += parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val token = params["accesstoken"]
            if (token.isNullOrEmpty()) return send(exchange, 401, status("access token required"))

            val body: Any = when ("$method $path") {
                "GET table/subjectname" -> seed.getAsJsonArray("subjects")
                "GET table/minQ" -> seed.getAsJsonArray("questions")
                "GET score" -> scoresOf(token)
                "GET score/ministry" -> ministryScoresOf(token)
                "POST login" -> invalid(params, ints = listOf("branch", "grade")) ?: synchronized(lock) {
                    logins[token] = LoginRecord(params.getValue("branch").toInt(), params.getValue("grade").toInt())
                    status(null)
                }
                "POST score" -> invalid(params, listOf("score_id", "exam_type"), listOf("subject_id", "exam_score"), listOf("date"))
                    ?: synchronized(lock) {
                        val record = ScoreRecord(
                            params.getValue("score_id"), params.getValue("subject_id").toInt(),
                            params.getValue("exam_type"), params.getValue("exam_score").toInt(),
                            params.getValue("date").toLong()
                        )
                        scores.getOrPut(token) { LinkedHashMap() }[record.scoreId] = record
                        status(null)
                    }
                else -> invalid(params, listOf("score_id"), listOf("question_id", "student_answer")) ?: synchronized(lock) {
                    val record = MinistryScoreRecord(
                        params.getValue("score_id"), params.getValue("question_id").toInt(),
                        params.getValue("student_answer").toInt()
                    )
                    ministryScores.getOrPut(token) { LinkedHashMap() }[record.scoreId to record.questionId] = record
                    status(null)
                }
            }
            send(exchange, 200, body)
        } catch (e: Exception) {
            runCatching { send(exchange, 500, status("server error: $e")) }
        } finally {
            exchange.close()
        }
    }

    /**
     * Returns an error status naming each field that is missing or not a number, or null when all
     * are present.
     */
    private fun invalid(
        params: Map<String, String>,
        texts: List<String> = emptyList(),
        ints: List<String> = emptyList(),
        longs: List<String> = emptyList()
    ): Map<String, Any>? {
        val bad = texts.filter { params[it].isNullOrEmpty() } +
                ints.filter { params[it]?.toIntOrNull() == null } +
                longs.filter { params[it]?.toLongOrNull() == null }
        return if (bad.isEmpty()) null else status("missing or invalid field: ${bad.joinToString(", ")}")
    }

    /** The RequestStatus body: error is true exactly when a message is given. */
    private fun status(message: String?): Map<String, Any> =
        if (message == null) mapOf("error" to false) else mapOf("error" to true, "message" to message)

    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    companion object {
        const val BASE_PATH = "/examsite/api/v1/"

        private val ROUTES = mapOf(
            "table/subjectname" to setOf("GET"),
            "table/minQ" to setOf("GET"),
            "login" to setOf("POST"),
            "score" to setOf("GET", "POST"),
            "score/ministry" to setOf("GET", "POST")
        )
    }
}

fun main(args: Array<String>) {
    val server = ExamApiServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println(server.baseUrl)
}
