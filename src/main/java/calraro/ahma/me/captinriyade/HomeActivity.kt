/*
 * Lists the users whose createdBy field matches the signed-in account's userID, and opens a
 * profile screen for the one tapped. onCreate first shows a progress spinner and hides the empty
 * list. It then sets up a custom action bar with add-user and logout buttons and reads the account
 * from the MyPref shared preferences. Finally it runs one Firebase query whose results fill the
 * shared GroupAdapter, after which the spinner gives way to the list. The item click listener
 * reads each ExcerHomeItem's user back out to pass its id and name onward.
 */
package calraro.ahma.me.captinriyade

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

import calraro.ahma.me.captinriyade.fragments.ExcerHomeItem
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class HomeActivity : AppCompatActivity() {

    /**
     * The query callback adds rows to this adapter and the click listener reads them back, so both
     * rely on the same instance.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    private var spinner: ProgressBar? = null
    var listView: RecyclerView? = null
    private lateinit var ref: DatabaseReference


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        spinner = findViewById<View>(R.id.progressBar) as ProgressBar
        spinner!!.setVisibility(View.VISIBLE)

        // Starting from an empty adapter means the only rows shown are the ones the query callback
        // adds below.
        adapter.clear()


        listView = findViewById(R.id.home_user_list)
        listView!!.adapter = adapter
        // The list stays hidden until onDataChange has filled the adapter, so only the spinner
        // shows while the query is pending.
        listView!!.visibility = View.GONE




        // setDisplayOptions replaces every display option with DISPLAY_SHOW_CUSTOM alone, which
        // hides the default title so the custom layout fills the bar.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // For the Custom Layout
        supportActionBar!!.setCustomView(R.layout.home_action_bar_layout)
        // The buttons are looked up in the inflated action bar view, not in the activity layout.
        val view = supportActionBar!!.customView
        val addUserButton = view.findViewById<View>(R.id.action_bar_forward) as Button
        addUserButton.setOnClickListener {
            val intent = Intent(this, AddUserActivity::class.java)
            startActivity(intent)
        }


        // Each getString returns null when its key is absent, as after logout clears this file.
        val prefs: SharedPreferences = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = prefs.getString("userType", null)
        val userName = prefs.getString("userName", null)
        val userID = prefs.getString("userID", null)

        val logoutButton = view.findViewById<View>(R.id.home_action_bar_logout) as Button
        logoutButton.setOnClickListener {
            // Clearing also removes loggedIn, so IntroActivity falls back to onboarding on its
            // next start instead of redirecting.
            prefs.edit().clear().apply()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)

        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            val window = window
            // Dropping the translucent flag and drawing the system bar background lets the status
            // bar take colorPrimary.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        println("$userType $userName")
        val database = FirebaseDatabase.getInstance()
        ref = database.reference

        // Users created by the signed-in account
        val query: Query = ref.child("users").orderByChild("createdBy").equalTo(userID)
        // The query reads the data once rather than listening, so users added later appear only
        // when this activity is created again.
        query.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (userDataHome in dataSnapshot.children) {
                    val name = userDataHome.child("name")
                    println("the fethded redult: " + name.value)
                    // Calling toString on a missing child's null value gives the string "null"
                    // rather than failing, so every matched node still becomes a row.
                    val user: AdminUsersList = AdminUsersList(userDataHome.child("userID").value.toString(), userDataHome.child("name").value.toString())
                    println("the user object: ====== " + user.name)
                    adapter.add(ExcerHomeItem(user))

                }

                spinner!!.setVisibility(View.GONE)
                listView!!.visibility = View.VISIBLE

            }
            override fun onCancelled(databaseError: DatabaseError) {
                // On failure the error is only logged, so the spinner keeps showing and the list
                // stays hidden.
                Log.e("tAG", "Failed to read user", databaseError.toException())


            }

        })


        // The cast holds because the query callback is the only code that adds items, and it adds
        // only ExcerHomeItem instances.
        adapter.setOnItemClickListener { item, view ->
            val userItem = item as ExcerHomeItem
            Log.d("OneFragment", "selected user - ${userItem.user.id}")
            val intent = Intent(this, UserProfileActivity::class.java)
            // UserProfileActivity receives the selected user through these two extra keys.
            intent.putExtra("SELECTED_USER_ID", userItem.user.id)
            intent.putExtra("SELECTED_USER_NAME", userItem.user.name)

            startActivity(intent)

        }






    }
}
