/*
 * Shows the workers whose "createdBy" value equals the saved user ID plus "-worker", read once
 * from Firebase Realtime Database into a Groupie adapter. onCreateView reads the ID from the
 * "MyPref" preferences, starts the query and fills two lists in step: plain AdminUsersList records
 * that search scans, and AdminUserItem rows that closing the search puts back. Submitting a query
 * narrows the adapter to one row, and closing the search restores every loaded row. The add button
 * and a row tap each replace workers_root_frame with another fragment and push this one onto the
 * back stack.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import android.content.res.ColorStateList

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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class WorkersHomeFragment : Fragment() {
    private var fab: FloatingActionButton? = null
    private var logout: FloatingActionButton? = null
    private var spinner: ProgressBar? = null
    var usersHomeSearchField: SearchView? = null

    private var ref: DatabaseReference? = null
    /**
     * The adapter is a property, so it outlives the view and keeps its rows when the view is built
     * again after returning from the back stack.
     */
    val adapterrr = GroupAdapter<GroupieViewHolder>()


    /* groupie items of all loaded workers, used to restore the full list in the adapter */
    var localUserss: ArrayList<AdminUserItem>? = null
    /**
     * Holds plain records in load order, one per row in localUserss; the search loop scans it by
     * index.
     */
    var localUsers: ArrayList<AdminUsersList>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_workers_home, container, false)
        localUsers = ArrayList()
        localUserss = ArrayList()
        // activity!! throws if the fragment is detached; with no saved "userID", uid is null and
        // the template at the query builds the text "null-worker".
        var sharedpreferences: SharedPreferences = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        var usertype = sharedpreferences.getString("userType", null)
        var username = sharedpreferences.getString("userName", null)
        var uid = sharedpreferences.getString("userID", null)





        fab = v.findViewById(R.id.fabWorkers) as FloatingActionButton
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))
        fab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The transaction goes through this fragment's own manager, and addToBackStack
                // lets Back return here, which runs onCreateView again.
                val fragmentManager = this@WorkersHomeFragment.fragmentManager
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.replace(R.id.workers_root_frame, AddWorkerFragment())
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()


                Log.d("ahmed", "clicked fab in adshome")

            }

        })

        // Clearing is needed because the adapter survives view recreation; without it a second
        // load would add every worker twice.
        adapterrr.clear()

        spinner = v.findViewById(R.id.progressBar) as ProgressBar
        // The spinner shows and the search field is hidden until the query returns, so no search
        // can run on a half-filled list.
        spinner!!.setVisibility(View.VISIBLE)


        usersHomeSearchField = v.findViewById(R.id.workersHomeSearchField) as SearchView
        usersHomeSearchField!!.setVisibility(View.GONE)

        val database = FirebaseDatabase.getInstance()
        ref = database.getReference()

        // load the workers created by the current user
        ref!!.child("users").orderByChild("createdBy").equalTo("$uid-worker").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // For a saved ID "u7", only children with createdBy "u7-worker" arrive here, each
                // added to the adapter and to both saved lists.
                for (childDataSnapshot in dataSnapshot.children){
                    var x = childDataSnapshot.child("name")
                    println("the fethded redult: "+x.value)
                    // The string templates turn a missing "userID" or "name" child into the text
                    // "null" rather than a null value.
                    var currentUserObject = AdminUsersList("${childDataSnapshot!!.child("userID").value}", "${childDataSnapshot!!.child("name").value}")
                    println("the user object: ====== "+currentUserObject.name)

                    adapterrr.add(AdminUserItem(currentUserObject))

                    // A second AdminUserItem is built for the saved list, so the restore on close
                    // adds fresh objects rather than the ones the adapter held.
                    localUserss!!.add(AdminUserItem(currentUserObject))
                    localUsers!!.add(currentUserObject)

                }
                // Runs even when no worker matched; the list then stays empty but the search field
                // still appears.
                spinner!!.setVisibility(View.GONE)
                usersHomeSearchField!!.setVisibility(View.VISIBLE)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })


        /* on submit, the adapter shows only the first worker whose name contains the query */

        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("ahmed", "string: " + query)

                // contains is case-sensitive and the loop stops at the first hit: with workers
                // "Ali" and "Sami", the query "a" shows only "Sami".
                for(i in localUsers!!.indices) {

                    if(localUsers!![i].name!!.contains(query)) {

                        Log.d("ahmed", "string: " + localUsers!![i])
                        adapterrr.clear()


                        adapterrr.add(AdminUserItem(localUsers!![i]))



                        adapterrr!!.notifyDataSetChanged()




                        // The layout manager and adapter are attached again on every match, though
                        // the same adapter object is already set.
                        val recyclerView = v.findViewById(R.id.workersRecyclerView) as RecyclerView
                        val llm = LinearLayoutManager(recyclerView.context)
                        recyclerView.setLayoutManager(llm)
                        recyclerView.setAdapter(adapterrr)

                        return true

                    }

                }

                // No match leaves the adapter as it was, and false lets the SearchView do its
                // default handling.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Returning false means typing alone never filters; only submit does.
                return false
            }

        })

        // closing the search restores the full list
        usersHomeSearchField!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Clearing first keeps the single search result from staying above the restored
                // rows.
                adapterrr.clear()


                adapterrr?.addAll(localUserss!!)



                adapterrr?.notifyDataSetChanged()

                val recyclerView = v.findViewById(R.id.workersRecyclerView) as RecyclerView
                val llm = LinearLayoutManager(recyclerView.context)
                recyclerView.setLayoutManager(llm)
                recyclerView.setAdapter(adapterrr)


                return true

            }
        })

        // The adapter is attached before any data arrives; rows appear as the listener adds them.
        val recyclerView = v.findViewById(R.id.workersRecyclerView) as RecyclerView
        val llm = LinearLayoutManager(recyclerView.context)
        recyclerView.setLayoutManager(llm)
        recyclerView.setAdapter(adapterrr)


        adapterrr.setOnItemClickListener { item, view ->
            val item: AdminUserItem = item as AdminUserItem;
            Log.d("OneFragment", "selected user - " + item.user.name)
            val fragmentManager = this@WorkersHomeFragment.fragmentManager
            val fragmentTransaction = fragmentManager!!.beginTransaction()


            // The chosen worker's id and name go to SingleWorkerFragment as its arguments.
            val bundle = Bundle()
            bundle.putString("userid", item.user.id)
            bundle.putString("name", item.user!!.name)

            val singleWorkerFragment = SingleWorkerFragment()
            singleWorkerFragment.setArguments(bundle)


            fragmentTransaction.replace(R.id.workers_root_frame, singleWorkerFragment)

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()


            }

        return v
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    companion object {
        /**
         * Factory method; the parameters are not used.
         *
         * @return A new instance of fragment WorkersHomeFragment.
         */
        fun newInstance(param1: String?, param2: String?): WorkersHomeFragment {
            val fragment = WorkersHomeFragment()
            // An empty bundle is set, so the new fragment has arguments but none of the given
            // values.
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
