/*
 * Builds a five-page tabbed home screen and, for customers, subscribes the device to a Firebase
 * Cloud Messaging topic. onCreate fills a ViewPager through the inner ViewPagerAdapter and links
 * it to the TabLayout. Only after that link does it attach custom tab views, because the tabs come
 * from the adapter's pages. It then reads the user type from the "MyPref" shared preferences to
 * decide on the topic subscription. Fragment callbacks arrive through onFragmentInteraction and
 * are ignored.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import calraro.ahma.me.captinriyade.fragments.AdminAdsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminChatRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminFoodsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminUsersRootFragment
import calraro.ahma.me.captinriyade.fragments.AdsHomeFragment
import calraro.ahma.me.captinriyade.fragments.FoodHomeFragment
import calraro.ahma.me.captinriyade.fragments.NoneUserAboutFragment
import calraro.ahma.me.captinriyade.fragments.SingleAdFragment
import calraro.ahma.me.captinriyade.fragments.UsersHomeFragment

class UserMainActivity : FragmentActivity(),
                            UsersHomeFragment.OnFragmentInteractionListener,
                            AdsHomeFragment.OnFragmentInteractionListener,
                            FoodHomeFragment.OnFragmentInteractionListener, SingleAdFragment.OnFragmentInteractionListener {

    /**
     * Set in onCreate and only used there after being assigned, so the non-null assertions below
     * hold once findViewById finds R.id.tabLayout.
     */
    var tabLayout: TabLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The status bar colour is only applied on KitKat or later. Translucency is cleared so the
        // bar draws its own background in colorPrimary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        val viewPager = findViewById<ViewPager>(R.id.pager)
        setupViewPager(viewPager)
        tabLayout = findViewById(R.id.tabLayout)
        // This creates one tab per adapter page, five here, titled by getPageTitle. It must run
        // before getTabAt below, or those calls return null.
        tabLayout!!.setupWithViewPager(viewPager)
        // Converts 5 dp to pixels, for example density 3.0 gives 15 px for the indicator.
        this.tabLayout!!.setSelectedTabIndicatorHeight((5 * this.resources.displayMetrics.density).toInt())
        val layoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A single custom_tab inflation supplies all five LinearLayouts, one per tab.
        var customTabView = layoutInflater.inflate(R.layout.custom_tab, null, false)
        val tab1 = customTabView.findViewById<LinearLayout>(R.id.ll2)
        val tab2 = customTabView.findViewById<LinearLayout>(R.id.ll3)
        val tab3 = customTabView.findViewById<LinearLayout>(R.id.ll4)
        val tab4 = customTabView.findViewById<LinearLayout>(R.id.ll5)
        val tab5 = customTabView.findViewById<LinearLayout>(R.id.ll7)


        // Tab indexes match the addFragment order in setupViewPager. Reordering pages without
        // moving these lines pairs a view with the wrong page, and having fewer than five pages
        // makes the assertion throw.
        tabLayout!!.getTabAt(0)!!.customView  = tab1
        tabLayout!!.getTabAt(1)!!.customView  = tab2
        tabLayout!!.getTabAt(2)!!.customView  = tab3
        tabLayout!!.getTabAt(3)!!.customView  = tab4
        tabLayout!!.getTabAt(4)!!.customView  = tab5


        val prefs: SharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE)
        val userType = prefs.getString("userType", null)

        // Only customers subscribe. Any other type, or no stored type, skips messaging.
        if (userType == "customer") {
            val selectedUserAdmin = prefs.getString("selectedUserAdmin", null)
            Log.d("UserMainActivity","line90 in subing customer")
            // The topic is "ads-" followed by the stored admin id. A missing preference is
            // formatted by the string template as "ads-null".
            Firebase.messaging.subscribeToTopic("ads-${selectedUserAdmin}")
                .addOnCompleteListener { task ->
                    val message = if (!task.isSuccessful) "line95 subed failed" else "line93 subed"
                    Log.d("UserMainActivity",message)
                    Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
                }.addOnFailureListener {
                    Log.d("UserMainActivity","line101 in subing customer ${it.localizedMessage}")
                }
        }
    }

    /**
     * The page order set here is the order the tab custom views in onCreate depend on.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(AdminUsersRootFragment(), "التمارين")
        adapter.addFragment(AdminAdsRootFragment(), "الاعلانات")
        adapter.addFragment(AdminFoodsRootFragment(), "الوجبات الغذائية")
        adapter.addFragment(AdminChatRootFragment(), "المحادثة")
        adapter.addFragment(NoneUserAboutFragment(), "حول")
        viewPager.adapter = adapter
    }

    /**
     * The back action is performed first, and the press is logged afterwards.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Log.d("UserMainActivity","clicked back btn")
    }
    /**
     * This receives the Uri callbacks from the hosted fragments and does nothing with them.
     */
    override fun onFragmentInteraction(uri: Uri) {
    }

    /**
     * The manager is asserted non-null, so passing null throws before the adapter exists.
     */
    inner class ViewPagerAdapter(manager: FragmentManager?) : FragmentPagerAdapter(manager!!) {
        /**
         * This list and mFragmentTitleList are parallel. addFragment keeps them the same length so
         * the same position indexes both.
         */
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        /**
         * The page count comes from the fragment list alone, which stays equal to the title count
         * only while fragments are added through addFragment.
         */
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

}
