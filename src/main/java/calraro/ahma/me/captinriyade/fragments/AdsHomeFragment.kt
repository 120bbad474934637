/*
 * Shows a list of ads read once from the Firebase Realtime Database, filtered by the userID of
 * each ad's owner. An admin sees their own ads, and any other user sees the ads of the admin
 * stored as selectedUserAdmin. onCreateView reads the user from shared preferences, wires the add
 * button, starts the query and attaches the Groupie adapter while the query runs. The callback
 * fills the adapter and hides the progress bar. Tapping an ad or the add button replaces
 * root_frame and pushes the change onto the back stack.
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
import calraro.ahma.me.captinriyade.objects.AdsList

class AdsHomeFragment : androidx.fragment.app.Fragment() {
    private var spinner: ProgressBar? = null


    private var ref: DatabaseReference? = null
    var userID: String? = null
    private var fab: FloatingActionButton? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Held by the fragment rather than by the view, so the same adapter and its items outlive a
     * view that is rebuilt after returning from the back stack.
     */
    val adapt = GroupAdapter<GroupieViewHolder>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_ads_home, container, false)
        Log.d("devlog", "called adshome")
        val prefs = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        // For admins userID is their own id, and for everyone else it is the selected admin's id,
        // so in both cases it names the owner whose ads are listed.
        if (userType == "admin") {
            userID = prefs.getString("userID", null)
        } else {
            userID = prefs.getString("selectedUserAdmin", null)
        }
        fab = rootView.findViewById(R.id.fabAd)
        // Customers cannot add ads, so their button is hidden; every other type keeps it.
        if (userType == "customer") {
            fab!!.hide()
        }
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))
        fab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // fragmentManager is the manager holding this fragment, so root_frame is a
                // container outside it. addToBackStack lets Back return to this list.
                val fm = fragmentManager!!
                val transaction = fm.beginTransaction()
                transaction.replace(R.id.root_frame, AddAdFragment())
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                transaction.addToBackStack(null)
                transaction.commit()
                Log.d("devlog", "clicked fab in adshome")
            }
        })




        spinner = rootView!!.findViewById<View>(R.id.progressBarAdsHome) as ProgressBar
        spinner!!.visibility = View.VISIBLE

        Log.d("devlog", rootView.findViewById<View?>(R.id.adsHomeRecyclerVieww).toString())






        // Emptied before the query runs, so a rebuilt view does not show the previous load's ads
        // twice.
        adapt.clear()





        val database = FirebaseDatabase.getInstance()
        ref = database.getReference()
        // For customers the whole database root is kept synced, so Firebase holds a local copy and
        // keeps it fresh.
        if (userType == "customer")
        {
            ref!!.keepSynced(true)

        }
        if (userType == "admin")
        {
            /// ADMIN CAN ONLY SEE HIS OWN ADS
            ref!!.child("ads").orderByChild("userID").equalTo(userID).addListenerForSingleValueEvent(object : ValueEventListener {
                // Runs once with all ads whose userID equals the admin's id. An empty result adds
                // nothing but still hides the spinner.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (snapshot in dataSnapshot.getChildren()) {
                        val toAddObj = AdsList(snapshot.child("adID").getValue().toString(),snapshot.child("adTitle").getValue().toString(),snapshot.child("pathToImage").getValue().toString())
                        println("the user object: ====== " + toAddObj.name)
                        // The view's context stays set when the fragment was detached before the
                        // result arrives.
                        adapt.add(AdsHomeItem(toAddObj,rootView.context))

                        Log.d("devlog", "the count of ads: " + adapt.getItemCount())


                    }
                    Log.d("devlog", "the count of ads: " + adapt.getItemCount())
                    // Only this branch makes the recycler view visible; the other branch leaves
                    // its visibility as the layout sets it.
                    spinner!!.visibility = View.GONE
                    val rvNew = rootView!!.findViewById<View>(R.id.adsHomeRecyclerVieww) as RecyclerView
                    rvNew.visibility = View.VISIBLE
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })
        } else {
            // EVERYONE ELSE SEES THE ADS OF THE SELECTED ADMIN

            ref!!.child("ads").orderByChild("userID").equalTo(prefs.getString("selectedUserAdmin", null)).addListenerForSingleValueEvent(object : ValueEventListener {
                // Filters on selectedUserAdmin, read again from preferences; for non-admins this
                // is the same value stored in userID.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (snapshot in dataSnapshot.getChildren()) {
                        val toAddObj = AdsList(snapshot.child("adID").getValue().toString(),snapshot.child("adTitle").getValue().toString(),snapshot.child("pathToImage").getValue().toString())
                        println("the user object: ====== " + toAddObj.imgPath)
                        adapt.add(AdsHomeItem(toAddObj,rootView.context))

                        Log.d("devlog", "the count of ads: " + adapt.getItemCount())


                    }
                    Log.d("devlog", "the count of ads: " + adapt.getItemCount())
                    spinner!!.visibility = View.GONE
                }

                // On failure the error is only logged, so the spinner stays visible.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })
        }


        // The adapter is attached before any results arrive, and items that the callbacks add
        // later show up as the adapter reports them.
        val rv = rootView.findViewById<View>(R.id.adsHomeRecyclerVieww) as RecyclerView
        rv.layoutManager = LinearLayoutManager(rv!!.context)
        rv.adapter = adapt


        // Every item in this adapter is an AdsHomeItem, so the cast holds. The ad's id and title
        // are passed to the single-ad screen.
        adapt.setOnItemClickListener { item, view ->
            val toAdd = item as AdsHomeItem

            Log.d("OneFragment", "selected user - "+ toAdd.user.name)
            val fm = fragmentManager!!
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.root_frame, SingleAdFragment.newInstance(toAdd.user.id, toAdd.user.name))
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
        /**
         * param1 and param2 are not stored: the arguments bundle stays empty, and the fragment
         * reads its user from shared preferences instead.
         */
        fun newInstance(param1: String, param2: String): AdsHomeFragment {
            val fragment = AdsHomeFragment()
            val args = Bundle()

            fragment.setArguments(args)
            return fragment
        }
    }
}
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
