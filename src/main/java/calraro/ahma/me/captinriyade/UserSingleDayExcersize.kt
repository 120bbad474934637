/*
 * Shows the exercises one user has planned for a single chosen day. onCreate reads the day, the
 * day title and the user's id and name from the launching intent, and sets up a custom action bar
 * whose back button reopens the profile screen with the same user extras. It then runs a one-time
 * Firebase query on "usersexercises" filtered by userID. The callback keeps each "excer" child
 * whose excerDay matches the chosen day, turns its timer code into a sets label and adds an item
 * to the adapter attached to the RecyclerView. The progress bar shows until that callback ends.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import calraro.ahma.me.captinriyade.objects.SingleUserExcersize

class UserSingleDayExcersize : AppCompatActivity(){
    /**
     * Compared as text with each exercise's excerDay, so a missing extra (null) matches no
     * exercise.
     */
    var selected_day: String? = null
    var selected_user_id: String? = null
    var selected_user_name: String? = null
    private var spinner: ProgressBar? = null
    /**
     * One adapter per activity instance, filled only by the query callback below.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    private var ref: DatabaseReference? = null
    var listView : RecyclerView? = null
    /**
     * Held as a field rather than a local, but every branch of the when below assigns it, so no
     * item reuses the previous exercise's label.
     */
    var excerTimes : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_day_excersize)
        spinner = findViewById<View>(R.id.progressBar) as ProgressBar
        // Stays visible until onDataChange hides it; onCancelled leaves it showing.
        spinner!!.setVisibility(View.VISIBLE)
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so only
        // the custom view below is drawn.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.user_profile_action_bar_layout)
        val mActionBar = supportActionBar!!.customView
        // Used only as the bar title; the stored excerDay is matched against SELECTED_DAY instead.
        val exName = intent.getStringExtra("SELECTED_DAY_NAME")
        selected_user_id = intent.getStringExtra("SELECTED_USER_ID")
        selected_user_name = intent.getStringExtra("SELECTED_USER_NAME")
        selected_day = intent.getStringExtra("SELECTED_DAY")
        println("The selected day: " + selected_day)
        val title = findViewById<View>(R.id.user_profile_bar_title) as TextView
        title.setText(exName)
        val backBtn = findViewById<View>(R.id.user_profile_action_bar_back) as Button
        backBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens a new profile screen instead of finishing this one, passing the user's id
                // and name so that screen knows which user to show.
                val intent = Intent(this@UserSingleDayExcersize, UserProfileActivity::class.java)
                intent.putExtra("SELECTED_USER_ID", selected_user_id)
                intent.putExtra("SELECTED_USER_NAME", selected_user_name)
                startActivity(intent)
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val w = window
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        val recyclerView = findViewById<RecyclerView>(R.id.singleDayExcersizeRecyclerView)
        recyclerView.setAdapter(adapter)
        // Empties the list before the query so only this load's results appear.
        adapter.clear()
        listView = findViewById<View>(R.id.singleDayExcersizeRecyclerView) as RecyclerView
        adapter.clear()
        val selected_user_uid = intent.getStringExtra("SELECTED_USER_ID")
        val database = FirebaseDatabase.getInstance()
        ref = database.reference
        // Filtering happens in the query, so only records whose userID equals the chosen id reach
        // the callback.
        val query = ref!!.child("usersexercises").orderByChild("userID")
            .equalTo(selected_user_uid)
        // Runs once; later database changes do not refresh the list.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //Exercise entries of the selected user
                for (userExercises: DataSnapshot in dataSnapshot.children) {
                    val exercises: DataSnapshot = userExercises.child("excer")

                    for (exc: DataSnapshot in exercises.children) {

                        // toString lets a number stored in excerDay match text, e.g. a stored 3
                        // becomes "3" and equals a selected_day of "3".
                        if( exc.child("excerDay").value.toString() == selected_day) {
                            println("it matched the day: ")
                            var excerName = exc.child("excerName").value.toString()
                            // Read as text so that a stored number 1 and a stored string "1" both
                            // hit the "1" branch.
                            var excerTimer = exc.child("excerTimer").value.toString()
                            // Maps the stored timer code to a sets-and-reps label, e.g. "1" gives
                            // "3 * 10" and "2" gives "12 - 10 - 8"; other values are shown as stored.
                            when (excerTimer) {
                                "1" -> {
                                    excerTimes = "3 * 10"
                                }
                                "2" -> {
                                    excerTimes = "12 - 10 - 8"
                                }
                                "3" -> {
                                    excerTimes = "3 * 15"
                                }
                                else -> {
                                    excerTimes = excerTimer
                                }
                            }


                            if(excerName != null && excerTimes != null) {

                                // Each matching exercise adds one row, and the adapter updates the
                                // RecyclerView as items are added.
                                val newUser = SingleUserExcersize(excerName, excerTimes!!)
                                adapter.add(SingleUserExcersizeItem(newUser))
                            }
                        }
                    }
                }
                // Hidden after the loops finish, even when no exercise matched the day.
                spinner!!.setVisibility(View.GONE)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Only logs the error; the list stays empty and the progress bar stays visible.
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })
    }
}
