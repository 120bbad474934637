/*
 * Drives the admin's screens one activity at a time over a database cleared before each test. A
 * test stores a session or rows, starts the screen with string extras, and taps a row or a bar
 * button. It then checks either the next started screen's short class name and extras, or what was
 * written back. The started intents are popped one at a time, so checks must follow the order of
 * the taps.
 */
package calraro.ahma.me.captinriyade

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActivityScreensTest {
    @Before
    fun setUp() = clearDb()

    /**
     * Builds the intent from string pairs only, runs the activity through setup to its resumed
     * state and calls idle() before returning it, so the checks see the screen as it is after
     * that.
     */
    private fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        for ((key, value) in extras) intent.putExtra(key, value)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** The next screen the activity started: its class name and its string extras. */
    private fun next(activity: Activity): Pair<String, Map<String, String?>> {
        // nextStartedActivity removes the intent it returns, so a second call gives the next
        // launch; calling with none left fails.
        val intent = shadowOf(activity).nextStartedActivity
        // Each extra is read with getString, so a non-string extra shows as null; an intent with
        // no extras gives an empty map.
        val extras = intent.extras?.let { b -> b.keySet().associateWith { b.getString(it) } } ?: emptyMap()
        // The short class name may begin with a dot, so only the part after the last dot is kept:
        // ".HomeActivity" gives "HomeActivity".
        return intent.component!!.shortClassName.substringAfterLast('.') to extras
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The custom view of the support action bar, where the bar buttons live; !! fails on a screen
     * without an action bar.
     */
    private fun bar(activity: AppCompatActivity) = activity.supportActionBar!!.customView

    @Test
    fun homeListsTheUsersOfTheStoredAccountAndOpensTheirProfile() {
        session("userID" to "111111", "userType" to "admin", "userName" to "Admin")
        db("users").push().setValue(mapOf("name" to "Salem", "userID" to "222222", "createdBy" to "111111"))
        // This user was created by another account, so the home list, which must show only rows
        // whose createdBy matches the stored userID, has one row.
        db("users").push().setValue(mapOf("name" to "Other", "userID" to "333333", "createdBy" to "999999"))
        val home = start(HomeActivity::class.java)
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, home.findViewById<ProgressBar>(R.id.progressBar).visibility)
        val list = rowViews(home.findViewById(R.id.home_user_list))
        assertEquals(listOf("Salem"), list.map { text(it, R.id.home_list_item_user_name) })

        list[0].performClick()
        // The profile receives the row's userID and name as extras.
        assertEquals("UserProfileActivity" to mapOf("SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem"), next(home))
        bar(home).findViewById<Button>(R.id.action_bar_forward).performClick()
        assertEquals("AddUserActivity", next(home).first)
        // Logout must empty the stored preferences and open login; idle() runs first so both
        // checks see the result.
        bar(home).findViewById<Button>(R.id.home_action_bar_logout).performClick()
        idle()
        assertEquals("LoginActivity", next(home).first)
        assertTrue(pref().all.isEmpty())
    }

    @Test
    fun addUserFormOffersTheSubscriptionsAndOnlyLogsTheChoice() {
        session("userID" to "111111", "userType" to "admin")
        val form = start(AddUserActivity::class.java)
        val subs = form.findViewById<Spinner>(R.id.subTime)
        val names = form.resources.getStringArray(R.array.subs_list).toList()
        assertEquals(names, (0 until subs.count).map { subs.getItemAtPosition(it) })

        // Index 2 is the third subscription, so the click below must log exactly that entry's
        // name.
        subs.setSelection(2)
        idle()
        form.findViewById<Button>(R.id.add_user_btn).performClick()
        // The expected message includes a literal dollar sign, since in Kotlin a $ followed by a
        // quote is not a template.
        assertTrue(ShadowLog.getLogsForTag("ahmed").any { it.msg == "selected spinner item $" + names[2] })
        assertFalse(read("").exists())
        form.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        assertEquals("HomeActivity", next(form).first)
    }

    @Test
    fun lastStepShowsTheNewIdAndGoesHome() {
        val last = start(AddUserLastStepActivity::class.java, "NEW_USER_ID" to "456789")
        assertEquals("456789", text(last.window.decorView, R.id.lastUserIdTxt))
        // On this screen the forward control is an ImageButton, while on the home bar the same id
        // is a Button, so the lookup type must match each layout.
        bar(last).findViewById<ImageButton>(R.id.action_bar_forward).performClick()
        assertEquals("HomeActivity", next(last).first)
    }

    @Test
    fun profileShowsTheSelectedUserAndOpensADay() {
        session("userID" to "111111", "userType" to "admin")
        db("users").push().setValue(mapOf("name" to "Salem", "userID" to "222222", "wieght" to "80", "createdBy" to "111111"))
        // A second user with a different weight, so a profile that matched the wrong row would
        // fail the weight check.
        db("users").push().setValue(mapOf("name" to "Other", "userID" to "333333", "wieght" to "95", "createdBy" to "111111"))
        db("usersexercises").push().setValue(mapOf("userID" to "222222", "date" to "01/02/2024", "createdBy" to "111111"))
        val profile = start(UserProfileActivity::class.java, "SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem")
        // The label prefix comes from the screen, followed by the stored weight; the date line
        // works the same way with the day's date.
        assertEquals("الوزن: 80", text(profile.window.decorView, R.id.profile_userweight))
        assertEquals("التاريح: 01/02/2024", text(profile.window.decorView, R.id.profile_date))
        assertEquals(View.GONE, profile.findViewById<ProgressBar>(R.id.progressBar).visibility)

        val days = profile.findViewById<ListView>(R.id.daysListView)
        // The days list has seven rows here, one per day.
        assertEquals(7, days.adapter.count)
        // Position 2 is the third day: SELECTED_DAY is the position plus one, "3", and
        // SELECTED_DAY_NAME is that day's label.
        shadowOf(days).performItemClick(2)
        assertEquals("UserSingleDayExcersize" to mapOf("SELECTED_DAY_NAME" to "اليوم الثالث", "SELECTED_DAY" to "3",
            "SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem"), next(profile))
        profile.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        assertEquals("HomeActivity", next(profile).first)
    }

    @Test
    fun profileBarButtonLogsACustomerOut() {
        session("userID" to "222222", "userType" to "customer")
        val profile = start(UserProfileActivity::class.java, "SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem")
        val button = profile.findViewById<Button>(R.id.user_profile_action_bar_back)
        // For a customer the back button carries the logout label and logs out rather than going
        // home.
        assertEquals("تسجيل الخروج", button.text.toString())
        button.performClick()
        idle()
        assertEquals("LoginActivity", next(profile).first)
        assertNull(pref().getString("userType", null))
    }

    @Test
    fun singleDayShowsThatDaysExercisesWithTheirSets() {
        // Four entries are for day 3 and one is for day 4. Only the day-3 entries may show, in key
        // order a, b, d, e.
        db("usersexercises/222222").setValue(mapOf("userID" to "222222", "date" to "01/02/2024", "excer" to mapOf(
            "a" to mapOf("excerDay" to "3", "excerId" to "e1", "excerName" to "Squat", "excerTimer" to "1"),
            "b" to mapOf("excerDay" to "3", "excerId" to "e2", "excerName" to "Press", "excerTimer" to "2"),
            "c" to mapOf("excerDay" to "4", "excerId" to "e3", "excerName" to "Row", "excerTimer" to "1"),
            "d" to mapOf("excerDay" to "3", "excerId" to "e4", "excerName" to "Curl", "excerTimer" to "3"),
            "e" to mapOf("excerDay" to "3", "excerId" to "e5", "excerName" to "Lunge", "excerTimer" to "5"))))
        val day = start(UserSingleDayExcersize::class.java, "SELECTED_DAY_NAME" to "اليوم الثالث", "SELECTED_DAY" to "3",
            "SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem")
        assertEquals("اليوم الثالث", text(bar(day), R.id.user_profile_bar_title))
        // excerTimer picks the sets text: "1" gives 3 * 10, "2" gives 12 - 10 - 8, "3" gives 3 *
        // 15, and any other value, such as "5", shows as is.
        assertEquals(listOf("Squat 3 * 10", "Press 12 - 10 - 8", "Curl 3 * 15", "Lunge 5"), rowViews(day.findViewById(R.id.singleDayExcersizeRecyclerView)).map {
            text(it, R.id.single_excersize_list_item_name) + " " + text(it, R.id.single_excersize_list_item_times)
        })
        assertEquals(View.GONE, day.findViewById<ProgressBar>(R.id.progressBar).visibility)
        day.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        // Back returns to the profile with the user's id and name, not the day extras.
        assertEquals("UserProfileActivity" to mapOf("SELECTED_USER_ID" to "222222", "SELECTED_USER_NAME" to "Salem"), next(day))
    }

    @Test
    fun daysOpenEachDayForTheNewUser() {
        val days = start(DaysActivity::class.java, "NEW_USER_ID" to "222222")
        val buttons = listOf(R.id.firstBtn, R.id.secondBtn, R.id.thirdBtn, R.id.fourthBtn, R.id.fifthBtn, R.id.sixBtn, R.id.sevenBtn)
        // Button i opens day i + 1, so the first button sends "1" and the seventh sends "7".
        buttons.forEachIndexed { i, id ->
            days.findViewById<Button>(id).performClick()
            assertEquals("SingleDayExcerType" to mapOf("NEW_USER_ID" to "222222", "NEW_SELECTED_DAY" to "${i + 1}"), next(days))
        }
        days.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        assertEquals("HomeActivity", next(days).first)
    }

    @Test
    fun dayTypesListTheCategoriesAndOpenTheirExercises() {
        db("categories/c2").setValue(mapOf("name" to "صدر", "englishName" to "chest"))
        // Stored after c2 but listed first: the rows follow key order, c1 then c2, not insertion
        // order.
        db("categories/c1").setValue(mapOf("name" to "ظهر", "englishName" to "back"))
        val types = start(SingleDayExcerType::class.java, "NEW_USER_ID" to "222222", "NEW_SELECTED_DAY" to "3")
        val list = rowViews(types.findViewById(R.id.recyclyrview_singleDayEcxerActivity))
        assertEquals(listOf("ظهر", "صدر"), list.map { text(it, R.id.home_list_item_user_name) })

        // Row 1 is c2, so its englishName, not its shown name, becomes SELECTED_TYPE.
        list[1].performClick()
        assertEquals("SingleExcerType" to mapOf("SELECTED_TYPE" to "chest", "NEW_SELECTED_DAY" to "3", "NEW_USER_ID" to "222222"), next(types))
        types.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        // Back on this screen goes to the days screen carrying only the user id.
        assertEquals("DaysActivity" to mapOf("NEW_USER_ID" to "222222"), next(types))
    }

    @Test
    fun exercisesOfATypeShowAndBackSavesThePickedOnes() {
        // The type extra names the top-level node that is read, so "chest" lists the children of
        // chest.
        db("chest/e1").setValue(mapOf("name" to "Bench", "id" to "e1"))
        val type = start(SingleExcerType::class.java, "SELECTED_TYPE" to "chest", "NEW_SELECTED_DAY" to "3", "NEW_USER_ID" to "222222")
        val row = rowViews(type.findViewById(R.id.singleExcersizeRecyclerView)).single()
        assertEquals("Bench", text(row, R.id.excerNameTxt))
        assertEquals(List(3) { "Bench" }, listOf(R.id.first_time, R.id.second_time, R.id.third_time).map { text(row, it) })

        // Adds a picked exercise to the activity's list directly, without the row's controls;
        // pressing back must then save it.
        type.excersizes!!.add(hashMapOf("excerDay" to "3", "excerId" to "e1", "excerName" to "Bench", "excerTimer" to "2"))
        type.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        idle()
        // Back pushes each picked map under usersexercises/<user>/excer, so one pick gives one
        // child with the same four fields.
        val saved = read("usersexercises/222222/excer").children.single()
        assertEquals(mapOf("excerDay" to "3", "excerId" to "e1", "excerName" to "Bench", "excerTimer" to "2"), saved.value)
        assertEquals("SingleDayExcerType" to mapOf("NEW_USER_ID" to "222222", "NEW_SELECTED_DAY" to "3"), next(type))
    }

    @Test
    fun backWithNothingPickedSavesNothing() {
        db("chest/e1").setValue(mapOf("name" to "Bench", "id" to "e1"))
        val type = start(SingleExcerType::class.java, "SELECTED_TYPE" to "chest", "NEW_SELECTED_DAY" to "3", "NEW_USER_ID" to "222222")
        type.findViewById<Button>(R.id.user_profile_action_bar_back).performClick()
        idle()
        // With the list empty, back writes nothing, not even a node for the user, and still leaves
        // the screen.
        assertFalse(read("usersexercises").exists())
        assertEquals("SingleDayExcerType", next(type).first)
    }

    @Test
    fun firstSignupShowsItsLayout() {
        val signup = start(FirstSignupActivity::class.java)
        val content = signup.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The layout is an empty LinearLayout, so the check is only that it inflated.
        assertTrue(content is LinearLayout && content.childCount == 0)
    }
}
