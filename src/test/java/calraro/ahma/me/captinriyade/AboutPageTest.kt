/*
 * Checks the last pager page of both main screens. For an admin, the text link and the social
 * button each start one view intent, and logout clears the stored session and restarts at login in
 * a new task. For a customer, the logout button is hidden. Each test clears the database and
 * starts the providers first.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    @Before
    fun setUp() {
        clearDb()
        startProviders()
    }

    /** The about page, the last of the pager, as the user reaches it. */
    private fun aboutPage(activity: FragmentActivity): View {
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // The about page is the last item, so the index is count - 1; with 5 pages that is index
        // 4.
        pager.currentItem = pager.adapter!!.count - 1
        idle()
        // view!! throws unless getItem hands back a fragment whose view already exists, so the
        // test relies on the page being the one shown.
        return (pager.adapter as FragmentPagerAdapter).getItem(pager.currentItem).view!!
    }

    /**
     * Pops the next started intent, so each call checks the next launch in order. The intent must
     * be a view intent, and its data string is returned.
     */
    private fun nextUrl(activity: FragmentActivity) = shadowOf(activity).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    @Test
    fun adminsAboutPageLinksAndLogsOut() {
        val activity = startWithSession(MainActivity::class.java, "userType" to "admin", "userName" to "Admin", "userID" to "111111", "loggedIn" to true)
        val page = aboutPage(activity)
        val about = page.findViewById<TextView>(R.id.aboutText)
        assertTrue(about.text.contains("انت تستخدم النسخة 1.0.1003"))
        (about.text as Spanned).getSpans(0, about.text.length, ClickableSpan::class.java).single().onClick(about)
        assertEquals("http://coach-platform.example", nextUrl(activity))
        page.findViewById<Button>(R.id.callFB).performClick()
        assertEquals("https://social.example/coachpage", nextUrl(activity))
        page.findViewById<Button>(R.id.logoutBtn).performClick()
        idle()
        assertTrue(pref().all.isEmpty())
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The two flags together mean login starts a fresh task with the old screens cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun customersAboutPageHasNoLogout() {
        val activity = startWithSession(UserMainActivity::class.java,
            "userType" to "customer", "userName" to "Sara", "userID" to "222222", "selectedUserAdmin" to "369208", "loggedIn" to true)
        assertEquals(View.GONE, aboutPage(activity).findViewById<Button>(R.id.logoutBtn).visibility)
    }
}
