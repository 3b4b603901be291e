/* SubscriptionFollower on Dispatchers.Main: its delays follow the looper clock, its due and end checks real time. */
package app.gus.vpncore

import android.os.Looper
import app.gus.vpncore.engine.Engine
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionFollowerTest {
    /**
     * Written by the server's handler thread and read by the test thread; each entry is a
     * request's arrival time.
     */
    private val hits = CopyOnWriteArrayList<Long>()
    private var replies = listOf(200 to BODY)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += System.currentTimeMillis()
            // hits already counts this request, so with two replies the first request gets reply 0
            // and every later one reply 1.
            val (code, body) = replies[minOf(hits.size, replies.size) - 1]
            val bytes = body.toByteArray()
            // An empty body gives length 0, which HttpServer treats as a chunked reply ended when
            // the stream closes.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/sub"
    private val configs = mutableListOf<Pair<String?, String>>()
    private var stopped = false
    private var sunk: String? = null
    private var samples = 0L

    @After
    fun close() {
        server.stop(0)
        Engine.stop()
    }

    /**
     * Dispatchers.Main runs on Robolectric's main looper, so the coroutine only moves while until
     * idles it.
     */
    private fun follow(vararg spec: Pair<String, Any>) = CoroutineScope(Dispatchers.Main).launch {
        val json = JSONObject(mapOf("url" to url, *spec)).toString()
        // Each sample is 2048 more than the one before, with a second value of 0; samples counts
        // the calls.
        SubscriptionFollower(json, RuntimeEnvironment.getApplication()) { ++samples * 2048 to 0L }
            .run({ config, source -> configs += config to source }, { stopped = true }, { sunk = it })
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the looper clock by a second, so the follower's delays pass
            // quickly; the 5 ms sleep lets real time and the server thread advance, and the 20 s
            // deadline is real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
    }

    @Test
    fun firstTickDownloadsWithoutFetchTimeAndStopsWhenEngineIsDown() {
        val before = System.currentTimeMillis()
        // No fetchedAtMs and no running engine: the first tick downloads, then the follower stops
        // after two requests in all.
        val job = follow("intervalSeconds" to 3600)
        until { job.isCompleted }
        assertTrue(stopped)
        assertNull(sunk)
        assertEquals(2, hits.size)
        val (config, source) = configs.single()
        assertTrue(config!!.contains("\"tag\":\"A\""))
        val spec = JSONObject(source)
        assertEquals(LINK, spec.getJSONArray("knownKeys").getString(0))
        // The body's 600 replaces the 3600 the spec started with.
        assertEquals(600, spec.getLong("intervalSeconds"))
        assertTrue(spec.getLong("fetchedAtMs") in before..System.currentTimeMillis())
        assertEquals(url, JSONObject(TunnelRegistry.subscriptionSnapshot!!).getString("url"))
    }

    @Test
    fun notDueWaitsForEndAndStallAsksOncePerMinute() {
        Engine.start(Host.CONFIG, "")
        val now = System.currentTimeMillis()
        val endCheck = now + 3_000
        // The expiry is 2 s past (now - 2000), yet the second request must not come before now +
        // 3000.
        val job = follow("fetchedAtMs" to now, "intervalSeconds" to 3600, "expiresAtMs" to endCheck - 5_000)
        // More than seven samples keeps the follower running well past that point.
        until { configs.isNotEmpty() && samples > 7 }
        job.cancel()
        assertEquals(2, hits.size)
        assertTrue(hits[1] >= endCheck)
        assertFalse(stopped)
        assertNull(sunk)
    }

    @Test
    fun refusalWinsOverPassedEndAndUnansweredPassedEndExpires() {
        Engine.start(Host.CONFIG, "")
        val past = System.currentTimeMillis() - 10_000
        // Each round pairs the second reply with the code expected in sunk: a 403 refusal body
        // gives banned, a bare 500 gives expired.
        for ((reply, code) in listOf((403 to """{"refusal":"banned"}""") to "banned", (500 to "") to "expired")) {
            hits.clear()
            sunk = null
            replies = listOf(200 to "{}", reply)
            val job = follow("fetchedAtMs" to System.currentTimeMillis(), "expiresAtMs" to past)
            until { job.isCompleted }
            assertEquals(code, sunk)
            assertEquals(2, hits.size)
        }
        // The first reply {} lists no servers, so neither round yields a config.
        assertTrue(configs.isEmpty())
    }

    private companion object {
        /**
         * The #A fragment becomes the outbound tag A checked in the first test.
         */
        const val LINK = "vless://a@127.0.0.1:1#A"
        const val BODY = """{"servers":["$LINK"],"intervalSeconds":600}"""
    }
}
