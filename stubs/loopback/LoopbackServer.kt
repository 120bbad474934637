// The loopback HTTP server that the stand-ins of outside services (FCM's send endpoint, the payment
// page) answer on: it listens on 127.0.0.1 at the port of the stand-in's address, reads each request
// (request line, headers, body) on its own thread and writes back the reply the stand-in gives for it.
package loopback

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class LoopbackServer(private val name: String, private val url: String, private val answer: (requestLine: String, body: String) -> Reply) {
    /** A reply: its status ("200 OK"), the headers before Content-Length, and its body. */
    class Reply(val status: String, val headers: List<String> = emptyList(), val body: String = "")

    private var started = false

    /** Starts listening, once; where the port is taken, says so in the log and answers nothing. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = try {
            ServerSocket(URI(url).port, 50, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            Log.w(name, "cannot listen on $url", e)
            return
        }
        thread(isDaemon = true, name = name) {
            while (true) {
                try {
                    server.accept().use(::serve)
                } catch (e: Exception) {
                    Log.w(name, "request failed", e)
                }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream().buffered()
        val requestLine = readLine(input) ?: return
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isNullOrEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        val reply = answer(requestLine, String(input.readNBytes(length), Charsets.UTF_8))
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        val head = listOf("HTTP/1.1 ${reply.status}") + reply.headers + "Content-Length: ${bytes.size}" + "Connection: close"
        client.getOutputStream().apply {
            write(head.joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
            write(bytes)
            flush()
        }
    }

    /** A line of the request without its line end; null at the end of the stream before any character. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1 && line.isEmpty()) return null
            if (c == -1 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
