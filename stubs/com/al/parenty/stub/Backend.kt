/*
 * Stand-in for the app's backend (ApiService's endpoints) and for the server of its language file,
 * which can't be had on this machine. It is no part of the app: tests and the start command run it on
 * a loopback port (OkHttp's MockWebServer serves the HTTP) and point the app at it through the
 * settings parenty.api.url and parenty.lang.url. It keeps real state in memory, written from the
 * app's callers and models: phones per device, their notification flags, recorded online sessions.
 * Like any billing stand-in it answers unpaid unless a caller has marked a purchase token as paid.
 */
package com.al.parenty.stub

import com.al.parenty.models.ActivityData
import com.al.parenty.models.ActivityDetail
import com.al.parenty.models.AddPhone
import com.al.parenty.models.AppProps
import com.al.parenty.models.ChangeNotify
import com.al.parenty.models.ExActivity
import com.al.parenty.models.Home
import com.al.parenty.models.Init
import com.al.parenty.models.MyPhones
import com.al.parenty.models.PayloadPayment
import com.al.parenty.models.PhoneItem
import com.al.parenty.models.ResponseDeletePhone
import com.google.gson.Gson
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend : Dispatcher() {
    class Phone(val id: String, val phone: String, val name: String, var notification: String, val date: String)
    class Session(val id: String, val start: Instant, val end: Instant?)

    val server = MockWebServer()
    private val gson = Gson()
    private val phones = mutableMapOf<String, MutableList<Phone>>()
    private val sessions = mutableMapOf<String, MutableList<Session>>()
    private val paidTokens = mutableSetOf<String>()
    private var lastId = 0

    /** What /api/init hands the app as its props. */
    @Volatile
    var props = AppProps("kapali", "acik", "kapali", 0, "https://pay.example/")

    /** Starts serving and points the app's two settings at this server. */
    fun start(): Backend {
        server.dispatcher = this
        server.start()
        System.setProperty("parenty.api.url", server.url("/").toString())
        System.setProperty("parenty.lang.url", server.url(LANG_PATH).toString())
        return this
    }

    /** Records an online session of a phone; an open one has no end. */
    @Synchronized
    fun recordSession(phoneId: String, start: Instant, end: Instant?) {
        sessions.getOrPut(phoneId) { mutableListOf() }.add(Session("${++lastId}", start, end))
    }

    /** Stands for the store telling the backend that this purchase is paid. */
    @Synchronized
    fun markPaid(purchaseToken: String) {
        paidTokens.add(purchaseToken)
    }

    @Synchronized
    fun phonesOf(deviceId: String): List<Phone> = phones[deviceId].orEmpty().toList()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val text = request.body.readUtf8()
        @Suppress("UNCHECKED_CAST")
        val body = (if (text.isEmpty()) null else gson.fromJson(text, Map::class.java)) as Map<String, Any?>? ?: mapOf()
        val device = body["deviceID"] as String? ?: ""
        val mine = phones.getOrPut(device) { mutableListOf() }
        val phone = mine.find { it.id == (body["phoneID"] ?: body["pid"]) }
        return when (request.path) {
            "/" -> json(Home("OK"))
            LANG_PATH -> MockResponse().setBody(LANGUAGES)
            "/api/init" -> json(Init(device, HashMap(body.filterValues { it != null } as Map<String, Any>),
                hashMapOf("country" to (body["country"] ?: "")), props))
            "/api/addPhone" -> {
                val number = body["phone"] as String? ?: return failure(400, "phone missing")
                val added = Phone("${++lastId}", number, body["name"] as String? ?: "", "1", LocalDate.now().toString())
                mine.add(added)
                json(AddPhone("OK", added.id))
            }
            "/api/myPhones" -> json(MyPhones(device, mine.map {
                PhoneItem(it.id, it.phone, it.name, it.notification, it.date, hashMapOf(), hashMapOf())
            }.toTypedArray()))
            "/api/changeNotify" -> phone?.let {
                it.notification = if (it.notification == "1") "0" else "1"
                json(ChangeNotify("OK", it.notification))
            } ?: failure(404, "no such phone")
            "/api/deletePhone" -> phone?.let {
                mine.remove(it)
                sessions.remove(it.id)
                json(ResponseDeletePhone("OK", it.id, ""))
            } ?: failure(404, "no such phone")
            "/api/getExActivities" -> phone?.let {
                json(ExActivity(week(it.id, ZoneId.of(body["timeZone"] as String? ?: "UTC"))))
            } ?: failure(404, "no such phone")
            "/api/checkRestore", "/api/savePayment" -> {
                val bought = gson.fromJson(body["data"] as String? ?: "[]", Array<PayloadPayment>::class.java)
                json(mapOf("status" to if (bought.any { it.purchaseToken in paidTokens }) "OK" else "NOT_PAID"))
            }
            else -> failure(404, "no such path")
        }
    }

    /** The last seven days in the given zone, oldest first: sessions that start on each day. */
    private fun week(phoneId: String, zone: ZoneId): List<ActivityData> {
        val now = Instant.now()
        val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        val today = LocalDate.now(zone)
        return (6 downTo 0).map { back ->
            val day = sessions[phoneId].orEmpty().filter { it.start.atZone(zone).toLocalDate() == today.minusDays(back.toLong()) }
            val minutes = day.map { Duration.between(it.start, it.end ?: now).toMinutes().toInt() }
            val detail = day.mapIndexed { i, s ->
                ActivityDetail(s.id, clock.format(s.start), s.end?.let { clock.format(it) } ?: "∞", "${minutes[i]}m")
            }
            // ta and tb are read by nothing in the app.
            ActivityData(day.size, minutes.sum(), 0, 0, detail)
        }
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun failure(code: Int, message: String) =
        MockResponse().setResponseCode(code).setBody(gson.toJson(mapOf("status" to "ERROR", "code" to message)))

    companion object {
        const val LANG_PATH = "/lang.json"
        const val LANGUAGES = """{"en": {"welcome": "Hello {{name}}", "settings": "Settings"},
            "tr": {"welcome": "Merhaba {{name}}", "settings": "Ayarlar"}}"""
    }
}
