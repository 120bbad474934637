package calraro.ahma.me.captinriyade.fragments

import androidx.fragment.app.Fragment

/**
 * A pager page that places its screens in its own frame with its child manager. While it is the
 * page shown it is the primary navigation fragment, so Back first pops the screens opened there.
 */
open class PageRootFragment : Fragment() {
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) fragmentManager?.beginTransaction()?.setPrimaryNavigationFragment(this)?.commitAllowingStateLoss()
    }
}
