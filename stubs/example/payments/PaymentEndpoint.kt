// Stand-in for the payment page that PayActivity loads (https://payments.example/zain/request.php;
// a billing service, so a plain stand-in that answers unpaid): a small HTTP server on loopback, at
// URL below, that the app's pay_request_url setting points to. It answers the payment request by
// sending the browser to the failed address, always; nothing is ever paid.
package example.payments

import loopback.LoopbackServer

object PaymentEndpoint {
    const val URL = "http://127.0.0.1:18766/zain/request.php"
    const val FAILED = "https://payments.example/zain/failed"

    private val server = LoopbackServer("PaymentEndpoint", URL) { requestLine, _ ->
        if (requestLine.startsWith("GET /zain/request.php")) LoopbackServer.Reply("302 Found", listOf("Location: $FAILED"))
        else LoopbackServer.Reply("404 Not Found")
    }

    fun start() = server.start()
}
