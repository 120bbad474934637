/*
 * Shows a list of exercise categories for one day and forwards the user's choice. onCreate does a
 * one-time, key-ordered read of the "categories" node in Firebase Realtime Database. Each child's
 * "englishName" and "name" become an AdminUsersList wrapped in an AdItem in a Groupie adapter; the
 * spinner is then hidden and the list shown. The user id and selected day arrive as intent extras
 * and are passed on unchanged: to SingleExcerType on an item tap, or to DaysActivity on the back
 * button. If the read is cancelled, the error is only logged and the spinner stays visible.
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
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class SingleDayExcerType : AppCompatActivity() {
    var listView: RecyclerView? = null
    private var ref: DatabaseReference? = null
    private var spinner: ProgressBar? = null
    /**
     * Holds one AdItem per category. It is filled asynchronously and attached to the RecyclerView
     * only once loading completes.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    var new_user_id: String? = null
    var selected_day: String? = null
    var selected_type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_day_excer)

        spinner = findViewById(R.id.progressBar)
        spinner!!.visibility = View.VISIBLE

        listView = findViewById(R.id.recyclyrview_singleDayEcxerActivity)
        adapter.clear()
        // The list stays hidden behind the spinner until onDataChange has filled the adapter.
        listView!!.visibility = View.GONE
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // The custom action bar layout supplies the title TextView and back button looked up
        // below. The activity's findViewById can find them because the custom view is part of its
        // window.
        supportActionBar!!.setCustomView(R.layout.user_profile_action_bar_layout)
        val view = supportActionBar!!.customView
        val toolbarTitle = findViewById<TextView>(R.id.user_profile_bar_title)
        toolbarTitle.text = "نوع العضلة"
        new_user_id = intent.getStringExtra("NEW_USER_ID")
        val back = findViewById<Button>(R.id.user_profile_action_bar_back)
        // Back starts DaysActivity as a new activity and carries only the user id. This activity
        // is not finished, so it stays on the back stack.
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val backintent = Intent(this@SingleDayExcerType, DaysActivity::class.java)
                backintent.putExtra("NEW_USER_ID", new_user_id)
                startActivity(backintent)
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            // Clearing the translucent flag and enabling system bar backgrounds lets the
            // statusBarColor set below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        }
        selected_day = intent.getStringExtra("NEW_SELECTED_DAY")
        val database = FirebaseDatabase.getInstance()
        ref = database.reference
        ref!!.child("categories")
            .orderByKey().addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (ds in dataSnapshot.children) {
                        // category name in Arabic and English
                        val nameAr = ds.child("name").value.toString()
                        var nameEng = ds.child("englishName").value.toString()
                        if (nameAr != null && nameEng != null) {
                            // AdminUsersList takes the English name first and the Arabic name
                            // second.
                            val ad = AdminUsersList(nameEng, nameAr)
                            adapter.add(AdItem(ad))
                        }
                    }
                    // Attaching the adapter after the loop hands the RecyclerView all categories
                    // at once.
                    listView!!.adapter = adapter

                    // hide the spinner, show the list
                    spinner!!.visibility = View.GONE
                    listView!!.visibility = View.VISIBLE
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(
                        "tAG", "Failed to read user",
                        databaseError.toException()
                    )
                }

            })

         adapter.setOnItemClickListener { item, view ->
             val adItem = item as AdItem
        val intent = Intent(this, SingleExcerType::class.java)
            Log.d("OneFragment", "selected user - " + adItem.ad.id)

            // selected_day and new_user_id are forwarded as received, and are null if the starting
            // intent lacked them.
            intent.putExtra("SELECTED_TYPE", adItem.ad.id)
        intent.putExtra("NEW_SELECTED_DAY", selected_day)
            intent.putExtra("NEW_USER_ID", new_user_id)
        startActivity(intent)
    }
}
}
