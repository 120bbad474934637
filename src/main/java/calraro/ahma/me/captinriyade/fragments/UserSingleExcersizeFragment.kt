/*
 * Shows the exercises assigned to one user for one chosen day as a list of rows. onCreate reads
 * the user id, name and day from the arguments, and onCreateView builds the screen and starts two
 * levels of Firebase reads. The first read takes the user's records from "usersexercises" and, for
 * each entry whose excerDay equals the selected day, starts a second read in "exercises" by id.
 * Each second read turns its results into SingleUseSinglerExcersize items, merges them into
 * localUsers, sorts the list by order and refills the adapter. The fields excerName, desc, move
 * and picOne to picThree are shared scratch values that each match overwrites.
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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.MySingleton
import calraro.ahma.me.captinriyade.objects.SingleUseSinglerExcersize

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"



class UserSingleExcersizeFragment : Fragment(){

    private var fab: FloatingActionButton? = null
    /**
     * The only adapter behind the recycler view. It is emptied when the view is created and again
     * by every detail lookup, then filled from the whole of localUsers, so it always mirrors that
     * list.
     */
    val adapterrr = GroupAdapter<GroupieViewHolder>()
    var imageLoader: ImageLoader? = null

    var singleExcerImgOne: NetworkImageView? = null
    var singleExcerImgTwo: NetworkImageView? = null
    var singleExcerImgThree: NetworkImageView? = null

    /**
     * Overwritten by each matched entry or lookup, so after loading they hold whatever the last
     * callback wrote. Only desc, move and the picture URLs go into items.
     */
    var excerName:String? = null
    var excerTimes:String? = null
    var desc:String? = null
    var move:String? = null
    var picOne:String? = null
    var picTwo:String? = null
    var picThree:String? = null

    private var ref: DatabaseReference? = null
    private var spinner: ProgressBar? = null

    /**
     * Collects items from every detail lookup of the current view. It is reset to an empty list in
     * onCreateView, so a recreated view starts with no rows.
     */
    var localUsers: ArrayList<SingleUseSinglerExcersize>? = null
    var selectedExcers: ArrayList<Map<*, *>>? = null

    /**
     * Filled from the arguments in onCreate and null when a key is absent. selected_user_id
     * filters the first query and selected_day chooses which entries match.
     */
    var selected_user_id: String? = null
    var selected_user_name: String? = null
    var day:String? = null
    var selected_day:String? = null


    /**
     * Runs before onCreateView in the fragment lifecycle, so the selection fields are set before
     * any query uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.selected_user_id = it.getString("userid",null)
            this.selected_user_name = it.getString("name",null)
            this.selected_day = it.getString("selected_day",null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_excer_home, container, false)

        spinner = view.findViewById(R.id.progressBarExcerHome) as ProgressBar
        // Hidden from the start and set to GONE after the first detail lookup returns. No code
        // here makes it visible.
        spinner!!.visibility = View.INVISIBLE
        imageLoader = MySingleton.getInstance(requireContext()).imageLoader
        localUsers = ArrayList()

        //reading shared preferences data
        val sharedPreference = context!!.getSharedPreferences(
            "MyPref", Context.MODE_PRIVATE)
        val sharedPreferencesUserType = sharedPreference.getString("userType",null)
        val sharedPreferencesUserID = sharedPreference.getString("userID",null)

        //for admin and coach enable the fab that edits single day exercises
        fab = view.findViewById(R.id.fabExcer) as FloatingActionButton
        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        // Customers get no edit button. For every other userType, including a missing one, the
        // button stays visible.
        if (sharedPreferencesUserType == "customer"){
            fab!!.visibility = View.GONE
        }
        // Opens the day editor in users_root_frame. The bundle passes the user id, name and day
        // under the keys userKey, userExcerKey and days.
        fab!!.setOnClickListener {
            println("clicked update")
            val manager:FragmentManager = fragmentManager!!
            val transaction: FragmentTransaction = manager.beginTransaction()

            val args = Bundle()
            args.putString("userKey", selected_user_id)
            args.putString("userExcerKey", selected_user_name)
            args.putString("days", selected_day)

            val fragmentSingleDayExcer = UserSingleDayExcersizeFragment()
            fragmentSingleDayExcer.arguments = args

            if (sharedPreferencesUserType == "customer"){
                val fragmentSingleDayCustomerExcer = UserSingleExcersizeFragment()
                fragmentSingleDayCustomerExcer.arguments = args
                transaction.replace(R.id.users_root_frame, fragmentSingleDayCustomerExcer)
            }else
                transaction.replace(R.id.users_root_frame, fragmentSingleDayExcer)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // Adding the transaction to the back stack lets Back return to this list.
            transaction.addToBackStack(null)
            transaction.commit()
        }

        //clear recycler view
        adapterrr.clear()

        // The database root. Both levels of queries start from it.
        ref = FirebaseDatabase.getInstance()
            .reference

        //read user exercises
        ref!!.keepSynced(true)
        // Filters by the user the screen was opened for. keepSynced(true) on the root keeps the
        // whole database mirrored in the local cache.
        ref!!.child("usersexercises")
            .orderByChild("userID")
            .equalTo(selected_user_id)
            .addListenerForSingleValueEvent(object :
                ValueEventListener {
                // Receives every usersexercises record whose userID equals selected_user_id. It
                // walks each record's "excer" children and handles only those for the selected
                // day.
                override fun onDataChange(exercisesDataSnapshot: DataSnapshot) {
                    Log.d("ExcerDebug", "line141 ${exercisesDataSnapshot.childrenCount}")
                    for (childSnapshot in exercisesDataSnapshot.children) {


                        val excerSnapshot = childSnapshot.child("excer")
                        Log.d("ExcerDebug", "line143 ${excerSnapshot.childrenCount}" )

                        for (exerSnapshot in childSnapshot.child("excer").children) {
                            // Compares the text form of the stored day. A stored number 3 becomes
                            // "3" and matches a selected_day of "3", and a missing child becomes
                            // "null".
                            if ("${exerSnapshot.child("excerDay").value}" == selected_day) {
                                println("it matched the day: ")
                                excerName =
                                    ("${exerSnapshot.child("excerName").value}")
                                Log.d("ExcerDebug", "line157 ${excerName}" )

                                val excerTimes =
                                    ("${exerSnapshot.child("excerTimer").value}")
                                // Both values come from string templates, so a missing child gives
                                // the text "null" rather than null.
                                if (excerName != null && excerTimes != null) {


                                    // Turns day numbers "1" to "7" into the Arabic labels for day
                                    // one to day seven, and any other value into the day-one
                                    // label. For example, "3" gives the day-three label and "9"
                                    // the day-one label. The result is only logged.
                                    day = when ("${exerSnapshot.child("excerDay").value}") {
                                        "1" -> {
                                            "اليوم الاول"
                                        }
                                        "2" -> {
                                            "اليوم الثاني"
                                        }
                                        "3" -> {
                                            "اليوم الثالث"
                                        }
                                        "4" -> {
                                            "اليوم الرابع"
                                        }
                                        "5" -> {
                                            "اليوم الخامس"
                                        }
                                        "6" -> {
                                            "اليوم السادس"
                                        }
                                        "7" -> {
                                            "اليوم السابع"
                                        }
                                        else -> {
                                            "اليوم الاول"
                                        }
                                    }
                                    //get the clicked day ecercise details from db

                                    ref!!
                                        .child("exercises")
                                        .orderByChild("id")
                                        .equalTo("${exerSnapshot.child("excerId").value}")
                                        .addListenerForSingleValueEvent(object :
                                            ValueEventListener {
                                            // Runs once for each matched entry. The lookups finish
                                            // independently and in no fixed order, so each one
                                            // merges into the shared list and re-sorts it.
                                            override fun onDataChange(dataaSnapshot: DataSnapshot) {
                                                // The screen was left before the lookup returned.
                                                if (context == null) return
                                                for (dataSnapshot in dataaSnapshot.children) {
                                                    Log.d("ExcerDebug", "excerDesc: ${dataSnapshot.child("pic-1").value}" )

                                                    desc = ("${dataSnapshot.child("excerDesc").value}")
                                                    move = ("${dataSnapshot.child("excerMove").value}")
                                                    picOne = ("${dataSnapshot.child("pic-1").value}")
                                                    picTwo = ("${dataSnapshot.child("pic-2").value}")
                                                    picThree = ("${dataSnapshot.child("pic-3").value}")


                                                    // The name comes from the exercise record and the
                                                    // timer and order from the user's entry. A Firebase
                                                    // integer arrives as Long, and a missing order gives
                                                    // null.
                                                    val excerpieces =
                                                        SingleUseSinglerExcersize(
                                                            "${dataSnapshot.child("name").value}",
                                                            ("${exerSnapshot.child("excerTimer").value}"),
                                                            (exerSnapshot.child("order").value) as Long?,
                                                            desc,
                                                            move,
                                                            picOne,
                                                            picTwo,
                                                            picThree
                                                        )
                                                    // Prevents repeat rows when the same exercise comes
                                                    // back more than once. The check relies on the item
                                                    // type's equals.
                                                    if (!localUsers!!.contains(excerpieces)){
                                                        localUsers!!.add(excerpieces)
                                                    }
                                                    Log.d("ExcerDebug", "SingleUseSinglerExcersize ${picOne}" )

                                                }
                                                // Kotlin puts null keys first, so orders 3, null and
                                                // 1 end up as null, 1, 3.
                                                localUsers!!.sortBy { it.order }
                                                Log.d("ExcerDebug", "line234 SingleUseSinglerExcersize ${localUsers!!.size}" )
                                                // Each lookup lists the whole sorted list again, so the rows go first.
                                                adapterrr.clear()
                                                for(excersize in localUsers!!){
                                                    Log.d("ExcerDebug", "line217 SingleUseSinglerExcersize ${excersize.name}" )
                                                    // The context check at the top of this callback
                                                    // means context is not null here.
                                                    adapterrr.add(SingleUseSinglerExcersizeItem(excersize, context!!))
                                                }
                                                // Hidden as soon as any lookup finishes, even if
                                                // others are still pending.
                                                spinner!!.visibility = View.GONE
                                            }

                                            // A failed detail read is only logged. Rows already
                                            // shown stay and the spinner keeps its state.
                                            override fun onCancelled(databaseError: DatabaseError) {
                                                // Failed to read value
                                                Log.e("tAG", "Failed to read user", databaseError.toException())
                                            }

                                        })

                                    Log.d("ExcerDebug", "line230 : ${day}, ${excerName}" )
                                }
                            }
                        }
                    }
                }
                // A failed user read is only logged, so the list stays empty and no detail lookups
                // start.
                override fun onCancelled(databaseError: DatabaseError) {
                    // Failed to read value
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }

            })
        // Bound as soon as the queries have started, before any results arrive. Later adapter
        // changes then show up in the list as the callbacks fill it.
        val recyclerview = view.findViewById<RecyclerView>(R.id.excerHomeRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterrr
        }
        return view
    }
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

}
