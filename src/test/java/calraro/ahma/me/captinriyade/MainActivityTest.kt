package calraro.ahma.me.captinriyade

import android.widget.EditText
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val activity = startWithSession(MainActivity::class.java, "userType" to "admin", "userName" to "Admin", "userID" to "111111", "loggedIn" to true)
        assertEquals(listOf(
            "AdminUsersRootFragment" to R.id.ll1, "AdminExcerRootFragment" to R.id.ll2,
            "AdminAdsRootFragment" to R.id.ll3, "AdminFoodsRootFragment" to R.id.ll4,
            "AdminChatRootFragment" to R.id.ll5, "AdminWorkersRootFragment" to R.id.ll6,
            "NoneUserAboutFragment" to R.id.ll7), pages(activity))
    }

    @Test
    fun newWorkerLogsInWithTheCodeAndGetsOnePagePerRight() {
        // users/<key> as AddWorkerFragment writes it
        db("users").push().setValue(mapOf("name" to "Ali", "userType" to "worker", "createdBy" to "111111-worker",
            "userID" to "482913", "customers" to true, "ads" to false, "chat" to true, "excer" to false, "food" to true))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.userIDInput).setText("482913")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        idle()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("worker", pref().getString("userType", null))
        assertEquals("111111", pref().getString("selectedUserAdmin", null))
        assertEquals(listOf(true, false, false, true, true),
            listOf("customer", "excer", "ads", "food", "chat").map { pref().getBoolean(it, false) })
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        assertEquals(listOf("AdminUsersRootFragment" to R.id.ll1, "AdminFoodsRootFragment" to R.id.ll4,
            "AdminChatRootFragment" to R.id.ll5), pages(main))
    }

    @Test
    fun customerGetsFivePagesAndSubscribesToTheAdminsAds() {
        val activity = startWithSession(UserMainActivity::class.java, "userType" to "customer", "userName" to "Sara", "userID" to "222222",
            "selectedUserAdmin" to "369208", "loggedIn" to true)
        assertEquals(listOf(
            "AdminUsersRootFragment" to R.id.ll2, "AdminAdsRootFragment" to R.id.ll3,
            "AdminFoodsRootFragment" to R.id.ll4, "AdminChatRootFragment" to R.id.ll5,
            "NoneUserAboutFragment" to R.id.ll7), pages(activity))
        assertTrue("ads-369208" in FirebaseMessaging.getInstance().topics)
    }
}
