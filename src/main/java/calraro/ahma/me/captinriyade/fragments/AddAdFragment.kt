/*
 * Builds an ad from a form and saves it. onCreateView reads the user type and owner ID from the
 * MyPref preferences and wires two buttons. The photo button opens the camera or the gallery, and
 * onActivityResult shows the result in addAdImg. The save button checks the title and content,
 * reserves a push key under ads, then either uploads what addAdImg shows and waits for its
 * download URL, or writes at once. addAdToDatabase stores the record; on success it adds a note
 * for workers, posts a topic notification over HTTP and pops the back stack. The steps share
 * userID, key, picPath and the field texts through the fragment's fields.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity
import android.app.AlertDialog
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
import calraro.ahma.me.captinriyade.objects.Ad
import calraro.ahma.me.captinriyade.objects.Utility
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class AddAdFragment : Fragment() {

    /**
     * Set in onCreateView. pushAdWorkerNode reads the signed-in user's own userID from it after a
     * save, so it must already be set by then.
     */
    var pref: SharedPreferences? = null
    /**
     * Compared with "admin" to choose the owner ID, and with "worker" to decide whether a note is
     * added after a save.
     */
    var userType: String? = null
    /**
     * The owner under which the ad node, its storage file and its notification topic are named.
     */
    var userID : String? = null
private lateinit    var database : DatabaseReference
    var addAdImg : ImageView? = null
    private val SELECT_FILE = 1
    private var REQUEST_CAMERA = 0
    /**
     * Only onCaptureImageResult fills this. The save button logs it but uploads bytes read back
     * from addAdImg.
     */
    private var filePath : ByteArray? = null
    /**
     * Download URL of the uploaded picture. addAdToDatabase stores it as text when it is non-null
     * and stores null otherwise.
     */
    var picPath : Uri? = null
    var adTitle: String? = null
    var adContent : String? = null
    /**
     * Push key reserved on each save. It names the database node ads/<key> and the storage file
     * <key>.jpg, and pushAdWorkerNode writes under it.
     */
    var key : String? = null
    var storageReference : StorageReference? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.fragment_add_ad, container, false)

        database = Firebase.database.reference

        // activity!! throws if the fragment is not attached. Preferences are read from the
        // application context under the name MyPref.
        pref = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        userType = pref!!.getString("userType", null)
        // Admins use their own ID; everyone else uses the admin stored as selectedUserAdmin.
        if(userType  == "admin"){
            userID = pref!!.getString("userID", null)

        }else {
            userID = pref!!.getString("selectedUserAdmin", null)

        }
        storageReference = Firebase.storage.reference
        addAdImg = view.findViewById<ImageView>(R.id.addAdImg) as ImageView
        var selectAddAdPhotoBtn  = view.findViewById<Button>(R.id.addAdPicBtn) as Button

        selectAddAdPhotoBtn.setOnClickListener{
            // The click handler below compares the tapped label with these same literals, so a
            // label changed here must be changed there too.
            val items = arrayOf<CharSequence>("التقط صورة", "اختر من الاستوديو", "الغاء")

            val builder = AlertDialog.Builder(context)
            builder.setTitle("Add Photo!")
            builder.setItems(items) { dialog, item ->
                val result = Utility.checkPermission(context)
                if (items[item] == "التقط صورة") {
                    userChoosenTask = "Take Photo"
                    Log.d("ahmed", "Take Photo")

                    // result only decides whether the extra log line is written; cameraIntent and
                    // galleryIntent are started in either case.
                    if (result)
                        Log.d("ahmed", "pre Take Photo")

                    cameraIntent()
                }  else if (items[item] == "اختر من الاستوديو") {
                    userChoosenTask = "Choose from Library"
                    Log.d("ahmed", "Choose from Library")

                    if (result)
                        Log.d("ahmed", "pre Choose from Library")

                    galleryIntent()

                }  else if (items[item] == "الغاء") {
                    dialog.dismiss()
                }
            }

            builder.show()

        }


        var addAdBtn = view.findViewById<Button>(R.id.addAdBtn) as Button

        addAdBtn.setOnClickListener{
            Log.d("ahmed", "add ad button clicked")

            var adTitleField = view.findViewById<EditText>(R.id.adTitleField) as EditText
            adTitle = adTitleField.text.toString()

            // An empty title stops the save before any key is reserved. The content check below
            // works the same way.
            if(TextUtils.isEmpty(adTitle)){
                adTitleField.setError("الرجاء ادخال عنوان الاعلان.")
                return@setOnClickListener
            }

            var adContentField = view.findViewById<EditText>(R.id.adContentField) as EditText
            adContent = adContentField.text.toString()

            if(TextUtils.isEmpty(adContent)){
                adContentField.setError("الرجاء ادخال محتوى الاعلان.")
                return@setOnClickListener
            }

            // push().key makes a unique, time-ordered key on the client and writes nothing;
            // nothing is stored until the upload or addAdToDatabase runs.
            key= database!!.child("ads").push().key

            Log.d("ahmed", "the key : === ${key}")
            Log.d("ahmed", "the path : === ${filePath}")
            // Any drawable in addAdImg counts as a picture to upload. The cast below expects it to
            // be a BitmapDrawable.
            if( addAdImg!!.drawable != null){
                val bitmap = (addAdImg!!.drawable as BitmapDrawable).bitmap
                val baos = ByteArrayOutputStream()
                // Bitmap.compress ignores the quality argument for PNG, so 90 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
                val imageBytes = baos.toByteArray()
                val progressDialog = ProgressDialog(context)
                progressDialog.setTitle("جاري الرفع...")
                progressDialog.show()
                // Storage path is ads/<userID>/<key>.jpg; userID!! throws if neither preference
                // key was set.
                val spaceRef = storageReference!!.child("ads").child(userID!!).child(key+".jpg")
                spaceRef.putBytes(imageBytes)
                    .addOnSuccessListener { taskSnapshot ->
                        val rimg = taskSnapshot.metadata!!.reference!!
                        val resulttt = rimg.downloadUrl
                        resulttt.addOnSuccessListener {
                            Log.d("ahmed", "upload success : === ${resulttt}")

                            picPath = it
                            addAdToDatabase(adTitle, adContent, key)

                            progressDialog.dismiss()                        }
                    }
                    .addOnFailureListener{
                        progressDialog.dismiss()
                    }
                    .addOnProgressListener {
                        // Percent of bytes sent; for example 45,000 of 180,000 bytes gives 25.0,
                        // which is shown as 25%.
                        var progress = 100.0* it.bytesTransferred / it.totalByteCount
                        progressDialog.setMessage("النسبة " + progress.toInt()+"%")

                    }

            }else{
                // With no drawable, picPath keeps whatever it last held. That is null unless an
                // earlier upload in this fragment set it.
                addAdToDatabase(adTitle, adContent, key)

            }






        }



        return view

    }



    /**
     * Stamps the ad with today's date as day/month/four-digit year, builds an Ad with or without
     * the picture URL, and merges it into ads/<key>. Follow-up actions run only when that write
     * succeeds.
     */
    fun addAdToDatabase(
        adTitle: String?,
        adContent: String?,
        key: String?
    ) {
        val c = Calendar.getInstance().getTime()
        val df = SimpleDateFormat("dd/MM/yyyy")
        val formattedDate = df.format(c)


        var adc : Ad

        if(picPath != null){
             adc = Ad(

                adTitle,
                formattedDate,
                adContent,
                userID,
                 key,
                picPath.toString()
    )
        }else{
             adc = Ad(

                adTitle,
                 formattedDate,
                adContent,
                 userID,
                 key,
                 null)
         }








        val adValues = adc!!.toMap()

        // updateChildren merges the map into the node at the given key. key!! relies on the save
        // button having reserved a key first.
        database.child("ads").child(key!!)
            .updateChildren(adValues)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    Log.d("ahmed", "succeflly added ad to data base")

                    // Only workers get the note field, holding their own ID, because for them
                    // userID is their admin's ID.
                    if(userType == "worker"){
                        pushAdWorkerNode()
                    }
                    // Runs for admins and workers alike, after the record is stored and before the
                    // screen is popped.
                    pushAdNot()
                    // Write was successful!
                    fragmentManager?.popBackStack()


                }
            }


    }

    /**
     * Writes the signed-in worker's own userID to ads/<key>/note, using the key field from the
     * latest save. Success is only logged.
     */
    fun pushAdWorkerNode() {
        var userWorkerID = pref!!.getString("userID", null)


        database.child("ads").child(key!!).child("note").setValue(userWorkerID)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("ahmed", "line239 succeflly added ad to data base")
                }
            }
    }

    /**
     * Posts a JSON message addressed to the topic /topics/ads-<userID>, with the ad title as the
     * body. The URL comes from the fcm_send_url string resource.
     */
    fun pushAdNot() {

        val client = OkHttpClient()

        val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        val json = JSONObject()
            .put("to", "/topics/ads-${userID}")
            .put("notification", JSONObject()
                .put("title", "يوجد اعلان جديد")
                .put("body", adTitle))
        val body = json.toString().toRequestBody(mediaType) // YOU CAN CHANGE THE BODY AS YOU WISH ACCORDING TO FCM DOCUMENTATION

        val request = Request.Builder()
            .url(getString(R.string.fcm_send_url))
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY")
            .build()

        // OkHttp's execute() blocks, so the request runs on a separate thread rather than the main
        // thread; the response is only logged.
        Thread( Runnable {
        val response: Response = client.newCall(request).execute()
        Log.d("AddAdFragment", "line240 pushAdNot respone ${response}")

        }).start()

    }


    /**
     * Holds "Take Photo" or "Choose from Library" from the dialog, so onRequestPermissionsResultt
     * can start the same action again.
     */
    var userChoosenTask: String? = null

    fun cameraIntent() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Request code 2020 marks a camera result in onActivityResult. Without an output URI the
        // camera returns only a small bitmap, under the extra "data".
        startActivityForResult(intent, 2020)

    }

    fun galleryIntent() {
        Log.d("ahmed", " first selected gallery")
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 0 marks a gallery result.
        startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 0)
        Log.d("ahmed", "selected gallery")

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("ahmed", "line236 selected gallery ${requestCode} ${resultCode} ${data?.data}")

        // The two request codes are checked separately. A cancelled result leaves the image view
        // as it was.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Log.d("ahmed", "selected gallery one")

            addAdImg!!.setImageURI(data!!.data)
        }
        if(requestCode == 2020 && resultCode == Activity.RESULT_OK  ) {
            Log.d("ahmed", "selected gallery one")

            // A camera result that has no "data" bitmap leaves the image view unchanged.
            if(data!!.extras != null && data!!.extras!!.get("data") != null){
                val imageBitmap = data!!.extras!!.get("data") as Bitmap
                addAdImg!!.setImageBitmap(imageBitmap)

            }

        }

    }

    /**
     * Compresses the camera thumbnail to JPEG at quality 90 into filePath, writes the same bytes
     * to <millis>.jpg in the external storage root, and shows the thumbnail. File errors are only
     * printed and do not stop the preview.
     */
    private fun onCaptureImageResult(data: Intent) {
        Log.d("ahmed", "filePath on onCaptureImageResult : === ${data!!.data}, ${data!!.extras!!.get("data")}")

        val thumbnail = data!!.extras!!.get("data") as Bitmap?

        val bytes = ByteArrayOutputStream()

        thumbnail!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        filePath = bytes.toByteArray()

        val destination = File(Environment.getExternalStorageDirectory(),
            System.currentTimeMillis().toString() + ".jpg")

        val fo: FileOutputStream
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


        addAdImg!!.setImageBitmap(thumbnail)
    }

    /**
     * Decodes the picked URI into a bitmap. On null data or an IOException, bm stays null and the
     * image view is cleared.
     */
    @SuppressWarnings("deprecation")
    private fun onSelectFromGalleryResult(data: Intent?) {

        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(activity!!.applicationContext.getContentResolver(), data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        addAdImg!!.setImageBitmap(bm)
    }

    /**
     * Starts the stored action again only for the read-storage request code, and only when the
     * first grant result is PERMISSION_GRANTED. Any other code, or a denial, does nothing.
     */
    fun onRequestPermissionsResultt(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
        when (requestCode) {
            Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (userChoosenTask == "Take Photo")
                    cameraIntent()
                else if (userChoosenTask == "Choose from Library")
                    galleryIntent()
            }
        }
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Both parameters are ignored; the fragment gets an empty argument bundle.
         */
        fun newInstance(param1: String?, param2: String?) =
            AddAdFragment().apply {
                arguments = Bundle()
            }
    }
}
