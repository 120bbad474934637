/*
 * Shows one exercise with its first image from Firebase Storage, and buttons to delete it or
 * replace the image. onCreateView builds the storage paths from a user ID in MyPref and the
 * exercise ID from the arguments. A single database query then loads the image and lets a tap open
 * it full size. Delete removes three storage objects and the database node, then shows
 * ExcerHomeFragment. Update opens the camera or a gallery picker; onActivityResult previews the
 * image and uploadImage stores it at the first image's path, recording its URL as pic-1.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.android.volley.toolbox.NetworkImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayOutputStream
import java.io.File
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.PhotoFullPopupWindow
import calraro.ahma.me.captinriyade.objects.Utility

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SingleExcerFragment : Fragment() {


    private var selectedExcerName: String? = null
    private var fab: FloatingActionButton? = null
    /**
     * Database root, assigned in onCreateView; both the delete handler and the exercise query
     * start from it.
     */
    private var ref: DatabaseReference? = null
    var storageReference: StorageReference? = null
    var storage: FirebaseStorage? = null
    /**
     * The image to upload; onActivityResult sets it just before calling uploadImage.
     */
    var filePath: Uri? = null
      /**
       * Taken from ARG_PARAM1; it serves both as the storage object name and as the database key
       * of the exercise.
       */
      private var selectedExcerId: String? = null
    private var userID: String? = null
    /**
     * Receives both the downloaded image and the preview of a newly picked one.
     */
    var singleExcerImgFirst: ImageView? = null
    private var updateFab: FloatingActionButton? = null
    /**
     * Root RelativeLayout; uploadImage adds its progress spinner to it.
     */
    var layout: RelativeLayout? = null
    var singleExcerImgSecond: NetworkImageView? = null
    var singleExcerImgThird: NetworkImageView? = null
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            selectedExcerId = arguments!!.getString(ARG_PARAM1)
            selectedExcerName = arguments!!.getString(ARG_PARAM2)

        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_single_excer, container, false)
        layout = v.findViewById(R.id.singleExcerRL)
        storage = FirebaseStorage.getInstance()
        storageReference = storage!!.reference





        Log.d("lorin", "the name in singleadfrag: " + selectedExcerId)
        singleExcerImgFirst = v.findViewById(R.id.singleExcerImgFirst)

        val excerTitle = v.findViewById<TextView>(R.id.singleExcerTitle)
        excerTitle.text = selectedExcerName
        ref = FirebaseDatabase.getInstance().reference

        val preferences = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Admins use their own userID; any other user type, including none, uses
        // selectedUserAdmin, so non-admins see the images stored under that admin's folder.
        userID = preferences.getString(if (preferences.getString("userType", null) == "admin") "userID" else "selectedUserAdmin", null)
        //--------------initialize Firebase
        storage = FirebaseStorage.getInstance()
        storageReference = storage!!.reference

        // userID!! throws when that key is absent from MyPref. A null selectedExcerId becomes the
        // segment "null".
        val firstImageRef = storageReference!!.child("exercises").child(userID!!).child("$selectedExcerId")


        // Example: with userID "u1" and id "e5", the three paths are exercises/u1/e5,
        // exercises/u1/e5-second.jpg and exercises/u1/e5-third.jpg.
        val secondImageRef = storageReference!!.child("exercises").child(userID!!).child(selectedExcerId + "-second.jpg")
        val thirdImageRef = storageReference!!.child("exercises").child(userID!!).child(selectedExcerId + "-third.jpg")

        fab = v.findViewById(R.id.fabDeleteExcer)
        fab!!.backgroundTintList = ColorStateList.valueOf(this.resources.getColor(R.color.colorPrimary))
        fab!!.setOnClickListener {
            val builder: AlertDialog.Builder
            // The Material alert theme is used on API 21 and up; older devices get the default
            // dialog theme.
            builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            } else {
                AlertDialog.Builder(context)
            }
            builder.setTitle("حذف التمرين").setMessage("هل انت متأكد من رغبتك في حذف التمرين؟")
                    .setPositiveButton("نعم") { dialog, which ->


                        firstImageRef.delete()
                        // Each delete and the removeValue below start separate asynchronous tasks.
                        // The transaction that follows is committed without waiting for them, and
                        // a missing image object only fails its own task.
                        secondImageRef.delete()
                        thirdImageRef.delete()
                        // The node is removed by the key selectedExcerId, while the query below
                        // finds exercises by their id child, so both reach the same exercise only
                        // when its key equals its id.
                        ref!!.child("exercises").child(selectedExcerId!!).removeValue()
                        //---The resore screen to the last fragment----
                        val fragmentTransaction = fragmentManager!!
                                .beginTransaction()
                        // Replaces the content of excer_root_frame with the exercise list; with no
                        // back stack entry, Back does not reopen the deleted exercise.
                        fragmentTransaction.replace(R.id.excer_root_frame,
                                ExcerHomeFragment())
                        fragmentTransaction
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        fragmentTransaction.disallowAddToBackStack()
                        fragmentTransaction.commit()

                    }
                    .setNegativeButton("الغاء") { dialog, which -> }
                    .setIcon(android.R.drawable.ic_dialog_alert).show()
        }



        val updateButton = v.findViewById<FloatingActionButton>(R.id.fabUpdateExcer)
        updateButton!!.backgroundTintList = ColorStateList.valueOf(this.resources.getColor(R.color.colorPrimary))
        updateButton.setOnClickListener {
            // Choices are matched by their text in the handler below, so renaming one here means
            // changing its comparison too.
            val items = arrayOf<CharSequence>("التقط صورة", "اختر من الاستوديو", "الغاء")
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Add Photo!")
            builder.setItems(items) { dialog, item ->
                val reslut = Utility.checkPermission(context)

                if (items[item] == "التقط صورة") {
                    Log.d("lorin", "Take Photo")

                    if (reslut) {
                        Log.d("lorin", "pre Take Photo")
                    }
                    cameraIntent()

                } else if (items[item] == "اختر من الاستوديو") {
                    Log.d("lorin", "Choose from Library")

                    if (reslut) {
                        Log.d("lorin", "pre Choose from Library")
                    }
                    galleryIntent()


                } else if (items[item] == "الغاء") {
                    dialog.dismiss()
                }
            }
            builder.show()
        }


        // Single read of every exercise whose "id" child equals selectedExcerId. Each match shows its
        // image and installs the tap handler.
        ref!!.child("exercises").orderByChild("id").equalTo(selectedExcerId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        for (childSnapshot in dataSnapshot.children) {
                            Log.d("lorin", "line175 " + childSnapshot.child("pic-1").value)




                            // A missing pic-1 reads as null, and null.toString() gives "null",
                            // which has length 4, so the download is still attempted; only an
                            // empty string skips it.
                            if (childSnapshot.child("pic-1").value.toString().length > 0) {


                                // The URL comes from Storage for firstImageRef, not from the pic-1
                                // value, so the picture shown is whatever object sits at that
                                // path.
                                firstImageRef.downloadUrl.addOnSuccessListener { uri ->
                                    Log.d("lorin", "line190 " + uri.toString())
                                    // Returning false from both listener methods lets Glide carry
                                    // on with its normal handling, either placing the image or
                                    // leaving the placeholder.
                                    Glide.with(activity!!).load(uri).fitCenter().placeholder(R.mipmap.loadingplaceholder).listener(object : RequestListener<Drawable> {
                                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {

                                            Log.d("lorin", "line203 error loadin " + e!!.localizedMessage)
                                            return false
                                        }

                                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                            Log.d("lorin", "line209  loadin ")
                                            return false
                                        }
                                    }).into(singleExcerImgFirst!!)
                                }.addOnFailureListener { exception ->
                                    Log.d("lorin", "line190 error " + exception.localizedMessage)
                                }





                            }


                            // The tap handler is set once per matching child on the same view, so
                            // the last match wins; it shows whatever drawable the view holds at
                            // tap time, which may still be the placeholder.
                            singleExcerImgFirst!!.setOnClickListener { v ->
                                Log.d("lorin", "line190 error " + singleExcerImgFirst!!.drawable)

                                val nDrawable = singleExcerImgFirst!!.drawable
                                // The popup receives the application context rather than the
                                // activity.
                                PhotoFullPopupWindow(activity!!.applicationContext, R.layout.popup_photo_full, v, null, nDrawable)
                            }


                        }
                    }


                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e("tAG", "Failed to read user", databaseError.toException())
                    }
                })




        return v
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
     interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Same values as the file-level constants, so onCreate reads the same Bundle keys either
         * way.
         */
        const val ARG_PARAM1 = "param1"
         const val ARG_PARAM2 = "param2"

        fun newInstance(param1: String?, param2: String?): SingleExcerFragment {
            val fragment = SingleExcerFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }


    /*
     * Take Photo
     */
    private fun cameraIntent() {
        // Without EXTRA_OUTPUT the camera app returns only a small bitmap in the result extras
        // under "data", which onActivityResult reads for request code 2020.
        val captureImage = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(captureImage, 2020)

    }

    private fun galleryIntent() {
        Log.d("lorin", " first selected gallery")
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra("maxSelection", 3)
        // Request code 0 marks a gallery result in onActivityResult, where only the single URI in
        // data.data is used.
        startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 0)
        Log.d("lorin", "selected gallery")

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("lorin", "selected gallery " + requestCode + " " + resultCode + " " + data?.data)



        // Each request code is handled by its own if block; a result other than RESULT_OK leaves
        // the screen unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            Log.d("lorin", "selected gallery one $data")
            filePath = data.data
            // The picked image shows at once as a preview, before the upload finishes.
            singleExcerImgFirst!!.setImageURI(data.data)

            uploadImage()
        }

        if (requestCode == 2020 ) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Log.d("lorin", "selected gallery one")
                    if(data.extras!=null){
                        if (data.extras!!["data" ] != null) {
                            val b = data.extras!!["data"] as Bitmap
                            singleExcerImgFirst!!.setImageBitmap(b)

                            // The thumbnail has no URI of its own, so it is first saved into the
                            // device's image collection to get one that putFile can read.
                            val uri = getImageUri(context!!, b)

                            File(getRealPathFromURI(uri))
                            // path of the file to be upload
                            filePath = uri
                            uploadImage()
                        }
                    }

                }
            }
        }


    }


    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // insertImage stores the bitmap with the title "Title" and returns the new item's content
        // URI as a string.
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    /**
     * Reads the DATA column of the first row the resolver returns for uri; the result stays an
     * empty string when the resolver or the cursor is null.
     */
    fun getRealPathFromURI(uri: Uri?): String {
        var path = ""
        if (context!!.contentResolver != null) {
            val cursor = context!!.contentResolver.query(uri!!, null, null, null, null)
            if (cursor != null) {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                path = cursor.getString(idx)
                cursor.close()
            }
        }
        return path
    }

    fun uploadImage() {
        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle("جاري الرفع...")


        // A new 100 by 100 pixel spinner is centred in layout on each call.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)

        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout!!.addView(progressBar, params)



        val databaseReference = Firebase.database.reference

        // Nothing is uploaded when filePath is null.
        if (filePath != null) {

            progressBar.visibility = View.VISIBLE

            // Same path as firstImageRef in onCreateView, so a new upload replaces the image shown
            // and deleted there.
            val ref = storageReference!!.child("exercises").child(userID!!).child("$selectedExcerId")
            // putFile overwrites the object at this path. The upload snapshot carries only
            // metadata, so the download URL must be requested separately from its reference.
            ref.putFile(filePath!!)
                    .addOnSuccessListener { taskSnapshot ->
                        val downloadUrl = taskSnapshot.metadata!!.reference!!.downloadUrl


                        downloadUrl.addOnSuccessListener { uri ->
                            Log.d("lorin", "upload success : === " + downloadUrl)

                            // The URL is written to exercises/<selectedExcerId>/pic-1, the value
                            // the query in onCreateView checks before loading the image.
                            databaseReference.child("exercises").child(selectedExcerId!!).child("pic-1").setValue("$uri").addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    Log.d("lorin", "succeflly added ad to data base")
                                }
                            }
                            progressBar.visibility = View.GONE
                        }
                    }
                    .addOnFailureListener { e ->
                        progressDialog.dismiss()
                    }
                    .addOnProgressListener { taskSnapshot ->
                        val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount

                        Log.d("lorin", "line354 $progress")
                    }
        }


    }



    }
