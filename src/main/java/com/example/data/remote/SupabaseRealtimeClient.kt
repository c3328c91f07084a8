package com.example.data.remote

import com.example.data.model.PostEntity
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Live post inserts and deletes over the backend's realtime websocket (a minimal Phoenix-channels
 * client): joins "realtime:public:posts" and hands each change to [onInsert] / [onDelete].
 */
class SupabaseRealtimeClient(
    private val restClient: SupabaseRestClient,
    private val onInsert: suspend (PostEntity) -> Unit,
    private val onDelete: suspend (String) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // OkHttp clears the read timeout once a websocket is open; pings detect a dead connection.
    private val httpClient = OkHttpClient.Builder().pingInterval(HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS).build()
    private val ref = AtomicInteger()

    /** Changes are handled one at a time in arrival order, so a delete never overtakes its insert. */
    private val changes = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    private val lock = Any()
    private var socket: WebSocket? = null // guarded by lock; null when none is open or connecting

    init {
        scope.launch {
            for (change in changes) {
                // A failing handler must not stop later changes (or crash the app).
                runCatching { change() }
            }
        }
    }

    /** Opens the websocket unless one is already open or connecting; does nothing when not configured. */
    fun ensureConnected() {
        if (!restClient.isConfigured()) return
        // HttpUrl accepts only http(s); OkHttp upgrades that to the same ws(s) connection.
        val url =
            "${restClient.baseUrl.trim().trimEnd('/')}/realtime/v1/websocket".toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("apikey", restClient.apiKey)
                ?.addQueryParameter("vsn", "1.0.0")
                ?.build()
                ?: return
        synchronized(lock) {
            if (socket != null) return
            socket = httpClient.newWebSocket(Request.Builder().url(url).build(), Listener())
        }
    }

    private inner class Listener : WebSocketListener() {
        private var heartbeat: Job? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The config mirrors what the hosted service expects.
            val changesConfig =
                JSONObject().put("event", "*").put("schema", "public").put("table", "posts")
            val config = JSONObject().put("postgres_changes", JSONArray().put(changesConfig))
            webSocket.send(message(TOPIC, "phx_join", JSONObject().put("config", config)))
            heartbeat =
                scope.launch {
                    while (true) {
                        delay(HEARTBEAT_MILLIS)
                        if (!webSocket.send(message("phoenix", "heartbeat", JSONObject()))) break
                    }
                }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val json = JSONObject(text)
                if (json.optString("topic") != TOPIC || json.optString("event") != "postgres_changes") return
                val data = json.optJSONObject("payload")?.optJSONObject("data") ?: return
                when (data.optString("type")) {
                    "INSERT" -> {
                        val post = data.optJSONObject("record")?.toPostEntity() ?: return
                        changes.trySend { onInsert(post) }
                    }
                    "DELETE" -> {
                        val id = data.optJSONObject("old_record")?.optString("id").orEmpty()
                        if (id.isNotEmpty()) changes.trySend { onDelete(id) }
                    }
                }
            } catch (e: JSONException) {
                // Not a message this client understands; ignore it.
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            forget(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        /** Stops the heartbeat and lets the next ensureConnected open a fresh socket. */
        private fun forget(webSocket: WebSocket) {
            heartbeat?.cancel()
            synchronized(lock) {
                if (socket === webSocket) socket = null
            }
        }
    }

    private fun message(topic: String, event: String, payload: JSONObject): String =
        JSONObject()
            .put("topic", topic)
            .put("event", event)
            .put("payload", payload)
            .put("ref", ref.incrementAndGet().toString())
            .toString()

    private companion object {
        const val TOPIC = "realtime:public:posts"
        const val HEARTBEAT_MILLIS = 25_000L
    }
}
