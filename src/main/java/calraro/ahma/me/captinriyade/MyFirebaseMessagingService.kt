/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens are saved to private shared
 * preferences. Incoming data messages go to handleNow unless processLater is set, in which case
 * they are only logged. handleNow switches to the main thread to show a toast. When the message
 * also carries a notification payload, it relays the "text" data entry as a LocalBroadcastManager
 * broadcast with action "MyData", using the broadcaster obtained in onCreate.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private var broadcaster: LocalBroadcastManager? = null
    private var processLater = false


    override fun onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        val sp: SharedPreferences = getSharedPreferences("_", Context.MODE_PRIVATE)
        // The token is kept under "fcm_token" in the preferences file "_". apply updates the
        // in-memory copy at once and writes to disk in the background.
        sp.edit().putString("fcm_token", token).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "line35 From: " + remoteMessage.data)
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            if (processLater) {
                Log.d(TAG, "executing schedule job")
            } else {
                handleNow(remoteMessage)
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "line49 payload: " + remoteMessage.notification!!.body)
        }
    }

    /**
     * Shows a toast and, for notification messages, forwards the "text" data as a local broadcast.
     */
    private fun handleNow(remoteMessage: RemoteMessage) {
        // Posting to the main looper is needed because onMessageReceived runs off the main thread,
        // and a Toast must be shown from a looper thread.
        Handler(Looper.getMainLooper()).post(
            Runnable {
                Toast.makeText(
                    baseContext,
                    "hello",
                    Toast.LENGTH_LONG
                ).show()
                // Leaves the Runnable after the toast when there is no notification payload. msg
                // is used only for this check.
                val msg =
                    remoteMessage.notification ?: return@Runnable
                val intent =
                    Intent("MyData")
                // If the data map has no "text" key, the extra is null.
                intent.putExtra("message", remoteMessage.data["text"])
                if (broadcaster != null) {
                    broadcaster!!.sendBroadcast(intent)
                }
            })
    }

    companion object {
        private const val TAG =
            "MyFirebaseMessagingS"
    }
}
