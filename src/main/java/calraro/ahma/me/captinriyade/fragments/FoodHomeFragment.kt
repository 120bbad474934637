/*
 * Lists foods in a RecyclerView and lets the user open one or, unless they are a customer, add a
 * new one. onCreateView reads userType and ids from the MyPref shared preferences and picks whose
 * foods to load. It then runs one single-value Firebase query: admins and workers read the admin's
 * catalogue from "foods", and everyone else reads per-user assignments from "usersfood". Each
 * result row becomes an AdminUsersList wrapped in an ExcerHomeItem in the shared GroupAdapter.
 * Clicking the FAB or a row swaps fragments inside foods_root_frame and adds the swap to the back
 * stack.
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
import android.widget.ProgressBar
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
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [FoodHomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FoodHomeFragment : Fragment() {

    /**
     * Shown while the query runs and hidden when results arrive; customers never see it because it
     * is hidden for them straight away.
     */
    private var spinner: ProgressBar? = null

    private var fab: FloatingActionButton? = null
    /**
     * Whose entries are queried: the user's own id for admins and customers, otherwise the admin
     * id stored under selectedUserAdmin. For example, a worker whose selectedUserAdmin is "a1"
     * loads the foods whose userID is "a1".
     */
    var userID: String?= null
    /**
     * Buffer used only by the foods branch, so rows can be sorted before they reach the adapter;
     * it is reset on every onCreateView.
     */
    var localUsers : ArrayList<AdminUsersList> ?= null
    private var ref: DatabaseReference ?= null
    /**
     * Belongs to the fragment, not the view, so it survives when the view is rebuilt after the
     * user comes back from the back stack.
     */
    val adapterr = GroupAdapter<GroupieViewHolder>()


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

        val view = inflater.inflate(R.layout.fragment_food_home, container, false)


        var  sharedPreferences = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        var userTypeShared = sharedPreferences.getString("userType", null)
        var userNameShared = sharedPreferences.getString("userName", null)
        localUsers = arrayListOf()

        if(userTypeShared == "admin" || userTypeShared == "customer") {
            userID = sharedPreferences.getString("userID", null)
        } else
            userID = sharedPreferences.getString("selectedUserAdmin", null)

        // The adapter outlives the view. Returning from AddFoodFragment or SingleFoodFragment runs
        // onCreateView again, and without this clear the new query would append a second copy of
        // every row.
        adapterr.clear()
        fab = view.findViewById(R.id.fabFood) as FloatingActionButton

        // Customers can only view foods, so the add button is hidden for them.
        if (userTypeShared == "customer") fab!!.hide()

        fab!!.apply { backgroundTintList = ColorStateList.valueOf(
            resources.getColor(
                R.color.colorPrimary
            )
        ) }

        // Opens AddFoodFragment in place of this list; because the swap is on the back stack, Back
        // returns here and rebuilds this view.
        fab!!.setOnClickListener {
            var transaction = fragmentManager!!.beginTransaction()

            transaction.replace(R.id.foods_root_frame, AddFoodFragment())

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)

            transaction.commit()

            Log.d("ahmed", "clicked fab in adshome")
        }

        spinner = view.findViewById(R.id.progressBarFoodHome) as ProgressBar
        spinner!!.visibility = View.VISIBLE
        // Customers get the list at once with no spinner; their rows fill in as the usersfood
        // query delivers them.
        if (userTypeShared == "customer") {
            spinner!!.visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.foodHomeRecyclerView).visibility = View.VISIBLE
        }

        val db = FirebaseDatabase.getInstance()
        ref = db.reference

        // keepSynced on the root reference asks the Firebase client to keep its local cache for
        // that location up to date, so reads can be served from it.
        if (userTypeShared == "customer") ref!!.keepSynced(true)
        // Admins and workers read the admin's foods from "foods" using the keys foodID and
        // foodTitle. Everyone else reads from "usersfood", which uses foodId and foodName.
        if (userTypeShared == "admin" || userTypeShared == "worker") {
            // Ordering by the userID child and matching it to userID returns only that account's
            // foods; the listener fires once and then detaches.
            ref!!.child("foods").orderByChild("userID").equalTo(userID)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {


                        for (snapshot in dataSnapshot.children) {

                            // A missing child becomes the text "null", because toString on a null
                            // value yields that string.
                            var localDataId = snapshot.child("foodID").value.toString()
                            var localDataName = snapshot.child("foodTitle").value.toString()

                            var userObj = AdminUsersList(localDataId, localDataName)
                            println("the user object: ====== 1 === "+ userObj.name )
                            localUsers?.add(userObj)

                        }

                        // Rows are sorted by name only in the foods branch. The usersfood rows are
                        // added in the order they come back.
                        localUsers?.sortBy { it.name }

                        if (localUsers!!.size > 0) {
                            for (user in localUsers!!) {
                                adapterr.add( ExcerHomeItem(user))
                            }
                        }
                        // Hidden after the loop, so the spinner also goes away when the query
                        // returns no rows.
                        spinner!!.visibility = View.GONE

                    }

                    override fun onCancelled(error: DatabaseError) {
                        // Failed to read value
                        Log.e("tAG", "Failed to read user", error.toException())
                    }
                })
        } else {
            // This branch covers customers and any other stored type, including no type at all;
            // those other types query by selectedUserAdmin, as chosen above.
            ref!!.keepSynced(true)

            ref!!.child("usersfood").orderByChild("userID").equalTo(userID)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        Log.d("ahmed", "line153 ${dataSnapshot.childrenCount}")


                        for (snapshot in dataSnapshot.children) {

                            // Same row shape as the foods branch, but with the usersfood key names
                            // that NewAddUserFoodFragment writes.
                            var localDataId = snapshot.child("foodId").value.toString()
                            var localDataName = snapshot.child("foodName").value.toString()

                            var userObj = AdminUsersList(localDataId, localDataName)
                            println("the user object: ====== 2 ==== ${userObj.name} - ${adapterr.itemCount}")
                            adapterr.add(ExcerHomeItem(userObj))

                            // Hidden only once a row arrives, so with zero rows a non-customer in
                            // this branch keeps seeing the spinner.
                            spinner!!.visibility = View.GONE

                        }

                    }

                    override fun onCancelled(error: DatabaseError) {
                        // Failed to read value
                        Log.e("tAG", "Failed to read user", error.toException())
                    }
                })
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.foodHomeRecyclerView)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapterr


        // The lambda's view parameter shadows the fragment's view. A click passes the row's id and
        // name to SingleFoodFragment, again through the back stack.
        adapterr.setOnItemClickListener { item, view ->
            val userItem = item as ExcerHomeItem

            Log.d("OneFragment", "selected user - ${userItem.user.id}")
            var transaction = fragmentManager!!.beginTransaction()

            transaction.replace(R.id.foods_root_frame, SingleFoodFragment.newInstance(userItem.user.id, userItem.user.name))

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)

            transaction.commit()


        }

        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with an empty
         * arguments bundle; the parameters are not used.
         *
         * @return A new instance of fragment FoodHomeFragment.
         */
        fun newInstance(param1: String, param2: String) =
            FoodHomeFragment().apply {
                arguments = Bundle()
            }
    }
}
