/*
 * Exercises the admin's workers page in MainActivity. Each test empties the database, starts
 * Picasso's provider and stores worker records directly. It then opens MainActivity with an admin
 * session for 111111 and moves the pager to the workers page. The current screen is found in
 * workers_root_frame through the pages' child fragment managers, and helpers read row names and
 * the five right checkboxes from whatever screen is shown. The tests cover listing only this
 * admin's workers, searching, opening a worker, adding one with a six-digit code, drawing again on
 * a taken code, saving after the form is left, rejecting an empty name and deleting.
 */
package calraro.ahma.me.captinriyade

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import calraro.ahma.me.captinriyade.fragments.AddWorkerFragment
import calraro.ahma.me.captinriyade.fragments.SingleWorkerFragment
import calraro.ahma.me.captinriyade.fragments.WorkersHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    /**
     * Writes a worker under a new push key and returns that key. The default admin 111111 matches
     * the session's userID, so these records appear in that admin's list. Each record has
     * customers and ads set and the other three rights unset.
     */
    private fun worker(name: String, code: String, admin: String = "111111") = db("users").push().apply {
        setValue(mapOf("name" to name, "userType" to "worker", "createdBy" to "$admin-worker", "userID" to code,
            "customers" to true, "ads" to true, "chat" to false, "excer" to false, "food" to false))
    }.key!!

    /** The admin's MainActivity on its workers page. */
    private fun openWorkersTab() {
        activity = startWithSession(MainActivity::class.java, "userType" to "admin", "userName" to "Admin", "userID" to "111111", "loggedIn" to true)
        // Page 5 holds the workers screens; idle runs the fragment changes and database answers
        // that the page posts.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 5
        idle()
    }

    private fun shown(): Fragment = shownIn(activity, R.id.workers_root_frame)!!

    private fun <T : View> view(id: Int): T = shown().view!!.findViewById(id)

    private fun names() = rowTexts(view(R.id.workersRecyclerView), R.id.home_list_item_user_name)

    /**
     * The checkbox order is customer, ads, chat, excer, food, so a record from worker() reads as
     * [true, true, false, false, false].
     */
    private fun rights() = listOf(R.id.customer, R.id.ads, R.id.chat, R.id.excer, R.id.food).map { view<CheckBox>(it).isChecked }

    private fun tapRow(i: Int) {
        rowViews(view(R.id.workersRecyclerView))[i].performClick()
        idle()
    }

    @Test
    fun listShowsTheAdminsWorkersSearchesAndOpensOne() {
        // Zaid belongs to admin 222222, so only Ali and Omar are listed, in the order they were
        // written.
        worker("Ali", "482913"); worker("Omar", "573024"); worker("Zaid", "684135", admin = "222222")
        openWorkersTab()
        assertEquals(listOf("Ali", "Omar"), names())
        val search = view<SearchView>(R.id.workersHomeSearchField)
        search.setQuery("Om", true)
        idle()
        assertEquals(listOf("Omar"), names())
        search.setQuery("", false)
        search.isIconified = true // the search's close button with the field empty
        idle()
        assertEquals(listOf("Ali", "Omar"), names())
        // Row 1 is Omar, so the opened worker must show his code 573024.
        tapRow(1)
        assertTrue(shown() is SingleWorkerFragment)
        assertEquals("رمز المستخدم: 573024", view<TextView>(R.id.worker_id).text.toString())
    }

    @Test
    fun addedWorkerIsSavedWithItsRightsAndShownWithItsCode() {
        openWorkersTab()
        view<View>(R.id.fabWorkers).performClick()
        idle()
        assertTrue(shown() is AddWorkerFragment)
        view<EditText>(R.id.add_worker_name_field).setText("Huda")
        view<CheckBox>(R.id.customer).isChecked = true
        view<CheckBox>(R.id.food).isChecked = true
        view<Button>(R.id.add_worker_btn).performClick()
        idle()
        val saved = read("users").children.single()
        assertEquals(mapOf("name" to "Huda", "userType" to "worker", "createdBy" to "111111-worker",
            "customers" to true, "ads" to false, "chat" to false, "excer" to false, "food" to true),
            (saved.value as Map<*, *>) - "userID")
        val code = saved.child("userID").value as String
        assertTrue(code.matches(Regex("[1-9][0-9]{5}")))
        assertEquals("رمز المستخدم: $code", latestDialogMessage())
        confirmDialog()
        assertTrue(shown() is WorkersHomeFragment)
        assertEquals(listOf("Huda"), names())
    }

    @Test
    fun addedWorkerGetsAnotherCodeWhenTheDrawnOneIsTaken() {
        worker("Ali", "100000")
        openWorkersTab()
        view<View>(R.id.fabWorkers).performClick()
        idle()
        view<EditText>(R.id.add_worker_name_field).setText("Huda")
        // Codes are drawn in turn from 100000. Ali already holds 100000, so the form must draw
        // again and save Huda with 100001 as the second record.
        withCodesInTurn { view<Button>(R.id.add_worker_btn).performClick() }
        assertEquals(listOf("100000", "100001"), read("users").children.map { it.child("userID").value })
        assertEquals("رمز المستخدم: 100001", latestDialogMessage())
    }

    @Test
    fun workerIsSavedWhenTheFormIsLeftBeforeTheSaveEnds() {
        openWorkersTab()
        view<View>(R.id.fabWorkers).performClick()
        idle()
        view<EditText>(R.id.add_worker_name_field).setText("Huda")
        view<Button>(R.id.add_worker_btn).performClick()
        // Back is pressed before idle, so the form is gone when the save's answer arrives. The
        // record must still be written, with no code dialog and Huda listed.
        activity.onBackPressed()
        idle()
        assertEquals("Huda", read("users").children.single().child("name").value)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Huda"), names())
    }

    @Test
    fun emptyWorkerNameSavesNothing() {
        openWorkersTab()
        view<View>(R.id.fabWorkers).performClick()
        idle()
        view<Button>(R.id.add_worker_btn).performClick()
        idle()
        assertFalse(read("users").exists())
        assertTrue(shown() is AddWorkerFragment)
    }

    @Test
    fun workerLackingRightsShowsThemUnsetAndOneDeletedMeanwhileIsNotDeletedAgain() {
        // Ali's record holds only the customers right; Omar's is deleted elsewhere once the list shows.
        db("users").push().setValue(mapOf("name" to "Ali", "userType" to "worker", "createdBy" to "111111-worker", "userID" to "482913", "customers" to true))
        val omar = worker("Omar", "573024")
        openWorkersTab()
        tapRow(0)
        // Ali's record has no ads, chat, excer or food fields, and each of those boxes reads as
        // unchecked.
        assertEquals(listOf(true, false, false, false, false), rights())
        activity.onBackPressed()
        idle()
        db("users/$omar").removeValue()
        tapRow(1)
        view<View>(R.id.fabDeleteWorker).performClick()
        confirmDialog()
        // Deleting Omar, whose record is already gone, leaves the single-worker screen shown
        // instead of returning to the list.
        assertTrue(shown() is SingleWorkerFragment)
    }

    @Test
    fun workerShowsItsRightsAndDeleteReturnsToTheListWithoutThem() {
        val key = worker("Ali", "482913"); worker("Omar", "573024")
        openWorkersTab()
        tapRow(0)
        assertEquals("الاسم: Ali", view<TextView>(R.id.worker_name).text.toString())
        assertEquals("رمز المستخدم: 482913", view<TextView>(R.id.worker_id).text.toString())
        assertEquals(listOf(true, true, false, false, false), rights())
        view<View>(R.id.fabDeleteWorker).performClick()
        confirmDialog()
        // The deleted key is gone from users, and the list that is shown again holds only Omar.
        assertFalse(read("users/$key").exists())
        assertTrue(shown() is WorkersHomeFragment)
        assertEquals(listOf("Omar"), names())
    }
}
