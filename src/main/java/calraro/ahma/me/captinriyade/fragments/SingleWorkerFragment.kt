/*
 * Shows one worker's profile, using the id and name passed in the fragment arguments. A one-time
 * Firebase query finds that worker's record under "users" by its userID field. The query ticks a
 * checkbox for each permission flag stored as true and keeps the record's key in
 * selected_user_key. The delete button's confirmation dialog later uses that key to remove the
 * record and swap in WorkersHomeFragment. The spinner starts invisible, and the content is made
 * visible only when the query returns a matching record.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.app.AlertDialog
import android.content.DialogInterface

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SingleWorkerFragment : Fragment() {
    /**
     * Filled from the arguments in onCreate; they stay null if there are no arguments or the key
     * is absent.
     */
    var selected_user_id: String?  = null
    var selected_user_name: String?  = null
    internal var ref: DatabaseReference? = null
    /**
     * Null until the query returns a match; if several records share the userID, the last one
     * iterated wins.
     */
    var selected_user_key: String? = null
    var vieww: View? = null
    private var fab: FloatingActionButton? = null
    private var logout: FloatingActionButton? = null
    private var spinner: ProgressBar? = null
    var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            selected_user_id = it.getString("userid",null)
            selected_user_name = it.getString("name",null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

      // attachToRoot is false because the fragment manager attaches the returned view itself.
      val view =  inflater.inflate(R.layout.fragment_worker_profile, container, false)
        spinner = view.findViewById<ProgressBar>(R.id.progressBar)
        spinner!!.visibility = View.INVISIBLE
        val content  = view.findViewById<LinearLayout>(R.id.fragment_worker_profile_content)



        // Get the logged-in user's information
        val sharedPreference = context!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Only userType is read below; it decides whether the delete button is shown.
        val userType = sharedPreference.getString("userType", null)
        val userName = sharedPreference.getString("userName", null)
        val userID = sharedPreference.getString("userID", null)
        view.findViewById<TextView>(R.id.worker_name).text = "الاسم: " + selected_user_name
        view.findViewById<TextView>(R.id.worker_id).text = "رمز المستخدم: " + selected_user_id


        val customer  = view.findViewById<CheckBox>(R.id.customer)
        val ads  = view.findViewById<CheckBox>(R.id.ads)
        val chat  = view.findViewById<CheckBox>(R.id.chat)
        val excer  = view.findViewById<CheckBox>(R.id.excer)
        val food  = view.findViewById<CheckBox>(R.id.food)


        ref = FirebaseDatabase.getInstance().reference

            // fetch key value of the selected userID
            Log.d("ahmed", "line80 the fethded redult: " + selected_user_id)
            // equalTo on the ordered userID child matches only records whose userID equals the
            // selected id; the single-value listener fires once and then detaches.
            ref!!.child("users").orderByChild("userID").equalTo(selected_user_id)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // With no matching record the loop body never runs, so the boxes stay clear,
                    // the key stays null and the content's visibility is left as it was.
                    for (childSnapshot in dataSnapshot.children) {

                        Log.d("ahmed", "line84 the fethded redult: " + childSnapshot.key)
                        selected_user_key = childSnapshot.key
                        // Only a flag stored as true ticks its box; a missing one leaves it clear.
                        // Boxes are only ever ticked here, never cleared.
                        if(childSnapshot.child("customers").value == true) customer.isChecked= true
                        if(childSnapshot.child("chat").value == true) chat.isChecked= true
                        if(childSnapshot.child("ads").value == true) ads.isChecked= true
                        if(childSnapshot.child("excer").value == true) excer.isChecked= true
                        if(childSnapshot.child("food").value == true) food.isChecked= true
                        // Setting these inside the loop repeats them for each match, with the same
                        // result.
                        spinner!!.visibility = View.GONE
                        content.visibility = View.VISIBLE
                    }
                }
                // On failure this only logs; nothing is ticked and selected_user_key stays null,
                // so confirming a delete does nothing.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("tAG", "Failed to read user", databaseError.toException())
                }
            })


        fab = view.findViewById<FloatingActionButton>(R.id.fabDeleteWorker)
            // Hiding the button only for the "customer" type keeps that user type from reaching
            // the delete dialog; any other or missing type keeps it visible.
            if(userType == "customer")  fab!!.hide()


        fab!!.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        fab!!.setOnClickListener {
            val builder: AlertDialog.Builder
            // API 21 and above get the Material alert dialog theme; older versions use the default
            // dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            } else {
                builder = AlertDialog.Builder(context)
            }
            // Confirming deletes by the key the query found; before the query has found one,
            // confirming does nothing.
            builder.setTitle("حذف المستخدم")
                .setMessage("هل انت متأكد من رغبتك في حذف المستخدم؟")
                .setPositiveButton("نعم", DialogInterface.OnClickListener { dialog, which ->
                    val key = selected_user_key ?: return@OnClickListener
                    // removeValue runs asynchronously, so the navigation below goes ahead without
                    // waiting for the delete to finish.
                    ref!!.child("users").child(key).removeValue()
                    // Replaces the contents of workers_root_frame with the workers list; because
                    // the transaction is not added to the back stack, Back does not bring the
                    // deleted profile back.
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.replace(R.id.workers_root_frame, WorkersHomeFragment())
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    transaction.disallowAddToBackStack()
                    transaction.commit()
                })
                .setNegativeButton("الغاء", DialogInterface.OnClickListener { dialog, which -> })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }

        return view}




    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

  }
