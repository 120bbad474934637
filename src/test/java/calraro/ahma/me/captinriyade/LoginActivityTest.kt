/*
 * Checks LoginActivity against user records pushed under users/: each test enters an ID through
 * logIn and then reads the started activity and the stored preferences. A record without a
 * userType logs in as an admin, a customer stores its admin taken from createdBy, and a worker
 * stores one boolean per right. Empty or unknown IDs must show a dialog, start nothing and leave
 * the preferences empty.
 */
package calraro.ahma.me.captinriyade

import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = clearDb()

    @Test
    fun adminIdOpensMainActivityAndStoresTheSession() {
        // With no userType field the user is stored as an admin.
        db("users").push().setValue(mapOf("name" to "Admin", "userID" to "111111"))
        val activity = logIn("111111")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("admin", pref().getString("userType", null))
        assertEquals("Admin", pref().getString("userName", null))
        assertEquals(true, pref().getBoolean("loggedIn", false))
    }

    @Test
    fun customerIdStoresItsAdminAndOpensUserMainActivity() {
        // The part of createdBy before the dash, 369208, is stored as selectedUserAdmin.
        db("users").push().setValue(mapOf("name" to "Sara", "userID" to "222222", "userType" to "customer", "createdBy" to "369208-customer"))
        val activity = logIn("222222")
        assertEquals(UserMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("Sara", "222222", "customer", "369208"),
            listOf("userName", "userID", "userType", "selectedUserAdmin").map { pref().getString(it, null) })
    }

    @Test
    fun workerRecordLackingARightLogsInWithoutIt() {
        db("users").push().setValue(mapOf("name" to "Ali", "userID" to "482913", "userType" to "worker", "createdBy" to "111111-worker", "ads" to true))
        val activity = logIn("482913")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The default is true, so false for chat proves a false value was stored and not just left
        // out.
        assertEquals(listOf(true, false), listOf("ads", "chat").map { pref().getBoolean(it, true) })
    }

    @Test
    fun emptyOrUnknownIdShowsItsDialogAndKeepsTheForm() {
        logIn("")
        // Dialog messages are compared verbatim.
        assertEquals("اكتب رمز المستخدم في الغراغ.", latestDialogMessage())
        // A record exists here, so this failure comes from the ID not matching rather than from an
        // empty database.
        db("users").push().setValue(mapOf("name" to "Admin", "userID" to "111111"))
        val activity = logIn("999999")
        assertEquals("الرجاء استخدام رمز مستخدم صحيح.", latestDialogMessage())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.loginBtn).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.userIDInput).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A failed login writes nothing to the preferences.
        assertTrue(pref().all.isEmpty())
    }

    @Test
    fun infoButtonShowsTheAboutDialog() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.fabLoginInfo).performClick()
        // The about dialog is the latest alert dialog Robolectric recorded.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("حول التطبيق", dialog.title.toString())
        assertTrue(dialog.message.contains("كابتن رياضة النسخة 1.0.1003"))
    }
}
