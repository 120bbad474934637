/*
 * Last screen of the add-user flow. It displays the id passed in the NEW_USER_ID extra, and the
 * custom action bar's forward button opens HomeActivity.
 */
package calraro.ahma.me.captinriyade

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

class AddUserLastStepActivity : AppCompatActivity() {

    var userIdTxt: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user_last)

        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.custom_action_bar_layout)
        // The custom view must be set on the line above before it is read here; otherwise
        // customView is null and the lookup fails.
        val view = supportActionBar!!.customView
        val forButton = view.findViewById<View>(R.id.action_bar_forward) as ImageButton
        forButton.setOnClickListener {
            val add = Intent(this@AddUserLastStepActivity, HomeActivity::class.java)
            startActivity(add)
        }

        userIdTxt = this@AddUserLastStepActivity.findViewById<View>(R.id.lastUserIdTxt) as TextView
        // If the extra is missing, getStringExtra returns null and the text view shows nothing.
        userIdTxt!!.text = intent.getStringExtra("NEW_USER_ID")



    }
}
