/*
 * Builds the list of people the signed-in user can start a chat with, reading "users" records from
 * Firebase Realtime Database, and opens ChatLogFragment when a row is tapped. In onCreateView,
 * stored preferences decide which createdBy key to query. A one-shot listener then fills three
 * collections in step: the Groupie adapter shown in the RecyclerView, localUsers, and localUserss.
 * Submitting a search narrows the adapter to the first name match from localUsers, and closing the
 * search rebuilds the adapter from localUserss. The two lists are created before the query starts
 * so that the callbacks can append to them.
 */
package calraro.ahma.me.captinriyade.fragments

import android.net.Uri
import android.content.Context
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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class NewChatThreadFragment : Fragment() {


    private var fab: FloatingActionButton? = null
    private var logout: FloatingActionButton? = null
    private var ref: DatabaseReference? = null
    var localUsers: java.util.ArrayList<AdminUsersList>? = null
    private var spinner: ProgressBar? = null
    var usersHomeSearchField: SearchView? = null
    /**
     * This is a field, so it outlives the view and is cleared at the start of each onCreateView so
     * that rows from an earlier view are not shown twice.
     */
    val adapterrr = GroupAdapter<GroupieViewHolder>()
    /**
     * These items are built alongside the adapter's own rows but are separate instances; onClose
     * copies them back into the adapter to restore the full list.
     */
    var localUserss: java.util.ArrayList<AdminUserItem>? = null
    /**
     * For an admin this is their own id; for any other user type it is the stored
     * selectedUserAdmin id.
     */
    var userID: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =  inflater.inflate(R.layout.fragment_new_chat_home, container, false)

        localUsers = java.util.ArrayList()
        localUserss = java.util.ArrayList()

        Log.d("NewChatThreadFragment", "in onCreateView NewChatThreadFragment")
        // The !! requires the fragment to be attached to an activity when the view is created.
        val preferences = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = preferences.getString("userType", null)
        val userName = preferences.getString("userName", null)

        // On a nullable String, equals is Kotlin's null-tolerant extension, so a missing userType
        // gives false and falls to the else branch.
        if(userType.equals("admin")){
            userID = preferences.getString("userID", null)
        } else {
            userID = preferences.getString("selectedUserAdmin", null)
        }

        adapterrr.clear()

        spinner = rootView.findViewById<View>(R.id.newChatProgressBar) as ProgressBar
        spinner!!.visibility = View.VISIBLE

        usersHomeSearchField = rootView.findViewById<View>(R.id.newChatusersHomeSearchField) as SearchView
        usersHomeSearchField!!.visibility = View.GONE
        val database = FirebaseDatabase.getInstance()
        ref = database.reference

        // Admins and workers list customers whose createdBy equals userID plus "-customer", for
        // example "u1" gives "u1-customer".
        if(userType.equals("admin")||userType.equals("worker")){
            // query the customers created by this user
            ref!!.child("users").orderByChild("createdBy").equalTo(userID+"-customer").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (dssp in dataSnapshot.children) {
                        val name = dssp.child("name")
                        System.out.println("the fethded redult: " + name.value)
                        // The fields are read through string templates, so a missing userID or
                        // name child becomes the text "null" rather than failing.
                        val user = AdminUsersList("${dssp.child("userID").value}","${dssp.child("name").value}")
                        System.out.println("the user object: ====== " + user.name)

                        adapterrr!!.add(AdminUserItem(user))
                        localUserss!!.add(AdminUserItem(user))
                        localUsers!!.add(user)
                    }
                    // The spinner is hidden and the search field shown only on success;
                    // onCancelled leaves the spinner visible and the search hidden.
                    spinner!!.visibility = View.GONE
                    usersHomeSearchField!!.visibility = View.VISIBLE
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })
        } else {
            // Any other user type first gets a row for their admin with a fixed display name, then
            // that admin's workers. selectedUserAdmin must be stored, or the !! throws.
            val admin = preferences.getString("selectedUserAdmin", null)
            val adminUser = AdminUsersList(admin!!, "الادارة")

            System.out.println("the user object: ====== " + adminUser.name)

            adapterrr!!.add(AdminUserItem(adminUser))
            localUserss!!.add(AdminUserItem(adminUser))
            localUsers!!.add(adminUser)

            // find all workers of the selected admin
            ref!!.child("users").orderByChild("createdBy").equalTo(userID+"-worker").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (dssp in dataSnapshot.children) {
                        val name = dssp.child("name")
                        System.out.println("the fethded redult: " + name.value)
                        val user = AdminUsersList("${dssp.child("userID").value}","${dssp.child("name").value}")
                        System.out.println("the user object: ====== " + user.name)

                        adapterrr!!.add(AdminUserItem(user))
                        localUserss!!.add(AdminUserItem(user))
                        localUsers!!.add(user)
                    }
                    spinner!!.visibility = View.GONE
                    usersHomeSearchField!!.visibility = View.VISIBLE
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })

        }


        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("ahmed", "string: " + query)
                // show only the first user whose name contains the query
                var t = 0
                while (t < localUsers!!.size) {

                    if (localUsers!![t].name!!.contains(query)) {
                        Log.d("ahmed", "string: " + localUsers!![t])
                        adapterrr.clear()
                        val selectedItem = AdminUserItem(localUsers!![t])
                        adapterrr.add(selectedItem)
                        adapterrr.notifyDataSetChanged()


                        // The layout manager and adapter are set again on the same RecyclerView
                        // that the end of onCreateView already configured.
                        val recyclerView = rootView.findViewById<View>(R.id.newChatRecyclerView) as RecyclerView
                        val mLayoutManager = LinearLayoutManager(recyclerView.context)
                        recyclerView.layoutManager = mLayoutManager

                        recyclerView.adapter = adapterrr

                        return true
                    }
                    t++
                }


                // With no match the adapter is left unchanged, and returning false lets the
                // SearchView run its default submit handling.
                return false
            }

            // Typing does not filter the list; only a submitted query does.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })


        usersHomeSearchField!!.setOnCloseListener(object : SearchView.OnCloseListener {
            // Returning true consumes the close event, so the SearchView skips its default
            // clearing and collapsing.
            override fun onClose(): Boolean {
                // restore the full list
                adapterrr.clear()
                adapterrr.addAll(localUserss!!)
                adapterrr.notifyDataSetChanged()

                val recyclerView = rootView.findViewById<View>(R.id.newChatRecyclerView) as RecyclerView
                val mLayoutManager = LinearLayoutManager(recyclerView.context)
                recyclerView.layoutManager = mLayoutManager

                recyclerView.adapter = adapterrr
                return true
            }
        })



        val recyclerView = rootView.findViewById<View>(R.id.newChatRecyclerView) as RecyclerView
        val mLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = mLayoutManager

        recyclerView.adapter = adapterrr



        // The cast holds because every item added to this adapter is an AdminUserItem.
        adapterrr.setOnItemClickListener { item, view ->

            val userItem = item as AdminUserItem

            Log.d("NewChatThreadFragment", "selected user - ${userItem.user.id} ${userItem.user.name}")

            // open the chat with the selected user
            val transaction = fragmentManager!!.beginTransaction()

            // This replaces the content of chat_root_frame with the chat for the tapped user,
            // passing that user's id and name.
            transaction.replace(R.id.chat_root_frame, ChatLogFragment.newInstance(userItem.user.id, userItem.user.name))

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // Adding to the back stack makes Back return here. The view is then recreated, which
            // reruns the query and rebuilds the list.
            transaction.addToBackStack(null)
            transaction.commit()

        }

        return rootView
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val USER_KEY = "USER_KEY"
        /**
         * Creates a new instance of this fragment with empty arguments;
         * the parameters are not used.
         */
        fun newInstance(param1: String, param2: String) =
                NewChatThreadFragment().apply {
                    arguments = Bundle().apply {

                    }
                }
    }


}
