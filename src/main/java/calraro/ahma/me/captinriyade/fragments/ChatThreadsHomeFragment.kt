/*
 * Shows the current user's chat threads as a list, with one row per thread holding its latest
 * message. onCreateView reads userType and userID from the "MyPref" shared preferences, sets the
 * database root into ref, wires adapterr to the RecyclerView and calls loadData. onResume calls
 * loadData again. loadData reads chat/<userID> once, fills latestMessagesMap and hands it to
 * refreshRecyclerViewMessages, which rebuilds adapterr. The FAB and row clicks both swap another
 * fragment into chat_root_frame and put this one on the back stack.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ChatMessage
import calraro.ahma.me.captinriyade.objects.ChatThread

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChatThreadsHomeFragment : Fragment() {

    /**
     * Lives as long as the fragment instance, so it outlasts the view; every rebuild clears it
     * first and then refills it from latestMessagesMap.
     */
    val adapterr = GroupAdapter<GroupieViewHolder>()
    val fragTag = "ChatThreadsHomeFragment"
    /**
     * Read in onCreateView and used both in the database path and in each row, so it must be set
     * before loadData runs.
     */
    var userID: String? = null
    var otherUserName: String? = null
    var otherUserID: String? = null
    /**
     * Holds the database root once onCreateView has set it; loadData dereferences it with !!, so
     * loadData must not run before onCreateView.
     */
    private var ref: DatabaseReference? = null
    /**
     * Keyed by thread key. The last message read for a key (the latest) is kept, and the adapter
     * is always rebuilt from these values.
     */
    val latestMessagesMap = HashMap<String, ChatThread>()
    private var fab: FloatingActionButton? = null
    /**
     * Kept so the asynchronous read callback can find the RecyclerView after onCreateView has
     * returned.
     */
    var vv: View? = null
    private var spinner: ProgressBar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.fragment_chat_home, container, false)
        vv = view

        val appContext = activity!!.applicationContext
        val sharedPreferences = appContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val userType = sharedPreferences.getString("userType", null)
        userID = sharedPreferences.getString("userID", null)
        Log.d(fragTag, "ChatThreadsHomeFragment")
        // Returning through the back stack builds a new view for the same fragment instance, so
        // rows from the earlier view are dropped here.
        adapterr.clear()


        fab = view.findViewById(R.id.fabChat);
        fab!!.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)));

        fab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d("tester", "clicked fab in $fragTag")

                val fragmentManager: FragmentManager? = this@ChatThreadsHomeFragment.fragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                val newChatThreadFragment = NewChatThreadFragment()

                fragmentTransaction.replace(R.id.chat_root_frame, newChatThreadFragment)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // Back pops NewChatThreadFragment and makes this fragment build its view again,
                // which triggers a new load.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        })

        spinner = view.findViewById(R.id.progressBarChatHome)
        // Stays visible until loadData's callback hides it, except for customers, whose list is
        // shown right away.
        spinner!!.visibility = View.VISIBLE

        if (userType == "customer") {
            spinner!!.visibility = View.GONE
            val chatHomeRecyclerView = view.findViewById(R.id.chatHomeRecyclerView) as RecyclerView
            chatHomeRecyclerView.visibility = View.VISIBLE
        }

        activity.let {
            val database: FirebaseDatabase = FirebaseDatabase.getInstance()
            ref = database.reference
        }

        Log.d(fragTag, "onDataChange ${userType.toString()}")
        // The read is asynchronous, so its results arrive after the adapter below is attached.
        loadData()

        val chatHomeRecyclerView =
            view.findViewById(R.id.chatHomeRecyclerView) as RecyclerView


        chatHomeRecyclerView.apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = adapterr
        }

        adapterr.setOnItemClickListener { item, view ->
            Log.d("TAG","line201 reciver:  ${item.id} ${otherUserID} ${otherUserName}")
            // The cast holds because refreshRecyclerViewMessages adds only LatestMessageRow items.
            val row = item as LatestMessageRow
            Log.d("OneFragment","line203 selected user - ${row.chatMessage!!.otherUserId} ${row.chatMessage!!.otherUserName}")
            val otherUserId =
                if (userID == row.chatMessage!!.message!!.sender) otherUserID else userID


            val fragmentManager: FragmentManager? = this@ChatThreadsHomeFragment.fragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager!!.beginTransaction()
            // The other user's id and name come from the clicked row's ChatThread.
            val chatLogFragment =  ChatLogFragment.newInstance(row.chatMessage!!.otherUserId, row.chatMessage!!.otherUserName)

            fragmentTransaction.replace(R.id.chat_root_frame, chatLogFragment)
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()

        }


        return view
    }


    fun loadData() {

        // A null userID still gives a path, because a string template renders null as "null", so
        // the read goes to chat/null.
        val chatReference: DatabaseReference = ref!!.child("chat/$userID")

        // Reads once, with no live updates; fresh data comes only from the next onResume or view
        // creation.
        chatReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Clearing first means a thread removed on the server also disappears from the
                    // list.
                    latestMessagesMap.clear()
                    val iter: Iterator<DataSnapshot> = dataSnapshot!!.children.iterator()
                    while (iter.hasNext()) {
                        val thread: DataSnapshot = iter.next()
                        Log.d(fragTag, "onDataChange line128  kkk ${thread.key}")
                        // thread keys hold both participant ids joined by "-"
                        val splitted = thread.key!!.split("-")
                        Log.d("TAG", "splitted $splitted")
                        val messages: Iterator<DataSnapshot> = thread!!.children.iterator()
                        while (messages.hasNext()) {
                            val message: DataSnapshot = messages.next()
                            Log.d(fragTag, "onDataChange  kkk ${message.child("id").value}")
                            Log.d(fragTag, "onDataChange ${message.child("text")}")
                            val chatMessage = message!!.getValue(ChatMessage::class.java)
                                ?: return
                            // For a key "a1-b2", the ChatThread gets "a1" and "b2"; a key with no
                            // "-" yields one part, so splitted[1] throws.
                            val chatThread = ChatThread(chatMessage, splitted[0], splitted[1])
                            Log.d(fragTag, "line124 $chatMessage")
                            // Children come in key (time) order, so each later message of the
                            // thread replaces the one before and the latest is kept.
                            latestMessagesMap[thread.key!!] = chatThread

                        }
                        // Rebuilds every row each time a thread has been read.
                        refreshRecyclerViewMessages()
                        Log.d(fragTag, thread.toString())

                    }


                }

                // Runs whether or not the node exists, so an empty chat node still ends the
                // loading state with an unchanged list.
                spinner!!.visibility = View.GONE
                val chatHomeRecyclerView = vv!!.findViewById(R.id.chatHomeRecyclerView) as RecyclerView
                chatHomeRecyclerView.visibility = View.VISIBLE


            }

            // The spinner is not hidden on failure.
            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.e(fragTag, "Failed to read user", error.toException())
            }
        })
    }


    companion object {
        fun newInstance(param1: String, param2: String) =
            ChatThreadsHomeFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    /**
     * Rows follow the HashMap's iteration order, not message time.
     */
    private fun refreshRecyclerViewMessages() {
        adapterr.clear()
        latestMessagesMap.values.forEach {
            Log.d(
                "LatestMessageRow",
                "line225 $it"
            )
            adapterr.add(LatestMessageRow(it, userID!!))
        }
    }


    /**
     * On first display this runs after onCreateView, so two reads happen; each one rebuilds the
     * list from a cleared map, so rows are not duplicated.
     */
    override fun onResume() {
        super.onResume()
        Log.d("LatestMessageRow", "line239 called onResum")
        loadData()

    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
