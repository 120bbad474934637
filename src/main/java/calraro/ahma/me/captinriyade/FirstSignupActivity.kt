/*
 * Inflates the first signup screen's layout; the activity holds no other logic or state.
 */
package calraro.ahma.me.captinriyade

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class FirstSignupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.first_signup)

    }

}
