/*
 * Lets the user choose which of an admin's foods are assigned to one user, and saves that choice
 * to "usersfood". Loading runs as a fixed chain. onCreateView reads the admin's catalogue from
 * "foods" into localUsers, and its callback calls getUserExcer. getUserExcer reads the user's
 * current assignments into selectedExcers and their keys into userFoodKeys, and only then builds
 * the AdminFoodsAdapter and shows the list and search field. The FAB deletes every assignment read
 * at load time, writes one new entry for each item left in selectedExcers, and replaces this
 * screen with UsersHomeFragment.
 */
package calraro.ahma.me.captinriyade.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.R
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.util.Log
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView

import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import calraro.ahma.me.captinriyade.adapters.AdminFoodsAdapter
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NewAddUserFoodFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewAddUserFoodFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null

    private var fab: FloatingActionButton? = null
    var listView: ListView? = null
    var adminFoodsAdapter: AdminFoodsAdapter? = null
    private var ref: DatabaseReference? = null
    var selectedExcers: ArrayList<AdminUsersList>? = null
    /**
     * Starts at -1 and becomes 1 only when an arguments bundle is present.
     */
    var cameFromDay = -1
    var userKey: String? = null
    var selectedDay: Int? = null
    var selectedTimes: Int? = null
    var userName: String? = null
    var userExcerKey: String? = null
    var localUsers: ArrayList<AdminUsersList>? = null
    /**
     * Push keys of the assignments loaded by getUserExcer; saving deletes by exactly these keys.
     */
    var userFoodKeys = ArrayList<String>()
    private var spinner: ProgressBar? = null
    var vieww: View? = null
    var usersHomeSearchField: SearchView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val bundle = arguments
            val days = bundle!!.getInt("days", 1)
            println("bundle $days")
            // userKey is the user whose assignments are loaded and rewritten; every query and
            // every saved entry depends on it.
            userKey = bundle.getString("userid", null)
            userName = bundle.getString("name", null)
            userExcerKey = bundle.getString("userExcerKey", null)
            cameFromDay = 1
            Log.d("ahmed", "selectedExcers.size in onCreate in excerTablefragment: " + bundle.getSerializable("selectedExcers"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("ahmed", "onCreateView")
        val view = inflater.inflate(R.layout.users_home, container, false)
        // Created only when null, so it keeps its contents for the life of the fragment rather
        // than the life of the view.
        if (selectedExcers == null) selectedExcers = ArrayList()
        Log.d("ahmed", "days and userid: $selectedDay, $userKey")
        localUsers = ArrayList()
        val prefs = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val usertype = prefs.getString("userType", null)
        val username = prefs.getString("userName", null)
        // Admins use their own id and any other type uses selectedUserAdmin. The result filters
        // the catalogue and is also stored as createdBy on each saved entry.
        val userAdminKey = prefs.getString(if (usertype == "admin") "userID" else "selectedUserAdmin", null)
        val mDatabase = Firebase.database.reference
        fab = view!!.findViewById<View>(R.id.fabUsersr) as FloatingActionButton
        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        fab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Hides the list and search field while the deletes and writes are issued.
                spinner!!.visibility = View.VISIBLE
                usersHomeSearchField!!.visibility = View.INVISIBLE
                listView!!.visibility = View.INVISIBLE
                Log.d("ahmed", "line89 $userExcerKey " + adminFoodsAdapter?.deletedExcers?.size)

                // remove the user's food entries read on opening (getUserExcer), drawn or not; the
                // ones written below are kept
                for (foodKey in userFoodKeys) {
                    Log.d("ahmed", "line118: " + foodKey)
                    mDatabase.child("usersfood").child(foodKey).removeValue().addOnCompleteListener(OnCompleteListener<Void> { task ->
                        if (task.isSuccessful) {
                            Log.d("ahmed", "removed item in deletedExcers line 108 ")
                        } else {
                            Log.d("ahmed", "removed item in deletedExcers line 110 " + task.result)
                        }
                    })
                }
                // store every selected item as a new entry
                var i = 0
                // This is the same list object handed to AdminFoodsAdapter, so whatever the
                // adapter leaves in it is what gets saved. i indexes the element the loop is
                // visiting, so three selected foods give three new children.
                for (l in selectedExcers!!) {
                    // push() creates a unique child key on the client, and updateChildren then
                    // fills in the four fields under it.
                    val newPost = mDatabase.child("usersfood").push()
                    val key = newPost.key
                    Log.d("ahmed", "line108 add new $userExcerKey  $key")
                    val childUpdates = HashMap<String, Any>()
                    childUpdates["foodId"] = selectedExcers!![i].id.toString() + ""
                    childUpdates["foodName"] = selectedExcers!![i].name.toString() + ""
                    childUpdates["userID"] = userKey!!
                    // This throws if the admin's id is missing from the shared preferences.
                    childUpdates["createdBy"] = userAdminKey!!
                    val mDatabase3 = mDatabase.child("usersfood")
                    mDatabase3.child(key!!).updateChildren(childUpdates).addOnCompleteListener(OnCompleteListener<Void> { task ->
                        if (task.isSuccessful) {
                            Log.d("ahmed", "added item in resultfragment line 105 ")
                        }
                    })
                    Log.d("ahmed", "done adding the excers line 109 resultfragment")
                    i++
                }

                // The write listener above only logs, so this screen swap does not wait for
                // the writes to finish.
                val fragmentManager = fragmentManager
                val currentFragment = UsersHomeFragment()
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.replace(R.id.users_root_frame, currentFragment)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // This transaction is not recorded on the back stack, so Back does not undo the
                // swap to UsersHomeFragment.
                fragmentTransaction.disallowAddToBackStack()
                fragmentTransaction.commit()
            }
        })
        spinner = view.findViewById<View>(R.id.progressBarr) as ProgressBar
        // Only the spinner shows until both lists are loaded; the search field and the list stay
        // gone until getUserExcer finishes.
        spinner!!.visibility = View.VISIBLE
        usersHomeSearchField = view.findViewById<View>(R.id.usersHomeSearchField) as SearchView
        usersHomeSearchField!!.visibility = View.GONE
        listView = view.findViewById(R.id.homeListView)
        listView!!.visibility = View.GONE

        val database = FirebaseDatabase.getInstance()
        ref = database.reference
        // Only foods whose userID equals the admin's id (a worker's selectedUserAdmin) are listed.
        val query = ref!!.child("foods").orderByChild("userID").equalTo(userAdminKey)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (datas in dataSnapshot.children) {
                    println("the fethded redult: " + datas.child("name").value)

                    val excerObj = AdminUsersList(datas.child("foodID").value.toString() + "", datas.child("foodTitle").value.toString() + "")

                    println("the user object: ====== " + excerObj.name)
                    localUsers!!.add(excerObj)
                }
                // The adapter is built later from this same list, so the order set here is the
                // display order.
                if ((localUsers != null) && (localUsers!!.size > 1)) { // sort the listed data asc
                    localUsers!!.sortBy { nameList: AdminUsersList -> nameList.name }
                }
                Log.d("ahmed", "excer.size in ExcerTableFragment: " + selectedExcers!!.size)
                // Called from this callback rather than in parallel, because the adapter built in
                // getUserExcer needs localUsers to be filled first.
                getUserExcer()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })


        usersHomeSearchField!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // The search field becomes visible only after getUserExcer assigns
                // adminFoodsAdapter, which this line dereferences. Returning false leaves
                // SearchView's default handling in place.
                adminFoodsAdapter!!.getFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        return view
    }



    /**
     * Reads the target user's current usersfood entries, adds each one to selectedExcers as a
     * pre-selected item and records its push key. It then builds the adapter over the full
     * catalogue plus that selection, passing 1 as the fourth argument, and swaps the spinner for
     * the list.
     */
    fun getUserExcer() {
        val instance = FirebaseDatabase.getInstance()
        val reftt = instance.reference
        val query = reftt.child("usersfood").orderByChild("userID").equalTo(userKey)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("ahmed", "line206: " + dataSnapshot.childrenCount)
                for (snapshot in dataSnapshot.children) {
                    println("the fethded redult: " + snapshot.child("name").value)

                    val excerObj = AdminUsersList(snapshot.child("foodId").value.toString() + "", snapshot.child("foodName").value.toString() + "")
                    // snapshot.key is the push key of this entry, so calling removeValue on it
                    // later deletes exactly this assignment.
                    userFoodKeys.add(snapshot.key!!)

                    println("the user object: ====== " + excerObj.name)
                    selectedExcers!!.add(excerObj)
                }
                adminFoodsAdapter = AdminFoodsAdapter(activity!!.applicationContext, localUsers!!, activity!!, 1, selectedExcers!!)
                // The ListView shows emptyUsers instead of rows whenever the adapter has no items.
                listView!!.emptyView = view!!.findViewById(R.id.emptyUsers)
                listView!!.adapter = adminFoodsAdapter
                spinner!!.visibility = View.GONE
                usersHomeSearchField!!.visibility = View.VISIBLE // show search layout
                listView!!.visibility = View.VISIBLE
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with an empty argument bundle.
         *
         * @return A new instance of fragment NewAddUserFoodFragment.
         */
        fun newInstance(param1: String?, param2: String?): NewAddUserFoodFragment {
            val fragment = NewAddUserFoodFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
