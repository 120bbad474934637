/*
 * Lists exercises passed in through the fragment arguments as day-labelled rows. When the floating
 * button is tapped, it copies each of them into a user's exercise list in Firebase and then
 * switches to UsersHomeFragment. onCreate pulls selectedExcers and userExcerKey from the
 * arguments, and onCreateView dereferences both with !!. Rows are built synchronously into the
 * shared adaptaedd adapter while the list is hidden behind a progress bar. Each copy goes to
 * usersexercises/<userExcerKey>/excer under its own fresh push key.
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ResultsList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ResultsFragment : Fragment() {
    /**
     * Each map is read for excerDay, excerId, excerName, excerTimer and order; only order must be
     * non-null, because the copy loop reads it with !!.
     */
    var selectedExcers : ArrayList<Map<*, *>>?=null
    var userKey:String?=null
    var userExcerKey:String?=null
    private lateinit var database : DatabaseReference
    /**
     * Kept as a field, so it outlives the view; onCreateView clears it first so that a rebuilt
     * view does not show the rows twice.
     */
    val adaptaedd=GroupAdapter<GroupieViewHolder>()
    private var fab: FloatingActionButton?=null
    private var spinner : ProgressBar?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Unchecked cast: the stored Serializable must be an ArrayList or the cast throws
            // ClassCastException; an absent key gives null.
            selectedExcers = it.getSerializable("selectedExcers") as ArrayList<Map<*, *>>?
            userKey = it.getString("userKey")
            userExcerKey=it.getString("userExcerKey")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.fragment_excer_home,container,false)
        // The field is lateinit, so it is assigned here; the fab listener below reads it only
        // after this line has run.
        database = Firebase.database.reference

        Log.d("coachdev","array in resultsfragment: "+ selectedExcers)
        val sharedPreferences = activity!!.applicationContext
            .getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        var userType=sharedPreferences.getString("userType",null)
        val userName=sharedPreferences.getString("userName",null)
        val userID=sharedPreferences.getString("userID",null)
        spinner = view.findViewById<View>(R.id.progressBarExcerHome) as ProgressBar
        spinner!!.visibility = View.VISIBLE
        adaptaedd.clear()
        fab=view.findViewById<View>(R.id.fabExcer) as FloatingActionButton
        fab!!.backgroundTintList=ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))

        fab!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Copy every selected exercise under the user's exercise key, then return home
                for( i in 0 until selectedExcers!!.size){

                   // push().key makes a new unique child key on the client, with no round trip to
                   // the server, so every selected exercise becomes its own child even when two
                   // are identical.
                   val key = database.child("usersexercises").child(userExcerKey!!).
                        child("excer").push().key

                    val excerToMove= hashMapOf<String,Any>()

                    // toString() turns a missing value into the text "null" instead of failing;
                    // order keeps its original type and must be present.
                    excerToMove.put("excerDay", selectedExcers!!.get(i).get("excerDay").toString())
                    excerToMove.put("excerId", selectedExcers!!.get(i).get("excerId").toString())
                    excerToMove.put("excerName", selectedExcers!!.get(i).get("excerName").toString())
                    excerToMove.put("excerTimer", selectedExcers!!.get(i).get("excerTimer").toString())
                    excerToMove.put("order", selectedExcers!!.get(i).get("order")!!)
                   database.child("usersexercises").child(userExcerKey!!).
                       child("excer").child(key!!).
                       updateChildren(excerToMove).
                       addOnCompleteListener { task ->
                           if (task.isSuccessful) {
                               Log.d("coachdev", "added item in resultfragment line 105 ")
                           }
                       }
                    // Navigation happens in the iteration for the last index, right after that
                    // write is queued; the completion listeners above only log. With an empty list
                    // the loop never runs and the screen stays. disallowAddToBackStack means Back
                    // does not return here.
                    if(i==selectedExcers!!.size-1) {
                        Log.d("coachdev", "done adding the excers line 109 resultfragment")
                        fragmentManager!!.beginTransaction()
                            .replace(
                                R.id.users_root_frame,
                                UsersHomeFragment()
                            )
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .disallowAddToBackStack()
                            .commit()
                    }
                }
            }
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.excerHomeRecyclerView)
        recyclerView.visibility=View.GONE
        selectedExcers!!.forEach {
            Log.d("ResultsFragment", "line 125 "+ it)
        // The first-day label is the default, so any excerDay outside "1" to "7", including a
        // missing one read as "null", keeps it; for example "3" gives the third-day label.
        var day ="اليوم الاول"
            when (it.get("excerDay").toString()) {
                "1" -> if (it.get("excerDay").toString() == "1") {
                    day = "اليوم الاول"
                }
                "2" -> if (it.get("excerDay").toString() == "2") {
                    day = "اليوم الثاني"
                }
                "3" -> if (it.get("excerDay").toString() == "3") {
                    day = "اليوم الثالث"
                }
                "4" -> if (it.get("excerDay").toString() == "4") {
                    day = "اليوم الرابع"
                }
                "5" -> if (it.get("excerDay").toString() == "5") {
                    day = "اليوم الخامس"
                }
                "6" -> if (it.get("excerDay").toString() == "6") {
                    day = "اليوم السادس"
                }
                "7" -> if (it.get("excerDay").toString() == "7") {
                    day = "اليوم السابع"
                }
            }
            // excerTimer codes "1" to "8" map to rest descriptions in time; any other code leaves
            // time as an empty string.
            var time=""
            when (it.get("excerTimer").toString()) {
                "1"-> if (it.get("excerTimer").toString()=="1" ){time="الراحة بعد كل مره"}
                "2"-> if (it.get("excerTimer").toString()=="2" ){time="الراحة بعد كل 5 عدات"}
                "3"-> if (it.get("excerTimer").toString()=="3" ){time="الراحة كل عدة نصف دقيقة"}
                "4"-> if (it.get("excerTimer").toString()=="4" ){time="الراحة بعد كل 3 عدات"}
                "5"-> if (it.get("excerTimer").toString()=="5" ){time="الراحة بعد كل 10 عدات"}
                "6"-> if (it.get("excerTimer").toString()=="6" ){time="الراحة اخر 5 عدات"}
                "7"-> if (it.get("excerTimer").toString()=="7" ){time="الراحة كل عدة ثانيتين"}
                "8"-> if (it.get("excerTimer").toString()=="8" ){time="الراحة بعد كل مجموعة"}

            }
            // The row is built from the day label, the exercise name and the raw excerTimer code,
            // with 0 as the last argument.
            val resultsList=ResultsList(day,it.get("excerName").toString(),it.get("excerTimer").toString(),0)
adaptaedd.add(SingleDayExcerItem(resultsList))

        }
         recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        Log.d("ResultsFragment", "line 161 "+ adaptaedd.itemCount)
        recyclerView.adapter = adaptaedd
        // The list was hidden and the spinner shown before the rows were built; both are swapped
        // back here, once all rows are in the adapter.
        spinner!!.visibility = View.GONE

        view.findViewById<RecyclerView>(R.id.excerHomeRecyclerView).visibility=View.VISIBLE

        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Leaves arguments empty and stores neither param1 nor param2, so a fragment made this way
         * has no selectedExcers, userKey or userExcerKey.
         */
        fun newInstance(param1: String, param2: String) =
            ResultsFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
