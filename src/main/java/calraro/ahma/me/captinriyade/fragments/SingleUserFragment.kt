/*
 * Shows one user's profile and a list of seven training days. The viewer's role is read from
 * shared preferences, and it decides whose profile is shown and which controls appear. onCreate
 * takes the selected user's id and name from the arguments, and onCreateView may replace that id
 * with the viewer's own. onCreateView then runs two one-shot Firebase queries keyed on that id,
 * which fill in the weight and date and remember the user's record key. Tapping a day, the add
 * button or the confirmed delete button swaps another fragment into users_root_frame and passes
 * the id and name on; delete relies on the record key found by the first query.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import calraro.ahma.me.captinriyade.R

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * [Fragment] subclass showing a single user's profile and the list of training days.
 */
class SingleUserFragment : Fragment() {
    private var spinner: ProgressBar? = null
    private var fab: FloatingActionButton? = null
    private var logout: FloatingActionButton? = null
    private var ref: DatabaseReference? = null
    var listView: ListView? = null
    var selected_user_id: String? = null
    var selected_user_name: String? = null
    /**
     * Database key of the matching users record. Only the users query callback sets it, so it
     * stays null until that query returns, and the delete handler checks for that.
     */
    var selected_user_key: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Missing arguments leave both fields null; for admin and worker viewers these values
            // then reach the header and the queries unchanged.
            selected_user_id = arguments!!.getString("userid", null)
            selected_user_name = arguments!!.getString("name", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.activity_user_profile, container, false)
        spinner = root.findViewById(R.id.progressBar)
        spinner!!.visibility = View.VISIBLE
        val linearLayout = root.findViewById<LinearLayout>(R.id.activity_user_profile_content)
        val pref = context!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = pref.getString("userType", null)
        val userName = pref.getString("userName", null)
        val userId = pref.getString("userID", null)
        listView = root.findViewById(R.id.daysListView)
        val profile_name = root.findViewById<TextView>(R.id.profile_name)
        val user_id_view = root.findViewById<TextView>(R.id.profile_user_id)
        // Any userType other than admin or worker, including a missing one, shows the viewer's own
        // profile and overrides the id from the arguments, so the queries below look up the
        // viewer. Later checks compare against "customer" only, so such a viewer who is not a
        // customer still sees the delete and add controls.
        if (userType != "admin" && userType != "worker") {
            profile_name.text = userName
            user_id_view.text = "رمز المستخدم: " + userId
            selected_user_id = userId
        } else {
            profile_name.text = selected_user_name
            user_id_view.text = "رمز المستخدم: $selected_user_id"
        }

        val userWeight = root.findViewById<TextView>(R.id.profile_userweight)
        val save_date = root.findViewById<TextView>(R.id.profile_date)
        val database = FirebaseDatabase.getInstance()
        ref = database.reference
        // keepSynced on the root reference asks the Firebase client to keep its local copy of this
        // location current for the single-value reads below.
        ref!!.keepSynced(true)
        // One-shot read of the users whose userID child equals the selected id. The result arrives
        // in a callback after onCreateView has already returned.
        ref!!.child("users").orderByChild("userID").equalTo(selected_user_id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                Log.d("devlog", "line93 the fethded redult: " + selected_user_id + " " + dataSnapshot.childrenCount)
                // If several records match, each one overwrites the key and the weight, so the
                // last child wins. With no match the key stays null and the weight text is left
                // untouched.
                for (user in dataSnapshot.children) {
                    Log.d("devlog", "line95 the fethded redult: " + user.child("wieght"))
                    selected_user_key = user.key
                    userWeight.text = "الوزن: " + user.child("wieght").value

                }

            }

            // On failure only a log entry is written, so selected_user_key stays null and a later
            // delete removes nothing.
            override fun onCancelled(databaseError: DatabaseError) {
                //called when there is error while retrieving data
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })

        ref!!.child("usersexercises").orderByChild("userID").equalTo(selected_user_id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // As with the weight, the date of the last matching exercise record is the one
                // shown.
                for (user in dataSnapshot.children) {
                    save_date.text = "التاريخ: " + user.child("date").value
                }
                // The spinner is hidden and the content shown only here, even when no record
                // matched. If this read is cancelled, this code neither hides the spinner nor
                // reveals the content.
                spinner!!.visibility = View.GONE
                linearLayout.visibility = View.VISIBLE

            }

            override fun onCancelled(databaseError: DatabaseError) {
                //called when there is error while retrieving data
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })
        // A row's list position maps to its day number: index 0 is day 1 and index 6 is day 7.
        val arraySpinnerDays = arrayOf("اليوم الاول", "اليوم الثاني", "اليوم الثالث", "اليوم الرابع", "اليوم الخامس", "اليوم السادس", "اليوم السابع")
        Log.d("devlog", "date in textview: " + save_date.text.toString())
        // Create the adapter for the list of days
        val arrayAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, android.R.id.text1, arraySpinnerDays)
        // Set The Adapter
        listView!!.adapter = arrayAdapter
        // register onClickListener to handle click events on each item
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            // argument position gives the index of item which is clicked
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                println("The pre selected day: " + (position + 1))
                // getValueAt position from ListView
                val selectedItem = listView!!.getItemAtPosition(position) as String
                println("Position :" + (position + 1) + "  ListItem : " + selectedItem)
                // Create new fragment and transaction
                val transaction = fragmentManager!!.beginTransaction()
                val args = Bundle()
                args.putString("userid", selected_user_id)
                args.putString("name", selected_user_name)
                // Day numbers are passed as one-based strings; for example, tapping the third row
                // (position 2) passes "3".
                args.putString("selected_day", (position + 1).toString())
                val userDaysFragment = UserSingleDayExcersizeFragment()
                userDaysFragment.setArguments(args)


                // Customers go to UserSingleExcersizeFragment and every other type goes to
                // UserSingleDayExcersizeFragment, both with the same id, name and day arguments.
                if (userType == "customer") {
                    val userExcersizeFragment = UserSingleExcersizeFragment()
                    userExcersizeFragment.setArguments(args)
                    transaction.replace(R.id.users_root_frame, userExcersizeFragment)
                } else {
                    transaction.replace(R.id.users_root_frame, userDaysFragment)

                }

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // Added to the back stack so that Back returns to this profile.
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
        fab = root.findViewById(R.id.fabDeleteUser)
        // The delete button is hidden only for customers.
        if (userType == "customer") fab!!.hide()
        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        fab!!.setOnClickListener {
            // ask for confirmation before deleting the user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the dialog uses the platform's material alert theme; older
                // versions use the default builder.
                AlertDialog.Builder(this@SingleUserFragment.context, android.R.style.Theme_Material_Dialog_Alert)
            } else {
                AlertDialog.Builder(this@SingleUserFragment.context)
            }
                    .setTitle("حذف المستخدم")
                    .setMessage("هل انت متأكد من رغبتك في حذف المستخدم؟")
                    .setPositiveButton("نعم") { dialog, which ->
                        //delete user from database; before the users query has found its key, nothing is deleted.
                        val key = selected_user_key ?: return@setPositiveButton
                        // The users record is removed first, by its key; the exercises are then
                        // found by userID, the same filter used when the screen loaded.
                        ref!!.child("users").child(key).removeValue()
                        // inside this object delete all teh exersizese related to that item
                        ref!!.child("usersexercises").orderByChild("userID").equalTo(selected_user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                for (user in dataSnapshot.children) {
                                    Log.d("devlog", "usersexercises key to delete: " + user.key)
                                    // Each matching exercise record is removed by its own key, and
                                    // the removals are neither awaited nor checked.
                                    ref!!.child("usersexercises").child(user.key!!).removeValue()
                                }

                            }

                            override fun onCancelled(databaseError: DatabaseError) {
                                //called when there is error while retrieving data
                                Log.e("tAG", "Failed to read user", databaseError.toException())
                            }
                        })
                        // Create new fragment and transaction
                        val transaction = fragmentManager!!.beginTransaction()
                        // Navigation to the users list happens at once, without waiting for the
                        // exercise query or the removals to finish.
                        transaction.replace(R.id.users_root_frame, UsersHomeFragment())
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        // This replacement is not recorded on the back stack.
                        transaction.disallowAddToBackStack()
                        // Commit the transaction
                        transaction.commit()
                    }
                    .setNegativeButton("الغاء") { dialog, which ->
                        // do nothing
                    }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        }
        val addDaysBtn = root.findViewById<Button>(R.id.addUserFoodBtn)
        // Like delete, adding is withheld only from customers.
        if (userType == "customer") addDaysBtn.visibility = View.GONE
        addDaysBtn.setOnClickListener(View.OnClickListener {
            val transaction = fragmentManager!!.beginTransaction()

            val args = Bundle()
            // Only the id and name are passed; no day is chosen on this path.
            args.putString("userid", selected_user_id)
            args.putString("name", selected_user_name)
            val userFoodFragment = NewAddUserFoodFragment()
            userFoodFragment.setArguments(args)
            transaction.replace(R.id.users_root_frame, userFoodFragment)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
            transaction.commit()
        })
        logout = root.findViewById(R.id.fabLogoutUser)
        // The logout button in this layout is always hidden on this screen.
        logout!!.hide()

        return root
    }



    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
