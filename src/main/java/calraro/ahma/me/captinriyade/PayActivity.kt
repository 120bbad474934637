/*
 * Runs a payment flow inside a WebView. Tapping the button hides it, reveals the WebView and loads
 * the pay_request_url string resource. The custom WebViewClient keeps every navigation inside the
 * WebView and checks each page start. The exact done URL shows a success toast and opens
 * RegisterActivity. The exact failed URL shows a failure toast and swaps the WebView back out for
 * the button so the user can try again. Pages with certificate errors are cancelled.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PayActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        val webview = findViewById<WebView>(R.id.regPayView)
        // Enable Javascript
        webview.settings.javaScriptEnabled = true
        // DOM storage lets the payment pages use localStorage and sessionStorage.
        webview.settings.domStorageEnabled = true

        val firstBtn = findViewById<Button>(R.id.firstPayBtn)
        webview.webViewClient = object : WebViewClient() {

            // Reject pages with certificate errors
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                // cancel stops the page load instead of proceeding past the SSL error.
                handler!!.cancel()
            }

            // Let the WebView load every URL itself
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false makes the WebView follow redirects itself, so the gateway's
                // redirect to a result URL reaches onPageStarted below.
                return false
            }

            // Page loaded
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Matching uses exact string equality, so a query string or trailing slash on the
                // result URL would not match either branch.
                if (url == "https://payments.example/zain/done"){
                    Log.d("payment", "line31 successfully paid")
                    Toast.makeText(this@PayActivity, "success", Toast.LENGTH_LONG).show()
                    val goHome = Intent(this@PayActivity, RegisterActivity::class.java)
                    startActivity(goHome)
                }
                if (url == "https://payments.example/zain/failed"){
                    Log.d("payment", "line31 successfully paid")
                    Toast.makeText(this@PayActivity, "failed", Toast.LENGTH_LONG).show()
                    // webview and firstBtn are captured from onCreate, so the client can toggle
                    // their visibility directly.
                    webview.visibility = View.GONE
                    firstBtn.visibility = View.VISIBLE
                }
            }
        }

        firstBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                webview.loadUrl(getString(R.string.pay_request_url))
                firstBtn.visibility = View.GONE
                webview.visibility = View.VISIBLE
            }
        })

    }
}
