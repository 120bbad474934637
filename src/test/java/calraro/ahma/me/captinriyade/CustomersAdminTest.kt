/*
 * Robolectric tests of the admin's customer screens in MainActivity, plus one worker acting for an
 * admin. Tests write records with customer, db and the Excersize and Food toMap forms, then start
 * the activity with a session. They drive the views and read the stored result back with read.
 * Covered flows are the customer list and its search, adding a customer with a gallery or camera
 * photo, a unique six-digit code and a day-by-day programme, and the profile and its delete. They
 * also cover editing one day's exercises and the customer's foods, including entries whose rows
 * are never drawn. Dialogs are answered through ShadowAlertDialog and confirmDialog.
 */
package calraro.ahma.me.captinriyade

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import calraro.ahma.me.captinriyade.adapters.NewUsersListAdapter
import calraro.ahma.me.captinriyade.fragments.AddUserFragment
import calraro.ahma.me.captinriyade.fragments.ExcerTableFragment
import calraro.ahma.me.captinriyade.fragments.ResultsFragment
import calraro.ahma.me.captinriyade.fragments.SingleUserFragment
import calraro.ahma.me.captinriyade.fragments.UpdateExcerTableFragment
import calraro.ahma.me.captinriyade.fragments.UserSingleDayExcersizeFragment
import calraro.ahma.me.captinriyade.fragments.UsersHomeFragment
import calraro.ahma.me.captinriyade.objects.AdminUsersList
import calraro.ahma.me.captinriyade.objects.Excersize
import calraro.ahma.me.captinriyade.objects.Food
import com.google.firebase.database.DataSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CustomersAdminTest {
    @Before
    fun setUp() = clearDb()

    /**
     * createdBy is stored as "<owner>-customer". owner defaults to 111111, the admin that
     * adminMain logs in, so any other owner makes a customer this admin must not see.
     */
    private fun customer(key: String, name: String, code: String, owner: String = "111111") =
        db("users/$key").setValue(mapOf("name" to name, "userType" to "customer", "wieght" to "80",
            "createdBy" to "$owner-customer", "userID" to code))

    /**
     * The admin's userID 111111 is the owner code that the customer, exercise and food records
     * below use.
     */
    private fun adminMain(): MainActivity =
        startWithSession(MainActivity::class.java, "userType" to "admin", "userID" to "111111", "userName" to "Admin", "loggedIn" to true)

    /** What users_root_frame shows now. */
    private fun shown(activity: MainActivity): Fragment = shownIn(activity, R.id.users_root_frame)!!

    /**
     * One entry per bound row: the user name text.
     */
    private fun rows(list: RecyclerView): List<String> = rowTexts(list, R.id.home_list_item_user_name)

    @Test
    fun listShowsOwnCustomersByNameSearchesAndOpensProfile() {
        customer("k1", "Sami", "222222")
        customer("k2", "Adel", "333333")
        // Owned by 999999, so it must not appear in the list.
        customer("k3", "Other", "444444", owner = "999999")
        val activity = adminMain()
        val home = shown(activity) as UsersHomeFragment
        val list = home.view!!.findViewById<RecyclerView>(R.id.homeRecyclerView)
        // The list is sorted by name, so the customer written second comes first; the foreign
        // customer is absent.
        assertEquals(listOf("Adel", "Sami"), rows(list))

        val search = home.view!!.findViewById<SearchView>(R.id.usersHomeSearchField)
        // Submitting the query leaves only the name containing it; clearing the query and closing
        // the search restores both rows.
        search.setQuery("Sam", true)
        idle()
        assertEquals(listOf("Sami"), rows(list))
        search.setQuery("", false)
        search.isIconified = true
        idle()
        assertEquals(listOf("Adel", "Sami"), rows(list))

        // Row 1 is the customer with code 222222 after sorting; the profile receives that code as
        // its userid argument.
        rowViews(list)[1].performClick()
        idle()
        val profile = shown(activity) as SingleUserFragment
        assertEquals("222222", profile.arguments!!.getString("userid"))
        assertEquals("Sami", profile.view!!.findViewById<TextView>(R.id.profile_name).text)
    }

    /**
     * The latest dialog any code showed, cast to the platform AlertDialog so it can be shadowed.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun fillAndAdd(add: AddUserFragment, name: String, weight: String) {
        add.view!!.findViewById<EditText>(R.id.add_user_name_field).setText(name)
        add.view!!.findViewById<EditText>(R.id.add_user_weight_field).setText(weight)
        add.view!!.findViewById<View>(R.id.add_user_btn).performClick()
        idle()
    }

    /** Taps the add button of the list, then "add photo", and picks the dialog's item (0 camera, 1 gallery) answered with data. */
    private fun openAddAndPick(activity: MainActivity, item: Int, data: Intent): AddUserFragment {
        shown(activity).view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()
        val add = shown(activity) as AddUserFragment
        pickPhoto(activity, add.view!!.findViewById(R.id.addUserPicBtn), item, data)
        return add
    }

    /** The picture picked (width, colour) is stored at users/<owner>/<key>.jpg, and pathToImage is its address. */
    private fun assertPhotoStored(user: DataSnapshot, width: Int, colour: Int) {
        // pathToImage holds a URI string; in these tests its path is a local file.
        val file = File(Uri.parse(user.child("pathToImage").value as String).path!!)
        // The file is named after the owner code and the user's database key.
        assertTrue(file.path.endsWith("users/111111/${user.key}.jpg"))
        // Width and the colour of one pixel identify the picked image; height is not compared.
        assertEquals(listOf(width, colour), BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.getPixel(1, 1)) })
    }

    @Test
    fun addWithoutCourseStoresUserAndGalleryPhotoThenShowsCode() {
        val activity = adminMain()
        val add = openAddAndPick(activity, 1, galleryResult(png(40, 20, Color.BLUE)))

        // With either the name or the weight empty, nothing is written under users.
        fillAndAdd(add, "", "80")
        assertFalse(read("users").exists())
        fillAndAdd(add, "Nour", "")
        assertFalse(read("users").exists())

        // With this box checked, the add stores the customer and shows its code, instead of the
        // day dialog the camera test answers.
        add.view!!.findViewById<CheckBox>(R.id.withoucoursecheckbox).isChecked = true
        fillAndAdd(add, "Nour", "80")
        val user = read("users").children.single()
        val code = user.child("userID").value as String
        // Six digits with no leading zero, so 100000 to 999999.
        assertTrue(code.matches(Regex("[1-9][0-9]{5}")))
        // The stored user has more children, such as userID and pathToImage; only the four fixed
        // fields are compared.
        assertEquals(mapOf("name" to "Nour", "userType" to "customer", "wieght" to "80", "createdBy" to "111111-customer"),
            user.value.let { it as Map<*, *> }.filterKeys { it in listOf("name", "userType", "wieght", "createdBy") })
        assertPhotoStored(user, 40, Color.BLUE)
        // One payments record and one usersexercises record, both carrying the new code.
        assertEquals(code, read("payments").children.single().child("userID").value)
        assertEquals(code, read("usersexercises").children.single().child("userID").value)

        // The dialog's message holds the code; confirming it returns to the list, which then shows
        // the new customer.
        assertTrue(shadowOf(dialog()).message.contains(code))
        confirmDialog()
        assertTrue(shown(activity) is UsersHomeFragment)
        assertEquals(listOf("Nour"), rows(shown(activity).view!!.findViewById(R.id.homeRecyclerView)))
    }

    @Test
    fun addedCustomerGetsAnotherCodeWhenTheDrawnOneIsTakenAlsoWhenTheScreenIsRebuiltBeforeTheSaveEnds() {
        // An existing customer already holds code 100000, so a new customer given that code must
        // receive another.
        customer("k1", "Sami", "100000")
        session("userType" to "admin", "userID" to "111111", "userName" to "Admin", "loggedIn" to true)
        // Built by hand, not through startWithSession, so the test keeps the controller and can
        // call recreate.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        idle()
        shown(activity).view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()
        val add = shown(activity) as AddUserFragment
        add.view!!.findViewById<CheckBox>(R.id.withoucoursecheckbox).isChecked = true
        add.view!!.findViewById<EditText>(R.id.add_user_name_field).setText("Nour")
        add.view!!.findViewById<EditText>(R.id.add_user_weight_field).setText("80")
        // The add is tapped and the activity rebuilt in the same block, so the save finishes after
        // the screen that began it is gone.
        withCodesInTurn {
            add.view!!.findViewById<View>(R.id.add_user_btn).performClick()
            screen.recreate() // as on turning the device
        }
        // Exactly two users: the existing one and the new one with 100001. Its programme record
        // carries 100001 too, and no dialog was shown.
        assertEquals(setOf("100000", "100001"), read("users").children.map { it.child("userID").value }.toSet())
        assertEquals("100001", read("usersexercises").children.single().child("userID").value)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    /** Taps row i of the exercise picker; a repetitions text answers the dialog it opens. */
    private fun tapExercise(activity: MainActivity, i: Int, times: String? = null) {
        // With times null, the tap is expected to open no dialog; the camera test uses this to
        // unmark a row it marked before.
        rowViews(shown(activity).view!!.findViewById(R.id.homeRecyclerView))[i].performClick()
        idle()
        if (times != null) {
            (shadowOf(dialog()).view as EditText).setText(times)
            confirmDialog()
        }
    }

    @Test
    fun addWithCameraPhotoAndTwoDaysSavesThePicksByDay() {
        db("exercises/e1").setValue(Excersize("Squat", "d", "m", "111111", "e1", null).toMap())
        db("exercises/e2").setValue(Excersize("Push", "d", "m", "111111", "e2", null).toMap())
        // Owned by 999999, so the picker must leave it out.
        db("exercises/e3").setValue(Excersize("Foreign", "d", "m", "999999", "e3", null).toMap())
        val activity = adminMain()
        val photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A camera answer carries the bitmap itself in the "data" extra, here a 30x20 red image.
        val add = openAddAndPick(activity, 0, Intent().putExtra("data", photo))
        fillAndAdd(add, "Nour", "80")
        // Item 1 of the dialog shown after the add leads here to a table for day 1, then day 2,
        // then the results.
        shadowOf(dialog()).clickOnItem(1)
        confirmDialog()

        val day1 = shown(activity) as ExcerTableFragment
        // Rows keep the order the exercises were written in, not name order: Squat before Push.
        assertEquals(listOf("Squat", "Push"), rows(day1.view!!.findViewById(R.id.homeRecyclerView)))
        // Day 1: Squat with 3 and Push with 2, then a second tap on Push unmarks it. Only Squat
        // remains for day 1 in the results.
        tapExercise(activity, 0, "3")
        tapExercise(activity, 1, "2")
        tapExercise(activity, 1)
        // The table's fabUsers moves on to the next day; after the last day it opens
        // ResultsFragment.
        day1.view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()
        val day2 = shown(activity) as ExcerTableFragment
        tapExercise(activity, 1, "4")
        day2.view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()

        val results = shown(activity) as ResultsFragment
        // Each row joins day label, exercise name and repetitions; one exercise per day is left.
        assertEquals(listOf("اليوم الاول Squat  - 3", "اليوم الثاني Push  - 4"), rowViews(results.view!!.findViewById(R.id.excerHomeRecyclerView)).map { row ->
            listOf(R.id.result_list_item_day, R.id.result_list_item_excer, R.id.result_list_item_times)
                .joinToString(" ") { row.findViewById<TextView>(it).text }
        })
        // fabExcer on the results saves everything and returns to the list.
        results.view!!.findViewById<View>(R.id.fabExcer).performClick()
        idle()
        assertTrue(shown(activity) is UsersHomeFragment)
        val user = read("users").children.single()
        assertPhotoStored(user, 30, Color.RED)
        val saved = read("usersexercises").children.single()
        assertEquals(user.child("userID").value, saved.child("userID").value)
        // Each saved entry has order 1 because it is the only one of its day; the order is read
        // back as a Long.
        assertEquals(setOf(listOf("1", "e1", "Squat", "3", 1L), listOf("2", "e2", "Push", "4", 1L)),
            saved.child("excer").children.map { e -> listOf("excerDay", "excerId", "excerName", "excerTimer", "order").map { e.child(it).value } }.toSet())
    }

    /**
     * Wraps one programme entry under its key, so several can be joined with + into one excer map.
     */
    private fun excer(key: String, day: String, id: String, name: String, times: String, order: Long) =
        mapOf(key to mapOf("excerDay" to day, "excerId" to id, "excerName" to name, "excerTimer" to times, "order" to order))

    /** Customer Sami (222222) with a programme, Other's programme beside it; opens Sami's profile. */
    private fun openProfile(programme: Map<String, Any> =
        excer("x1", "1", "e1", "Squat", "3", 1) + excer("x2", "1", "e2", "Push", "2", 2) + excer("x3", "2", "e3", "Lunge", "4", 1)): MainActivity {
        customer("k1", "Sami", "222222")
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222", "excer" to programme))
        // A programme of another userID; a delete of the customer must leave it.
        db("usersexercises/u2").setValue(mapOf("date" to "01/01/2026", "createdBy" to "111111", "userID" to "444444"))
        val activity = adminMain()
        // Row 0 is the only customer this admin sees.
        rowViews(shown(activity).view!!.findViewById(R.id.homeRecyclerView))[0].performClick()
        idle()
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = shown(activity).view!!.findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsTheCustomerAndDeleteRemovesItsRecords() {
        val activity = openProfile()
        assertEquals("Sami", text(activity, R.id.profile_name))
        assertEquals("رمز المستخدم: 222222", text(activity, R.id.profile_user_id))
        assertEquals("الوزن: 80", text(activity, R.id.profile_userweight))
        assertEquals("التاريخ: 01/02/2026", text(activity, R.id.profile_date))
        // The days list has seven rows.
        assertEquals(7, shown(activity).view!!.findViewById<ListView>(R.id.daysListView).adapter.count)

        shown(activity).view!!.findViewById<View>(R.id.fabDeleteUser).performClick()
        idle()
        confirmDialog()
        assertTrue(shown(activity) is UsersHomeFragment)
        assertFalse(read("users/k1").exists())
        // The customer and its programme u1 are gone; u2 of the other userID remains.
        assertEquals(listOf("u2"), read("usersexercises").children.map { it.key })
    }

    @Test
    fun deleteOnTheProfileOfACustomerDeletedMeanwhileDeletesNothing() {
        customer("k1", "Sami", "222222")
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222"))
        val activity = adminMain()
        db("users/k1").removeValue() // deleted on another device once the list shows
        rowViews(shown(activity).view!!.findViewById(R.id.homeRecyclerView))[0].performClick()
        idle()
        shown(activity).view!!.findViewById<View>(R.id.fabDeleteUser).performClick()
        idle()
        confirmDialog()
        // The delete found no user record, so the profile stays shown and the programme is kept.
        assertTrue(shown(activity) is SingleUserFragment)
        assertTrue(read("usersexercises/u1").exists())
    }

    /**
     * Only the rows the list lays out on the screen, in position order.
     */
    private fun laidOutRows(list: ListView): List<View> {
        laidOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun name(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun playersListInflatesARowForEachPlayer() {
        val context = RuntimeEnvironment.getApplication()
        // Built straight from a two-item list; rows follow that list's order, not name order.
        val list = ListView(context).apply { adapter = NewUsersListAdapter(context, arrayListOf(AdminUsersList("1", "Salem"), AdminUsersList("2", "Ali"))) }
        assertEquals(listOf("Salem", "Ali"), laidOutRows(list).map { name(it, R.id.homelistrowname) })
    }

    @Test
    fun dayProgramIsEditedToExactlyTheMarkedExercises() {
        for ((id, name) in listOf("e1" to "Squat", "e2" to "Push", "e3" to "Lunge", "e4" to "Plank"))
            db("exercises/$id").setValue(Excersize(name, "d", "m", "111111", id, null).toMap())
        val activity = openProfile()
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        idle()
        val day = shown(activity) as UserSingleDayExcersizeFragment
        // Only day 1's entries, in order: Squat then Push.
        assertEquals(listOf("Squat - 3", "Push - 2"), rowViews(day.view!!.findViewById(R.id.excerHomeRecyclerView)).map { row ->
            name(row, R.id.result_list_item_excer) + name(row, R.id.result_list_item_times)
        })

        day.view!!.findViewById<View>(R.id.fabExcer).performClick()
        idle()
        val update = shown(activity) as UpdateExcerTableFragment
        val picker = update.view!!.findViewById<ListView>(R.id.homeListView)
        val rows = laidOutRows(picker)
        // The picker lists every exercise of the admin sorted by name; white text marks the two
        // already on day 1. Lunge belongs to day 2, so it is unmarked here.
        assertEquals(listOf("Lunge", "Plank", "Push", "Squat"), rows.map { name(it, R.id.userName) })
        assertEquals(listOf(false, false, true, true), rows.map { it.findViewById<TextView>(R.id.userName).currentTextColor == Color.WHITE })
        // Row 2 is Push; tapping a marked row unmarks it.
        rows[2].findViewById<View>(R.id.userName).performClick()
        update.view!!.findViewById<SearchView>(R.id.usersHomeSearchField).setQuery("pla", false)
        // The search filters to Plank alone; waitFor allows the filter to finish before the rows
        // are read.
        waitFor { picker.adapter.count == 1 }
        val found = laidOutRows(picker).single()
        assertEquals("Plank", name(found, R.id.userName))
        // Tapping an unmarked row opens the repetitions dialog, answered with 5.
        found.findViewById<View>(R.id.userName).performClick()
        idle()
        (shadowOf(dialog()).view as EditText).setText("5")
        confirmDialog()
        update.view!!.findViewById<View>(R.id.fabUsersr).performClick()
        idle()

        assertTrue(shown(activity) is UsersHomeFragment)
        // Day 1 is now Squat 3 and Plank 5, with Push removed; day 2 keeps Lunge 4.
        assertEquals(setOf(listOf("1", "Squat", "3"), listOf("1", "Plank", "5"), listOf("2", "Lunge", "4")),
            read("usersexercises/u1/excer").children.map { e -> listOf("excerDay", "excerName", "excerTimer").map { e.child(it).value.toString() } }.toSet())
    }

    /** Opens the editor of the first day of the profile shown, which is still reading the list of exercises. */
    private fun openDayEditorLoading(activity: MainActivity) {
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        idle()
        shown(activity).view!!.findViewById<View>(R.id.fabExcer).performClick()
        // Committed without idle, so the editor is shown while its read of the exercises is still
        // pending.
        shown(activity).parentFragmentManager.executePendingTransactions()
        assertTrue(shown(activity) is UpdateExcerTableFragment)
    }

    @Test
    fun dayEditorSavedOrClosedBeforeItsListLoadsKeepsTheDay() {
        val activity = openProfile()
        openDayEditorLoading(activity)
        shown(activity).view!!.findViewById<View>(R.id.fabUsersr).performClick()
        idle()
        assertTrue(shown(activity) is UsersHomeFragment)
        // Saving before the list loaded leaves all three entries as they were, rather than
        // clearing day 1.
        assertEquals(listOf(listOf("1", "Push", "2"), listOf("1", "Squat", "3"), listOf("2", "Lunge", "4")),
            read("usersexercises/u1/excer").children.map { e -> listOf("excerDay", "excerName", "excerTimer").map { e.child(it).value.toString() } }
                .sortedBy { it.joinToString() })

        rowViews(shown(activity).view!!.findViewById(R.id.homeRecyclerView))[0].performClick()
        idle()
        openDayEditorLoading(activity)
        // The second editor is closed while its read is pending; the test passes only if the late
        // answer throws nothing.
        pressBackToClose(activity)
        idle() // the read answers after the editor has left the activity
    }

    /** 15 names sorted as given, [first] first and [last] last: longer than the screen. */
    private fun longList(first: String, last: String) = listOf(first) + (1..13).map { "Item %02d".format(it) } + last

    /** The rows the list draws on the screen, which leave out the last of a long list. */
    private fun drawnRows(list: ListView): List<View> {
        // Fails unless the last item has no drawn row, so the test really covers an entry the user
        // never saw.
        assertTrue(list.lastVisiblePosition < list.adapter.count - 1)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun dayProgramLongerThanTheScreenReplacesTheEntriesWhoseRowsAreNotDrawn() {
        for ((i, name) in longList("Ab Wheel", "Zottman Curl").withIndex())
            db("exercises/e$i").setValue(Excersize(name, "d", "m", "111111", "e$i", null).toMap())
        // Day 1 holds e14, the last name, whose row is not drawn; day 2 holds Item 03.
        val activity = openProfile(excer("x1", "1", "e14", "Zottman Curl", "3", 1) + excer("x2", "2", "e3", "Item 03", "4", 1))
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        idle()
        shown(activity).view!!.findViewById<View>(R.id.fabExcer).performClick()
        idle()
        val rows = drawnRows(shown(activity).view!!.findViewById(R.id.homeListView))
        // Row 0 is the first name, given 10 repetitions.
        rows[0].findViewById<View>(R.id.userName).performClick()
        idle()
        (shadowOf(dialog()).view as EditText).setText("10")
        confirmDialog()
        shown(activity).view!!.findViewById<View>(R.id.fabUsersr).performClick()
        idle()
        // The undrawn day 1 entry is kept beside the new one, and day 2 is untouched.
        assertEquals(listOf(listOf("1", "Ab Wheel", "10"), listOf("1", "Zottman Curl", "3"), listOf("2", "Item 03", "4")),
            read("usersexercises/u1/excer").children.map { e -> listOf("excerDay", "excerName", "excerTimer").map { e.child(it).value.toString() } }
                .sortedBy { it.joinToString() })
    }

    @Test
    fun customerFoodsLongerThanTheScreenReplaceTheEntriesWhoseRowsAreNotDrawn() {
        for ((i, title) in longList("Apple", "Zucchini Salad").withIndex())
            db("foods/f$i").setValue(Food(title, "01/01/2026", "c", "111111", "f$i", null).toMap())
        // The customer's food is the last of the list, f14, whose row is not drawn.
        db("usersfood/p1").setValue(mapOf("foodId" to "f14", "foodName" to "Zucchini Salad", "userID" to "222222", "createdBy" to "111111"))
        val activity = openProfile()
        shown(activity).view!!.findViewById<View>(R.id.addUserFoodBtn).performClick()
        idle()
        val rows = drawnRows(shown(activity).view!!.findViewById(R.id.homeListView))
        // A food row toggles on tap without a dialog.
        rows[0].performClick()
        shown(activity).view!!.findViewById<View>(R.id.fabUsersr).performClick()
        idle()
        // The undrawn f14 is kept and f0 is added.
        assertEquals(listOf(listOf("f0", "Apple"), listOf("f14", "Zucchini Salad")),
            read("usersfood").children.map { f -> listOf(f.child("foodId").value, f.child("foodName").value) }.sortedBy { it[1].toString() })
    }

    @Test
    fun customerFoodsAreSavedAsExactlyTheMarkedOnes() {
        for ((id, title) in listOf("f1" to "Rice", "f2" to "Eggs", "f3" to "Oats"))
            db("foods/$id").setValue(Food(title, "01/01/2026", "c", "111111", id, null).toMap())
        // Owned by 999999, so it is left out of the picker.
        db("foods/f9").setValue(Food("Foreign", "01/01/2026", "c", "999999", "f9", null).toMap())
        db("usersfood/p1").setValue(mapOf("foodId" to "f1", "foodName" to "Rice", "userID" to "222222", "createdBy" to "111111"))
        // Oats as a food of another customer, which every save here must leave alone.
        db("usersfood/p2").setValue(mapOf("foodId" to "f3", "foodName" to "Oats", "userID" to "444444", "createdBy" to "111111"))
        val activity = openProfile()
        // Opens the food editor, checks the name-sorted rows and which ones are marked in white,
        // taps the given rows, saves and expects the list again.
        fun saveToggling(marked: List<Boolean>, vararg taps: Int) {
            shown(activity).view!!.findViewById<View>(R.id.addUserFoodBtn).performClick()
            idle()
            val rows = laidOutRows(shown(activity).view!!.findViewById(R.id.homeListView))
            assertEquals(listOf("Eggs", "Oats", "Rice"), rows.map { name(it, R.id.homelistrowname) })
            assertEquals(marked, rows.map { it.findViewById<TextView>(R.id.homelistrowname).currentTextColor == Color.WHITE })
            for (i in taps) rows[i].performClick()
            shown(activity).view!!.findViewById<View>(R.id.fabUsersr).performClick()
            idle()
            assertTrue(shown(activity) is UsersHomeFragment)
        }
        fun stored() = read("usersfood").children.map { f -> listOf("foodId", "foodName", "userID", "createdBy").map { f.child(it).value } }.toSet()
        // Rice starts marked. Tap 2 unmarks Rice and tap 0 marks Eggs, so the customer keeps only
        // Eggs.
        saveToggling(listOf(false, false, true), 2, 0)
        assertEquals(setOf(listOf("f2", "Eggs", "222222", "111111"), listOf("f3", "Oats", "444444", "111111")), stored())

        rowViews(shown(activity).view!!.findViewById(R.id.homeRecyclerView))[0].performClick()
        idle()
        // Eggs is now marked, and unmarking it leaves the customer no food; the other customer's
        // Oats stays.
        saveToggling(listOf(true, false, false), 0)
        assertEquals(setOf(listOf("f3", "Oats", "444444", "111111")), stored())
    }

    @Test
    fun workerWithCustomerRightWorksOnItsAdminsCustomersExercisesAndFoods() {
        customer("k1", "Sami", "222222")
        customer("k2", "Own", "333333", owner = "555555")
        db("usersexercises/u1").setValue(mapOf("date" to "01/02/2026", "createdBy" to "111111", "userID" to "222222"))
        db("exercises/e1").setValue(Excersize("Squat", "d", "m", "111111", "e1", null).toMap())
        db("exercises/e5").setValue(Excersize("Foreign", "d", "m", "555555", "e5", null).toMap())
        db("foods/f1").setValue(Food("Rice", "01/01/2026", "c", "111111", "f1", null).toMap())
        // A worker whose own code is 555555 acts for admin 111111 and has only the customer right.
        val activity = startWithSession(MainActivity::class.java, "userType" to "worker", "userID" to "555555", "userName" to "Worker",
            "selectedUserAdmin" to "111111", "customer" to true, "excer" to false, "ads" to false, "food" to false, "chat" to false, "loggedIn" to true)
        // Only the admin's customers show; the one created with the worker's own code is left out.
        assertEquals(listOf("Sami"), rows(shown(activity).view!!.findViewById(R.id.homeRecyclerView)))
        shown(activity).view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()
        fillAndAdd(shown(activity) as AddUserFragment, "Nour", "80")
        // Item 0 of the day dialog leads to a table that lists only the admin's Squat, not the
        // worker's e5.
        shadowOf(dialog()).clickOnItem(0)
        confirmDialog()
        assertEquals(listOf("Squat"), rows(shown(activity).view!!.findViewById(R.id.homeRecyclerView)))
        val nour = read("users").children.first { it.child("name").value == "Nour" }
        // The new customer is stored as the admin's, with the worker's code kept in note.
        assertEquals(listOf("111111-customer", "555555"), listOf(nour.child("createdBy").value, nour.child("note").value))
        // With nothing picked, the table's fabUsers leads back to the list, which openSami
        // expects.
        shown(activity).view!!.findViewById<View>(R.id.fabUsers).performClick()
        idle()

        fun openSami() {
            val list = shown(activity).view!!.findViewById<RecyclerView>(R.id.homeRecyclerView)
            assertEquals(listOf("Nour", "Sami"), rows(list))
            rowViews(list)[1].performClick()
            idle()
        }
        openSami()
        shown(activity).view!!.findViewById<View>(R.id.addUserFoodBtn).performClick()
        idle()
        val foods = laidOutRows(shown(activity).view!!.findViewById(R.id.homeListView))
        // Only the admin's food is offered.
        assertEquals(listOf("Rice"), foods.map { name(it, R.id.homelistrowname) })
        foods[0].performClick()
        shown(activity).view!!.findViewById<View>(R.id.fabUsersr).performClick()
        idle()
        // The saved food carries the admin's code in createdBy, not the worker's.
        assertEquals(listOf("f1", "222222", "111111"), read("usersfood").children.single().let { f -> listOf("foodId", "userID", "createdBy").map { f.child(it).value } })

        openSami()
        shadowOf(shown(activity).view!!.findViewById<ListView>(R.id.daysListView)).performItemClick(0)
        idle()
        shown(activity).view!!.findViewById<View>(R.id.fabExcer).performClick()
        idle()
        // The day editor, too, offers only the admin's exercises.
        assertEquals(listOf("Squat"), laidOutRows(shown(activity).view!!.findViewById(R.id.homeListView)).map { name(it, R.id.userName) })
    }
}
