/*
 * Lists the exercises stored in Firebase Realtime Database under "exercises" whose "user" field
 * equals a user ID taken from shared preferences, sorted by name. onCreateView inflates the
 * layout, picks that ID, shows the progress bar, starts a one-time query and attaches the
 * RecyclerView to the fragment's GroupAdapter. The query callback later fills localUsers, sorts
 * it, adds one ExcerHomeItem per entry and hides the spinner. The floating button opens
 * AddExcerFragment, and tapping a row opens SingleExcerFragment with that entry's id and name;
 * both replace the content of excer_root_frame and go on the back stack.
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
import com.xwray.groupie.GroupieViewHolder

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ExcerHomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ExcerHomeFragment : Fragment() {
    private var fab: FloatingActionButton? = null

    private var ref: DatabaseReference? = null
    var localUsers : ArrayList<AdminUsersList>? = null
    /**
     * Kept as a field so that the query callback and the row click listener both work on this one
     * adapter, which outlives each inflated view.
     */
    val adapte = GroupAdapter<GroupieViewHolder>()
    private var spinner: ProgressBar? = null

    /**
     * Set in onCreateView and used as the equalTo value of the query; it is null when the chosen
     * preference key is absent.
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
    ): View {
        val view = inflater.inflate(R.layout.fragment_excer_home, container, false)


        val sharedPref = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val type = sharedPref.getString("userType",null)
        val name = sharedPref.getString("userName",null)
        // An admin sees their own exercises. Any other user type, including a missing one, sees
        // those of the admin stored under selectedUserAdmin.
        if (type == "admin") {
            this.userID = sharedPref.getString("userID",null)
        } else {
            this.userID = sharedPref.getString("selectedUserAdmin",null)
        }

        this.localUsers =  ArrayList()
        spinner = view.findViewById<View>(R.id.progressBarExcerHome) as ProgressBar
        // The adapter survives when the view is recreated, for example on returning from the back
        // stack, so clearing it here stops the re-run query from adding every row a second time.
        adapte.clear()
        spinner!!.setVisibility(View.VISIBLE)

        fab = view.findViewById<View>(R.id.fabExcer) as FloatingActionButton
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))
        fab!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val fragmentManager = fragmentManager
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                val addExcerFragment = AddExcerFragment()
                fragmentTransaction.replace(R.id.excer_root_frame,addExcerFragment)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                Log.d("ahmed","clicked fab in adshome")
            }

        })


            var database = FirebaseDatabase.getInstance()
            ref = database.reference

            // Filtering on the user child returns only this owner's entries. The single-value
            // listener reads once and is not called again for later database changes.
            ref!!.child("exercises")
                .orderByChild("user")
                .equalTo(userID)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        for (snapshot in dataSnapshot.children) {
                            var x = snapshot.child("name")
                            println("the fethded redult: " +x.value)

                            var id = snapshot.child("id")
                            // Kotlin's toString on a null value gives the text "null", so a child
                            // without an id or name still becomes an entry instead of being
                            // skipped.
                            val idS = id.value.toString()

                            var name_ = snapshot.child("name")
                            val nameS = name_.value.toString()

                            var user = AdminUsersList(idS, nameS)
                            println("the user object: ====== " + user.name )
                            if (localUsers != null) {
                                localUsers!!.add( user )
                            }
                        }

                        if (localUsers != null) {
                            // Sorting is by the name string, for example "Squat" and "Bench"
                            // become Bench, Squat; the comparison is case-sensitive, so uppercase
                            // names come before lowercase ones.
                            if (localUsers!!.size > 1) {
                                // sort list by name
                                localUsers!!.sortBy { it.name }
                            }
                        }

                        if (localUsers!!.size > 0) {
                            for (item in localUsers!!) {
                                adapte.add(
                                    ExcerHomeItem(item)
                                )
                            }
                        }
                        // The spinner is hidden only here, after the rows are added; onCancelled
                        // only logs the error.
                        spinner!!.visibility = View.GONE
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e("tAG", "Failed to read user", databaseError.toException())
                    }
                })



            // The adapter is attached straight away while it is still empty, and rows appear once
            // the callback adds items to it.
            val recyclerView = view.findViewById<RecyclerView>(R.id.excerHomeRecyclerView)
            recyclerView.layoutManager =  LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = adapte

        adapte.setOnItemClickListener { item, view ->
            val userItem = item as ExcerHomeItem
            Log.d("OneFragment", "selected user - "+userItem.user.id)

            val fragmentManager = fragmentManager
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            // The tapped entry's id and name are passed on so the detail screen can show that one
            // exercise.
            val singleExcerFragment = SingleExcerFragment.newInstance(userItem.user.id , userItem.user.name )
            fragmentTransaction.replace(R.id.excer_root_frame,singleExcerFragment)
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with an empty arguments bundle.
         * The parameters are not used.
         *
         * @return A new instance of fragment ExcerHomeFragment.
         */
        fun newInstance(param1: String, param2: String) =
            ExcerHomeFragment().apply {
                arguments = Bundle()
            }
    }

}
