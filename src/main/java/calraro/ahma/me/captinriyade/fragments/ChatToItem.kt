/*
 * A Groupie row that binds its text into the chat_to_row layout.
 */
package calraro.ahma.me.captinriyade.fragments

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.android.synthetic.main.chat_to_row.view.*

import calraro.ahma.me.captinriyade.R

class ChatToItem( val text: String, val userid: String): Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // userid is stored but not used when the row is bound.
        viewHolder.itemView.textview_to_row.text = text

    }
    override fun getLayout(): Int {
        return R.layout.chat_to_row
    }
}
