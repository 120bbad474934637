/*
 * Shows one user's exercises for a single day, read once from the Firebase "usersexercises" node,
 * and lets users who are not customers open an editor for that day. onCreate reads the user id,
 * name and day from the arguments, and onCreateView relies on them because the query filters by
 * that id and keeps only entries for that day. The query callback fills two things: the Groupie
 * adapter for display, and selectedExcers, a list of plain maps. The floating button later hands
 * that list, together with the record key captured in the same callback, to
 * UpdateExcerTableFragment.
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
import calraro.ahma.me.captinriyade.objects.ResultsList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */

class UserSingleDayExcersizeFragment : Fragment() {
    /**
     * Root database reference, assigned in onCreateView just before the query runs.
     */
    private var ref: DatabaseReference? = null
    var selected_day: String? = null
    var selected_user_name: String? = null
    var selected_user_id: String? = null
    /**
     * Key of the matching usersexercises record, set inside the query loop; when several records
     * match, the last one wins, and it stays null until the callback has run.
     */
    var selected_user_excerkey: String? = null
    private var spinner: ProgressBar? = null
    var listView: RecyclerView? = null
    /**
     * Created once per fragment instance, so it outlives each inflated view.
     */
    val ada = GroupAdapter<GroupieViewHolder>()
    var excerTimes: String? = null
    /**
     * Raw field maps for the shown day, kept in an ArrayList of HashMaps so the whole list can go
     * into a Bundle as a Serializable.
     */
    var selectedExcers: ArrayList<Map<*, *>>? = null;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Absent keys leave the matching fields null; no defaults are applied.
        arguments?.let {
            selected_user_id =  it.getString("userid", null)
            selected_user_name = it.getString("name", null)
            selected_day = it.getString("selected_day", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_excer_home, container, false)
        // A fresh list for each view, as the query below reads the day's entries into it again
        // when the view is rebuilt from the back stack.
        selectedExcers = ArrayList()

        spinner = rootView.findViewById<View>(R.id.progressBarExcerHome) as ProgressBar

        // The adapter survives view rebuilds, so without this clear a return from the back stack
        // would show every item twice.
        ada.clear()
        spinner!!.visibility = View.VISIBLE
        // Only the exact value "customer" hides the button; a missing preference leaves it
        // visible.
        val sharedPref = context!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = sharedPref.getString("userType", null)
        listView = rootView.findViewById<View>(R.id.excerHomeRecyclerView) as RecyclerView
        listView!!.visibility = View.GONE

        val fab = rootView.findViewById<View>(R.id.fabExcer) as FloatingActionButton

        fab.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))

        if (userType == "customer") {
            fab.hide()
        }

        fab.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                println("line85 clicked update "+selected_day)

                val ft = fragmentManager!!.beginTransaction()
                val bundle = Bundle()
                bundle.putString("userKey",selected_user_id)
                bundle.putString("userExcerKey",selected_user_excerkey)
                // Throws if the day argument is null or not numeric, e.g. "3" becomes 3 but "day3"
                // fails.
                bundle.putInt("days",(selected_day!!.toInt()))
                bundle.putSerializable("selectedExcers",selectedExcers)
                val updateFragment = UpdateExcerTableFragment()
                updateFragment.arguments = bundle
                ft.replace(R.id.users_root_frame, updateFragment)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // Back navigation returns here, rebuilding the view and running the query again.
                ft.addToBackStack(null)
                ft.commit()

            }
        })


        val database = FirebaseDatabase.getInstance()
        ref = database.reference


        // Reads once and does not update when the data changes afterwards.
        ref!!.child("usersexercises").orderByChild("userID").equalTo(selected_user_id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                Log.d("TAGG","line91 "+dataSnapshot.key)

                // Each child is one record whose userID equals the selected id.
                for (userExercises in dataSnapshot.children){
                    selected_user_excerkey = userExercises.key
                    Log.d("TAGG","line93 "+userExercises.key)

                    for(snap in userExercises.child("excer").children){

                        //getting each day exercises
                        if (snap.child("excerDay").value.toString() == selected_day){
                            println("it matched the day: ")

                            val userexc: String = snap.child("excerName").getValue().toString()
                            val timer: String = snap.child("excerTimer").getValue().toString()

                            if (userexc != null && timer != null){

                                // Maps the day number to its display label; any value outside 1 to
                                // 7 gets the same label as "1".
                                val selectedDate = when(snap.child("excerDay").getValue().toString()){
                                    "1" -> "اليوم الاول"
                                    "2" -> "اليوم الثاني"
                                    "3" -> "اليوم الثالث"
                                    "4" -> "اليوم الرابع"
                                    "5" -> "اليوم الخامس"
                                    "6" -> "اليوم السادس"
                                    "7" -> "اليوم السابع"
                                    else -> "اليوم الاول"
                                }


                                // Maps the timer code to a label for the log line below; codes
                                // outside 1 to 8 get the fallback label.
                                val timerIS = when(snap.child("excerTimer").getValue().toString()){
                                    "1" -> "10-10-8"
                                    "2" -> "3*10"
                                    "3" -> "3*8"
                                    "4" -> "3*7"
                                    "5" -> "2*8"
                                    "6" -> "2*10"
                                    "7" -> "3*15"
                                    "8" -> "3*12"
                                    else -> "لا يوجد"
                                }

                                Log.d("ahmed", "item: "+selectedDate +", "+userexc +", "+timerIS)

                                val timers = snap.child("excerTimer").getValue().toString()

                                // The item receives the raw timer code, not the label; a missing
                                // order gives null, while a stored decimal arrives as Double and
                                // makes this cast throw.
                                val excersizes: ResultsList = ResultsList(selectedDate, userexc,timers,snap.child("order").value as Long?)


                                // Mirrors the stored fields, plus the child key as excerKey;
                                // excerDay and order keep their database types while the others
                                // become strings.
                                val excerEntry: MutableMap<String, Any?> = HashMap()
                                excerEntry["excerId"] = snap.child("excerId").value.toString()
                                excerEntry["excerKey"] = snap.key
                                excerEntry["excerName"] = userexc
                                excerEntry["excerDay"] = snap.child("excerDay").value
                                excerEntry["excerTimer"] = snap.child("excerTimer").value.toString()
                                excerEntry["order"] = snap.child("order").value
                                selectedExcers!!.add(excerEntry);


                                //Add exercise list to listview
                                ada.add(SingleDayExcerItem(excersizes))

                            }


                        }

                    }


                }


                // Runs even when nothing matched, so an empty day shows an empty list instead of
                // the spinner.
                spinner!!.visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.excerHomeRecyclerView)!!.visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.excerHomeRecyclerView).apply {
                    // The layout manager and adapter are attached only here, after the data has
                    // loaded.
                    layoutManager = LinearLayoutManager(this.context)
                    adapter = ada
                }


            }


            // Only logs; the spinner stays visible and the list stays hidden.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })



        return rootView

    }

    /**
     * Interaction callback for hosts of this fragment.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives a Uri from this fragment; the host activity supplies the implementation.
         */
        fun onFragmentInteraction(uri: Uri)
    }

}
