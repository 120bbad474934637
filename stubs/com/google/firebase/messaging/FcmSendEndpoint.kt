// Stand-in for FCM's legacy HTTP send endpoint (https://fcm.googleapis.com/fcm/send; a server that
// commands devices, so a plain stand-in): a small HTTP server on loopback, at URL below, that the
// app's send address setting points to. It answers POST /fcm/send as FCM does and keeps each
// request body it received. It starts when the app first reaches com.google.firebase.ktx.Firebase.
package com.google.firebase.messaging

import loopback.LoopbackServer
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

object FcmSendEndpoint {
    const val URL = "http://127.0.0.1:18765/fcm/send"

    /** The JSON bodies of the send requests received, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val ids = AtomicLong(System.currentTimeMillis())
    private val server = LoopbackServer("FcmSendEndpoint", URL, ::answer)

    fun start() = server.start()

    private fun answer(requestLine: String, body: String): LoopbackServer.Reply {
        val (status, reply) = if (!requestLine.startsWith("POST /fcm/send ")) {
            "404 Not Found" to "Not Found"
        } else try {
            val to = JSONObject(body).optString("to")
            requests.add(body)
            val id = ids.incrementAndGet()
            "200 OK" to if (to.startsWith("/topics/")) "{\"message_id\":$id}"
            else "{\"multicast_id\":$id,\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"0:$id\"}]}"
        } catch (e: JSONException) {
            "400 Bad Request" to "JSON_PARSING_ERROR: ${e.message}"
        }
        val type = if (status.startsWith("200")) "application/json; charset=UTF-8" else "text/plain; charset=UTF-8"
        return LoopbackServer.Reply(status, listOf("Content-Type: $type"), reply)
    }
}
