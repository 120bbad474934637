package calraro.ahma.me.captinriyade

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
        val page = activity.supportFragmentManager.fragments.first { it.isVisible && it.userVisibleHint }
        assertEquals("OnBoardingOneFragment", page.javaClass.simpleName)
        assertEquals(true, page.view!!.findViewById<TextView>(R.id.onBoardingOneText).isShown)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
