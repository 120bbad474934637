package calraro.ahma.me.captinriyade

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = clearDb()

    @Test
    fun adminIdOpensMainActivityAndStoresTheSession() {
        db("users").push().setValue(mapOf("name" to "Admin", "userID" to "111111"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userIDInput).setText("111111")
        activity.findViewById<Button>(R.id.loginBtn).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("admin", pref().getString("userType", null))
        assertEquals("Admin", pref().getString("userName", null))
        assertEquals(true, pref().getBoolean("loggedIn", false))
    }
}
