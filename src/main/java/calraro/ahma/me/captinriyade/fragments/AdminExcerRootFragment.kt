/*
 * Hosts the exercises tab of the admin pager. On each view creation it inflates its layout and
 * puts a new ExcerHomeFragment into excer_root_frame through its child fragment manager.
 */
package calraro.ahma.me.captinriyade.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 *
 */
class AdminExcerRootFragment : PageRootFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var view = inflater.inflate(R.layout.fragment_admin_excer_root, container, false)


        var fragm : Fragment =  ExcerHomeFragment()

        // Using childFragmentManager keeps the exercise screens inside this tab. replace removes
        // whatever excer_root_frame held before, so a recreated view starts from a fresh
        // ExcerHomeFragment.
        var transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.excer_root_frame, fragm)
        transaction.commit()


        return view;
    }


    companion object {

        private const val TAG = "AdminAdsRootFragment"

    }
}
