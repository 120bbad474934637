/*
 * Checks where IntroActivity leads. With no stored session it shows a three-page onboarding pager
 * whose last page opens login or sign-up; with a stored session it forwards straight to the main
 * activity for the stored user type. The next started activity is read from the activity's
 * Robolectric shadow.
 */
package calraro.ahma.me.captinriyade

import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @Test
    fun launcherWithNothingStoredShowsTheFirstOnboardingPage() {
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        idle()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // Both visibility flags are required because the pager also creates the neighbouring page,
        // which is attached but not the one the user sees.
        val page = activity.supportFragmentManager.fragments.first { it.isVisible && it.userVisibleHint }
        assertEquals("OnBoardingOneFragment", page.javaClass.simpleName)
        assertEquals(true, page.view!!.findViewById<TextView>(R.id.onBoardingOneText).isShown)
        // With nothing stored, no other activity may be started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun lastPageLeadsToLoginAndToSignUp() {
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Index 2 is the last of the three pages.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 2
        idle()
        val page = activity.supportFragmentManager.fragments.first { it.javaClass.simpleName == "OnBoardingThreeFragment" }
        page.view!!.findViewById<Button>(R.id.onBoardingLoginBtn).performClick()
        // Reading nextStartedActivity removes that intent from the queue, so the next check sees
        // the sign-up intent.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        page.view!!.findViewById<Button>(R.id.onBoardingSignUpBtn).performClick()
        assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedSessionOpensTheMainScreenOfItsType() {
        var activity = startWithSession(IntroActivity::class.java, "userType" to "worker", "loggedIn" to true)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A customer session without loggedIn is still expected to forward, to UserMainActivity.
        activity = startWithSession(IntroActivity::class.java, "userType" to "customer")
        assertEquals(UserMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
