/*
 * Stand-in for the survey API, which can't be had here. It serves only what the SDK calls through
 * ApiService (the code detail, the trigger and the event URL) on 127.0.0.1, from the app and
 * surveys in survey-api.json, and answers each request from what it asks and what was seen before.
 */
package co.lanralia.feedback.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SurveyApiStub(dataFile: File = File("../stubs/survey-api.json")) : AutoCloseable {

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val surveys = data.getAsJsonObject("surveys")
    private val triggerCounts = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every event posted to the event URL, as {event, payload, customer}. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val appId: String = data.get("app_id").asString
    val accessKey: String = data.get("access_key").asString

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                exchange.requestMethod == "GET" && path == "/public/v1/mobile_sdks/code/detail" ->
                    detail(exchange, query(exchange))
                exchange.requestMethod == "POST" && path == "/public/v1/mobile_sdks/code/trigger" ->
                    trigger(exchange, body(exchange))
                exchange.requestMethod == "POST" -> event(exchange, body(exchange))
                else -> answer(exchange, 404, error("no such endpoint"))
            }
        }
        server.start()
    }

    private fun detail(exchange: HttpExchange, fields: Map<String, String>) {
        val survey = survey(exchange, fields["app_id"], fields["access_key"], fields["code"]) ?: return
        val answer = survey.getAsJsonObject("sdk").deepCopy()
        answer.addProperty("app_id", fields["app_id"])
        answer.addProperty("access_key", fields["access_key"])
        answer.addProperty("code", fields["code"])
        answer(exchange, 200, answer)
    }

    private fun trigger(exchange: HttpExchange, body: JsonObject) {
        val code = body.get("code")?.asString
        val survey = survey(exchange, body.get("app_id")?.asString, body.get("access_key")?.asString, code) ?: return
        val count = triggerCounts.merge(code!!, 1, Int::plus)!!
        val answer = JsonObject()
        answer.addProperty("flow_id", survey.getAsJsonObject("sdk").getAsJsonObject("mobile_channel").get("flow_id").asString)
        val customer = body.get("customer")?.takeIf { it.isJsonObject }?.asJsonObject
        val externalId = customer?.get("external_id")?.takeIf { !it.isJsonNull }?.asString
        answer.addProperty("customer_id", externalId)
        val payload = body.get("payload")?.takeIf { it.isJsonObject }
        answer.addProperty("payload", payload?.let {
            Base64.getEncoder().encodeToString(gson.toJson(listOf(it)).toByteArray(Charsets.UTF_8))
        })
        val quotaUsed = count > survey.get("trigger_quota").asInt
        val feedbackGiven = survey.getAsJsonArray("feedback_given_by")?.any { it.asString == externalId } == true
        answer.addProperty("hide_widget", quotaUsed || feedbackGiven)
        if (quotaUsed) answer.add("hide_widget_type", gson.toJsonTree(listOf("channel_quota_exceeded")))
        else if (feedbackGiven) answer.add("hide_widget_type", gson.toJsonTree(listOf("prevent_multiple_feedback")))
        answer(exchange, 200, answer)
    }

    private fun event(exchange: HttpExchange, body: JsonObject) {
        val recorded = JsonObject()
        listOf("event", "payload", "customer").forEach { key -> body.get(key)?.let { recorded.add(key, it) } }
        events.add(recorded)
        val answer = JsonObject()
        answer.add("action", body.get("event"))
        answer(exchange, 200, answer)
    }

    /** The survey for a code, or null once a 401 or 404 has been sent. */
    private fun survey(exchange: HttpExchange, appId: String?, accessKey: String?, code: String?): JsonObject? {
        if (appId != this.appId || accessKey != this.accessKey) {
            answer(exchange, 401, error("wrong app id or access key"))
            return null
        }
        val survey = code?.let { surveys.getAsJsonObject(it) }
        if (survey == null) answer(exchange, 404, error("unknown code $code"))
        return survey
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun body(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java)

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun answer(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
