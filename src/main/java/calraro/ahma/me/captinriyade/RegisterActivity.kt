/*
 * Registers a new customer by verifying a phone number with Firebase Auth and then storing a user
 * record in the Firebase Realtime Database. A tap on the register button starts verification for
 * the number with the +964 prefix. The callbacks either sign in directly with an auto-verified
 * credential, or store the verification ID and open a dialog where the user types the SMS code.
 * Once sign-in succeeds, checkID picks an unused six-digit user ID, the record is written under
 * users/<uid>, and only after that write succeeds are the login flags saved to SharedPreferences
 * and UserMainActivity started. The code dialog depends on mVerificationId, which is set only in
 * onCodeSent, so it works only after the code has been sent.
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
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import me.ibrahimsn.lib.Phone
import me.ibrahimsn.lib.PhoneNumberKit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Holds the views, preferences and Firebase handles that the click listeners and callbacks share
 * for the whole life of the activity.
 */
class RegisterActivity : AppCompatActivity() {
    var loginBtn: Button? = null
    var regUserName: EditText? = null
    var regUserWieght: EditText? = null
    var regUserCity: EditText? = null
    var regUserMobile: EditText? = null
    var progressbar: ProgressBar? = null
    /**
     * Root database reference; every read and write here goes under its "users" child.
     */
    private var ref: DatabaseReference? = null
    /**
     * Private "MyPref" store: onCreate reads "loggedIn" and "userType" from it, and the success
     * listener of the user write fills it.
     */
    var pref: SharedPreferences? = null
    /**
     * Holds the text of the name field at the moment of the click, and is only tested for being
     * non-empty.
     */
    var userID: String? = null
    var exampleNumber: Phone? = null
    private var mAuth: FirebaseAuth? = null
    /**
     * Null until onCodeSent runs, and verifyVerificationCode dereferences it with !!, so entering
     * a code before a code was sent would throw.
     */
    private var mVerificationId: String? = null

    /**
     * Passed to PhoneAuthOptions, so every outcome of verifyPhoneNumber comes back through these
     * three methods.
     */
    private val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // An instantly verified or auto-retrieved credential signs in without the code
                // typed into otpalert.
                Log.d(TAG, "line286 onVerificationCompleted:$credential")
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                // Only an invalid-number error gets a dialog; a too-many-requests error and every
                // other failure are just logged, so the user sees nothing.
                Log.w(TAG, "line294 onVerificationFailed", e)
                if (e is FirebaseAuthInvalidCredentialsException) {
                    val alert = AlertDialog.Builder(this@RegisterActivity)
                    // The message shows the expected local format with a leading zero, which
                    // dropLeadingZeros later strips before the country code is added.
                    alert.setMessage("رقم الهاتف المستخدم غير صحيح, يرجى كتابة الرقم بالشكل التالي: 07801234567")
                    alert.setPositiveButton(
                        "اغلاق"
                    ) { dialog, which -> }
                    val alert1 = alert.create()
                    alert1.show()
                } else if (e is FirebaseTooManyRequestsException) {

                }
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                Log.d(TAG, "onCodeSent:$verificationId")
                // Stored before the dialog opens, because the dialog's button turns the typed code
                // plus this ID into a credential; the resend token is not kept.
                mVerificationId = verificationId
                otpalert()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)
        //status bar color on Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = this.window
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // Asks PhoneNumberKit for a sample number of the "iq" region.
        exampleNumber = PhoneNumberKit(this).getExampleNumber("iq")
        pref = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        // These two keys are written only after a successful registration, which sets userType to
        // "customer", so a returning registered user lands in UserMainActivity.
        val loggedIn: Boolean = pref!!.getBoolean("loggedIn", false)
        val userType: String? = pref!!.getString("userType", null)
        if (loggedIn) {

            // "admin" and "worker" go to MainActivity, and any other value, null included, goes to
            // UserMainActivity; onCreate keeps running after startActivity either way.
            if (userType == "admin" || userType == "worker") {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, UserMainActivity::class.java))
            }
        }

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance()
        // Sets Arabic as the language Firebase Auth uses for its user-facing messages, such as the
        // verification SMS.
        mAuth!!.setLanguageCode("ar")

        findViewById<FloatingActionButton>(R.id.fabLoginInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A fixed version string, shown in the about dialog next to the label read from
                // the package manager.
                val version = "1.0.1003"
                val applicationName =
                    applicationInfo.loadLabel(applicationContext.packageManager).toString()
                // Uses the Material alert theme on API 21 and above, and the default dialog style
                // below that.
                val dialogBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder(
                        this@RegisterActivity,
                        android.R.style.Theme_Material_Dialog_Alert
                    )
                } else {
                    AlertDialog.Builder(this@RegisterActivity)
                }

                dialogBuilder.setTitle("حول التطبيق")
                    .setMessage("انت تستخدم تطبيق $applicationName النسخة $version وهو احدى خدمات منصة مدرب. " +
                            "\n " +"للحصول على رمز المستخدم الخاص بك, يرجى مراجعة ادارة القاعة.")
                    .setPositiveButton("المزيد من المعلومات",object :DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            var url = "http://coach-platform.example"
                            // The "more information" button hands the link to whatever app handles
                            // ACTION_VIEW, usually a browser.
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                        }
                    })
                    .setNegativeButton("تم", object :DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        })

        ref = FirebaseDatabase.getInstance().reference
        progressbar = findViewById(R.id.progressBarReg)
        loginBtn = findViewById(R.id.regBtn)
        regUserName = findViewById(R.id.userNameInput)
        regUserWieght = findViewById(R.id.userNameInput)
        regUserCity = findViewById(R.id.userNameInput)
        regUserMobile = findViewById(R.id.userMobileInput)

        // Set up the login form.
        loginBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                userID = regUserName!!.text.toString()
                if (userID != "") {
                    // Debug output only; the isGlobalPhoneNumber result does not stop
                    // verification.
                    println("....g1... " + PhoneNumberUtils.isGlobalPhoneNumber(regUserMobile!!.text.toString()))
                    var phNumber: String = regUserMobile!!.text.toString()
                    // drop leading zeros before adding the country code
                    val phoneTrimmed = dropLeadingZeros(phNumber)
                    // The 60-second timeout bounds how long auto-retrieval of the SMS is
                    // attempted, and setActivity ties the callbacks to this activity.
                    val options = PhoneAuthOptions.newBuilder(mAuth!!)
                        .setPhoneNumber(
                            "+964$phoneTrimmed"
                        )
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(this@RegisterActivity)
                        .setCallbacks(callbacks)
                        .build()
                    // Returns at once; the result arrives later through callbacks.
                    PhoneAuthProvider.verifyPhoneNumber(options)
                }else {
                    // An empty name field stops the flow here with a prompt, and no verification
                    // is started.
                    val alert = AlertDialog.Builder(this@RegisterActivity)
                    alert.setMessage("اكتب رمز المستخدم في الغراغ.")
                    alert.setPositiveButton(
                        "اغلاق"
                    ) { dialog, which -> }
                    val alert1 = alert.create()
                    alert1.show()
                }

            }
        })

    }

    /**
     * Builds the code-entry dialog around a plain EditText; the typed text goes to
     * verifyVerificationCode unchecked, so an empty entry is still submitted.
     */
    fun otpalert() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val taskEditText = EditText(this)
        builder.setTitle("رمز التحقق").setMessage("اكتب الرمز الذي وصلك برسالة")
        builder.setView(taskEditText)
        builder.setPositiveButton("تحقق",
            DialogInterface.OnClickListener { dialog, which ->
                val verificationCode: String = taskEditText.text.toString()
                verifyVerificationCode(verificationCode)
            })
        val dialog = builder.create()
        dialog.show()
    }

    // Example: input "07801234567" loses its leading zero and goes after "+964" as "7801234567".
    // An input of only zeros keeps one "0", because the lookahead stops the match from reaching
    // the end.
    private fun dropLeadingZeros(number: String) = number.replaceFirst(Regex("^0+(?!$)"), "")

    /**
     * Draws n as 100000 plus a value from 0 to 899999, so IDs range from 100000 to 999999; for
     * example a draw of 42 gives "100042". Every collision starts a fresh draw and a fresh lookup,
     * so done is called exactly once per chain.
     */
    fun checkID(done: (String) -> Unit) {
        val rnd = Random()
        val n: Int = 100000 + rnd.nextInt(900000)
        val candidateId = Integer.toString(n)
        println(candidateId)

        // The lookup runs asynchronously over users whose userID equals the drawn value; done gets
        // the ID once no user holds it.
        ref!!.child("users").orderByChild("userID").equalTo(candidateId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // ID already taken, pick another one
                        checkID(done)
                    } else {
                        println("user already exsist.")
                        done(candidateId)
                    }
                }

                // A failed or cancelled lookup hands on the drawn ID unchecked.
                override fun onCancelled(databaseError: DatabaseError) {
                    done(candidateId)
                }
            })
    }

    /**
     * Pairs the typed code with the ID saved in onCodeSent; the code path then meets the
     * auto-verified path in signInWithPhoneAuthCredential.
     */
    private fun verifyVerificationCode(code: String) {
        //creating the credential
        val credential: PhoneAuthCredential =
            PhoneAuthProvider.getCredential(mVerificationId!!, code)

        // Sign in with the credential
        signInWithPhoneAuthCredential(credential)
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The date is taken when the sign-in starts, not when the record is written, and is stored
        // as day/month/year text.
        val c: Calendar = Calendar.getInstance()
        val df = SimpleDateFormat("dd/MM/yyyy")
        val formattedDate: String = df.format(c.getTime())
        mAuth!!.signInWithCredential(credential)
            .addOnCompleteListener(
                this
            ) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user = task.result?.user
                    val uid = user?.uid
                    Log.d(TAG, "line283 signInWithCredential:success $uid")
                    val key: String? = ref!!.child("users").push().key
                    // A checked male button gives gender 1, and any other state, including no
                    // choice, gives 2.
                    val maleButton = findViewById<View>(R.id.male) as RadioButton
                    var genderID = 1
                    if (maleButton.isChecked){
                        genderID = 1
                    }else{
                        genderID = 2
                    }
                    val post: MutableMap<String, Any?> = HashMap()
                    // The record fields are read straight from the layout views at sign-in time,
                    // not from the fields bound in onCreate.
                    post["name"] = (findViewById<View>(R.id.userNameInput) as EditText).text.toString()
                    post["userType"] = "customer"
                    post["wieght"] = (findViewById<View>(R.id.userWeightInput) as EditText).text.toString()
                    post["city"] = (findViewById<View>(R.id.userCityInput) as EditText).text.toString()
                    // Leading zeros are dropped as for the number used for verification.
                    post["mobile"] = "+964" + dropLeadingZeros((findViewById<View>(R.id.userMobileInput) as EditText).text.toString())
                    // The Auth UID is stored inside the record and also used as its node key
                    // below.
                    post["uidd"] = uid
                    post["gender"] = genderID
                    post["date"] = formattedDate
                    post["regType"] = 2
                    // Fixed creator tag; the same number is saved as "selectedUserAdmin" in the
                    // preferences.
                    post["createdBy"] = "369208-customer"
                    // The write waits for checkID, so the stored record always carries the chosen
                    // userID.
                    checkID { userId ->
                        post["userID"] = userId
                        var editor: SharedPreferences.Editor = pref!!.edit()
                        // setValue replaces the whole node at users/<uid>, so signing up again
                        // with the same phone account overwrites the earlier record.
                        ref!!.child("users")
                            .child(uid!!).setValue(post)
                            .addOnSuccessListener { // Write was successful!
                                // Preferences and navigation change only once the database write
                                // has succeeded; these are the keys onCreate checks on the next
                                // launch.
                                editor.putString("userName",(findViewById<View>(R.id.userNameInput) as EditText).text.toString())
                                editor.putString("userID", userId)
                                editor.putString("userType", "customer")
                                editor.putString("selectedUserAdmin", "369208")
                                editor.putBoolean("loggedIn",true)
                                editor.apply()
                                val intent = Intent(this@RegisterActivity, UserMainActivity::class.java)
                                startActivity(intent)
                            }
                    }
                } else {
                    // Sign in failed, display a message and update the UI
                    Log.w(
                        TAG,
                        "signInWithCredential:failure",
                        task.exception
                    )
                    // This branch only logs; the user gets no message for a wrong code.
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                    }
                }
            }
    }

    companion object {
        /**
         * Log tag derived from the class name, shared by all Log calls here.
         */
        private val TAG = RegisterActivity::class.java.simpleName
    }

}
