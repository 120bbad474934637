/*
 * Collects an exercise title, optionally uploads one picture, and writes the exercise record under
 * exercises. onCreateView picks the owner ID from MyPref and wires the photo button to the camera
 * or gallery. It wires the save button to validation, key reservation and the upload.
 * onActivityResult records where the picture comes from: imgPath holds a gallery URI and filePath
 * holds compressed camera bytes. addExcerToDatabase builds the record, writes it, adds the worker
 * note for workers and pops the back stack. The description and move text it passes are changed
 * only through their setters, not by the form.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.Excersize
import calraro.ahma.me.captinriyade.objects.Utility

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddExcerFragment : Fragment() {

    private var excerTitle: String? = null
    private var addExcerImgOne: ImageView? = null
    private var addExcerImgTwo: ImageView? = null
    private var addExcerImgThree: ImageView? = null
    /**
     * Gallery URI that is uploaded with putFile. It is cleared when a camera picture arrives, so
     * the camera bytes are sent instead.
     */
    private var imgPath: Uri? = null
    private var excerDesc: String? = null
    private var key: String? = null
    private var userID: String? = null
    private var excerMoveDesc: String? = null
    /**
     * Download URL after an upload. addExcerToDatabase builds the picture variant of the record
     * when this is non-null.
     */
    private var picPath: Uri? = null
    private var requestCamera: Int = 0
    private val selectFile: Int = 1
    private var userChoosenTask: String? = null
    private var storageReference: StorageReference? = null

    /**
     * The second and third byte arrays are filled only by onSelectFromGalleryResult; the save path
     * sends only imgPath or filePath.
     */
    private var secondFilePath: ByteArray? = null
    private var filePath: ByteArray? = null
    private var thirdFilePath: ByteArray? = null

    companion object {
        const val OPEN_MEDIA_PICKER = 1
        /**
         * Both parameters are ignored; the argument bundle is empty.
         */
        fun newInstance(param1: String?, param2: String?) =
            AddExcerFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    fun getUserChoosenTask(): String? {
        return userChoosenTask
    }



    fun setUserChoosenTask(userChoosenTask: String?) {
        this.userChoosenTask = userChoosenTask
    }


    /**
     * The save button stores the typed title through this setter, and addExcerToDatabase receives
     * it back through the getter.
     */
    fun getExcerTitle(): String? {
        return excerTitle
    }


    fun setExcerTitle(excerTitle: String?) {
        this.excerTitle = excerTitle
    }

    /**
     * Nothing in the form sets this or the description, so both stay null unless a caller uses the
     * setters.
     */
    fun getExcerMoveDesc(): String? {
        return excerMoveDesc
    }

    fun setExcerMoveDesc(excerMoveDesc: String?) {
        this.excerMoveDesc = excerMoveDesc
    }

    // GET AND SET EXC DESC
    fun getExcerDesc(): String? {
        return this.excerDesc
    }

    fun setExcerDesc(excerDesc: String?) {
        this.excerDesc = excerDesc
    }

    fun getKey(): String? {
        return this.key
    }

    fun setKey(key: String?) {
        this.key = key
    }

    fun getUserID(): String? {
        return userID
    }

    fun setUserID(userID: String?) {
        this.userID = userID
    }

    fun getPicPath(): Uri? {
        return this.picPath
    }

    fun setPicPath(picPath: Uri?) {
        this.picPath = picPath
    }

    fun getAddExcerImgOne(): ImageView? {
        return addExcerImgOne
    }

    fun setAddExcerImgOne(addExcerImgOne: ImageView?) {
        this.addExcerImgOne = addExcerImgOne
    }

    fun getAddExcerImgTwo(): ImageView? {
        return addExcerImgTwo
    }

    fun setAddExcerImgTwo(addExcerImgTwo: ImageView?) {
        this.addExcerImgTwo = addExcerImgTwo
    }

    fun getAddExcerImgThree(): ImageView? {
        return addExcerImgThree
    }

    fun setAddExcerImgThree(addExcerImgThree: ImageView?) {
        this.addExcerImgThree = addExcerImgThree
    }

    fun getImgPath(): Uri? {
        return imgPath
    }

    fun setImgPath(imgPath: Uri?) {
        this.imgPath = imgPath
    }


    fun getStorageReference(): StorageReference? {
        return storageReference
    }


    fun setStorageReference(storageReference: StorageReference?) {
        this.storageReference = storageReference


    }

    /**
     * Assigned in onCreateView. Calling addExcerToDatabase or pushExcerWorkerNode before the view
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var database: DatabaseReference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_add_excer, container, false)
        database = Firebase.database.reference

        // The listeners capture these preferences, and the save path passes them on to
        // addExcerToDatabase for the worker note.
        val preferences: SharedPreferences =
            getActivity()!!.getApplicationContext()
                .getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType: String? = preferences.getString("userType", null)
        val userName: String? = preferences.getString("userName", null)
        // For example, a userType of "worker" reads selectedUserAdmin, so the exercise is filed
        // under that admin's ID.
        setUserID(preferences.getString(if (userType == "admin") "userID" else "selectedUserAdmin", null))

        //for firebase storage
        storageReference = Firebase.storage.reference



        // HANDLE IMGS
        this.addExcerImgOne = view.findViewById<View>(R.id.addExcerImgOne) as ImageView
        this.addExcerImgTwo = view.findViewById<View>(R.id.addExcerImgTwo) as ImageView
        this.addExcerImgThree = view.findViewById<View>(R.id.addExcerImgThree) as ImageView

        var addExcerPicBtn = view.findViewById<Button>(R.id.addExcerPicBtn)
        addExcerPicBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val items = arrayOf<CharSequence>("التقط صورة", "اختر من الاستوديو", "الغاء")
                val builder: AlertDialog.Builder = AlertDialog.Builder(getContext())
                builder.setTitle("Add Photo!")
                builder.setItems(items, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, item: Int) {

                        // result only decides whether the extra log lines are written; the camera
                        // or gallery is started either way.
                        val result: Boolean = Utility.checkPermission(getContext())

                        // These comparisons use the same literals as items above, so the two must
                        // stay identical.
                        if (items[item] == "التقط صورة") {
                            userChoosenTask = "Take Photo"
                            Log.d("ahmed", "Take Photo")
                            if (result) Log.d("ahmed", "pre Take Photo")
                            cameraIntent()
                        } else if (items[item] == "اختر من الاستوديو") {
                            userChoosenTask = ("Choose from Library")
                            Log.d("ahmed", "Choose from Library")
                            if (result) Log.d("ahmed", "pre Choose from Library")
                            galleryIntent()
                        } else if (items[item] == "الغاء") {
                            dialog!!.dismiss()
                        }

                    }
                })
                builder.show()
            }

        })


        //HANDLE BUTTON
        var addExcerBtn = view.findViewById<Button>(R.id.addExcerBtn)
        addExcerBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                Log.d("ahmed", "add ad button clicked")
                var title: EditText = view.findViewById(R.id.excerTitleField)
                setExcerTitle(title.text.toString())


                // Check if required fields are not empty
                if (TextUtils.isEmpty(getExcerTitle())) {
                    title.error = "الرجاء ادخال عنوان التمرين."
                    return
                }


                // push().key reserves a unique key on the client without writing. The same key
                // names the storage file and the database node.
                key = database.child("exercises").push().key
                Log.d("ahmed", "the key : === " + key)
                Log.d("ahmed", "the path : === " + (filePath))


                // Only the first image view decides whether a picture is sent; the second and
                // third views are not checked.
                var picAny = addExcerImgOne!!.drawable
                if (picAny != null) {
                    // setup progress dialog
                    val dialog1 = ProgressDialog(getContext())
                    dialog1.setTitle("جاري الرفع...")

                    // If the view has a drawable but both sources are null, the branch below is
                    // skipped. The dialog then stays open and no record is written.
                    dialog1.show()

                    // A gallery pick is uploaded from imgPath, a camera picture from filePath.
                    if (imgPath != null || filePath != null) {
                        // Storage path is exercises/<userID>/<key>, so each admin's images sit
                        // under the admin's ID.
                        val uploadReference = storageReference!!.child("exercises").child(userID!!).child(
                            key.toString()
                        )
                        (if (imgPath != null) uploadReference.putFile(imgPath!!) else uploadReference.putBytes(filePath!!))
                            .addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot>{
                                // Metadata and reference are force-unwrapped. getDownloadUrl
                                // starts a second asynchronous task, and only its success leads to
                                // the database write.
                                override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
                                    val resulttt: Task<Uri> =
                                        taskSnapshot!!.getMetadata()!!.getReference()!!.getDownloadUrl()
                                    resulttt.addOnSuccessListener(object: OnSuccessListener<Uri> {
                                        override fun onSuccess(uri: Uri?) {


                                            Log.d("ahmed", "upload success : === " + resulttt)
                                            // picPath must be set before addExcerToDatabase, which
                                            // decides between the picture and no-picture record by
                                            // checking it.
                                            setPicPath(uri)
                                            addExcerToDatabase(
                                                getExcerTitle(),
                                                getExcerDesc(),
                                                getExcerMoveDesc(),
                                                getKey(),
                                                preferences,
                                                userType!!
                                            )
                                            dialog1.dismiss()
                                        }
                                    })

                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                // If the upload fails, only the dialog closes. The key stays
                                // unused and nothing is written.
                                override fun onFailure(exception: Exception) {
                                    dialog1.dismiss()
                                }
                            })
                            .addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                                override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {

                                    // For example, 30,000 of 120,000 bytes gives 25.0, which is
                                    // shown as "25%".
                                    val progress: Double = (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount)
                                    dialog1.setMessage("النسبة " + progress.toInt() + "%")
                                }
                            })

                    }

                } else {

                    // With no drawable, the record is written at once with no progress dialog, and
                    // picPath decides the variant as it stands.
                    addExcerToDatabase(
                        getExcerTitle(),
                        getExcerDesc(),
                        getExcerMoveDesc(),
                        getKey(),
                        preferences,
                        userType!!
                    )
                }



            }
        })


        return view;
    }


    /**
     * Writes exercises/<key> from the given texts and the userID field. The picture variant passes
     * picPath as text; the other passes null for its last three arguments. Success triggers the
     * worker note and then pops the back stack.
     */
    fun addExcerToDatabase(
        title: String?,
        desc: String?,
        moves: String?,
        key: String?,
        pref: SharedPreferences,
        userType: String
    ) {


        val c: Calendar = Calendar.getInstance()
        val df = SimpleDateFormat("dd/MM/yyyy")
        val formattedDate: String = df.format(c.getTime())
        var excerTmp: Excersize
        // Reads picPath through its getter, so a URL left over from an earlier upload in this
        // fragment still selects the picture variant.
        excerTmp = if (getPicPath() != null) {
            Excersize(
                title, desc, moves, userID, key, picPath.toString()
            )

        } else {

            Excersize(
                title, desc, moves, userID, key, null, null, null
            )
        }


        // Add post data to database
        var postValues: Map<String, Any> = excerTmp.toMap()


        // updateChildren merges only the given fields into the node; key!! throws if no key was
        // reserved.
        val newPost = database.child("exercises").child(key!!).updateChildren(postValues)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void?>) {

                    if (task.isSuccessful()) {
                        Log.d("ahmed", "succeflly added ad to data base")
                        if (userType == "worker") {
                            pushExcerWorkerNode(pref)

                        }
                        // fragmentManager!! throws if the fragment was detached before the write
                        // finished.
                        fragmentManager!!.popBackStack()


                    }
                }
            })


    }

    fun pushExcerWorkerNode(pref: SharedPreferences) {


        var workerID = pref.getString("userID", null)

        // Uses the key field rather than a parameter, so it must run after the save that set it.
        // It writes the signed-in user's own ID.
        database.child("exercises").child(key!!).child("note").setValue(workerID)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void?>) {

                    if (task.isSuccessful()) {
                        Log.d("ahmed", "line347 succeflly added ad to data base")
                    }
                }
            })

    }

    fun cameraIntent() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 2020 is the request code that onActivityResult treats as a camera result.
        startActivityForResult(intent, 2020)

    }

    fun galleryIntent() {
        Log.d("ahmed", " first selected gallery")
        var choice = Intent()
        choice.setType("image/*")
        choice.setAction(Intent.ACTION_GET_CONTENT)

        // However many items the picker returns, onActivityResult reads only data.getData(), so at
        // most one URI is used.
        choice.putExtra("maxSelection", 3)
        startActivityForResult(Intent.createChooser(choice, "اختر صورة"), 0)
        Log.d("ahmed", "selected gallery")

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("ahmed", "selected gallery " + requestCode + " " + resultCode + " " + data)

        // Both result checks are independent ifs, and a cancelled or empty result is ignored. Only
        // the first image view, imgPath and filePath change here.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {

            Log.d("ahmed", "selected gallery one $data")
            // The gallery URI is shown in the first view and kept in imgPath for putFile. filePath
            // keeps any earlier camera bytes, but imgPath takes priority.
            addExcerImgOne!!.setImageURI(data.getData())
            imgPath = data.getData()

        }

        if (requestCode == 2020 && resultCode == Activity.RESULT_OK && data != null) {
            Log.d("ahmed", "selected gallery one")

            if (data.getExtras() != null && data.getExtras()!!.get("data") != null) {

                // Clearing imgPath makes the save button send the camera bytes from filePath
                // instead of an earlier gallery pick.
                imgPath = null
                onCaptureImageResult(data)

            }

        }




    }


    /**
     * Compresses the camera thumbnail to JPEG at quality 90 into filePath, writes a copy named
     * <millis>.jpg in the external storage root, and shows the thumbnail in the first view. File
     * errors are only printed.
     */
    private fun onCaptureImageResult(data: Intent) {
        // GET BITMAP OF INTENT DATA
        Log.d("ahmed", "filePath on onCaptureImageResult : === " + data.getData() + ", " + data.getExtras()!!.get("data"))
        var thumbnail = data.getExtras()!!.get("data") as Bitmap?
        var bytes: ByteArrayOutputStream = ByteArrayOutputStream()
        thumbnail!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        filePath = bytes.toByteArray()
        var destination: File = File(
            Environment.getExternalStorageDirectory(),
            System.currentTimeMillis().toString() + ".jpg"
        )
        var fo: FileOutputStream

        try {

            destination.createNewFile()
            fo = FileOutputStream(destination)
            fo.write(bytes.toByteArray())
            fo.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        addExcerImgOne!!.setImageBitmap(thumbnail)
    }

    private fun onSelectFromGalleryResult(data: ArrayList<String>) {
        var bytes: ByteArrayOutputStream
        // Paths at index 0, 1 and 2 fill the three views and their byte arrays in order. Later
        // entries are decoded and logged but otherwise not used.
        for (x in 0 until data.size) {
            Log.d("ahmed", "pic: " + data[x])

            var bm = BitmapFactory.decodeFile(data[x])
            if (x == 0) {
                addExcerImgOne!!.setImageBitmap(bm)
                bytes = ByteArrayOutputStream()
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                filePath = bytes.toByteArray()
            }
            if (x == 1) {
                addExcerImgTwo!!.setImageBitmap(bm)
                bytes = ByteArrayOutputStream()
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                secondFilePath = bytes.toByteArray()
            }
            if (x == 2) {
                addExcerImgThree!!.setImageBitmap(bm)
                bytes = ByteArrayOutputStream()
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                thirdFilePath = bytes.toByteArray()
            }

        }
    }


    fun onRequestPermissionsResultt(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // This request code re-runs the action stored in userChoosenTask. That only works if
            // the strings match those set in the dialog handler.
            Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) if (userChoosenTask == "Take Photo") cameraIntent() else if (userChoosenTask == "Choose from Library") galleryIntent()
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

}
