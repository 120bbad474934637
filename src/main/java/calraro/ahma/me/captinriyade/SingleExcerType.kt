/*
 * Shows the exercises stored under the database node named by the "SELECTED_TYPE" extra, then
 * leads back to the day screen. onCreate hides the list behind a progress bar and reads that node
 * once. It wraps each child's name and id in a SingleExcersize row, then swaps the spinner for the
 * list. The action-bar back button, when rows are loaded, writes each map in excersizes under
 * usersexercises/<user id>/excer. It then starts SingleDayExcerType with the user id and day; with
 * no rows it only starts that screen.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import calraro.ahma.me.captinriyade.objects.SingleExcersize

class SingleExcerType : AppCompatActivity() {

    /**
     * Assigned near the end of onCreate; the back button handler reads it only when pressed, after
     * onCreate has finished.
     */
    private var ref: DatabaseReference? = null
    var listView: RecyclerView? = null
    val adapter = GroupAdapter<GroupieViewHolder>()
    var type:String? = null
    private var spinner: ProgressBar? = null
    var day:String? = null
    var key:String? = null
    var new_user_id: String? = null
    var secondKey:String? = null
    /**
     * Maps sent to the user's exercise list on back press; each is cast to MutableMap<String,
     * Any>, so its keys must be strings.
     */
    var excersizes: ArrayList<Map<*,*>>? = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_excer_type)

        spinner = findViewById(R.id.progressBar) as ProgressBar
        spinner!!.setVisibility(View.VISIBLE)
        listView = findViewById(R.id.singleExcersizeRecyclerView) as RecyclerView?
        listView!!.adapter = adapter
        // Stays hidden until onDataChange has added every row.
        listView!!.visibility = View.GONE

        // Replaces the title with a custom layout that holds the back button looked up below.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.user_profile_action_bar_layout)

        val v = supportActionBar!!.getCustomView()

        var btn = findViewById(R.id.user_profile_action_bar_back) as Button

        // type names the database child read below, and type!! throws if the extra is absent; day
        // and new_user_id are passed on to SingleDayExcerType.
        type = intent.getStringExtra("SELECTED_TYPE")
        day = intent.getStringExtra("NEW_SELECTED_DAY")
        new_user_id = intent.getStringExtra("NEW_USER_ID")



        btn.setOnClickListener {
            // The test counts loaded rows, while the loop below counts the entries in excersizes.
            if (adapter.itemCount > 0) {
                // Inclusive range; with an empty list it is 0..-1 and the body never runs.
                for (index in 0..excersizes!!.size - 1){

                    // push().key creates a unique child key on the client, so each item lands in
                    // its own node.
                    secondKey = ref!!.child("usersexercises").child(new_user_id!!).child("excer").push().key
                    var item = excersizes!![index]

                    println("the item name : ${item!!.get("excerName")}")

                    val userRef = ref!!.child("usersexercises").child(new_user_id!!).child("excer").child(secondKey!!)

                    // updateChildren merges the item's fields into the new node; only success is
                    // logged.
                    userRef.updateChildren(item as MutableMap<String, Any>).addOnCompleteListener { task ->
                        if (task.isSuccessful) { // Exercise is saved to the Firebase Realtime Database
                            println("added item succccceftr firebase")
                        }
                    }
                }

                // Navigation starts at once; the writes above finish asynchronously.
                val intent = Intent(this, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID",new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", day)
                this.startActivity(intent)
            }else{
                val intent = Intent(this, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID",new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", day)
                this.startActivity(intent)            }
        }


        var database = FirebaseDatabase.getInstance()
        ref = database.reference

        // Reads once with no live updates; orderByKey makes the rows follow child-key order.
        ref!!.child(type!!).orderByKey().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fill the list with the exercises of the selected type
                for (userSnapShot in dataSnapshot.children) {
                    // A missing child yields null, and Any?.toString() turns it into the text
                    // "null".
                    val name = userSnapShot.child("name").getValue().toString()
                    val id = userSnapShot.child("id").getValue().toString()
                    val user = SingleExcersize(name, id)
                    println("the user object: ====== ${user.name}")
                    adapter.add(SingleExcersizeItem(user))
                }

                // If the read is cancelled, this step is skipped and the spinner stays visible.
                spinner!!.visibility = View.GONE
                listView!!.visibility = View.VISIBLE

            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Reading failed, log a message
                Log.e("tAG", "Failed to read user", databaseError.toException())
            }
        })

    }
}
