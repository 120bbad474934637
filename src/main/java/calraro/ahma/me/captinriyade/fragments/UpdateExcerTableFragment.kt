/*
 * A screen for editing one day's exercise list on a user's record in the Firebase Realtime
 * Database. onCreate reads the day, the record keys and the exercises already chosen from the
 * arguments, and keeps the database keys of those exercises. onCreateView makes a single read of
 * the exercise catalogue, builds the list adapter from it and the chosen list, and only then shows
 * the search field and the list. The floating button deletes every kept key, pushes each entry now
 * in selectedExcers as a new child of the record's "excer" node, and replaces this screen with
 * UsersHomeFragment.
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

class UpdateExcerTableFragment : Fragment() {
    var selectedDay: Int? = null // the selected day to get the exercises from
    var selectedTimes: Int? = null
    /**
     * It stays -1 unless an argument bundle is present; onCreate then sets it to 1.
     */
    var cameFromDay: Int = -1
    /**
     * It is read only by getUserExcer, which matches it against the "userID" child of each
     * usersexercises record.
     */
    var userKey: String? = null
    private var fab: FloatingActionButton? = null
    var listView: ListView? = null
    private var ref: DatabaseReference? = null
    var usersHomeSearchField: SearchView? = null
    var vieww: View? = null
    /**
     * This holds catalogue entries from "exercises", each with only an id and a name, sorted by
     * name once the read completes.
     */
    var localUsers: ArrayList<AdminUsersList>? = null
    var adminExcersAdapter: AdminExcersAdapter? = null
    private var spinner: ProgressBar? = null
    /**
     * The same list object is handed to the adapter, so the button writes whatever the list holds
     * at the moment of the click. Each map is read for excerDay, excerId, excerName, excerTimer,
     * order and excerKey.
     */
    var selectedExcers: ArrayList<Map<*, *>>? = null
    var storedExcerKeys: List<String> = listOf() // keys of the day's entries read on opening
    /**
     * The click handler dereferences it with !!, so it must arrive in the arguments before the
     * button is pressed.
     */
    var userExcerKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

            println("bundle ${it.getInt("days", 1)}")
            // A bundle without "days" yields day 1.
            selectedDay = it.getInt("days", 1)
            userKey = it.getString("userKey", null)
            userExcerKey = it.getString("userExcerKey", null)
            cameFromDay = 1
            Log.d("ahmed","selectedExcers.size in onCreate in excerTablefragment: ${it.getSerializable("selectedExcers")}")
            // The cast is unchecked, and the value is null when the key is absent. The keys are
            // taken here, before any editing. A missing excerKey becomes the string "null",
            // because toString on a null value returns "null".
            selectedExcers = it.getSerializable("selectedExcers") as ArrayList<Map<*, *>>?
            storedExcerKeys = selectedExcers.orEmpty().map { ex -> ex["excerKey"].toString() }


        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("ahmed", "onCreateView")


        val view = inflater.inflate(R.layout.users_home, container, false)

        // Without a "selectedExcers" argument the list is still created here, so the adapter and
        // the button always get a list.
        if (selectedExcers == null) {
            selectedExcers = ArrayList()
        }

        Log.d("ahmed", "days and userid: $selectedDay, $userKey")

        localUsers = ArrayList() // the list of the user's exercises
        val prefs = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val type = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        // An admin loads the catalogue under their own userID; any other user type loads it under
        // the stored selectedUserAdmin.
        val userId = prefs.getString(if (type == "admin") "userID" else "selectedUserAdmin", null)
        val database = Firebase.database.reference
        fab = view!!.findViewById<View>(R.id.fabUsersr) as FloatingActionButton
        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        fab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d("ahmed", "line89 $userExcerKey ${adminExcersAdapter?.excers?.size}")

                // delete the day's entries read on opening, drawn or not: the marked ones are
                // written again below
                if (storedExcerKeys.size > 0) {
                    // Each removal starts without waiting for the previous one. The entries
                    // written below get fresh push keys, so they cannot reuse a removed key.
                    for (excerKey in storedExcerKeys) {
                        database.child("usersexercises")
                            .child(userExcerKey!!)
                            .child("excer")
                            .child(excerKey)
                            .removeValue()

                    }
                }

                // With an empty selection the loop below runs zero times. Clearing the day and
                // navigating away are then the only effects.
                if (selectedExcers!!.size == 0) {
                    // go to user exercises page
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.users_root_frame, UsersHomeFragment())
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    transaction.disallowAddToBackStack()
                    transaction.commit()
                }

                // For example, three entries give three push keys and three writes, and navigation
                // happens when i reaches 2.
                for ((i, dx) in selectedExcers!!.withIndex()) {
                    val key = database.child("usersexercises")
                        .child(userExcerKey!!)
                        .child("excer")
                        .push().key
                    Log.d(
                        "ahmed",
                        "line108 add new $userExcerKey  $key ${selectedExcers!![i]}"
                    )

                    val ex = HashMap<String, Any>()

                    // excerDay and order keep their original types, while the other three fields
                    // are stored as strings. A map that lacks excerDay or order throws here.
                    ex["excerDay"] = selectedExcers!![i]["excerDay"]!!
                    ex["excerId"] = selectedExcers!![i]["excerId"].toString()
                    ex["excerName"] = selectedExcers!![i]["excerName"].toString()
                    ex["excerTimer"] = selectedExcers!![i]["excerTimer"].toString()
                    ex["order"] = selectedExcers!![i]["order"]!!

                    database.child("usersexercises").child(userExcerKey!!)
                        .child("excer")
                        .child(key!!)
                        .updateChildren(ex)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                Log.d("ahmed", "added item in resultfragment line 105 ")
                            }
                        }

                    // Navigation runs once the last write has been issued, not after it completes;
                    // the completion listener only logs.
                    if (i == selectedExcers!!.size - 1) {
                        Log.d("ahmed", "done adding the excers line 109 resultfragment")
                        // navigate to userhome
                        val transaction = fragmentManager!!.beginTransaction()
                        transaction.replace(R.id.users_root_frame, UsersHomeFragment())
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        transaction.disallowAddToBackStack()
                        transaction.commit()
                    }
                }
            }
        })
        // The spinner stays visible, and the search field and list stay hidden, until the
        // catalogue read succeeds.
        spinner = view.findViewById<View>(R.id.progressBarr) as ProgressBar
        spinner!!.visibility = View.VISIBLE
        usersHomeSearchField = view.findViewById<View>(R.id.usersHomeSearchField) as SearchView
        usersHomeSearchField!!.visibility = View.GONE
        listView = view.findViewById(R.id.homeListView)
        listView!!.visibility = View.GONE


        ref = FirebaseDatabase.getInstance().reference
        // Loads once, not as a live listener, only the exercises whose "user" child equals the
        // admin's userID (a worker's selectedUserAdmin), so later remote changes do not refresh the list.
        ref!!.child("exercises").orderByChild("user").equalTo(userId)
            .addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The screen was left before the read returned: there is no activity to show it in.
                    if (activity == null) return

                    // A child that lacks "id" or "name" produces the string "null" for that field.
                    for (dx in dataSnapshot.children) {
                        println("the fethded redult: ${dx.child("name").getValue()}")

                        val user = AdminUsersList(
                            id = dx.child("id").value.toString(),
                            name = dx.child("name").value.toString()
                        )
                        println("the user object: ====== ${user.name}")
                        localUsers!!.add(user)

                    }
                    localUsers?.let {
                        // A list of zero or one entries is left as it is.
                        if (it.size > 1)
                            it.sortBy { user -> user.name }
                    }

                    Log.d("ahmed", "excer.size in ExcerTableFragment: ${selectedExcers!!.size}")

                    // The adapter exists only after this read succeeds; the search listener
                    // dereferences it, and onCancelled leaves it null.
                    adminExcersAdapter = AdminExcersAdapter(
                        activity!!.applicationContext,
                        localUsers!!,
                        this@UpdateExcerTableFragment.activity!!,
                        selectedDay!!,
                        selectedExcers!!
                    );
                    // The list shows the emptyUsers view whenever the adapter has no rows.
                    listView!!.emptyView = view.findViewById(R.id.emptyUsers)
                    listView!!.adapter = adminExcersAdapter
                    spinner!!.visibility = View.GONE
                    usersHomeSearchField!!.visibility = View.VISIBLE
                    listView!!.visibility = View.VISIBLE

                }

                // On failure nothing changes on screen: the spinner keeps spinning and the list
                // stays hidden.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })

        // The listener is attached right away, but the field only becomes visible after the
        // adapter has been built.
        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke re-filters the adapter's rows with the current text.
                adminExcersAdapter!!.getFilter().filter(newText)
                return false
            }
        })

        return view
    }

    /**
     * This makes a single read of the usersexercises records whose userID equals userKey, and
     * walks each record's "excer" children. It compares each child's excerDay with selectedDay as
     * strings, so day 3 matches a stored 3 or "3". A match is only printed. It depends on ref,
     * which onCreateView sets.
     */
    fun getUserExcer() {
        ref!!.child("usersexercises").orderByChild("userID").equalTo(userKey)
            .addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    for (dx in dataSnapshot.children) {
                        val ref1 = dx.child("excer");
                        for (dx1 in ref1.getChildren()) {
                            val day = dx1.child("excerDay")
                            if (day.value.toString() == selectedDay.toString()) {
                                println("it matched the day: ")
                            }
                        }
                    }

                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }

            })


    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with an empty argument bundle.
         */

        fun newInstance(param1: String, param2: String): UpdateExcerTableFragment {
            // Because an empty bundle is attached, onCreate still runs its argument branch. That
            // gives selectedDay 1, cameFromDay 1, null keys and no stored exercise keys.
            val fragment = UpdateExcerTableFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
