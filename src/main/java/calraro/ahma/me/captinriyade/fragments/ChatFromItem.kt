/*
 * Displays a chat message row whose text is put into textview_from_row of the chat_from_row
 * layout; userid is stored but not used when binding.
 */
package calraro.ahma.me.captinriyade.fragments

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.chat_from_row.view.*
import calraro.ahma.me.captinriyade.R

class ChatFromItem(val text: String, val userid: String) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.textview_from_row.text = text
    }

    override fun getLayout(): Int {
        return R.layout.chat_from_row
    }
}
