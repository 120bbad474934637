/*
 * Supplies the admin pager with its pages. FragmentPagerAdapter calls getItem for each position it
 * needs and getCount to learn how many positions there are, and that count is taken from countt as
 * the caller gives it.
 */
package calraro.ahma.me.captinriyade.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import calraro.ahma.me.captinriyade.fragments.AdminAdsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminExcerRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminFoodsRootFragment
import calraro.ahma.me.captinriyade.fragments.AdminUsersRootFragment

/**
 * fm is force-unwrapped, so a null manager throws at construction. countt is stored as given and
 * is not checked against the four positions that getItem maps.
 */
class PagerAdapter(fm: FragmentManager?, var countt: Int) : FragmentPagerAdapter(fm!!) {

    /**
     * Position 0 gives the users root, 1 the exercises root, 2 the ads root and 3 the foods root.
     * Any other index, for example 4 when countt is 5, also gives the foods root.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                return AdminUsersRootFragment()
            }
            1 -> {
                return AdminExcerRootFragment()
            }
            2 -> {
                return AdminAdsRootFragment()
            }
            3 -> {
                return AdminFoodsRootFragment()
            }
            else -> return AdminFoodsRootFragment()
        }
    }

    /**
     * The pager asks only for positions below this value, so a countt of 2 shows just the users
     * and exercises roots.
     */
    override fun getCount(): Int {
        return countt
    }
}
