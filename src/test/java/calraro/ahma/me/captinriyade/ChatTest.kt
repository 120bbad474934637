/*
 * Tests the chat page of both main screens over a cleared database, with the admin user 111111
 * stored first. Conversations live under chat/<owner>/<otherId>-<otherName>, and their last
 * message under latest-messages/<owner>/<other>. The tests write users and messages there, open
 * the chat tab, tap rows and send through the log's field. They then check the rows shown, the
 * stored messages and the opened ChatLogFragment's toUserId.
 */
package calraro.ahma.me.captinriyade

import android.content.res.Resources
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import calraro.ahma.me.captinriyade.fragments.ChatLogFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
        // Every test has this admin row, the owner of the conversations and customers below.
        user("Admin", "111111", null, null)
    }

    @Test
    fun threadsListShowsEachConversationAndOpensIt() {
        // createdBy joins the admin id and the role, as in 111111-customer; in this test only this
        // user has a photo.
        user("Sara", "222222", "customer", "111111-customer", pictureFile(4, 4))
        user("Omar", "333333", "customer", "111111-customer")
        db("chat/111111/222222-Sara").push().setValue(message("m1", "مرحبا", "222222"))
        // Pushed after m1 in the same conversation, so its text is the one the row must show.
        db("chat/111111/222222-Sara").push().setValue(message("m3", "أراك غدا", "222222"))
        db("chat/111111/333333-Omar").push().setValue(message("m2", "كيف حالك", "111111"))
        idle()

        val activity = admin()
        val list = chatPage(activity).view!!.findViewById<RecyclerView>(R.id.chatHomeRecyclerView)
        // Rows are keyed by the shown name, since row order is not checked.
        val rows = rowViews(list).associateBy { it.findViewById<TextView>(R.id.username_textview_latest_message).text.toString() }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("أراك غدا", rows["Sara"]!!.findViewById<TextView>(R.id.message_textview_latest_message).text.toString())
        assertEquals("كيف حالك", rows["Omar"]!!.findViewById<TextView>(R.id.message_textview_latest_message).text.toString())
        // The photo loads after the rows appear, so the test waits for the image.
        waitFor { rows["Sara"]!!.findViewById<ImageView>(R.id.imageview_latest_message).drawable != null }

        val log = opened(activity, rows["Sara"]!!)
        // The log is opened for the row's user, whose id matches the id part of the conversation
        // key.
        assertEquals("222222", log.toUserId)
        assertEquals("Sara", log.view!!.findViewById<TextView>(R.id.chatnameusername).text.toString())
    }

    @Test
    fun newChatListsTheAdminsCustomersWithSearch() {
        user("Sara", "222222", "customer", "111111-customer")
        user("Omar", "333333", "customer", "111111-customer")
        user("Ali", "444444", "worker", "111111-worker")
        user("Zed", "555555", "customer", "999999-customer")

        val activity = admin()
        val page = newChat(activity)
        val list = page.view!!.findViewById<RecyclerView>(R.id.newChatRecyclerView)
        // Only users created as 111111-customer are listed; the worker and the other admin's
        // customer are left out.
        assertEquals(listOf("Sara", "Omar"), names(list))

        val search = page.view!!.findViewById<SearchView>(R.id.newChatusersHomeSearchField)
        // A submitted query keeps the names containing it; here "Om" keeps one name.
        search.setQuery("Om", true)
        idle()
        assertEquals(listOf("Omar"), names(list))
        search.setQuery("", false)
        // The close button is found by the platform's own id; tapping it restores the full list.
        search.findViewById<View>(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick()
        idle()
        assertEquals(listOf("Sara", "Omar"), names(list))

        // Row 1 is the second customer, and its id and name go to the log.
        val log = opened(activity, rowViews(list)[1])
        assertEquals("333333", log.toUserId)
        assertEquals("Omar", log.view!!.findViewById<TextView>(R.id.chatnameusername).text.toString())
    }

    @Test
    fun workerListsItsAdminsCustomersAndCustomerTheAdminThenWorkers() {
        user("Sara", "222222", "customer", "111111-customer")
        user("Ali", "444444", "worker", "111111-worker")
        user("Zed", "555555", "worker", "999999-worker")

        val worker = startWithSession(MainActivity::class.java,
            "userType" to "worker", "userID" to "444444", "userName" to "Ali", "selectedUserAdmin" to "111111", "chat" to true, "loggedIn" to true)
        // The worker's chat is tab 0, and its list holds its admin's customers only, not other
        // admins' workers.
        assertEquals(listOf("Sara"), names(newChat(chatTab(worker, 0)).view!!.findViewById(R.id.newChatRecyclerView)))

        // A customer's list starts with a fixed entry for the admin, followed by the admin's
        // workers.
        assertEquals(listOf("الادارة", "Ali"), names(newChat(customer()).view!!.findViewById(R.id.newChatRecyclerView)))
    }

    @Test
    fun adminAndCustomerWriteToEachOther() {
        user("Sara", "222222", "customer", "111111-customer")

        // The customer starts the conversation from the new chat list: the admin is "الادارة".
        val sara = customer()
        val list = newChat(sara).view!!.findViewById<RecyclerView>(R.id.newChatRecyclerView)
        val saraLog = opened(sara, rowViews(list)[0])
        send(saraLog, "سلام")
        // The customer's copy sits under the customer's id, keyed by the admin's id and the fixed
        // admin label.
        val sent = read("chat/222222/111111-الادارة").children.single()
        // Besides date, the stored fields are: id is the pushed key, sender is the customer,
        // is_read is false, and type is text.
        assertEquals(mapOf("id" to sent.key, "message" to "سلام", "sender" to "222222", "is_read" to false, "type" to "text"),
            (sent.value as Map<*, *>).filterKeys { it != "date" })
        assertNotNull(sent.child("date").value)
        // The same message is copied under the admin's own conversation node, and latest-messages
        // is set for both sides.
        assertEquals("سلام", read("chat/111111/222222-Sara").children.single().child("message").value)
        assertEquals("سلام", read("latest-messages/111111/222222/message").value)
        assertEquals("سلام", read("latest-messages/222222/111111/message").value)

        // The admin opens it from the conversations list and answers.
        val adminActivity = admin()
        val threads = chatPage(adminActivity).view!!.findViewById<RecyclerView>(R.id.chatHomeRecyclerView)
        val adminLog = opened(adminActivity, rowViews(threads)[0])
        // In the admin's log, the customer's message is a received, "to:", row.
        assertEquals(listOf("to:سلام"), rows(adminLog))
        send(adminLog, "أهلا")
        assertEquals(listOf("to:سلام", "from:أهلا"), rows(adminLog))
        // Sending clears the field.
        assertEquals("", adminLog.view!!.findViewById<EditText>(R.id.edittext_chat_log).text.toString())

        // The customer's open conversation shows the answer as it arrives.
        assertEquals(listOf("from:سلام", "to:أهلا"), rows(saraLog))
    }

    @Test
    fun conversationLeftTakesNoMoreMessages() {
        user("Sara", "222222", "customer", "111111-customer")
        val activity = admin()
        val log = opened(activity, rowViews(newChat(activity).view!!.findViewById(R.id.newChatRecyclerView))[0])
        send(log, "سلام")
        // Leaving the log with Back must stop its listener: a message pushed later to the same
        // conversation leaves it at one row.
        activity.onBackPressed()
        idle()
        db("chat/111111/222222-Sara").push().setValue(message("m2", "أهلا", "222222"))
        idle()
        assertEquals(1, log.adapter.itemCount)
    }

    @Test
    fun nothingFoundLeavesTheListsShowing() {
        user("Sara", "222222", "customer", "111111-customer")
        val activity = admin()
        val home = chatPage(activity).view!!
        // With no conversations the progress bar is still hidden and the list is empty.
        assertEquals(View.GONE, home.findViewById<View>(R.id.progressBarChatHome).visibility)
        assertEquals(0, home.findViewById<RecyclerView>(R.id.chatHomeRecyclerView).adapter!!.itemCount)

        val page = newChat(activity)
        page.view!!.findViewById<SearchView>(R.id.newChatusersHomeSearchField).setQuery("Omar", true)
        idle()
        // A query matching nobody leaves the full list instead of an empty one.
        assertEquals(listOf("Sara"), names(page.view!!.findViewById(R.id.newChatRecyclerView)))
    }

    private fun user(name: String, id: String, type: String?, createdBy: String?, photo: String? = null) {
        db("users").push().setValue(mapOf("name" to name, "userID" to id, "userType" to type, "createdBy" to createdBy, "pathToImage" to photo))
        // idle() after each write, so the stored user is in place before the next step.
        idle()
    }

    /**
     * The date is a fixed string here; messages sent through the screen get their own date.
     */
    private fun message(id: String, text: String, sender: String) =
        mapOf("id" to id, "message" to text, "sender" to sender, "is_read" to false, "date" to "01/01/2024, 9:00", "type" to "text")

    /**
     * The chat page is tab 4 for an admin and tab 3 for a customer.
     */
    private fun admin() = chatTab(startWithSession(MainActivity::class.java,
        "userType" to "admin", "userID" to "111111", "userName" to "Admin", "loggedIn" to true), 4)

    private fun customer() = chatTab(startWithSession(UserMainActivity::class.java,
        "userType" to "customer", "userID" to "222222", "userName" to "Sara", "selectedUserAdmin" to "111111", "loggedIn" to true), 3)

    private fun newChat(activity: FragmentActivity): Fragment {
        // The add button opens the new chat list in the same frame, so chatPage then returns that
        // list.
        chatPage(activity).view!!.findViewById<View>(R.id.fabChat).performClick()
        idle()
        return chatPage(activity)
    }

    private fun names(list: RecyclerView) = rowTexts(list, R.id.home_list_item_user_name)

    private fun send(log: ChatLogFragment, text: String) {
        log.view!!.findViewById<EditText>(R.id.edittext_chat_log).setText(text)
        log.view!!.findViewById<View>(R.id.send_button_chat_log).performClick()
        idle()
    }

    /** The conversation's rows: "from:" for sent messages, "to:" for received ones. */
    private fun rows(log: ChatLogFragment): List<String> {
        // A row with the sent text view is the viewer's own message, "from:"; any other row must
        // have the received view.
        return rowViews(log.view!!.findViewById(R.id.recyclerview_chat_log)).map { row ->
            row.findViewById<TextView>(R.id.textview_from_row)?.let { sent -> "from:" + sent.text }
                ?: "to:" + row.findViewById<TextView>(R.id.textview_to_row).text
        }
    }

    private fun chatTab(activity: FragmentActivity, tab: Int): FragmentActivity {
        // select() followed by idle(), so the tab's page is shown before chatPage looks for it.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        idle()
        return activity
    }

    /**
     * The fragment shown in the chat frame; it changes as rows and the add button are tapped.
     */
    private fun chatPage(activity: FragmentActivity): Fragment =
        shownIn(activity, R.id.chat_root_frame)!!

    /** Taps the row and gives the conversation it opens. */
    private fun opened(activity: FragmentActivity, row: View): ChatLogFragment {
        // The tap replaces the chat frame's content, so the same lookup now gives the log.
        row.performClick()
        idle()
        return chatPage(activity) as ChatLogFragment
    }
}
