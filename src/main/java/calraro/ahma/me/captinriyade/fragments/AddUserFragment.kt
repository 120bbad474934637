/*
 * Registers a new customer. The form takes a name, weight, payment amount, subscription length and
 * optional photo, and writes the user, a payment and a usersexercises node. On click, a push key
 * is reserved, and checkID draws a six-digit code until no user holds it. That code becomes
 * theUserKey, stored as userID in every record. The optional photo uploads on its own and adds
 * pathToImage when done. Once the user write succeeds, the payment and usersexercises writes
 * start, and the usersexercises write leads to one of two dialogs. One dialog shows the code and
 * closes the screen; the other asks for training days and opens ExcerTableFragment.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Random
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.Utility

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddUserFragment : Fragment() {
    var nameField: EditText? = null
    var nameTxt: String? = null
    var weightField: EditText? = null
    var weightTxt: String? = null
    var payAmountField: EditText? = null
    private var ref: DatabaseReference? = null
    /**
     * Push key of the new user node; pushUserWorkerNode and the image upload also use it.
     */
    var key: String? = null
    /**
     * Last code drawn by checkID, which its callback reads back.
     */
    var code: String? = null
    var subSpinnerr: Spinner? = null
    var userExcerKey: String? = null
    /**
     * The free six-digit code. It is stored as userID in users, payments and usersexercises and
     * shown to the admin.
     */
    var theUserKey: String? = null
    /**
     * Owner ID: the admin's own userID, or selectedUserAdmin for other user types.
     */
    var userID: String? = null
    var vieww: View? = null
    private var filePath: ByteArray? = null
    var addUserImg: ImageView? = null
    var ran: Random? = null
    var selectedDay: Int? = null
    /**
     * Stays -1 until the spinner reports a choice; after that it is the position plus one.
     */
    var selectedSub = -1
    var storageReference: StorageReference? = null
    var picPath: Uri? = null
    var userChoosenTask: String? = null
    var addUserBtn: Button? = null
    var withouCourseCheckBx: CheckBox? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_add_user, container, false)
        val db = FirebaseDatabase.getInstance()
        ref = db.reference
        // requireActivity throws IllegalStateException if the fragment is not attached.
        val sharedPref = requireActivity().applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = sharedPref.getString("userType", null)
        val userNAme = sharedPref.getString("userName", null)
        if (userType == "admin") {
            userID = sharedPref.getString("userID", null)
        } else {
            userID = sharedPref.getString("selectedUserAdmin", null)
        }
        addUserImg = v.findViewById(R.id.addUserImg)
        storageReference = Firebase.storage.reference
        val addPhotoBtn = v.findViewById<Button>(R.id.addUserPicBtn)
        addPhotoBtn.setOnClickListener {
            // The click handler compares the tapped label with these literals, so both places must
            // stay identical.
            val items = arrayOf<CharSequence>("التقط صورة", "اختر من الاستوديو", "الغاء")
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Add Photo!")
            builder.setItems(items
            ) { dialog, item ->
                val result = Utility.checkPermission(context)
                // result only decides whether the extra log line is written; the intent starts
                // either way.
                if (items[item] == "التقط صورة") {
                    userChoosenTask = "Take Photo"
                    Log.d("tamer", "Take Photo")
                    if (result) {
                        Log.d("tamer", "pre Take Photo")
                    }
                    cameraIntent()
                } else if (items[item] == "اختر من الاستوديو") {
                    userChoosenTask = "Choose from Library"
                    Log.d("tamer", "Choose from Library")
                    if (result) {
                        Log.d("tamer", "pre Choose from Library")
                    }
                    galleryIntent()
                } else if (items[item] == "الغاء") {
                    dialog.dismiss()
                }


            }
            builder.show()

        }
        nameField = v.findViewById(R.id.add_user_name_field)
        weightField = v.findViewById(R.id.add_user_weight_field)
        payAmountField = v.findViewById(R.id.add_user_payment_field)

        withouCourseCheckBx = v.findViewById(R.id.withoucoursecheckbox)

        addUserBtn = v!!.findViewById(R.id.add_user_btn)

        val c = Calendar.getInstance()
        val df = SimpleDateFormat("dd/MM/yyyy")
        // The date is fixed when the view is created, so records saved later still carry that
        // date.
        val formattedDate = df.format(c.time)
        subSpinnerr = v.findViewById(R.id.subTime)

        val subsList = resources.getStringArray(R.array.subs_list)
        subSpinnerr!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("tamer", "selected spinner: " + subsList.get(position))
                // For example, choosing the third entry sets selectedSub to 3.
                selectedSub = position + 1
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.d("tamer", "nothing selected spinner: ")
            }
        }

        addUserBtn!!.setOnClickListener {

            nameTxt = nameField!!.text.toString()
            weightTxt = weightField!!.text.toString()
            val payAmount = payAmountField!!.text.toString()
            // Name and weight are required. The payment amount may be empty and is stored as an
            // empty string.
            if (nameTxt != "" && weightTxt != "") {
                println("oustide name and weight: === $nameTxt == $weightTxt")


                // push() builds the key on the client without a round trip. The same key names the
                // user node, its image file and the note written by pushUserWorkerNode.
                key = ref!!.child("users").push().key
                println("the key : === $key")
                // The upload and the writes run once the drawn code is found free.
                checkID { theUserKey = it

                // The upload runs in parallel with the user write below, and nothing waits for it.
                if (addUserImg!!.drawable != null) {
                    val bitmap = (addUserImg!!.drawable as BitmapDrawable).bitmap
                    val baos = ByteArrayOutputStream()
                    // Bitmap.compress ignores the quality value for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
                    val imageBytes = baos.toByteArray()
                    // The file is stored at users/<userID>/<key>.jpg; userID!! throws if no owner
                    // ID was found.
                    val imageRef = storageReference!!.child("users").child(userID!!).child("$key.jpg")
                    val uploadTask = imageRef.putBytes(imageBytes)
                    uploadTask.addOnSuccessListener {
                        // taskSnapshot.getMetadata() contains file metadata such as size, content-type, etc.
                        val urlTask = it.metadata!!.reference!!.downloadUrl
                        urlTask.addOnSuccessListener { uri ->
                            Log.d("tamer", "upload success : === " + urlTask.toString())
                            picPath = uri
                            // This writes only pathToImage. Because updateChildren merges, it
                            // survives whichever of the two writes lands first.
                            ref!!.child("users").child(key!!).child("pathToImage").setValue(uri.toString())
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful()) {
                                            Log.d("AddUserFragment", "line182 successfully uploaded image")
                                        }
                                    }
                        }
                    }.addOnFailureListener {
                    }.addOnProgressListener { taskSnapshot ->
                    }
                }

                // The user node gets its name, type, weight, creator tag and the free code as
                // userID.
                val user = HashMap<String, Any?>()
                user["name"] = nameTxt
                user["userType"] = "customer"
                user["wieght"] = weightTxt
                // For example, an owner ID of A1 gives "A1-customer".
                user["createdBy"] = "$userID-customer"
                user["userID"] = theUserKey

                ref!!.child("users").child(key!!).updateChildren(user)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful()) {
                                // Workers also get a note with their own ID, because userID holds
                                // their admin's ID.
                                if (userType == "worker") {
                                    pushUserWorkerNode(sharedPref)
                                }


                                // The payment gets its own push key and is linked to the user only
                                // through theUserKey.
                                val paymentt = ref!!.child("payments").push().key
                                val paymentItem = HashMap<String, Any?>()
                                // notes starts as the subscription length; for workers it is
                                // replaced below with the worker's own ID.
                                paymentItem["notes"] = selectedSub
                                paymentItem["peroid"] = selectedSub
                                paymentItem["amount"] = payAmount
                                paymentItem["date"] = formattedDate
                                paymentItem["createdBy"] = userID
                                if (userType == "worker") {
                                    paymentItem["notes"] = sharedPref.getString("userID", null)
                                }

                                paymentItem["userID"] = theUserKey


                                // The outcome of the payment write is only logged; the dialogs do
                                // not wait for it.
                                ref!!.child("payments").child(paymentt!!).updateChildren(paymentItem)
                                        .addOnCompleteListener { task ->
                                            if (task.isSuccessful()) {
                                                println("thirdd inside name and weight: === $nameTxt == $weightTxt")
                                                Log.d("tamer", "clicked fab in adshome")


                                            }
                                        }

                                // Creates an empty exercise plan for the user. Its key is passed
                                // to ExcerTableFragment through userExcerKey.
                                userExcerKey = ref!!.child("usersexercises").push().key
                                val usersexercises = HashMap<String, Any?>()

                                usersexercises["date"] = formattedDate
                                usersexercises["createdBy"] = userID
                                usersexercises["userID"] = theUserKey
                                println("second inside : === $userExcerKey")
                                ref!!.child("usersexercises").child(userExcerKey!!).updateChildren(usersexercises)
                                        .addOnCompleteListener { task ->
                                            // The dialogs need the form still added.
                                            if (task.isSuccessful() && isAdded) {
                                                println("thirdd inside name and weight: === $nameTxt == $weightTxt")
                                                // When the checkbox is ticked, the code is shown and
                                                // the screen closes. Otherwise the user picks
                                                // training days and moves on to the plan screen.
                                                if (withouCourseCheckBx!!.isChecked()) {
                                                    withoutCourse().show()
                                                } else {
                                                    onCreateDialogSingleChoice().show()
                                                }
                                                Log.d("tamer", "clicked fab in adshome")
                                            }
                                        }

                            }
                        }
                }
            }


        }

        return v
    }

    /**
     * Writes the signed-in worker's own userID to users/<key>/note, using the key field from the
     * latest save.
     */
    fun pushUserWorkerNode(pref: SharedPreferences) {

        val workerId = pref.getString("userID", null)
        ref!!.child("users").child(key!!).child("note").setValue(workerId).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("tamer", "line300 succeflly added ad to data base")
            }
        }
    }

    /**
     * Writes exercises/<key> with the given name, description, moves, this fragment's userID and
     * the key as id. Success is only logged.
     */
    fun addExcerToDatabase(title: String?, desc: String?, moves: String?, key: String?) {
        val c = Calendar.getInstance()
        val df = SimpleDateFormat("dd/MM/yyyy")
        val formattedDate = df.format(c.time)

        val task = HashMap<String, Any?>()
        task["name"] = title
        task["excerDesc"] = desc
        task["excerMove"] = moves
        task["userID"] = userID
        task["id"] = key

        ref!!.child("exercises").child(key!!).updateChildren(task)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d("tamer", "succeflly added ad to data base")
                    }
                }
    }

    /**
     * Draws a code and asks the database whether any user already has it as userID.
     */
    fun checkID(onFree: (String) -> Unit) {
        ran = SecureRandom()
        val randomIndex = ran!!.nextInt(900000)
        // nextInt(900000) gives 0 to 899999, so codes run from 100000 to 999999; for example, an
        // index of 23456 gives 123456.
        val randomID = 100000 + randomIndex
        code = randomID.toString()
        println(code)

        val usersRef = ref!!.child("users")
        // Looks for an existing user whose userID already equals the drawn code; a free code goes
        // to onFree.
        usersRef.orderByChild("userID").equalTo(code).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each taken code triggers a fresh draw and a fresh query, until a free one is
                // found.
                if (snapshot.exists()) {
                    // the generated code is taken, pick another one and check it too
                    checkID(onFree)

                } else {
                    println("user already exsist.")
                    onFree(code!!)
                }
            }

            // If the query is cancelled, onFree is never called, so nothing is saved and no
            // message is shown.
            override fun onCancelled(firebaseError: DatabaseError) {
            }
        })

    }

    fun cameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 2020 marks a camera result, which only brings back a thumbnail under "data".
        startActivityForResult(intent, 2020)
    }

    fun galleryIntent() {
        Log.d("tamer", " first selected gallery")

        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        // Request code 0 marks a gallery result.
        startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 0)
        Log.d("tamer", "selected gallery")
    }

    /**
     * onActivityResult for image picker
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("tamer", "line280 selected gallery $requestCode $resultCode $data")
        // A cancelled result or a null intent is ignored; otherwise only addUserImg changes.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Log.d("tamer", "selected gallery one" )
                addUserImg!!.setImageURI(data.data)
        }
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK && data != null) {
            Log.d("tamer", "selected gallery one")
            // A camera result without a "data" bitmap leaves the image view unchanged.
            if (data.extras != null && data.extras!!.get("data") != null) {
                val mImage = data.extras!!.get("data") as Bitmap
                addUserImg!!.setImageBitmap(mImage)
            }
        }

    }

    /**
     * Compresses the thumbnail to JPEG at quality 90 into filePath, writes a copy as <millis>.jpg
     * in the external storage root, and shows it. File errors are only printed.
     */
    private fun onCaptureImageResult(data: Intent) {
        Log.d("tamer", "filePath on onCaptureImageResult : === " + data.data + ", " + data.extras!!.get("data"))
        val m_bitmap = data.extras!!.get("data") as Bitmap?
        val bytes = ByteArrayOutputStream()
        m_bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        filePath = bytes.toByteArray()

        val destination = File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis().toString() + ".jpg")

        var fo: FileOutputStream? = null
        try {
            destination.createNewFile()
            fo = FileOutputStream(destination)
            fo!!.write(bytes.toByteArray())
            fo.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        addUserImg!!.setImageBitmap(m_bitmap)
    }

    /**
     * Decodes the picked URI. On null data or an IOException it stays null and the view is
     * cleared.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {

        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(activity!!.applicationContext.contentResolver, data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        Log.d("AddUserFragment", "line328 selected Imag $bm")
        addUserImg!!.setImageBitmap(bm)
    }

    /**
     * on permission results
     */
    fun onRequestPermissionsResultt(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray) {
        when (requestCode) {
            // The task is relaunched only if the first permission in the result was granted.
            Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (userChoosenTask == "Take Photo")
                    cameraIntent()
                else if (userChoosenTask == "Choose from Library")
                    galleryIntent()
            }
        }
    }

    /**
     * Offers one to seven training days and, on confirm, opens ExcerTableFragment for the new user
     * inside users_root_frame.
     */
    fun onCreateDialogSingleChoice(): Dialog{
        val builder = AlertDialog.Builder(context)

        val items = arrayOf<CharSequence>("١ يوم", "٢ يوم", "٣ يوم", "٤ يوم", "٥ يوم", "٦ يوم", "٧ يوم")
        builder.setTitle("عدد ايام التدريب")
                // Add the buttons
                .setSingleChoiceItems(items,-1, DialogInterface.OnClickListener{ dialog, which ->
                    Log.d("tamer", "id in dialog days on select: "+which)
                    // which is zero-based, so the first item gives 1 and the last gives 7.
                    selectedDay = which + 1
                })
                .setPositiveButton("تم", DialogInterface.OnClickListener { dialog, id ->
                    Log.d("tamer", "id in dialog days on ok clikc: "+selectedDay+", "+
                            theUserKey)
                    val fragmentManager = fragmentManager
                    val fragmentTransaction = fragmentManager!!.beginTransaction()

                    val bundle = Bundle()
                    // Confirm needs a day chosen first; with no choice, selectedDay!! throws.
                    bundle.putInt("days", selectedDay!!)
                    // cameFrom 1, together with userKey and userExcerKey, tells ExcerTableFragment
                    // which user and plan it is filling.
                    bundle.putInt("cameFrom", 1)
                    bundle.putString("userKey", theUserKey)
                    bundle.putString("userExcerKey", userExcerKey)

                    val fragment = ExcerTableFragment()
                    fragment.arguments = bundle

                    fragmentTransaction.replace(R.id.users_root_frame, fragment)
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    // Added to the back stack, so Back returns to this form.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                })
                .setNegativeButton("إلغاء", DialogInterface.OnClickListener { dialog, id ->
                })
        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Shows the new user's code; closing the dialog pops this screen off the back stack.
     */
    fun withoutCourse():Dialog{

        Log.d("tamer", "line512: " + selectedDay + ", " + theUserKey)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        builder.setTitle("تم الاضافة بنجاح");
        builder.setMessage("رمز المستخدم: "+ theUserKey);

        builder.setPositiveButton("اغلاق",
            DialogInterface.OnClickListener { dialogInterface, i ->
                val manager = fragmentManager
                manager!!.popBackStack()

            })
        return builder.create()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Both parameters are ignored; the fragment gets an empty bundle.
         */
        fun newInstance(param1: String?, param2: String?): AddUserFragment {
            val fragment = AddUserFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
