package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUserExer
import calraro.ahma.me.captinriyade.objects.AdminUsersList
import calraro.ahma.me.captinriyade.objects.User

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ExcerTableFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ExcerTableFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    var localUsers : MutableList<AdminUserExer> ?= null
    var localUsers_Exercices : MutableList<AdminUsersList> ?= null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_excer_table, container, false)
        // Both lists are rebuilt each time the view is created, so a recreated view starts with no
        // rows from an earlier one.
        localUsers = mutableListOf()

        localUsers_Exercices = mutableListOf()

        val taewAdapter = GroupAdapter<GroupieViewHolder>()

        val main_fab = view.findViewById(R.id.main_fab) as FloatingActionButton
        // Only a stored userType of exactly "admin" shows the add button. A missing value (null)
        // or any other type hides it.
        activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE).apply {
            val userType = getString("userType", null)
            if (userType == "admin") {
                main_fab.visibility =  View.VISIBLE

            } else {
                main_fab.visibility =  View.GONE
            }

        }

        var spinner = view.findViewById<ProgressBar>(R.id.progressBarExcerTable)

        spinner.visibility = View.VISIBLE
        val db = FirebaseDatabase.getInstance()
        var ref = db.reference
        // This is called on the root reference, so the whole database is kept cached and synced
        // locally, not just the nodes read below.
        ref.keepSynced(true)



        ref.child("users").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                var localDataId = "${p0.child("name").value}"
                var localDataName = "${p0.child("type").value}"



                var userObj = User(localDataId, localDataName)
                println("the user object: ======= ${userObj.type}")
            }

            override fun onCancelled(p0: DatabaseError) {
            }
        })

        // All list building and the RecyclerView setup happen inside this callback. Until
        // exercice_world arrives, the list shows only the spinner and has no adapter.
        ref.child("exercice_world").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                for (snapshot in dataSnapshot.children) {


                    // Every row must carry userID, exerciceID and userAdmin, because the !! below
                    // throws otherwise. The day fields may be absent and stay null, and monday is
                    // kept untyped.
                    var localDataId = snapshot.child("userID").value as String?
                    var localDataType = snapshot.child("exerciceID").value as String?
                    var localDataName = snapshot.child("monday").value
                    var localDataEmail = snapshot.child("tuesday").value as String?
                    var localDataPhone = snapshot.child("wednesday").value as String?
                    var localDataPic = snapshot.child("thursday").value as String?
                    var localDataExercice = snapshot.child("friday").value as String?
                    var localDataPathToImage = snapshot.child("userAdmin").value as String?


                    var userObj = AdminUserExer(localDataId!!, localDataType!!, localDataName, localDataEmail, localDataPhone, localDataPic, localDataExercice, localDataPathToImage!!)
                    localUsers!!.add(userObj)

                }

                // Sorting only happens when there are at least two rows.
                if (localUsers!!.size > 1) localUsers!!.sortBy { it.name }

                // The click handler is attached only after the data has loaded, so a tap before
                // that does nothing.
                main_fab.setOnClickListener {

                    // The cast holds because the list was built with mutableListOf, which creates
                    // an ArrayList. The dialog gets whatever titles the exercice-list listener has
                    // added by the time of the click.
                    val fragments = TableDialogFragment.newInstance(localUsers_Exercices!! as ArrayList<AdminUsersList>)
                    fragments.show(fragmentManager!!, null)
                }

                    // set title for days row
                    val level0 = Section()
                    // The header section is added first so the day titles sit above the exercise
                    // names.
                    level0.setHeader(CustomHeaderItent())

                    taewAdapter.add(level0)
                    val level = Section()
                    val tmp_exer_id = "exercice-list"
                    // load the names of all exercises
                    FirebaseDatabase.getInstance().getReference("/$tmp_exer_id/")
                        .orderByChild("exerciceID")
                        .addValueEventListener(
                            object: ValueEventListener {
                                override fun onCancelled(p0: DatabaseError) {
                                }

                                override fun onDataChange(dataSnapshot: DataSnapshot) {

                                    for (snapshot in dataSnapshot.children) {

                                        var localDataName = snapshot.child("exerciceTitle").value
                                        println("the exercice object: == 222 ==== $localDataName")
                                        // Every entry gets the same id "1". exerciceTitle must be
                                        // a String, because the cast throws on any other type or
                                        // on null.
                                        localUsers_Exercices!!.add(AdminUsersList("1", localDataName as String))
                                        level.add(ExcerItent_Name(localDataName as String))
                                    }
                                    taewAdapter.add(level)
                                }

                            }
                        )


                // The spinner is hidden once exercice_world is processed, without waiting for the
                // exercise titles.
                spinner.visibility = View.GONE

                var recyclerView = view.findViewById<RecyclerView>(R.id.rvUserList)
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

                recyclerView.adapter = taewAdapter
                taewAdapter.setOnItemClickListener { item, view ->
                    val taewAdapterItem = item as ExcerTaewAdapter

                }
            }



            // On failure the spinner is hidden, and the adapter and the add button's click handler
            // are never attached.
            override fun onCancelled(error: DatabaseError) {
                spinner.visibility = View.GONE
            }
        })

        return view
    }


    override fun onDetach() {
        super.onDetach()

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ExcerTableFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ExcerTableFragment().apply {
                // The parameters go into the arguments bundle so they survive recreation; onCreate
                // reads them back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
