/*
 * Lets an admin edit one user's exercise list for a chosen day. The admin's exercises are listed
 * from the database and can be searched and marked through an adapter, and a button press writes
 * the changes under the user's usersexercises record. Arguments read in onCreate (the day, the
 * user keys and any exercises already selected) are used in onCreateView, which builds the views,
 * starts a single read of exercises and wires up the button and the search field. The
 * selectedExcers list passed to the adapter is the same instance the button later iterates. The
 * adapter exists only after the read returns, so the list and search field stay hidden until then.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.adapters.AdminExcersAdapter
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A [Fragment] that saves the exercises selected for a user's day
 * and removes the ones deleted in the adapter.
 */
class NewUpdateExcerTableFragment : Fragment() {

    /**
     * Exercises owned by the signed-in user, each reduced to an id and a name. The read in
     * onCreateView fills this list and then hands it to the adapter.
     */
    var localUsers: ArrayList<AdminUsersList>? = null
    private var ref: DatabaseReference? = null

    /**
     * Day number taken from the "days" argument, or 1 when that key is missing. It stays null when
     * no arguments were given, yet the adapter constructor asserts it non-null.
     */
    var selectedDay: Int? = null
    var userKey: String? = null
    /**
     * Key of the usersexercises record that the button deletes from and pushes new entries into;
     * every write asserts it non-null.
     */
    var userExcerKey: String? = null

    private var spinner: ProgressBar? = null
    var listView: ListView? = null

    var adminExcersAdapter: AdminExcersAdapter? = null


    /**
     * Exercise entries as maps read by the keys excerDay, excerId, excerName and excerTimer.
     */
    var selectedExcers: ArrayList<Map<*, *>>? = null
    private var fab: FloatingActionButton? = null
    var vieww:View?=null
    var usersHomeSearchField: SearchView? = null
    /**
     * Stays -1 unless onCreate finds an arguments bundle, in which case it becomes 1.
     */
    var cameFromDay:Int = -1
    var selectedTimes: Int? = null

    companion object {
        /**
         * Creates an [UpdateExcerTableFragment] with empty arguments;
         * the parameters are not used.
         */
        fun newInstance(param1: String, param2: String) =
                UpdateExcerTableFragment().apply {
                    arguments = Bundle()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the keys stay null, and onCreateView creates selectedExcers as an
        // empty list.
        val args = arguments
        if (args != null) {
            println("bundle " + args.getInt("days", 1))
            selectedDay = args.getInt("days", 1)
            userKey = args.getString("userKey", null)
            userExcerKey = args.getString("userExcerKey", null)
            cameFromDay = 1
            Log.d("ahmed", "selectedExcers.size in onCreate in excerTablefragment: ${args.getSerializable("selectedExcers")}")
            // Unchecked cast; a missing "selectedExcers" entry yields null, which onCreateView
            // replaces with an empty list.
            selectedExcers = args.getSerializable("selectedExcers") as ArrayList<Map<*, *>>?


        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d("ahmed","onCreateView")
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.users_home_new, container, false)
        if (selectedExcers == null) {
            selectedExcers = ArrayList<Map<*, *>>()


        }

        Log.d("ahmed", "days and userid: $selectedDay, $userKey")

        localUsers = ArrayList()
        // The userID stored in these preferences decides which exercises the read below loads.
        val preferences = this.activity!!.applicationContext
                .getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        var userType = preferences.getString("userType", null)
        var name = preferences.getString("userName", null)
        var userId = preferences.getString("userID", null)
        val database = Firebase.database.reference


        fab = view!!.findViewById<View>(R.id.fabUsersrNew) as FloatingActionButton
        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))

        fab!!.setOnClickListener {
            // Until the read below has made the adapter there are no marks to save.
            if (adminExcersAdapter == null) return@setOnClickListener
            Log.d("ahmed", "line89 ${userExcerKey} ${adminExcersAdapter!!.excers?.size}")
            // Each entry of the adapter's deletedExcers is used as a child key under excer and
            // removed before any new entries are pushed.
            for (data in adminExcersAdapter!!.deletedExcers) {
                database.child("usersexercises").child(userExcerKey!!).child("excer").child(data).removeValue()

            }
            var index: Int = 0
            for (item in selectedExcers!!) {
                // push() makes a fresh unique key, so each selected exercise is added as a new
                // child even if an equal entry already exists.
                var key = database.child("usersexercises").child(userExcerKey!!).child("excer").push().key
                Log.d("ahmed", "line108 add new $userExcerKey  $key")
                var data = HashMap<String, Any?>()
                // excerDay must be present or this throws. The other fields go through toString,
                // so a missing value is stored as the text "null".
                data["excerDay"] = selectedExcers!![index]["excerDay"]!!
                data["excerId"] = selectedExcers!![index]["excerId"].toString()
                data["excerName"] = selectedExcers!![index]["excerName"].toString()
                data["excerTimer"] = selectedExcers!![index]["excerTimer"].toString()

                database.child("usersexercises").child(userExcerKey!!).child("excer").child(key!!)
                        .updateChildren(data).addOnCompleteListener {
                            if (it.isSuccessful) {
                                Log.d("ahmed", "added item in resultfragment line 105 ")
                            }

                        }

                // After the last exercise, go back to the users home screen
                if (index == selectedExcers!!.size - 1) {
                    Log.d("ahmed", "done adding the excers line 109 resultfragment")

                    var fragmentManager: FragmentManager = getFragmentManager()!!
                    var fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.users_root_frame, UsersHomeFragment())
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    // With no back stack entry, pressing back does not return to this editor.
                    fragmentTransaction.disallowAddToBackStack()
                    fragmentTransaction.commit()
                }
                index++


            }


        }

        spinner = view.findViewById<View>(R.id.progressBarNew) as ProgressBar

        // The spinner shows while the search field and list stay hidden until the read below has
        // built the adapter.
        spinner!!.visibility = View.VISIBLE
        usersHomeSearchField = view.findViewById<View>(R.id.usersHomeSearchFieldNew) as SearchView
        usersHomeSearchField!!.visibility = View.GONE


        listView = view.findViewById(R.id.homeListViewNew)
        listView!!.visibility = View.GONE

        var database1 = FirebaseDatabase.getInstance()
        ref = database1.reference

        // One-time query of exercises whose user field equals the stored userID; later changes are
        // not delivered to this listener.
        ref!!.child("exercises")
                .orderByChild("user")
                .equalTo(userId).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (datas in dataSnapshot.children) {

                            println("the fethded redult: " + datas.child("name").getValue())
                            // Missing id or name children become the text "null" through toString.
                            val user = AdminUsersList(datas.child("id").getValue().toString(), datas.child("name").getValue().toString())
                            println("the user object: ====== " + user.name)

                            localUsers!!.add(user)
                        }
                        Log.d("ahmed", "excer.size in ExcerTableFragment: ${selectedExcers!!.size}")

                        // The adapter exists only once this single read returns; the search
                        // handler dereferences it.
                        adminExcersAdapter = AdminExcersAdapter(getActivity()!!.applicationContext, localUsers!!, getActivity()!!, selectedDay!!, selectedExcers!!)
                        listView!!.adapter = adminExcersAdapter
                        spinner!!.visibility = View.GONE
                        usersHomeSearchField!!.visibility = View.VISIBLE
                        listView!!.visibility = View.VISIBLE

                    }

                    // On failure only a log entry is written, so the spinner stays visible and the
                    // list never appears.
                    override fun onCancelled(databaseError: DatabaseError) {
                        // Reading failed, log the error
                        Log.e("tAG", "Failed to read user", databaseError.toException())
                    }
                })

        // The search field becomes visible only after the adapter is set, so typing in it reaches
        // a non-null adapter.
        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {


                adminExcersAdapter!!.filter.filter(newText)


                // Returning false leaves the SearchView to apply its default handling.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {


                return false
            }
        })

        return view
    }

    /**
     * Reads every usersexercises record whose userID equals userKey and compares each entry's
     * excerDay with selectedDay as strings, so a day stored as the number 2 and one stored as "2"
     * both match. Matches are only printed. ref must already have been set by onCreateView before
     * this is called.
     */
    fun getUserExcer() {
        ref!!.child("usersexercises").orderByChild("userID").equalTo(userKey).addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (datas in dataSnapshot.children) {

                    for (excer in datas.child("excer").children) {
                        if (excer.child("excerDay").value.toString() == selectedDay.toString()) {

                            println("it matched the day: ")
                        }
                    }

                }

            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Reading failed, log the error
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
