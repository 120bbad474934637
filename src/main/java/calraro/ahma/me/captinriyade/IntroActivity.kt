/*
 * Sends an already signed-in account past onboarding, and otherwise shows three onboarding pages
 * in a swipeable pager. onCreate reads loggedIn and userType from MyPref. A signed-in admin or
 * worker goes to MainActivity, any other type goes to UserMainActivity, and this activity then
 * finishes. ScreenSlidePagerAdapter maps each pager position to one onboarding fragment.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import calraro.ahma.me.captinriyade.onboardingfragments.OnBoardingOneFragment
import calraro.ahma.me.captinriyade.onboardingfragments.OnBoardingThreeFragment
import calraro.ahma.me.captinriyade.onboardingfragments.OnBoardingTwoFragment

class IntroActivity : AppCompatActivity() {


    val NUM_PAGES = 3

    var viewPager: ViewPager? = null

    private var pagerAdapter: ScreenSlidePagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // HomeActivity's logout clears this same file.
        val prefs: SharedPreferences = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)!!
        // loggedIn defaults to false, so a missing or cleared preferences file leads to
        // onboarding.
        val loggedIn = prefs.getBoolean("loggedIn", false)
        val userType = prefs.getString("userType", null)
        if(loggedIn){

            // A null userType, meaning the key is missing, fails both comparisons and opens
            // UserMainActivity.
            if(userType == "admin" || userType == "worker"){
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this, UserMainActivity::class.java)
                startActivity(intent)
            }
            // Finishing removes this screen from the back stack, so Back does not return to
            // onboarding.
            finish()
        }






        viewPager = findViewById(R.id.pager)

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        viewPager!!.adapter = pagerAdapter
    }

    /**
     * A simple pager adapter that represents the onboarding fragments in sequence.
     */
    private class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The count is fixed at three pages, one for each branch of getItem.
         */
        override fun getCount(): Int = 3
        /**
         * Position 0 gives the first page and position 1 the second; any other position, in
         * practice 2, gives the third.
         */
        override fun getItem(postion: Int): Fragment{
            if(postion == 0){
                return OnBoardingOneFragment()

            }else if(postion == 1){
                return OnBoardingTwoFragment()
            }else{
                return OnBoardingThreeFragment()
            }

        }
    }


}
