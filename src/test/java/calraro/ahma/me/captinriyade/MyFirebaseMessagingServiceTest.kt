/*
 * Drives MyFirebaseMessagingService under Robolectric. Each test registers a local receiver for
 * "MyData" broadcasts, which adds their "message" extras to received, then creates the service and
 * feeds it a message or a token. The tests pin three rules: every message shows the toast "hello",
 * only a message with a notification part broadcasts its text, and a new token is stored in the
 * "_" preferences under "fcm_token".
 */
package calraro.ahma.me.captinriyade

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val received = ArrayList<String?>()

    private fun service(): MyFirebaseMessagingService {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent.getStringExtra("message")) }
        }, IntentFilter("MyData"))
        return Robolectric.setupService(MyFirebaseMessagingService::class.java)
    }

    @Test
    fun notificationMessageShowsTheToastAndBroadcastsItsText() {
        service().onMessageReceived(RemoteMessage(mapOf("text" to "new ad"), RemoteMessage.Notification("Gym", "new ad")))
        // idle runs the toast and the local broadcast before the asserts, since
        // LocalBroadcastManager hands broadcasts on through the main looper.
        idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("new ad"), received)
    }

    @Test
    fun dataOnlyMessageShowsTheToastWithoutBroadcast() {
        service().onMessageReceived(RemoteMessage(mapOf("text" to "new ad")))
        idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String?>(), received)
    }

    @Test
    fun newTokenIsStoredAsFcmToken() {
        service().onNewToken("token-1")
        assertEquals("token-1", RuntimeEnvironment.getApplication().getSharedPreferences("_", 0).getString("fcm_token", null))
    }
}
