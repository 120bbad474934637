/*
 * Builds the add-user form. onCreate inflates the layout, swaps in a custom action bar whose back
 * button opens HomeActivity, colours the status bar and looks up the form's views. For now the
 * subscription spinner and the add button only log the chosen entry. onCreate also reads the saved
 * user id, today's date and the database root reference. checkID dereferences that reference, so
 * it may only run after onCreate has set it.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Calendar

class AddUserActivity : AppCompatActivity() {

    var nameField:EditText? = null
    var weightField: EditText? = null

    var subSpinnerr : Spinner? = null
    var addUserBtn: Button? = null

    /**
     * Root of the Firebase Realtime Database. It is assigned in onCreate and dereferenced with !!
     * in checkID.
     */
    private var ref: DatabaseReference? = null

    var nameTxt: String? = null
    var weightTxt: String? = null

    var key: String? = null
    private var spinner: ProgressBar? = null


    /**
     * The generator and the last code are fields because both checkID and its asynchronous
     * listener read them, and the listener writes code.
     */
    var ran: java.util.Random ? = null
    var code: String? = null

    var languages = arrayOf("Java", "PHP", "Kotlin", "Javascript", "Python", "Swift")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_add_user)
        spinner = findViewById<View>(R.id.progressBar) as ProgressBar
        // Custom display mode hides the default title, so the inflated bar layout supplies the
        // title and back button set just below.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.user_profile_action_bar_layout)
        (findViewById<View>(R.id.user_profile_bar_title) as TextView).text = "اضف مستخدم جديد"
        val button = findViewById<View>(R.id.user_profile_action_bar_back) as Button
        button.setOnClickListener {
            val routine = Intent(this@AddUserActivity, HomeActivity::class.java)
            startActivity(routine)
        }
        val window: Window = this@AddUserActivity.window
        // The flag and colour changes run only on KitKat and later; older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        nameField = this@AddUserActivity.findViewById<View>(R.id.add_user_name_field) as EditText
        weightField = this@AddUserActivity.findViewById<View>(R.id.add_user_weight_field) as EditText

        // Labels are kept only to name the selected position in the log below.
        val subsAr: Array<String> = this.resources.getStringArray(R.array.subs_list)
        subSpinnerr = this@AddUserActivity.findViewById<View>(R.id.subTime) as Spinner
        subSpinnerr!!.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // The position indexes subs_list directly, so the spinner must not hold more
                // entries than that array or this throws ArrayIndexOutOfBoundsException.
                Log.d("ahmed", "selected spinner: " + subsAr[position])
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {
                Log.d("ahmed", "nothing selected spinner: ")
            }
        }

        addUserBtn = this@AddUserActivity.findViewById<View>(R.id.add_user_btn) as Button

        val prefs: SharedPreferences =
            applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // This is null when no "userID" has been saved under MyPref.
        val uid = prefs.getString("userID", null)

        val currentDateAndTime = Calendar.getInstance().time
        // The pattern gives a two-digit day, a two-digit month and a four-digit year, separated by
        // slashes, using the device's default locale.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val date = sdf.format(currentDateAndTime)


        val database = FirebaseDatabase.getInstance()
        ref = database.reference


        addUserBtn!!.setOnClickListener {
            Log.d("ahmed", "selected spinner item $")
            // If the spinner has no entries, selectedItem is null and the string concatenation
            // logs "null" instead of throwing.
            Log.d("ahmed", "selected spinner item $" + subSpinnerr!!.selectedItem)
        }

    }


    /**
     * Makes a six-digit id. nextInt(900000) yields 0 to 899999, so adding 100000 gives 100000 to
     * 999999. For example, 0 becomes "100000" and 899999 becomes "999999". The code is then looked
     * up among users whose userID child equals it.
     */
    private fun checkID(): String {

        ran = java.util.Random()
        code = (100000 + ran!!.nextInt(900000)).toString()
        println(code)
        // The single-value listener fires later on the main thread, after checkID has already
        // returned.
        ref!!.child("users").orderByChild("userID").equalTo(code).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (!dataSnapshot.exists()) {
                    println("user already exsist.")
                } else {
                    // create another new random
                    code = (100000 + ran!!.nextInt(900000)).toString()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        // Returns the code generated at the start of the method; any value set in onDataChange
        // reaches only the code field.
        return code!!
    }
}
