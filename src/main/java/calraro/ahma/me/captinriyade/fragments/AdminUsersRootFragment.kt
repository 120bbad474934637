/*
 * Chooses which fragment fills this fragment's users_root_frame, based on the user type saved in
 * the MyPref shared preferences. Admins and workers get the user list; everyone else gets a
 * single-user view. The choice is made each time the view is created, by a child transaction that
 * is committed before the inflated view is returned.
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

class AdminUsersRootFragment : androidx.fragment.app.Fragment() {
    companion object {
        private val TAG = "AdminAdsRootFragment"

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // activity!! throws if the fragment is not attached. A missing userType reads as null and
        // falls to the single-user branch.
        val prefs = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        val userID = prefs.getString("userID", null)
        val view = inflater.inflate(R.layout.fragment_admin_users_root, container, false)
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()
        // Admins and workers get the user list, everyone else only their own user
        if (userType == "admin" || userType == "worker") {
            transaction.replace(R.id.users_root_frame, UsersHomeFragment())
        } else {
            transaction.replace(R.id.users_root_frame, SingleUserFragment())
        }
        transaction.commit()

        return view
    }






}
