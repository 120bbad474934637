/*
 * Signs a user in by a typed user ID, which is looked up in the Firebase Realtime Database among
 * the children of "users" by their "userID" field. On a match, the record's name, ID, type and,
 * for workers, feature flags are written to the "MyPref" preferences with loggedIn set to true. It
 * then opens MainActivity for admin or worker types, or UserMainActivity for any other type, and
 * finishes. At startup, a stored login triggers the same routing. While a query runs, the input
 * and button are replaced by a progress bar, and they come back when nothing matches or the read
 * is cancelled.
 */
package calraro.ahma.me.captinriyade

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LoginActivity : AppCompatActivity() {
    var loginBtn: Button? = null
    /**
     * Overwritten with the field's text on every login tap, before the query is built from it.
     */
    var userID: String? = null
    var loginUserID: EditText? = null
    var progressbar: ProgressBar? = null
    var pref: SharedPreferences? = null
    /**
     * Root database reference; it is assigned in onCreate before the login listener that
     * dereferences it is installed.
     */
    private var ref: DatabaseReference? = null

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Clears translucent status and lets the window draw the system bar background, so the
        // colour assigned next is the one shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // Same preferences file that the login callback fills, so a successful login is remembered
        // for later starts.
        pref = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val loggedIn = pref!!.getBoolean("loggedIn", false)
        val userType = pref!!.getString("userType", null)

        // A null or unrecognised stored type falls through to UserMainActivity; only "admin" and
        // "worker" reach MainActivity.
        if (loggedIn){
            if (userType == "admin" || userType == "worker") {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, UserMainActivity::class.java))
            }
        }


        val infoBTN: FloatingActionButton? = findViewById(R.id.fabLoginInfo)
        // Uses the label as declared for the application, so the dialog shows whatever name the
        // app is installed under.
        val applicationName: String = applicationInfo.loadLabel(packageManager).toString()
        val appVersion:String = "1.0.1003"
        infoBTN!!.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                var alertDialog: AlertDialog.Builder
                // Uses the Material alert theme from Lollipop on and the default dialog theme
                // below it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = AlertDialog.Builder(this@LoginActivity, android.R.style.Theme_Material_Dialog_Alert)
                } else {
                    alertDialog = AlertDialog.Builder(this@LoginActivity)
                }
                alertDialog.setTitle("حول التطبيق")
                    .setMessage("انت تستخدم تطبيق ${applicationName} النسخة ${appVersion} وهو احدى خدمات منصة المثال. \n للحصول على رمز المستخدم الخاص بك, يرجى مراجعة ادارة القاعة.")
                    .setPositiveButton("المزيد من المعلومات", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Hands the address to whichever installed app handles ACTION_VIEW for
                            // it.
                            val browserIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"))
                            startActivity(browserIntent)
                        }
                    })
                    .setNegativeButton("تم", object : DialogInterface.OnClickListener {
                        // Left empty because the dialog dismisses itself when any of its buttons
                        // is pressed.
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }

        })

        ref = FirebaseDatabase.getInstance().reference
        progressbar = findViewById<ProgressBar>(R.id.progressBarLogin)
        loginBtn = findViewById<Button>(R.id.loginBtn)
        loginUserID = findViewById<EditText>(R.id.userIDInput)

        loginBtn!!.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                userID = loginUserID!!.text.toString()
                // Only the exact empty string is rejected; spaces are not trimmed, so "  " is sent
                // as a query and simply finds no match.
                if (userID != "") {
                    // Hiding the button while the query is outstanding keeps a second tap from
                    // starting a parallel lookup.
                    progressbar!!.visibility = View.VISIBLE
                    loginBtn!!.visibility = View.GONE
                    loginUserID!!.visibility = View.GONE

                    Log.e("the user entered ID",userID.toString())
                    // Returns every child of "users" whose userID equals the input; the
                    // single-value listener fires once and then detaches.
                    ref!!.child("users")
                        .orderByChild("userID")
                        .equalTo(userID)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // One editor collects all writes for the matched records.
                                val edit: SharedPreferences.Editor = pref!!.edit()
                                if(dataSnapshot.childrenCount > 0){
                                    // With several matches, each pass overwrites the same keys, so
                                    // the last record's name, ID and type are the ones kept.
                                    for (userKeys in dataSnapshot.children) {
                                        Log.e(TAG,"=======" +  userKeys.child("name").getValue())
                                        Log.e(TAG,"=======" +  userKeys.child("userID").getValue())
                                        // Kotlin's toString on a null value yields the text
                                        // "null", so a record without a name stores "null" rather
                                        // than nothing.
                                        edit.putString("userName", userKeys.child("name").getValue().toString())
                                        edit.putString("userID",userKeys.child("userID").getValue().toString())

                                        // A record with no userType child is treated as an admin.
                                        if(userKeys.child("userType").getValue() != null){
                                            edit.putString("userType",userKeys.child("userType").getValue().toString())
                                            if(userKeys.child("userType").getValue() == "worker" || userKeys.child("userType").getValue() == "customer" ){
                                                // Keeps the part of createdBy before the first
                                                // hyphen, e.g. "ab12-x9" gives "ab12"; a value
                                                // without a hyphen is kept whole.
                                                edit.putString("selectedUserAdmin",userKeys.child("createdBy").getValue().toString().split("-")[0])
                                            }
                                        }else{
                                            edit.putString("userType", "admin")
                                        }

                                        if(userKeys.child("userType").getValue() == "worker"){
                                            // Each flag is true only when the stored value equals
                                            // Boolean true; missing or non-boolean values become
                                            // false. The "customers" child is stored under the key
                                            // "customer".
                                            edit.putBoolean("customer", userKeys.child("customers").getValue() == true)
                                            edit.putBoolean("excer", userKeys.child("excer").getValue() == true)
                                            edit.putBoolean("ads", userKeys.child("ads").getValue() == true)
                                            edit.putBoolean("chat", userKeys.child("chat").getValue() == true)
                                            edit.putBoolean("food", userKeys.child("food").getValue() == true)
                                        }

                                        edit.putBoolean("loggedIn", true)
                                        // apply updates the in-memory preferences at once, so the
                                        // read just below already sees the new userType even
                                        // though the disk write is asynchronous.
                                        edit.apply()
                                    }

                                    // Routing re-reads the type from preferences, so the defaulted
                                    // "admin" counts here too.
                                    val userType: String? = pref!!.getString("userType", null)
                                    if (userType == "admin" || userType == "worker") {
                                        val mainIntent: Intent = Intent(this@LoginActivity, MainActivity::class.java)
                                        startActivity(mainIntent)
                                    } else {
                                        val userMainActivity: Intent = Intent(this@LoginActivity, UserMainActivity::class.java)
                                        startActivity(userMainActivity)
                                    }
                                    // Finishing removes the login screen, so Back from the next
                                    // screen does not return to it.
                                    finish()
                                }else{
                                    // No matching record: restore the input so the user can try
                                    // another ID.
                                    progressbar!!.visibility = View.GONE
                                    loginBtn!!.visibility = View.VISIBLE
                                    loginUserID!!.visibility = View.VISIBLE
                                    val builder = AlertDialog.Builder(this@LoginActivity)
                                    builder.setMessage("الرجاء استخدام رمز مستخدم صحيح.")
                                    builder.setPositiveButton("اغلاق", object : DialogInterface.OnClickListener{
                                        override fun onClick(dialog: DialogInterface?, which: Int) {

                                        }
                                    })
                                    val dialog = builder.create()
                                    dialog.show()
                                }


                            }
                            // On a failed or denied read, the views are restored without a dialog,
                            // so the user can tap again.
                            override fun onCancelled(error: DatabaseError) {
                                Log.e(TAG, "Failed to read user", error.toException())
                                progressbar!!.visibility = View.GONE
                                loginBtn!!.visibility = View.VISIBLE
                                loginUserID!!.visibility = View.VISIBLE
                            }
                        })

                } else {
                    // Empty input never reaches the database; only a prompt is shown.
                    val builder = AlertDialog.Builder(this@LoginActivity)
                    builder.setMessage("اكتب رمز المستخدم في الغراغ.")
                    builder.setPositiveButton("اغلاق", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    })
                    val dialog = builder.create()
                    dialog.show()
                }

            }

        })

    }

}
