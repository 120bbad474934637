/*
 * Shows the users created under one admin, read once from the Firebase Realtime Database, with a
 * search box, an add button and taps that open a user's details. onCreateView reads the user type
 * and an ID from the "MyPref" preferences. It then runs a single-value query on the users node and
 * fills two sorted lists and the shared GroupAdapter from the result. The search and close
 * listeners switch the adapter between one matching entry and the full list. Item taps and the add
 * button replace users_root_frame and push a back stack entry.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

class UsersHomeFragment : Fragment() {
    private var fab: FloatingActionButton? = null
    private var ref: DatabaseReference? = null
    private var spinner: ProgressBar? = null
    /**
     * Single adapter shared by the load callback, the search and close listeners and the
     * RecyclerView. Every change to what the list shows goes through it.
     */
    val adapterrr = GroupAdapter<GroupieViewHolder>()
    /**
     * Plain user records, scanned on search submit and used for the first fill of the adapter.
     */
    var localUsers: ArrayList<AdminUsersList>? = null
    var localUserss: ArrayList<AdminUserItem>? = null
    private var logout: FloatingActionButton? = null
    var usersHomeSearchField: SearchView? = null
    /**
     * ID whose customers are listed. onCreateView sets it from a preference key chosen by
     * userType.
     */
    var userID: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_users_home, container, false)
        localUsers = ArrayList()
        localUserss = ArrayList()
        var prefs: SharedPreferences = activity!!.applicationContext.getSharedPreferences(
            "MyPref",
            Context.MODE_PRIVATE
        )
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)

        // An admin lists the users it created itself. Any other type, including a missing
        // userType, uses the stored selectedUserAdmin instead.
        if(userType =="admin"){
             userID = prefs.getString("userID", null)
        }else{
             userID = prefs.getString("selectedUserAdmin", null)
        }


        fab = rootView.findViewById(R.id.fabUsers) as FloatingActionButton
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))
        fab!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Replaces users_root_frame with the add form. The back stack entry lets back
                // navigation return here, which reruns onCreateView.
                val transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.users_root_frame, AddUserFragment())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                transaction.addToBackStack("")
                transaction.commit()
                Log.d("ahmed","clicked fab in adshome" )


            }
        })





        // The adapter lives on the fragment instance, not the view, so it keeps its items when the
        // fragment returns from the back stack. Clearing it here stops a second load from
        // duplicating the list.
        adapterrr.clear()

        spinner = rootView.findViewById(R.id.progressBar) as ProgressBar
        spinner!!.visibility = View.VISIBLE
        usersHomeSearchField = rootView.findViewById(R.id.usersHomeSearchField) as SearchView
        // The search box stays hidden until the query returns, so a search cannot run against the
        // still-empty lists.
        usersHomeSearchField!!.visibility = View.GONE

        ref = FirebaseDatabase.getInstance().getReference()




                // Matches children of users whose createdBy equals the ID with "-customer"
                // appended, so userID "abc" queries "abc-customer". If no ID was stored, the
                // template gives "null-customer". The listener fires once and ignores later
                // changes, so the list is only as fresh as the last onCreateView.
                ref!!.child("users").orderByChild("createdBy").equalTo("${userID}-customer").addListenerForSingleValueEvent(object :
        ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (issue in dataSnapshot.children) {
                    val posts = issue.child("name")
                    System.out.println("the fethded redult: ${posts.value}");

                    // Calling toString on value turns a missing field into the text "null" instead
                    // of a null reference.
                    val userId = issue.child("userID").value.toString()
                    val name = issue.child("name").value.toString()
                    val user = AdminUsersList(userId, name)


                    System.out.println("the user object: ====== "  + user.name);

                    // localUsers fills the adapter first; localUserss is what closing the search
                    // restores. Both are sorted by name below.
                    localUserss!!.add(AdminUserItem(user))
                    localUsers!!.add(user)




                }
                // Names sort in natural String order, which is case-sensitive, so "Zed" comes
                // before "amy".
                localUsers?.let {
                    if (it.size > 1) {
                        it.sortBy { it1 -> it1.name }
                    }
                }
                localUserss!!.sortBy { it.user.name }
                // Items are built from the already sorted records, so the adapter starts in the
                // same name order as localUserss.
                if (localUsers!!.size > 0) {
                    for (m in localUsers!!) {
                        adapterrr.add(AdminUserItem(m))
                    }
                }

                // Runs only after a successful read. On failure the error is only logged, so the
                // spinner stays visible and the search stays hidden.
                spinner!!.visibility = View.GONE
                usersHomeSearchField!!.visibility = View.VISIBLE

            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("tAG", "Failed to read user", error.toException())
            }
        })








        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(query: String): Boolean {

                // Typing alone changes nothing. The list changes only on submit or close.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {

                Log.d("ahmed", "string: ${query}")
                // Scans in name order and stops at the first name that contains the query as a
                // case-sensitive substring, so at most one user is shown. For "an", with Dana and
                // Hana, only Dana appears. With no match it returns false and leaves the list as
                // it was.
                for (i in 0 until (localUsers!!.size)) {


                    if (localUsers!![i].name!!.contains(query)) {

                        Log.d("ahmed", "string: ${localUsers!![i]}")
                        adapterrr.clear()
                        adapterrr.add(AdminUserItem(localUsers!![i]))
                        adapterrr.notifyDataSetChanged()

                        rootView.findViewById<RecyclerView>(R.id.homeRecyclerView)
                            .apply {

                                layoutManager = LinearLayoutManager(context)
                                adapter = adapterrr

                            }


                        return true
                    }
                }

                return false
            }

        })



        usersHomeSearchField!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {

                adapterrr.clear()
                // Restores the full sorted list from the prebuilt items in localUserss instead of
                // rebuilding them from localUsers.
                adapterrr.addAll(localUserss!!)
                adapterrr.notifyDataSetChanged()

                rootView.findViewById<RecyclerView>(R.id.homeRecyclerView)
                    .apply {

                        layoutManager = LinearLayoutManager(context)
                        adapter = adapterrr

                    }

                return true
            }

        })








        rootView.findViewById<RecyclerView>(R.id.homeRecyclerView)
            .apply {

                layoutManager = LinearLayoutManager(context)
                adapter = adapterrr

            }
        // Hands the tapped user's id and name to the detail fragment under the keys "userid" and
        // "name". It replaces this list in users_root_frame, and back navigation returns here.
        adapterrr.setOnItemClickListener { item, view ->
            val userItem = item as AdminUserItem

            Log.d("OneFragment", "selected user - "+userItem.user.id)

            val transaction = fragmentManager!!.beginTransaction()
            val bundle = Bundle()
            bundle.putString("userid", userItem.user.id)
            bundle.putString("name", userItem.user.name)
            val singleUserFragment = SingleUserFragment()
            singleUserFragment.arguments = bundle
            transaction.replace(R.id.users_root_frame, singleUserFragment)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
            transaction.commit()
        }


        return rootView
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        fun newInstance(param1: String, param2: String) =
            UsersHomeFragment().apply {
                arguments = Bundle()
            }
    }
}
