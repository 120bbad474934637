/*
 * Walks PayActivity's payment flow. Tapping the first pay button loads the payment request address
 * into the WebView and shows it. browse then plays the browser against PaymentEndpoint and reports
 * both the loaded address and the address it redirects to to the activity's WebViewClient. An
 * unpaid answer must show "failed", hide the WebView, bring the button back and start nothing.
 * Only the paid address starts RegisterActivity.
 */
package calraro.ahma.me.captinriyade

import android.view.View
import android.webkit.WebView
import android.widget.Button
import example.payments.PaymentEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    /** Acts as the browser, which Robolectric's WebView is not: requests the page the app loaded. */
    private fun browse(web: WebView) {
        PaymentEndpoint.start()
        val url = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header can be read and reported as a second
        // page start.
        connection.instanceFollowRedirects = false
        val next = connection.getHeaderField("Location")
        connection.disconnect()
        client.onPageStarted(web, next, null)
        idle()
    }

    @Test
    fun paymentPageAnswersUnpaidAndOnlyThePaidAddressOpensRegister() {
        val activity = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.firstPayBtn)
        val web = activity.findViewById<WebView>(R.id.regPayView)
        button.performClick()
        assertEquals(activity.getString(R.string.pay_request_url), shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        browse(web)
        assertEquals("failed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, button.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The paid address is reported straight to the client, without going through the endpoint.
        shadowOf(web).webViewClient.onPageStarted(web, "https://payments.example/zain/done", null)
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
