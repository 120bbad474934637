/*
 * Binds one chat-thread row: the latest message text, the chat partner's name and the partner's
 * picture. bind first shows the name stored on the thread. It then looks the partner up in the
 * "users" node by userID, and when the single-value read returns it replaces the name and loads
 * pathToImage into the image view with Picasso.
 */
package calraro.ahma.me.captinriyade.fragments

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.latest_message_row.view.*
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ChatThread

class LatestMessageRow(val chatMessage: ChatThread, val userid: String): Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.message_textview_latest_message.text = chatMessage.message.message
        Log.d("LatestMessageRow", "line251 refreshRecyclerViewMessages - ${chatMessage.otherUserId} ${chatMessage.otherUserName}")
        // The partner is whoever is not the viewing user: if userid sent the last message the
        // partner is otherUserId, otherwise it is that message's sender.
        val chatPartnerId: String ?
        if (chatMessage.message.sender == userid) {
            chatPartnerId = chatMessage.otherUserId
        } else {
            chatPartnerId = chatMessage.message.sender
        }

        // Placeholder shown until the lookup finishes; it stays if no user matches.
        viewHolder.itemView.username_textview_latest_message.text = chatMessage.otherUserName

        val query = FirebaseDatabase.getInstance().getReference("users").orderByChild("userID").equalTo(
            chatPartnerId
        )
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("LatestMessageRow", "line221 refreshRecyclerViewMessages - ${dataSnapshot} ${chatPartnerId}")
                // If several users share the id, the last one processed sets both the name and the
                // image.
                for (issue in dataSnapshot.children) {
                    Log.d("LatestMessageRow", "line224 refreshRecyclerViewMessages - ${issue}")
                    Log.d("LatestMessageRow", "line225 refreshRecyclerViewMessages - ${issue.child("name").value}")
                    viewHolder.itemView.username_textview_latest_message.text = "${issue.child("name").value}"

                    Picasso.get().load("${issue.child("pathToImage").value}").into(viewHolder.itemView.imageview_latest_message)

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun getLayout(): Int {
        return R.layout.latest_message_row
    }
}
