/*
 * Shows one user's profile, identified by the SELECTED_USER_ID and SELECTED_USER_NAME intent
 * extras. It makes two one-shot Firebase Realtime Database queries: weight from "users" and date
 * from "usersexercises". It also lists seven fixed day entries, and each one opens
 * UserSingleDayExcersize with the day number and the same user extras. The action bar button
 * depends on the stored user type. For a customer it clears every preference and opens
 * LoginActivity, and for anyone else it opens HomeActivity. The progress spinner stays visible
 * until the exercise query returns data.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class UserProfileActivity : AppCompatActivity() {

    private var ref: DatabaseReference? = null
    /**
     * Both values come from the launching intent and are passed on unchanged when a day is opened.
     */
    var selected_user_id: String? = null
    var selected_user_name: String? = null


    private var spinner: ProgressBar? = null
    var listView : ListView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        this.spinner = findViewById(R.id.progressBar) as ProgressBar
        // The spinner is shown before any query starts and is hidden only in the exercise query's
        // onDataChange. A cancelled query leaves it visible.
        this.spinner!!.visibility = View.VISIBLE

        this.getSupportActionBar()!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar()!!.setDisplayShowCustomEnabled(true);
        this.getSupportActionBar()!!.setCustomView(R.layout.user_profile_action_bar_layout);

        val prefs: SharedPreferences = applicationContext.getSharedPreferences("MyPref", MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        selected_user_id = intent.getStringExtra("SELECTED_USER_ID")
        selected_user_name = intent.getStringExtra("SELECTED_USER_NAME")


        val actionBarViewBack = findViewById(R.id.user_profile_action_bar_back) as Button
        // A customer's button is relabelled, and clicking it erases all of "MyPref", not just the
        // user type, before LoginActivity starts. Other users keep the layout's own label.
        if (userType == "customer") {
            actionBarViewBack.text = "تسجيل الخروج"
            actionBarViewBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    var i = Intent(this@UserProfileActivity, LoginActivity::class.java)
                    prefs.edit().clear().apply()
                    startActivity(i)
                }
            })
        } else {
            actionBarViewBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    var i = Intent(this@UserProfileActivity, HomeActivity::class.java)
                    startActivity(i)
                }
            })

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        listView = this.findViewById(R.id.daysListView) as ListView
        var userWieght = this.findViewById(R.id.profile_userweight) as TextView
        var date = this.findViewById(R.id.profile_date) as TextView
        val database = FirebaseDatabase.getInstance()
        ref = database.getReference()

        // The query matches user records whose userID child equals the selected id.
        val userQuery = ref!!.child("users").orderByChild("userID").equalTo(selected_user_id)
        userQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each match overwrites the weight text, so with several matches the last one is
                // shown. Zero matches leave the layout's default text.
                for (ds: DataSnapshot in dataSnapshot.children) {
                    // Kotlin's toString on a null value gives "null", so a missing name or weight
                    // field is displayed as the text "null" rather than throwing.
                    var name: String = ds.child("name").value.toString()
                    println("the fethded redult: $name")

                    var weight: String = ds.child("wieght").value.toString()
                    userWieght.setText("الوزن: $weight")



                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("tAG", "Failed to read user", error.toException())
            }
        })

        // This is a second independent one-shot read on the usersexercises node, filtered the same
        // way by userID. Its callback order relative to the user query is not fixed.
        val userExerciseQuery = ref!!.child("usersexercises").orderByChild("userID").equalTo(selected_user_id)
        userExerciseQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // As with weight, the date label ends up with the last matching record's date.
                for (ds: DataSnapshot in dataSnapshot.children){
                    var dateText : String = ds.child("date").value.toString()
                    date.text = "التاريح: $dateText"
                }
                spinner!!.visibility = View.GONE
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("tAG", "Failed to read user", error.toException())
            }
        })




        // The fixed day labels. Their position, not their text, decides the day number sent
        // onward.
        val items = arrayOf<String>("اليوم الاول", "اليوم الثاني", "اليوم الثالث", "اليوم الرابع", "اليوم الخامس", "اليوم السادس", "اليوم السابع")

        val adapter = ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1, items)
        this.listView!!.adapter = adapter
        this.listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // The list position is zero-based and is shifted to a one-based day, for example
                // tapping the third item sends SELECTED_DAY "3" as a string.
                var selectedDay = position + 1
                println("The pre selected day: $selectedDay")
                // Reads the label back from the adapter, so it matches items[position] and is sent
                // as SELECTED_DAY_NAME.
                var itemV : String = listView!!.getItemAtPosition(position) as String
                println("Position :"+selectedDay+"  ListItem : " +itemV)
                val i = Intent(this@UserProfileActivity, UserSingleDayExcersize::class.java)
                i.putExtra("SELECTED_DAY_NAME", itemV)
                i.putExtra("SELECTED_DAY", selectedDay.toString())
                i.putExtra("SELECTED_USER_ID", selected_user_id)
                i.putExtra("SELECTED_USER_NAME", selected_user_name)
                startActivity(i)
            }
        }

    }
}
