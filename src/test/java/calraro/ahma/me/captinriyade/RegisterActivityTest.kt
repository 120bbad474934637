/*
 * Fills RegisterActivity's form with a name, weight 80, city Basra, a mobile number and the male
 * option, taps register, and checks what lands in the database and in the "MyPref" session. The
 * database is emptied before each test, so read("users") sees only what the current test wrote. A
 * well-formed number leads to a dialog with a text field for the code. Confirming it writes one
 * customer record, stores the session and opens UserMainActivity.
 */
package calraro.ahma.me.captinriyade

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Before
    fun setUp() = clearDb()

    private fun register(name: String, mobile: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userNameInput).setText(name)
        activity.findViewById<EditText>(R.id.userWeightInput).setText("80")
        activity.findViewById<EditText>(R.id.userCityInput).setText("Basra")
        activity.findViewById<EditText>(R.id.userMobileInput).setText(mobile)
        activity.findViewById<RadioButton>(R.id.male).isChecked = true
        activity.findViewById<Button>(R.id.regBtn).performClick()
        idle()
        return activity
    }

    @Test
    fun verifiedNumberWritesTheCustomerAndOpensUserMain() {
        val activity = register("Sara", "07801234567")
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("123456")
        confirmDialog()
        val user = read("users").children.single()
        val userID = user.child("userID").value as String
        assertTrue(userID.matches(Regex("[1-9][0-9]{5}")))
        // The number 07801234567 is stored as +9647801234567, with the leading 0 replaced by +964.
        // Checking male stores gender 1, and the date is today's in dd/MM/yyyy.
        assertEquals(mapOf("name" to "Sara", "userType" to "customer", "wieght" to "80", "city" to "Basra",
            "mobile" to "+9647801234567", "uidd" to user.key, "gender" to 1L, "regType" to 2L,
            "date" to SimpleDateFormat("dd/MM/yyyy").format(Date()), "createdBy" to "369208-customer", "userID" to userID),
            user.value)
        // The session holds the same userID as the record, and selectedUserAdmin holds the 369208
        // that also begins createdBy.
        assertEquals(listOf("Sara", userID, "customer", "369208"),
            listOf("userName", "userID", "userType", "selectedUserAdmin").map { pref().getString(it, null) })
        assertTrue(pref().getBoolean("loggedIn", false))
        assertEquals(UserMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyNameOrMalformedNumberShowsItsDialogAndSavesNothing() {
        register("", "07801234567")
        assertEquals("اكتب رمز المستخدم في الغراغ.", latestDialogMessage())
        register("Sara", "123")
        assertEquals("رقم الهاتف المستخدم غير صحيح, يرجى كتابة الرقم بالشكل التالي: 07801234567", latestDialogMessage())
        assertFalse(read("users").exists())
        assertFalse(pref().getBoolean("loggedIn", false))
    }
}
