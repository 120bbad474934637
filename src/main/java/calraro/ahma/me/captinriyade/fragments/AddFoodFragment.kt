/*
 * Creates a food entry with a title, content and an optional picture under foods. onCreateView
 * resolves the owner ID, and the photo button fills addFoodImg from the camera or gallery through
 * onActivityResult. The save button checks both fields, reserves a push key, and then either
 * uploads the shown image and writes, or writes at once. addFoodToDatabase stores a Food record
 * with today's date and the download URL if there is one, adds the worker note for workers and
 * pops the back stack. The image view is the hand-off between picking and saving: whatever it
 * shows when save is pressed is uploaded.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.Food
import calraro.ahma.me.captinriyade.objects.Utility

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AddFoodFragment : Fragment() {

    private lateinit var database: DatabaseReference
    var userID: String? = null
    var foodTitle: String? = null
    var foodContent: String? = null
    var key: String? = null
    /**
     * Filled only by onCaptureImageResult; the save button logs it but uploads bytes read from
     * addFoodImg.
     */
    private var filePath: ByteArray? = null
    /**
     * Download URL once an upload finishes. When it is null, the Food record gets null for the
     * picture.
     */
    var picPath: Uri? = null
    var addFoodImg: ImageView? = null
    var storageReference: StorageReference? = null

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
        val view: View = inflater.inflate(R.layout.fragment_add_food, container, false)
        database = Firebase.database.reference
        // activity!! throws if the fragment is not attached; the preferences file is MyPref.
        val pref = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType: String? = pref?.getString("userType", null)
        val userName: String? = pref?.getString("userName", null)
        // Admins use their own ID; a worker saves under its admin (selectedUserAdmin), whose list reads it.
        userID = pref?.getString(if (userType == "admin") "userID" else "selectedUserAdmin", null)

        storageReference = Firebase.storage.getReference()
        // The !! fails here if the view is missing, so later uses of addFoodImg!! rely on this
        // lookup having succeeded.
        addFoodImg = view.findViewById(R.id.addFoodImg)!!


        Log.d("ahmed", "addFoodImg " + addFoodImg)

        val addFoodPicBtn: Button = view.findViewById(R.id.addFoodPicBtn)
        addFoodPicBtn.setOnClickListener {
            // The handler compares the tapped label with these literals, so both places must use
            // the same text.
            val items = arrayOf<CharSequence>("التقط صورة", "اختر من الاستوديو", "الغاء")
            val builder =
                android.app.AlertDialog.Builder(
                    context
                )
            builder.setTitle("Add Photo!")
            builder.setItems(
                items
            ) { dialog, item ->
                val result = Utility.checkPermission(context)
                // result only controls the extra log line; the camera or gallery is launched
                // either way.
                if (items[item] == "التقط صورة") {
                    userChoosenTask = "Take Photo"
                    Log.d("ahmed", "Take Photo")
                    if (result) {
                        Log.d("ahmed", "pre Take Photo")
                    }
                    cameraIntent()
                } else if (items[item] == "اختر من الاستوديو") {
                    userChoosenTask = "Choose from Library"
                    Log.d("ahmed", "Choose from Library")
                    if (result) {
                        Log.d("ahmed", "pre Choose from Library")
                    }
                    galleryIntent()
                } else if (items[item] == "الغاء") {
                    dialog.dismiss()
                }
            }
            builder.show()

        }





        val addFoodBtn: Button = view.findViewById(R.id.addFoodBtn)

        addFoodBtn.setOnClickListener {
            Log.d("ahmed", "add ad button clicked")
            val foodTitleField = view.findViewById(R.id.foodTitleField) as EditText
            foodTitle = foodTitleField.getText().toString();
            // An empty title or content stops the save before a key is reserved.
            if (TextUtils.isEmpty(foodTitle)) {
                foodTitleField.setError("الرجاء ادخال عنوان الوجبة.")
                return@setOnClickListener
            }

            val foodContentField = view.findViewById(R.id.foodContentField) as EditText
            foodContent = foodContentField.getText().toString();
            if (TextUtils.isEmpty(foodContent)) {
                foodContentField.setError("الرجاء ادخال محتوى الوجبة.")
                return@setOnClickListener
            }

            // Only the key of this reference is used; the write later goes through
            // database.child("foods").child(key).
            val foodRef = database.child("foods").push()
            key = foodRef.key
            Log.d("ahmed", "the key : === " + key)

            Log.d("ahmed", "the path : === " + filePath)

            // Any drawable counts as a picture, and the cast below expects a BitmapDrawable.
            if (addFoodImg!!.getDrawable() != null) {
                // Get the data from an ImageView as bytes
                val bitmap = (addFoodImg!!.getDrawable() as BitmapDrawable).bitmap
                val baos = ByteArrayOutputStream()
                // Bitmap.compress ignores the quality value for PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)

                val imageBytes = baos.toByteArray()

                var progressDialog: ProgressDialog = ProgressDialog(context)
                progressDialog!!.setTitle("جاري الرفع...")
                //You can dismiss the dialog by using dismiss() method
                progressDialog!!.show()


                // Create a storage reference from our app
                var ref: StorageReference = storageReference!!.child("foods")
                    .child(userID!!).child(key + ".jpg")

                // The file is stored at foods/<userID>/<key>.jpg; userID!! throws if no owner ID
                // was found in the preferences.
                var uploadTask = ref.putBytes(imageBytes)

// Register observers to listen for when the upload is done or if it fails
                uploadTask.addOnFailureListener {
                    // Handle unsuccessful uploads
                    progressDialog!!.dismiss()
                }.addOnSuccessListener {
                    // The database write waits for the download URL, so picPath is set before
                    // addFoodToDatabase reads it.
                    var downloadUrl = it.metadata!!
                        .reference!!
                        .getDownloadUrl()
                    downloadUrl.addOnSuccessListener() {

                        Log.d("ahmed", "upload success : === " + it)

                        picPath = it

                        // userType must be present in MyPref, because userType!! throws otherwise.
                        // The same holds on the path without a picture below.
                        addFoodToDatabase(foodTitle, foodContent, key, pref!!, userType!!)
                        progressDialog!!.dismiss()
                    }


                }.addOnProgressListener() {
                    // For example, 50,000 of 200,000 bytes gives 25.0, which is shown as "25%".
                    var progress = 100.0 * it.bytesTransferred / it.totalByteCount
                    progressDialog!!.setMessage("النسبة " + progress.toInt() + "%")
                }

            } else {
                // With no drawable, the write happens at once and picPath is used as it stands,
                // which is null unless an earlier upload set it.
                addFoodToDatabase(foodTitle, foodContent, key, pref!!, userType!!)
            }

        }


        return view
    }


    /**
     * Stamps the food with today's date as day/month/four-digit year and builds the Food map with
     * or without the picture URL. It merges that map into foods/<key>; the worker note and popping
     * the screen happen only after a successful write.
     */
    fun addFoodToDatabase(title: String?, content: String?, key: String?, pref: SharedPreferences, userType: String){
        val currentDate = Calendar.getInstance()

        val formatter = SimpleDateFormat("dd/MM/yyyy")
        val dateNowStr: String = formatter.format(currentDate.getTime())

        var contentValues: Map<String, Any>? = null;
        if (picPath !=null)
            contentValues = Food(title, dateNowStr, content, userID, key, picPath.toString()).toMap()
        else
            contentValues = Food(title, dateNowStr, content, userID, key, null).toMap()

        Log.d("ahmed", "upload success : === " + picPath)
        // key!! relies on the save button having reserved a key before calling this.
        database.child("foods").child(key!!).updateChildren(contentValues)
            .addOnCompleteListener() {
            if (it.isSuccessful){
                Log.d("ahmed", "succeflly added ad to data base")
                // Only workers get a note, holding their own ID, because their userID is the
                // admin's.
                if (userType == "worker")
                    pushFoodWorkerNode(pref)
                fragmentManager?.popBackStack()

            }

        }

    }

    /**
     * Writes the worker's own userID under foods/<key>/note, using the key field from the latest
     * save.
     */
    fun pushFoodWorkerNode(pref: SharedPreferences){

        var workerID = pref.getString("userID", null)
        database.child("foods").child(key!!).child("note").setValue(workerID)
            .addOnCompleteListener { if (it.isSuccessful){
                Log.d("ahmed", "line300 succeflly added ad to data base")
            } }
    }

    fun cameraIntent() {
        val takePictureIntent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 2020 marks a camera result; without an output URI the camera returns only a thumbnail
        // under "data".
        startActivityForResult(takePictureIntent, 2020)
    }

    fun galleryIntent() {
        Log.d("ahmed", " first selected gallery")
        var intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 0 marks a gallery result.
        startActivityForResult(
            Intent.createChooser(intent, "اختر صورة"),
            0
        )
        Log.d("ahmed", "selected gallery")
    }

    private val SELECT_FILE = 1
    private var REQUEST_CAMERA: Int = 0
    /**
     * Set by the photo dialog to "Take Photo" or "Choose from Library", and read back by
     * onRequestPermissionsResultt.
     */
    var userChoosenTask: String? = null

    // Shows the picked gallery image or the camera thumbnail in the image view.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("ahmed", "selected gallery " + requestCode + " " + resultCode +" "+data?.data)

        // A cancelled result or a null intent is ignored for both request codes.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Log.d("ahmed", "selected gallery one")

            addFoodImg!!.setImageURI(data.data)
        }
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK && data != null){
            Log.d("ahmed", "selected gallery one")
            // A camera result without a "data" bitmap leaves the image view unchanged.
            if (data!!.extras != null && data!!.extras!!.get("data") != null) {
                val photo: Bitmap = data!!.extras!!.get("data") as Bitmap
                addFoodImg!!.setImageBitmap(photo)
            }
        }
    }



    private fun onCaptureImageResult(data: Intent) {
        Log.d("ahmed", "filePath on onCaptureImageResult : === " + data.data + ", " + data.extras!!.get("data"))

        /// wy bs hal h5th taswera mn al camra byrg3 bitmap lzm n7wlha l bytes
        val thumbnail: Bitmap = data!!.extras!!.get("data") as Bitmap
        // Compresses the thumbnail to JPEG at quality 90. The same bytes go into filePath and into
        // the file written below.
        val bytes = ByteArrayOutputStream()
        thumbnail.compress(
            Bitmap.CompressFormat.JPEG,
            90,
            bytes
        )
        filePath = bytes.toByteArray()
        // The file name is the current time in milliseconds, placed in the external storage root.
        val destinationFile = File(
            Environment.getExternalStorageDirectory(),
            (System.currentTimeMillis()).toString() + ".jpg"
        )
        var fo: FileOutputStream
        try {
            // First we must create file at the destinationFile path!
            destinationFile.createNewFile()
            fo = FileOutputStream(destinationFile)
            fo.write(bytes.toByteArray())
            fo.close()
        } catch (e: java.io.FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        addFoodImg!!.setImageBitmap(thumbnail)
    }

    /**
     * Decodes the picked URI into a bitmap. On null data or an IOException it stays null, and the
     * view is cleared.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {

        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm =
                    MediaStore.Images.Media.getBitmap(activity!!.getApplicationContext().getContentResolver(), data.getData())
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        addFoodImg!!.setImageBitmap(bm)
    }

    fun onRequestPermissionsResultt(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // This request code re-runs whichever action was stored in userChoosenTask, and only when the
            // first permission was granted.
            Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED
            ) if (userChoosenTask == "Take Photo") cameraIntent() else if (userChoosenTask == "Choose from Library") galleryIntent()
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object{

        /**
         * Both parameters are ignored; the fragment gets an empty bundle.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
            AddFoodFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
