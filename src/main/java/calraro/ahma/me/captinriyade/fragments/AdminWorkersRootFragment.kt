/*
 * Fills workers_root_frame with the workers home list when the stored user type is admin. The type
 * is read from the MyPref shared preferences each time the view is created. The nested fragment is
 * placed by a child transaction that is committed before the view is returned.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AdminWorkersRootFragment : PageRootFragment() {

    ///////////////////////////////////////////////////////////////////////////// WORKERS FRAGMENT  ////////////////////////
    companion object {
        private val TAG = "AdminAdsRootFragment"

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val prefs = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        val userID = prefs.getString("userID", null)
        val view = inflater.inflate(R.layout.fragment_admin_worker_root, container, false)
        // The child manager keeps the nested fragment scoped to this fragment, placed inside its
        // own workers_root_frame.
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()
        // Any other type, including a missing one, commits an empty transaction, so the frame
        // keeps only what the layout inflates.
        if (userType == "admin" ) {

            transaction.replace(R.id.workers_root_frame, WorkersHomeFragment())

        }
        transaction.commit()

        return view
    }






}
