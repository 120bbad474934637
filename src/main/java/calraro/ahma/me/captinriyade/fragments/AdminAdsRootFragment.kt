/*
 * Hosts the ads tab of the admin pager. Each time its view is created, it inflates its own layout
 * and puts a new AdsHomeFragment into root_frame through childFragmentManager.
 */
package calraro.ahma.me.captinriyade.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.R

/**
 * A simple [Fragment] subclass.
 *
 */
class AdminAdsRootFragment : PageRootFragment() {



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var view = inflater.inflate(R.layout.fragment_admin_ads_root, container, false)


        var fragm : Fragment =  AdsHomeFragment()

        // childFragmentManager keeps the home screen inside this fragment's own frame. replace
        // drops whatever the frame held, so each new view starts from a fresh AdsHomeFragment.
        var transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.root_frame, fragm)
        transaction.commit()


        return view;
    }


    companion object {

        private const val TAG = "AdminAdsRootFragment"

    }
}
