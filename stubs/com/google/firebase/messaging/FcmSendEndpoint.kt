// Stand-in for FCM's legacy HTTP send endpoint (https://fcm.googleapis.com/fcm/send; a server that
// commands devices, so a plain stand-in): a small HTTP server on loopback, at URL below, that the
// app's send address setting points to. It answers POST /fcm/send as FCM does and keeps each
// request body it received. It starts when the app first reaches com.google.firebase.ktx.Firebase.
package com.google.firebase.messaging

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FcmSendEndpoint {
    const val URL = "http://127.0.0.1:18765/fcm/send"

    /** The JSON bodies of the send requests received, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val ids = AtomicLong(System.currentTimeMillis())
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = try {
            ServerSocket(18765, 50, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            Log.w("FcmSendEndpoint", "cannot listen on $URL", e)
            return
        }
        thread(isDaemon = true, name = "FcmSendEndpoint") {
            while (true) {
                try {
                    server.accept().use(::answer)
                } catch (e: Exception) {
                    Log.w("FcmSendEndpoint", "request failed", e)
                }
            }
        }
    }

    private fun answer(client: Socket) {
        val input = client.getInputStream().buffered()
        val requestLine = readLine(input)
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        val body = String(input.readNBytes(length), Charsets.UTF_8)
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
        val bytes = reply.toByteArray(Charsets.UTF_8)
        val type = if (status.startsWith("200")) "application/json; charset=UTF-8" else "text/plain; charset=UTF-8"
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
