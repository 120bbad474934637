/*
 * Shows a one-to-one chat with another user through Firebase Realtime Database. The other user's
 * id and name come from the fragment arguments. The current user's id, name and role come from the
 * MyPref shared preferences. onCreateView attaches a child listener on the current user's copy of
 * the thread and wires the send button. Sending writes one message map to both participants'
 * copies under /chat and one ChatMessage to both latest-messages entries. The listener is kept in
 * messagesRef and messagesListener so onDestroyView can remove it. Camera and gallery helpers show
 * a picked image in addAdImg.
 */
package calraro.ahma.me.captinriyade.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import kotlinx.android.synthetic.main.fragment_chat_log.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ChatMessage
import calraro.ahma.me.captinriyade.objects.Utility

/**
 * Bundle keys written by newInstance and read back in onCreate as the other user's id and name.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChatLogFragment : Fragment() {
    /**
     * The other participant's id and display name are both part of the thread path, so they must
     * be set before onCreateView runs.
     */
    var toUserId: String? = null
    var toUserName: String? = null
    /**
     * A single adapter serves the fragment: the listener appends rows to it, and
     * performSendMessage scrolls by its item count.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    private val SELECT_FILE = 1
    var userID: String? = null
    var userName: String? = null
    var adTitle: String? = null
    var adContent: String? = null
    var key: String? = null
    private lateinit var database: DatabaseReference
    var addAdImg: ImageView? = null
    /**
     * Holds the JPEG bytes of the last camera thumbnail, filled by onCaptureImageResult.
     */
    private var filePath: ByteArray? = null
    var picPath: Uri? = null
    var storageReference: StorageReference? = null
    // The messages listener that fills the view shown; it goes with that view.
    private var messagesRef: DatabaseReference? = null
    private var messagesListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields stay null, and the chat paths are then built with the text
        // null.
        arguments?.let {
            Log.d("TAG", "onCreate newInstance " + it.getString(ARG_PARAM1)+" ")
            toUserId = it.getString(ARG_PARAM1)
            toUserName = it.getString(ARG_PARAM2)
        }


    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view :View = inflater.inflate(R.layout.fragment_chat_log, container, false)
        view.findViewById<RecyclerView>(R.id.recyclerview_chat_log).adapter = adapter

        var username: TextView = view.findViewById(R.id.chatnameusername)

        database = Firebase.database.reference

        // activity!! throws if the fragment is not attached.
        val sharedPreferences = activity!!.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = sharedPreferences.getString("userType", null)
        // Customers list their admin as "الادارة" (NewChatThreadFragment), so the admin writes to them under that name.
        userName = if (userType == "admin") "الادارة" else sharedPreferences.getString("userName", null)
        // userID has no fallback, so a missing preference makes the userID!! calls in
        // performSendMessage throw.
        userID = sharedPreferences.getString("userID", null)
        username.text=toUserName
        storageReference=Firebase.storage.reference

        // Listening starts only after userID, toUserId and toUserName are known, because all three
        // form the path that is read.
        listenForMessages(view)
        view.findViewById<Button>(R.id.send_button_chat_log).setOnClickListener {
            Log.d("TAG", "Attempt to send message....")
            performSendMessage(view)
        }
        var mRecyclerView: RecyclerView = view.findViewById(R.id.recyclerview_chat_log)
        // Lays the rows out as a vertical list.
        mRecyclerView.setLayoutManager(
            LinearLayoutManager(mRecyclerView.getContext())
        )



        mRecyclerView.setAdapter(mRecyclerView.getAdapter())

        return view
    }

    /**
     * Sends the typed text as is, including an empty string. For user u1 writing to u2 named B,
     * the copies go to /chat/u1/u2-B and /chat/u2/u1-<userName>. The date format uses H, so hours
     * below ten get a single digit.
     */
    private fun performSendMessage(view: View) {
        val editText_chat = edittext_chat_log

        val message = editText_chat.text.toString()
        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy, H:mm")
        val datee = dateFormat.format(cal.time)

        // push() creates a new unique, time-ordered key under the sender's copy, and that key
        // becomes the message id.
        val reference = FirebaseDatabase.getInstance().getReference("/chat/"+userID+"/"+this@ChatLogFragment.toUserId+"-"+this@ChatLogFragment.toUserName).push()
        Log.d("TAG", "Saved our chat message: "+userID+" "+toUserId)

        // The recipient's copy is named by the sender's id and userName, which for an admin is the
        // fixed name set in onCreateView. This copy gets its own push key, while the stored id is
        // the sender's key.
        val toReference = FirebaseDatabase.getInstance().getReference("/chat/"+this@ChatLogFragment.toUserId+"/"+this@ChatLogFragment.userID+"-"+this@ChatLogFragment.userName).push()

        val chatMessage = ChatMessage(reference.key!!,message,userID!!,false,datee)
        Log.d("TAG","chatMessage: "+chatMessage.toString())


        // The map written to both chat copies carries a type entry that the ChatMessage built
        // above is not given.
        val chatMessages= HashMap<String, Any>()
        chatMessages["id"]=reference.key!!
        chatMessages["message"]=message
        chatMessages["sender"]=userID!!
        chatMessages["is_read"]=false
        chatMessages["date"]=datee
        chatMessages["type"]="text"
        // Only a successful sender-side write clears the input and scrolls to the last row.
        // Failures of either write go unobserved.
        reference.setValue(chatMessages).addOnSuccessListener { it ->
            Log.d("TAG", "Saved our chat message: ${reference.key}")
            edittext_chat_log.text.clear()
            view.findViewById<RecyclerView>(R.id.recyclerview_chat_log).scrollToPosition(adapter
                .itemCount-1)

        }
        toReference.setValue(chatMessages)

        // Each latest-messages entry is keyed by the other user's id alone, so every new message
        // in either direction overwrites it.
        val latestMessageRef = FirebaseDatabase.getInstance().getReference("/latest-messages/${userID}/${toUserId}")
        latestMessageRef.setValue(chatMessage)
        val latestMessageToRef = FirebaseDatabase.getInstance().getReference("/latest-messages/${toUserId}/${userID}")
        latestMessageToRef.setValue(chatMessage)

    }

    /**
     * Reads only the current user's copy of the thread, the same path performSendMessage writes
     * first.
     */
    private fun listenForMessages(view: View) {
        Log.d("ChatLogFragment", "/chat/"+userID+"/"+this@ChatLogFragment.toUserId+"-"+this@ChatLogFragment.toUserName)
        var ref = FirebaseDatabase.getInstance().getReference("/chat/"+userID+"/"+this@ChatLogFragment.toUserId+"-"+this@ChatLogFragment.toUserName)

        Log.d("ChatLogFragment", "line233 "+ref)

        // onChildAdded fires once for each existing child and then for each new one, so history
        // and live messages both arrive here, until onDestroyView removes the listener.
        messagesRef = ref
        messagesListener = ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot,previousChildName: String?) {
                Log.d("ChatLogFragment", "line237 "+snapshot)

                val chatMessage = snapshot.getValue(ChatMessage::class.java)
                if (chatMessage != null) {
                    Log.d("TAG", chatMessage.message)
                    // Messages sent by the current user become ChatFromItem rows and all others
                    // become ChatToItem rows. Snapshots that do not map to a ChatMessage are
                    // skipped.
                    if (chatMessage.sender == this@ChatLogFragment.userID) {
                        adapter.add(ChatFromItem(chatMessage.message, this@ChatLogFragment.userID!!))
                    } else {
                        adapter.add(ChatToItem(chatMessage.message, this@ChatLogFragment.toUserId!!))
                    }
                }
                Log.d("ahmed", "line184 "+adapter.getItemCount())

                  // Scrolling waits for a third row: with two rows nothing moves, and when the
                  // count reaches 3 the list jumps to index 2.
                  if (adapter.getItemCount()>2)
                      view.findViewById<RecyclerView>(R.id.recyclerview_chat_log).scrollToPosition(adapter.getItemCount()-1)

             }

            // Edits, removals, moves and cancellations leave the shown rows unchanged.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                Log.d("ChatLogFragment", "line261 "+snapshot)

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?){
            }

            override fun onCancelled(error: DatabaseError) {
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops onChildAdded from adding rows for a destroyed view.
        // messagesListener is set because onCreateView always calls listenForMessages.
        messagesRef?.removeEventListener(messagesListener!!)
    }

    private var REQUEST_CAMERA = 0
    var userChoosenTask: String? = null

    /**
     * Uses request code 0, the value of REQUEST_CAMERA.
     */
    private fun cameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, 0)
    }

    private fun galleryIntent() {
        Log.d("ahmed", " first selected gallery")
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Uses the same request code 0 as the camera, so onActivityResult cannot tell the two
        // apart.
        startActivityForResult(Intent.createChooser(intent, "اختر صورة"), 0)
        Log.d("ahmed", "selected gallery")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("ahmed", "selected gallery " + requestCode + " " + resultCode + " " + data?.data)
        // Either picker's result reaches this branch, and only the returned content URI is shown.
        // addAdImg must be non-null here.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Log.d("ahmed", "selected gallery one")
             addAdImg!!.setImageURI(data?.data)
        }

    }


    /**
     * Takes the thumbnail bitmap from the data extra and compresses it to JPEG at quality 90. The
     * bytes are kept in filePath and saved to a file before the bitmap is shown.
     */
    private fun onCaptureImageResult(data: Intent) {
        Log.d("ahmed", "filePath on onCaptureImageResult : === "+data.data+", "+data.extras!!.get("data"))

        var bm = data.extras!!.get("data") as Bitmap?
        var bytes = ByteArrayOutputStream();
        bm!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        filePath=bytes.toByteArray()

        // The file goes in the external storage root, named by the current time in milliseconds
        // plus .jpg. Creation and write errors are printed, and the method carries on to show the
        // bitmap.
        val destination = File(Environment.getExternalStorageDirectory(),
            System.currentTimeMillis().toString() + ".jpg")
        try{
            destination.createNewFile()
            val fo = FileOutputStream(destination)
            fo.write(bytes.toByteArray())
            fo.close();
        } catch (e: FileNotFoundException) {
            e.printStackTrace();
        }catch (e: IOException) {
            e.printStackTrace();
        }


        addAdImg!!.setImageBitmap(bm)

    }


    /**
     * If data is null or decoding throws IOException, bm stays null and the image view is cleared.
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
        addAdImg!!.setImageBitmap(bm)
    }

    /**
     * When the request matches the read-storage code and the first permission is granted, it
     * reopens the picker named in userChoosenTask. Any other task string does nothing.
     */
    fun onRequestPermissionsResultt(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray) {
        when (requestCode) {
            Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask == "Take Photo") cameraIntent() else if (userChoosenTask == "Choose from Library") galleryIntent()
                }
                return
            }
        }
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Stores param1 as the other user's id and param2 as their name, for onCreate to read
         * back.
         */
        fun newInstance(param1: String?, param2: String?) =
            ChatLogFragment().apply {
                arguments = Bundle().apply {
                    Log.d("TAG", "newInstance "+param1+" "+param2)
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
