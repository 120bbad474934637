/*
 * Lets a user pick foods to assign to the customer named by the userid argument. onCreateView
 * starts two single-read queries: one loads the signed-in user's foods into several lists, and one
 * loads the customer's existing usersfood entries. Once assignments arrive, callReloadview fills
 * the shared adapter and marks the foods already assigned. Taps toggle selections in
 * selectedExcers, and the search box swaps the adapter's contents. The floating button writes one
 * usersfood node per selected food and then replaces the screen with UsersHomeFragment.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddUserFoodFragment : Fragment() {
    private var ref: DatabaseReference? = null
    private var spinner: ProgressBar? = null
    private var fab: FloatingActionButton? = null
    var usersHomeSearchField: SearchView? = null
    /**
     * Foods searched by onQueryTextSubmit.
     */
    var localUsers: ArrayList<AdminUsersList>? = null
    /**
     * Items restored by the search close listener, with no selection mark.
     */
    var localUserss: ArrayList<AdminUserItem>? = null
    /**
     * Foods already assigned to the customer, from usersfood.
     */
    var localUserThree: ArrayList<AdminUsersList>? = null
    /**
     * Every food, read by callReloadview when it builds the marked list.
     */
    var localUserFour: ArrayList<AdminUsersList>? = null
    /**
     * Each entry maps excerId and excerName to one chosen food. It survives view recreation
     * because it is only created when null.
     */
    var selectedExcers: ArrayList<Map<*, *>>? = null
    var selectedTimes: Int? = null
    var userName: String? = null
    var userKey : String? = null
    var selectedDay : Int? = null
    /**
     * The list, the search results and the close listener all clear or append to this one adapter.
     */
    val adapta = GroupAdapter<GroupieViewHolder>()
    var cameFromDay : Int = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // userKey is the customer whose usersfood entries are read and written. A missing
            // argument leaves it null, and the floating button's userKey!! then throws.
            userKey = it.getString("userid", null)
            userName = it.getString("name", null)
            Log.d("AppDebug", "selectedExcers.size in onCreate in excerTablefragment: ${selectedExcers?.size}" )
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("AppDebug", "onCreateView")
        val view = inflater.inflate(R.layout.fragment_users_home, container, false)
        Log.d("AppDebug", "selectedExcers line 89: "+ selectedExcers )
        if(selectedExcers == null){
            selectedExcers = ArrayList()
            Log.d("AppDebug", "selectedExcers line 92: "+ selectedExcers )
        }
        Log.d("AppDebug", "days and userid: "+ selectedDay +", "+ userKey)
        // All four lists are rebuilt and the adapter is cleared on each view creation.
        // selectedExcers is kept.
        localUsers = ArrayList()
        localUserss = ArrayList()
        localUserThree = ArrayList()
        localUserFour = ArrayList()
        adapta.clear()

        //get current userId:
        val settings = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val currentUserType = settings.getString("userType", null)
        val currentUserName = settings.getString("userName", null)
        // Foods are filtered by the signed-in user's own userID, not by selectedUserAdmin.
        val currentUserId = settings.getString("userID", null)

        spinner = view.findViewById<ProgressBar>(R.id.progressBar)
        spinner?.setVisibility(View.VISIBLE)
        usersHomeSearchField = view.findViewById(R.id.usersHomeSearchField)
        usersHomeSearchField?.setVisibility(View.GONE)

        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference
        myRef.child("foods").orderByChild("userID").equalTo(currentUserId)
            .addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (singleSnapShot in dataSnapshot.children) {
                        val data = singleSnapShot.child("name")
                        System.out.println("the fethded redult: " + data.getValue())
                        // Each food becomes one AdminUsersList built from foodID and foodTitle,
                        // and the same object goes into three lists.
                        val user = AdminUsersList(
                            singleSnapShot.child("foodID").value.toString(),
                            singleSnapShot.child("foodTitle").value.toString()
                        )
                        System.out.println("the user object: ====== " + user.name)
                        localUsers!!.add(user!!)
                        localUserFour!!.add(user!!)
                        localUserss!!.add(AdminUserItem(user))
                    }
                    Log.d("AppDebug", "excer.size in ExcerTableFragment: ${selectedExcers?.size}")
                    spinner?.setVisibility(View.GONE)
                    usersHomeSearchField?.setVisibility(View.VISIBLE)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // Getting Post failed, log a message
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })

        val foodDatabase = FirebaseDatabase.getInstance()
        val foodMyRef = foodDatabase.reference
        // Assignments use the keys foodId and foodName, which are spelled differently from the
        // foodID and foodTitle keys in foods.
        foodMyRef.child("usersfood").orderByChild("userID").equalTo(userKey)
            .addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d("AppDebug" , "line206: "+ dataSnapshot.childrenCount)
                    for (singleSnapShot in dataSnapshot.children) {
                        val data = singleSnapShot.child("name")
                        System.out.println("the fethded redult: " + data.getValue())
                        val user = AdminUsersList(
                            singleSnapShot.child("foodId").value.toString(),
                            singleSnapShot.child("foodName").value.toString()
                        )
                        System.out.println("the user object: ====== " + user.name)
                        localUserThree?.add(user!!)
                        // This runs once for each usersfood child, and each run appends a row for
                        // every food in localUserFour without clearing adapta. With no children it
                        // never runs, and the list stays empty until a search or closing the
                        // search.
                        callReloadview(view)
                    }
                    Log.d("AppDebug" , "line215: "+ localUserThree!!.size)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // Getting Post failed, log a message
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })

        Log.e("tAG" , "line228 Failed to read user "+localUserFour!!.size )


        usersHomeSearchField?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("AppDebug", "string: " + query)
                for (i in 0 until localUsers!!.size) {
                    // The match is case-sensitive, and only the first food whose name contains the
                    // query is shown. If nothing matches, false is returned and the list is left
                    // unchanged.
                    if (localUsers!!.get(i).name!!.contains(query)) {
                        Log.d("AppDebug", "string: " + localUsers!!.get(i))
                        adapta.clear()
                        adapta.add(AdminUserItem(localUsers!!.get(i)))
                        adapta.notifyDataSetChanged()
                        val homeItems = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
                        homeItems.layoutManager = LinearLayoutManager(homeItems.context)
                        homeItems.adapter = adapta
                        return true
                    }
                }
                return false
            }
        })

        // Restores every food from localUserss, without the already-assigned mark that
        // callReloadview adds.
        usersHomeSearchField?.setOnCloseListener(SearchView.OnCloseListener { //refresh the items
            Log.d("AppDebug", "closing searchfield")
            adapta.clear()
            adapta.addAll(localUserss!!)
            adapta.notifyDataSetChanged()
            val homeItems = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
            homeItems.layoutManager = LinearLayoutManager(homeItems.context)
            homeItems.adapter = adapta
            // Returning false lets SearchView carry out its usual close behaviour as well.
            false
        })
        adapta.setOnItemClickListener{ item, view ->
            val userItem = item as AdminUserItem
            Log.d("OneFragment", "selected user - "+  userItem.user.name)
            val excer = HashMap<String, String>()
            excer["excerId"] = userItem.user.id!!
            excer["excerName"] = userItem.user.name!!
            // Maps compare by content, so a second tap on the same id and name removes it. Foods
            // already marked as assigned are not in selectedExcers, so tapping one adds it.
            val check = selectedExcers!!.contains(excer)
            if(!check){
                selectedExcers!!.add(excer)
                view.setBackgroundColor(getResources().getColor(R.color.colorAccent))
                Log.d("AppDebug", "line286 "+selectedExcers!!.size)
            }else{
                selectedExcers!!.remove(excer)
                view.setBackgroundColor(Color.WHITE)
            }
            Log.d("AppDebug", "check res: "+check)
        }

        fab  = view?.findViewById<FloatingActionButton>(R.id.fabUsers)
        fab!!.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary))) ;
        // With an empty selection nothing is written and the screen stays open.
        fab!!.setOnClickListener{
            Log.d("AppDebug", "selectedExcers line 120: "+ selectedExcers?.indices )
            selectedExcers?.forEachIndexed { index, map ->
                val database = Firebase.database
                // push() gives each assignment its own key, so assigning the same food twice
                // creates two nodes.
                val foodRef = database.reference.child("usersfood").push()
                val key = foodRef.key
                val postValues = HashMap<String, Any>()
                postValues ["foodId"] = selectedExcers!!.get(index).get("excerId").toString()
                postValues ["foodName"] = selectedExcers!!.get(index).get("excerName").toString()
                postValues ["userID"] = userKey!!
                database.reference.child("usersfood").child(key!!).updateChildren(postValues)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d("AppDebug" , "added item in resultfragment line 105 ")
                        }
                    }
                // Navigation follows the last write request without waiting for any write to
                // finish.
                if(index == selectedExcers!!.size - 1){
                    Log.d("AppDebug", "done adding the excers line 109 resultfragment")
                    val fragmentManager = fragmentManager!!
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.users_root_frame, UsersHomeFragment())
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    // disallowAddToBackStack means Back does not return to this screen.
                    fragmentTransaction.disallowAddToBackStack()
                    fragmentTransaction.commit()
                }
            }
        }
        return view
    }
    // Lists all foods, marking those the user already has as selected
    fun callReloadview(view: View){
        Log.d("AppDebug", "line341 "+localUserFour!!.size)
        val one = ArrayList<AdminUsersList>()
        // Foods are matched to assignments by name, so two foods with the same title are both
        // marked.
        localUserFour!!.forEachIndexed { index, adminUsersList ->
            val check = localUserThree!!.any { Log.d("AppDebug" , "line347 "+it.name +" "+adminUsersList.name)
                it.name == adminUsersList.name}
            if(check){
                adapta.add(AdminUserItem(adminUsersList, true))
                Log.d("AppDebug", "line348 true")
            }else{
                adapta.add(AdminUserItem(adminUsersList))
                Log.d("AppDebug", "line353 true")
            }
        }

        // The RecyclerView gets the adapter only when there is at least one row.
        if(adapta.getItemCount() > 0){
            val homeItems = view.findViewById<RecyclerView>(R.id.homeRecyclerView)
            homeItems.layoutManager = LinearLayoutManager(homeItems.context)
            homeItems.adapter = adapta
        }
    }
    /**
     * Builds a dialog that reads a number of repetitions and, if it is not empty, adds it to the
     * given map as "excerTimer". It then adds the map to selectedExcers and highlights the view.
     */
    fun onCreateDialogSingleChoice(excer: MutableMap<String, Any>, view : View): Dialog {
        val myEditText = EditText(getContext())

        val builder = AlertDialog.Builder(getContext())
        builder.setTitle("اضافة تردد التمرين")
            .setMessage("اضف تردد التمرين")
            .setView(myEditText)
            .setPositiveButton("تم",
                DialogInterface.OnClickListener { dialog , id ->
                    Log.d("AppDebug", "id in dialog times on ok clikc: "+selectedTimes)
                    if(myEditText.getText().isNotEmpty()){
                        // The stored value is the Editable from the field, not a String.
                        excer.put("excerTimer", myEditText.getText())
                        selectedExcers?.add(excer)
                        view.setBackgroundColor(getResources().getColor(R.color.colorAccent))
                    }else{
                        Toast.makeText(getContext(), "الرجاء ادخال التردد", Toast.LENGTH_SHORT).show()
                    }
                })
            .setNegativeButton("إلغاء", null)
        return builder.create()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Both parameters are ignored; the argument bundle is empty.
         */
        fun newInstance(param1: String, param2: String) =
            AddUserFoodFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
