// Stand-in for the payment page that PayActivity loads (https://payments.example/zain/request.php;
// a billing service, so a plain stand-in that answers unpaid): a small HTTP server on loopback, at
// URL below, that the app's pay_request_url setting points to. It answers the payment request by
// sending the browser to the failed address, always; nothing is ever paid.
package example.payments

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object PaymentEndpoint {
    const val URL = "http://127.0.0.1:18766/zain/request.php"
    const val FAILED = "https://payments.example/zain/failed"

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = try {
            ServerSocket(18766, 50, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            Log.w("PaymentEndpoint", "cannot listen on $URL", e)
            return
        }
        thread(isDaemon = true, name = "PaymentEndpoint") {
            while (true) {
                try {
                    server.accept().use(::answer)
                } catch (e: Exception) {
                    Log.w("PaymentEndpoint", "request failed", e)
                }
            }
        }
    }

    private fun answer(client: Socket) {
        val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val requestLine = input.readLine() ?: return
        while (!input.readLine().isNullOrEmpty()) Unit
        val status = if (requestLine.startsWith("GET /zain/request.php")) "302 Found\r\nLocation: $FAILED" else "404 Not Found"
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            flush()
        }
    }
}
