/*
 * Lets the user pick one of seven training days. onCreate installs a custom action bar whose
 * relabelled back button returns to HomeActivity, colours the status bar and reads the NEW_USER_ID
 * extra. It then registers the activity itself as the click listener for all seven day buttons.
 * onClick maps the tapped button to a day number and opens SingleDayExcerType with both the user
 * id and that day.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class DaysActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set once in onCreate from the launching intent. If the caller sent no extra it stays null
     * and is forwarded as null.
     */
    var new_user_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_days)

        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.user_profile_action_bar_layout)
        (findViewById<View>(R.id.user_profile_bar_title) as TextView).text = "ايام التدريبات"
        val button = findViewById<View>(R.id.user_profile_action_bar_back) as Button
        // Only the label changes for this screen; the click still starts HomeActivity.
        button.text = "انهاء"
        button.setOnClickListener {
            val routine = Intent(
                this@DaysActivity,
                HomeActivity::class.java
            )
            startActivity(routine)
        }
        val window: Window = this@DaysActivity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }


        // Read before the buttons are wired, so every click handler already sees the id.
        new_user_id = intent.getStringExtra("NEW_USER_ID")

        val firstBtn = this@DaysActivity.findViewById<View>(R.id.firstBtn) as Button
        // All seven buttons share this one listener, and onClick tells them apart by view id.
        firstBtn.setOnClickListener(this)
        val secondBtn = this@DaysActivity.findViewById<View>(R.id.secondBtn) as Button
        secondBtn.setOnClickListener(this)
        val thirdBtn = this@DaysActivity.findViewById<View>(R.id.thirdBtn) as Button
        thirdBtn.setOnClickListener(this)
        val fourthBtn = this@DaysActivity.findViewById<View>(R.id.fourthBtn) as Button
        fourthBtn.setOnClickListener(this)
        val fifthBtn = this@DaysActivity.findViewById<View>(R.id.fifthBtn) as Button
        fifthBtn.setOnClickListener(this)
        val sixBtn = this@DaysActivity.findViewById<View>(R.id.sixBtn) as Button
        sixBtn.setOnClickListener(this)
        val sevenBtn = this@DaysActivity.findViewById<View>(R.id.sevenBtn) as Button
        sevenBtn.setOnClickListener(this)


    }

    /**
     * Each branch builds a fresh intent with the same user id and its own day: firstBtn sends "1",
     * up through sevenBtn sending "7". A view whose id matches no branch is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.firstBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                // The day travels as a String, not an Int, so SingleDayExcerType must read it with
                // getStringExtra. For example, tapping thirdBtn sends "3".
                intent.putExtra("NEW_SELECTED_DAY", "1")
                startActivity(intent)
            }
            R.id.secondBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "2")
                startActivity(intent)
            }
            R.id.thirdBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "3")
                startActivity(intent)
            }
            R.id.fourthBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "4")
                startActivity(intent)
            }
            R.id.fifthBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "5")
                startActivity(intent)
            }
            R.id.sixBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "6")
                startActivity(intent)
            }
            R.id.sevenBtn-> {
                val intent = Intent(this@DaysActivity, SingleDayExcerType::class.java)
                intent.putExtra("NEW_USER_ID", new_user_id)
                intent.putExtra("NEW_SELECTED_DAY", "7")
                startActivity(intent)
            }
        }
    }
}
