/*
 * Checks the pagers of the main screens: which page fragments and tab views each session type
 * gets, how a worker logs out, the customer's ads topic subscription, and how back interacts with
 * screens opened inside pages. pages walks every pager index and pairs each page's fragment class
 * with its tab's custom view id. Workers are stored with storeWorker and logged in with their
 * code, while admins and customers start with a stored session.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    /** Each page's fragment class and the id of the tab view that its tab shows. */
    private fun pages(activity: FragmentActivity): List<Pair<String, Int>> {
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(pager.adapter!!.count, tabs.tabCount)
        return (0 until tabs.tabCount).map {
            pager.currentItem = it
            idle()
            val page = (pager.adapter as FragmentPagerAdapter).getItem(it)
            assertTrue(page.isVisible)
            page.javaClass.simpleName to tabs.getTabAt(it)!!.customView!!.id
        }
    }

    @Test
    fun adminGetsSevenPagesWithTheWorkersPageSixth() {
        // An admin gets seven pages on tab views ll1 to ll7 in this fixed order.
        val activity = startWithSession(MainActivity::class.java, "userType" to "admin", "userName" to "Admin", "userID" to "111111", "loggedIn" to true)
        assertEquals(listOf(
            "AdminUsersRootFragment" to R.id.ll1, "AdminExcerRootFragment" to R.id.ll2,
            "AdminAdsRootFragment" to R.id.ll3, "AdminFoodsRootFragment" to R.id.ll4,
            "AdminChatRootFragment" to R.id.ll5, "AdminWorkersRootFragment" to R.id.ll6,
            "NoneUserAboutFragment" to R.id.ll7), pages(activity))
    }

    @Test
    fun newWorkerLogsInWithTheCodeAndGetsOnePagePerRightThenTheAboutPage() {
        // This worker is granted customers, chat and food for admin 111111.
        storeWorker("482913", "111111", "customers", "chat", "food")
        val main = loggedIn("482913")
        assertTrue(main is MainActivity)
        assertEquals("worker", pref().getString("userType", null))
        assertEquals("111111", pref().getString("selectedUserAdmin", null))
        // The right passed as customers is read back as the customer key; excer and ads stay false
        // because they were not granted.
        assertEquals(listOf(true, false, false, true, true),
            listOf("customer", "excer", "ads", "food", "chat").map { pref().getBoolean(it, false) })
        // Tab view ids stay fixed per page, so the worker's tabs skip ll2, ll3 and ll6 while
        // keeping the ids of the pages it has.
        assertEquals(listOf("AdminUsersRootFragment" to R.id.ll1, "AdminFoodsRootFragment" to R.id.ll4,
            "AdminChatRootFragment" to R.id.ll5, "NoneUserAboutFragment" to R.id.ll7), pages(main as FragmentActivity))
    }

    @Test
    fun workerLogsOutFromTheAboutPageAfterItsRightsPages() {
        storeWorker("482913", "111111", "customers", "excer", "ads", "food", "chat")
        storeWorker("573024", "111111", "ads", "food")
        // Five rights plus the about page give 6 pages, two rights give 3.
        for ((code, count) in listOf("482913" to 6, "573024" to 3)) {
            val main = loggedIn(code) as FragmentActivity
            val pages = pages(main)
            assertEquals(count, pages.size)
            assertEquals("NoneUserAboutFragment" to R.id.ll7, pages.last())
            val pager = main.findViewById<ViewPager>(R.id.pager)
            // The about page is last, at count - 1, and its title is compared verbatim.
            assertEquals("حول", pager.adapter!!.getPageTitle(count - 1))
            (pager.adapter as FragmentPagerAdapter).getItem(count - 1).view!!.findViewById<Button>(R.id.logoutBtn).performClick()
            idle()
            // Logout clears every preference and opens LoginActivity with exactly NEW_TASK and
            // CLEAR_TASK set.
            assertTrue(pref().all.isEmpty())
            val next = shadowOf(main).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        }
    }

    @Test
    fun customerGetsFivePagesAndSubscribesToTheAdminsAds() {
        val activity = startWithSession(UserMainActivity::class.java, "userType" to "customer", "userName" to "Sara", "userID" to "222222",
            "selectedUserAdmin" to "369208", "loggedIn" to true)
        // A customer gets no ll1 or ll6 tab, and its users page sits on ll2.
        assertEquals(listOf(
            "AdminUsersRootFragment" to R.id.ll2, "AdminAdsRootFragment" to R.id.ll3,
            "AdminFoodsRootFragment" to R.id.ll4, "AdminChatRootFragment" to R.id.ll5,
            "NoneUserAboutFragment" to R.id.ll7), pages(activity))
        // The customer subscribes to the topic "ads-" plus its selectedUserAdmin.
        assertTrue("ads-369208" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun backClosesTheScreenOpenedOnTheShownPageOnlyAlsoWhenThePagerDroppedAnother() {
        // One ad of admin 369208 and one food assigned to this customer, so both lists have a row
        // 0 to open.
        db("ads/k1").setValue(mapOf("adID" to "k1", "adTitle" to "Sale", "userID" to "369208"))
        db("usersfood/u1").setValue(mapOf("foodId" to "f1", "foodName" to "Oats", "userID" to "222222"))
        // The customer's pager keeps one page on each side of the shown one: two pages away a page's view is dropped.
        for ((page, opener) in listOf(1 to R.id.adsHomeRecyclerVieww, 2 to R.id.foodHomeRecyclerView, 3 to R.id.fabChat)) {
            val activity = startWithSession(UserMainActivity::class.java, "userType" to "customer", "userName" to "Sara", "userID" to "222222",
                "selectedUserAdmin" to "369208", "loggedIn" to true)
            val pager = laidOut(activity.findViewById<ViewPager>(R.id.pager))
            pager.setCurrentItem(page, false)
            idle()
            fun open() = activity.findViewById<View>(opener).let { (if (it is RecyclerView) rowViews(it)[0] else it).performClick() }.also { idle() }
            open()
            // The first back closes only the opened screen, so the activity must keep running.
            activity.onBackPressed()
            idle()
            assertFalse(activity.isFinishing)
            open()
            // (page + 2) % 5 moves two pages away, e.g. 1 to 3, 2 to 4 and 3 to 0, so the page
            // with the open screen loses its view. Back then has nothing to close on the shown
            // page and must finish the activity.
            pager.setCurrentItem((page + 2) % 5, false)
            idle()
            activity.onBackPressed()
            idle()
            assertTrue(activity.isFinishing)
        }
    }
}
