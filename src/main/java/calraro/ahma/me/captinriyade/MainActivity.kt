/*
 * Builds the main tabbed screen from the user data saved in the "MyPref" shared preferences.
 * onCreate reads userType, and setupViewPager then fills a pager adapter. For "admin" it adds
 * seven fixed pages; otherwise it adds one page per preference flag that is set, plus a final
 * about page. The TabLayout is linked to the pager, which creates one tab per page in adapter
 * order. onCreate then gives each tab a custom view from one inflated custom_tab layout. Pages and
 * tab views follow the same flag checks, so both blocks must change together.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import calraro.ahma.me.captinriyade.fragments.AddAdFragment
import calraro.ahma.me.captinriyade.fragments.AdminAdsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminChatRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminExcerRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminFoodsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminUsersRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminWorkersRootFragment
import calraro.ahma.me.captinriyade.fragments.AdsHomeFragment
import calraro.ahma.me.captinriyade.fragments.ExcerHomeFragment
import calraro.ahma.me.captinriyade.fragments.FoodHomeFragment
import calraro.ahma.me.captinriyade.fragments.NoneUserAboutFragment
import calraro.ahma.me.captinriyade.fragments.SingleAdFragment
import calraro.ahma.me.captinriyade.fragments.UsersHomeFragment

/**
 * Acts as the interaction listener for six fragment types; the single empty onFragmentInteraction
 * below answers all of them.
 */
class MainActivity : FragmentActivity(), UsersHomeFragment.OnFragmentInteractionListener
    , ExcerHomeFragment.OnFragmentInteractionListener
    , AdsHomeFragment.OnFragmentInteractionListener
    , FoodHomeFragment.OnFragmentInteractionListener
    , AddAdFragment.OnFragmentInteractionListener
    , SingleAdFragment.OnFragmentInteractionListener {
    // Opened in onCreate before setupViewPager runs; setupViewPager dereferences it with !!, so it
    // must not be called earlier.
    var pref: SharedPreferences? = null
    // Null when no user type was saved, and null takes the non-admin path in both onCreate and
    // setupViewPager.
    var userType: String? = null
    var tabLayout: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            // Clearing the translucent flag and requesting system bar backgrounds let the window
            // paint the status bar in colorPrimary.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        }

        // Same preference file that MyApplication reads at startup.
        pref = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        userType = pref!!.getString("userType", null)
        val userName = pref!!.getString("userName", null)
        val userId = pref!!.getString("userID", null)

        // The adapter is filled before setupWithViewPager because that call builds the tabs from
        // the adapter's pages and titles, so tab i matches page i.
        val viewPager = findViewById<View>(R.id.pager) as ViewPager
        setupViewPager(viewPager)

        tabLayout = findViewById<View>(R.id.tabLayout) as TabLayout
        tabLayout!!.setupWithViewPager(viewPager)


        val density = resources.displayMetrics.density
        // Converts 5 dp to pixels, truncated: at density 2.75 the indicator is 13 px.
        tabLayout!!.setSelectedTabIndicatorHeight((5 * density).toInt())


        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated once without a parent; its child layouts become the tab views below, and ll6 is
        // used only for admins.
        val customTab = inflater.inflate(R.layout.custom_tab, null, false)
        val ll1 = customTab.findViewById<View>(R.id.ll1) as LinearLayout
        val ll2 = customTab.findViewById<View>(R.id.ll2) as LinearLayout
        val ll3 = customTab.findViewById<View>(R.id.ll3) as LinearLayout
        val ll4 = customTab.findViewById<View>(R.id.ll4) as LinearLayout
        val ll5 = customTab.findViewById<View>(R.id.ll5) as LinearLayout
        val ll6 = customTab.findViewById<View>(R.id.ll6) as LinearLayout
        val ll7 = customTab.findViewById<View>(R.id.ll7) as LinearLayout

        // Any value other than "admin", including null, uses the per-flag tab layout.
        if (userType == "admin") {
            Log.d("MainActivity", "selected userType: $userType")

            // The seven admin pages guarantee that tabs 0 to 6 exist, so these !! lookups succeed.
            tabLayout!!.getTabAt(0)!!.customView = ll1
            tabLayout!!.getTabAt(1)!!.customView = ll2
            tabLayout!!.getTabAt(2)!!.customView = ll3
            tabLayout!!.getTabAt(3)!!.customView = ll4
            tabLayout!!.getTabAt(4)!!.customView = ll5
            // Admins get seven pages: the sixth tab (workers page) takes ll6, the seventh (about
            // page) ll7.
            tabLayout!!.getTabAt(5)!!.customView = ll6
            tabLayout!!.getTabAt(6)!!.customView = ll7
        } else {
            // index of the last tab that received a custom view
            var tabIndex = -1
            // These flags are tested in the same order as in setupViewPager, so each ++tabIndex lands
            // on the tab for the page that flag added. With only "excer" and "food" set, tabs 0
            // and 1 get ll2 and ll4. Reordering either block mismatches icons and pages.
            if (pref!!.getBoolean("customer", false)) {
                tabLayout!!.getTabAt(++tabIndex)!!.customView = ll1

            }

            if (pref!!.getBoolean("excer", false)) {
                tabLayout!!.getTabAt(++tabIndex)!!.customView = ll2
            }
            if (pref!!.getBoolean("ads", false)) {
                tabLayout!!.getTabAt(++tabIndex)!!.customView = ll3
            }
            if (pref!!.getBoolean("food", false)) {
                tabLayout!!.getTabAt(++tabIndex)!!.customView = ll4
            }

            Log.d("MainActivity", "line115 selected userType: " + tabLayout!!.getTabAt(4))
            if (pref!!.getBoolean("chat", false)) {
                tabLayout!!.getTabAt(++tabIndex)!!.customView = ll5
            }
            // The about page comes last, after the pages the flags added.
            tabLayout!!.getTabAt(++tabIndex)!!.customView = ll7

        }


    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)

        // A non-admin (a worker) gets one page per flag set, then the about page, where it logs out.
        if (userType == "admin") {
            adapter.addFragment(AdminUsersRootFragment(), "الزبائن")
            adapter.addFragment(AdminExcerRootFragment(), "التمارين")
            adapter.addFragment(AdminAdsRootFragment(), "الاعلانات")
            adapter.addFragment(AdminFoodsRootFragment(), "الوجبات الغذائية")
            adapter.addFragment(AdminChatRootFragment(), "المحادثة")
            adapter.addFragment(AdminWorkersRootFragment(), "العمال")
            adapter.addFragment(NoneUserAboutFragment(), "حول")

        } else {
            // Flags missing from the preferences read as false, so with none set the worker sees
            // only the about page, and onCreate gives tab 0 the ll7 view.
            if (pref!!.getBoolean("customer", false))
                // Same fragment class as the admin customers page, under a different title.
                adapter.addFragment(AdminUsersRootFragment(), "الاعضاء")
            if (pref!!.getBoolean("excer", false))
                adapter.addFragment(AdminExcerRootFragment(), "التمارين")
            if (pref!!.getBoolean("ads", false))
                adapter.addFragment(AdminAdsRootFragment(), "الاعلانات")
            if (pref!!.getBoolean("food", false))
                adapter.addFragment(AdminFoodsRootFragment(), "الوجبات الغذائية")
            if (pref!!.getBoolean("chat", false))
                adapter.addFragment(AdminChatRootFragment(), "المحادثة")
            adapter.addFragment(NoneUserAboutFragment(), "حول")

        }
        viewPager.adapter = adapter
        // Keeps up to five pages on each side alive, so of the seven admin pages at most the
        // farthest one is destroyed while swiping.
        viewPager.offscreenPageLimit = 5
    }

    // Default back handling runs first and may finish the activity; the log line follows it.
    override fun onBackPressed() {
        super.onBackPressed()
        Log.d("UserMainActivity", "clicked back btn")
    }

    // Holds the prebuilt pages and their titles in two parallel lists that addFragment keeps the
    // same length, so one position indexes both.
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        /**
         * Returns the instance added at this position; FragmentPagerAdapter asks for it only when
         * it holds no fragment for that position yet.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    // Left empty, so interactions reported by any of the listened fragments have no effect here.
    override fun onFragmentInteraction(uri: Uri) {

    }


}
