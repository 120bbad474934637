/*
 * Shows the exercises that belong to an admin and lets the user build a per-day list of picked
 * exercises, each with a typed count, before moving on to results. onCreateView reads the user
 * type and id from shared preferences and runs a single Firebase query on "exercises". The query
 * fills the adapter and two backing lists, which search and search-reset draw from. Tapping a row
 * adds a pick through the dialog or removes an existing one. The floating button passes
 * selectedExcers to the next screen inside a Serializable bundle. It either opens a fresh instance
 * for the next day or, on the last day, opens ResultsFragment, or UsersHomeFragment when nothing
 * was picked.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Toast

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
import com.xwray.groupie.Item
import com.xwray.groupie.OnItemClickListener

import java.util.HashMap

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class ExcerTableFragment : Fragment() {

    /**
     * Counter for the "order" value of confirmed picks. It starts at 0 in every new instance, so
     * the first confirmed pick on each day gets order 1.
     */
    var orderrr: Int = 0
    var localUserThree: ArrayList<AdminUsersList>? = null
    var userExcerKey: String? = null
    var userKey: String? = null
    var selectedTimes: Int? = null
    private var ref: DatabaseReference? = null
    private var spinner: ProgressBar? = null
    /**
     * Every exercise returned by the last query, kept so that search can scan names without
     * querying again.
     */
    var localUsers: kotlin.collections.ArrayList<AdminUsersList>? = null
    /**
     * Items wrapping the same exercises as localUsers, used to refill the adapter when the search
     * field is closed.
     */
    var localUserss: kotlin.collections.ArrayList<AdminUserItem>? = null
    var usersHomeSearchField: SearchView? = null
    var selectedDay: Int? = null
    /**
     * The day currently being filled. onCreate overwrites it from the "cameFrom" argument, which
     * defaults to 1 when absent.
     */
    var cameFromDay = -1
    /**
     * Picks gathered across all days so far. Each map holds excerId, excerName, excerDay,
     * excerTimer and order.
     */
    var selectedExcers: ArrayList<Map<*, *>>? = null
    /**
     * A field rather than a local, so it outlives the view. onCreateView clears it because a
     * fragment returning from the back stack gets a new view but keeps this instance.
     */
    val adapta = GroupAdapter<GroupieViewHolder>()
    private var fab: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, selectedDay stays null and cameFromDay stays -1. With arguments but
        // missing keys, the defaults are -1 for days and 1 for cameFrom.
        arguments?.let {
            selectedDay = it.getInt("days", -1)
            userKey = it.getString("userKey", null)
            userExcerKey = it.getString("userExcerKey", null)
            cameFromDay = it.getInt("cameFrom", 1)
            // Unchecked cast of the list passed by the previous instance. It is null when the key
            // is absent.
            selectedExcers = it.getSerializable("selectedExcers") as ArrayList<Map<*, *>>?

            Log.d("ahmed", "selectedExcers.size in onCreate in excerTablefragment: " + selectedExcers?.size)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Log.d("ahmed", "onCreateView")
        val view = inflater.inflate(R.layout.fragment_users_home, container, false)


        Log.d("ahmed", "selectedExcers line 89: " + selectedExcers)
        // Makes the list non-null, so the later `!!` accesses on selectedExcers cannot throw when
        // no list was passed in.
        if (selectedExcers == null) {
            selectedExcers = ArrayList()
            Log.d("ahmed", "selectedExcers line 92: " + selectedExcers)
        }

        Log.d("ahmed", "days and userid: " + selectedDay + ", " + userKey)
        // Rebuilt on every view creation so that running the query again after a back-stack return
        // does not duplicate entries.
        localUsers = kotlin.collections.ArrayList()
        localUserss = kotlin.collections.ArrayList()
        adapta.clear()
        val prefs: SharedPreferences =
            activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        // The lookup key depends on the user type: "userID" for admins, otherwise
        // "selectedUserAdmin".
        val userID = prefs.getString(if (userType == "admin") "userID" else "selectedUserAdmin", null)


        fab = view.findViewById(R.id.fabUsers)
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))
        fab!!.setOnClickListener(object : View.OnClickListener {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            override fun onClick(v: View?) {

                Log.d("ahmed", "selectedExcers line 120: " + selectedExcers!!.indices)

                // Example with days = 3: the instance with cameFrom 1 opens one with cameFrom 2,
                // which opens one with cameFrom 3. Only that third instance matches selectedDay
                // and leaves the day loop.
                if (cameFromDay == selectedDay) {
                    val ft = fragmentManager!!.beginTransaction()

                    val bundle = Bundle()

                    bundle.putSerializable("selectedExcers", selectedExcers)
                    bundle.putString("userKey", userKey)
                    bundle.putString("userExcerKey", userExcerKey)
                    val resultsFrag = ResultsFragment()
                    resultsFrag.arguments = bundle

                    // An empty list here means nothing was picked on any day, so the user goes
                    // back to UsersHomeFragment instead of results.
                    if (selectedExcers == null || selectedExcers!!.isEmpty()) {
                        ft.replace(R.id.users_root_frame, UsersHomeFragment())
                    } else
                        ft.replace(R.id.users_root_frame, resultsFrag)

                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ft.addToBackStack(null)
                    ft.commit()
                } else {
                    Log.d("ahmed", "excers count in reload excertablefragment: " + selectedExcers!!.size)
                    val ft = fragmentManager!!.beginTransaction()
                    val bundle = Bundle()
                    bundle.putInt("days", selectedDay!!)
                    // The next instance fills the following day, and the same accumulated list is
                    // passed on so earlier days' picks are kept.
                    bundle.putInt("cameFrom", cameFromDay + 1)
                    bundle.putString("userKey", userKey)
                    bundle.putString("userExcerKey", userExcerKey)
                    bundle.putSerializable("selectedExcers", selectedExcers)
                    val excerFrag = ExcerTableFragment()
                    excerFrag.arguments = bundle
                    ft.replace(R.id.users_root_frame, excerFrag)
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ft.addToBackStack(null)
                    ft.commit()

                }
            }
        })

        spinner = view.findViewById<View>(R.id.progressBar) as ProgressBar
        // The progress bar is shown and search is hidden until onDataChange reverses both.
        // onCancelled only logs, so on failure the bar stays visible and search stays hidden.
        spinner!!.setVisibility(View.VISIBLE)

        usersHomeSearchField = view.findViewById(R.id.usersHomeSearchField)
        usersHomeSearchField!!.setVisibility(View.GONE)


        val database = FirebaseDatabase.getInstance()
        ref = database.reference

        /**
         * queries the exercises that belong to the admin (a worker's is selectedUserAdmin)
         */
        ref!!.child("exercises").orderByChild("user").equalTo(userID)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (postSnapshot in dataSnapshot.children) {
                        val get_child = postSnapshot.child("name")
                        println("the fethded redult: " + get_child.getValue())

                        // Kotlin's toString on a nullable value gives "null" when the child is
                        // missing, so eID and eName are never null here.
                        val eID = postSnapshot.child("id").getValue().toString()
                        val eName = postSnapshot.child("name").getValue().toString()

                        val users = AdminUsersList(eID, eName)
                        println("the user object: ====== " + users.name)
                        localUsers!!.add(users)
                        // Two separate wrappers are made: one is shown now, and the other stays in
                        // localUserss for restoring the list after a search.
                        adapta.add(
                            AdminUserItem(users)
                        );
                        localUserss!!.add(
                            AdminUserItem(users)
                        );
                    }

                    Log.d(
                        "ahmed",
                        "excer.size in ExcerTableFragment: " + selectedExcers!!.size
                    )
                    spinner!!.setVisibility(View.GONE)
                    usersHomeSearchField!!.setVisibility(View.VISIBLE)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })

        val recyclerView = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapta


        //dealing with the search field:
        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("ahmed", "string: " + query)
                // Shows only the first exercise whose name contains the query. The match is a
                // case-sensitive substring, so query "Squat" against "Squat" and "Squat jump"
                // keeps just "Squat". When nothing matches it returns false and the list is left
                // unchanged.
                for (i in 0 until localUsers!!.size) {
                    if (localUsers!![i].name!!.contains(query)) {
                        Log.d("ahmed", "string: " + localUsers!![i])
                        adapta.clear()
                        adapta.add(AdminUserItem(localUsers!![i]))
                        adapta.notifyDataSetChanged()

                        val recyclerView = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
                        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                        recyclerView.adapter = adapta
                        return true;
                    }
                }
                return false;
            }

            // Typing does not filter anything; filtering happens only on submit.
            override fun onQueryTextChange(query: String): Boolean {
                return false;
            }
        })

        //reset the list of users on click on X:
        usersHomeSearchField!!.setOnCloseListener(object : SearchView.OnCloseListener {
            // Refills the full list. Returning false lets SearchView carry out its own close
            // handling.
            override fun onClose(): Boolean {
                Log.d("ahmed", "closing searchfield")
                adapta.clear()
                adapta.addAll(localUserss!!)
                adapta.notifyDataSetChanged()
                val recyclerView = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                recyclerView.adapter = adapta
                return false
            }
        });


        adapta.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(item: Item<*>, view: View) {
                val userItem = item as AdminUserItem
                Log.d("OneFragment", "selected user - " + userItem.user.name)

                // These three keys identify a pick, so the same exercise on another day counts as
                // a different pick.
                val pick = HashMap<String, Any>()
                pick["excerId"] = userItem.user.id!!
                pick["excerName"] = userItem.user.name!!
                pick["excerDay"] = cameFromDay

                // Each stored map is cut down to the pick's keys before comparing, so the added
                // excerTimer and order do not block a match. For example, {excerId:"e1",
                // excerName:"Push", excerDay:2, excerTimer:"10", order:1} reduces to equal a pick
                // of e1 on day 2.
                val alreadyPicked = selectedExcers!!.any { it.filterKeys { k -> k in pick.keys } == pick }

                if (!alreadyPicked) {
                    onCreateDialogSingleChoice(pick, view).show()
                } else {
                    // A second tap removes every stored map matching the pick and clears the row's
                    // highlight.
                    selectedExcers!!.removeAll { it.filterKeys { k -> k in pick.keys } == pick }
                    view.setBackgroundColor(Color.WHITE);

                }

                Log.d("ahmed", "check pick: " + alreadyPicked)


            }
        })

        return view;
    }

    /**
     * Builds the dialog without showing it; the click handler calls show(). The passed map is
     * changed in place and that same object goes into selectedExcers.
     */
    fun onCreateDialogSingleChoice(map: MutableMap<String, Any>, view: View): Dialog {
        val taskEditText = EditText(context)
        return AlertDialog.Builder(context)
            .setTitle("\u0627\u0636\u0627\u0641\u0629 \u062a\u0631\u062f\u062f \u0627\u0644\u062a\u0645\u0631\u064a\u0646")
            .setMessage("\u0627\u0636\u0641 \u062a\u0631\u062f\u062f \u0627\u0644\u062a\u0645\u0631\u064a\u0646")
            .setView(taskEditText)
            .setPositiveButton("\u062a\u0645", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    Log.d("ahmed", "id in dialog times on ok clikc: " + selectedTimes)

                    val timesText = taskEditText.text
                    // Empty input only shows a toast, so no pick is added and the row stays
                    // unhighlighted. The negative button just closes the dialog.
                    if (timesText.length > 0) {
                        // Stores the EditText's text object itself, not a String copy.
                        map["excerTimer"] = timesText
                        // Increases only on a confirmed add and never on removal. Picking A (1)
                        // and B (2), removing A, then picking C gives C order 3.
                        orderrr++
                        map["order"] = orderrr

                        selectedExcers!!.add(map)
                        view.setBackgroundColor(resources.getColor(R.color.colorAccent))
                    } else {
                        Toast.makeText(context, "\u0627\u0644\u0631\u062c\u0627\u0621 \u0627\u062f\u062e\u0627\u0644 \u0627\u0644\u062a\u0631\u062f\u062f", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
            .create()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        /**
         * Sets an empty arguments bundle, so onCreate uses its defaults: selectedDay -1,
         * cameFromDay 1, no keys and no passed picks.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
            ExcerTableFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
