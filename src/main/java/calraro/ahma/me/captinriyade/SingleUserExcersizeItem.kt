/*
 * A Groupie row that shows a SingleUserExcersize's name and times in the
 * single_excersize_list_row_item layout.
 */
package calraro.ahma.me.captinriyade

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import calraro.ahma.me.captinriyade.objects.SingleUserExcersize

class SingleUserExcersizeItem(val user: SingleUserExcersize): Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        // The !! throws if the inflated layout lacks this id.
        viewHolder.itemView!!.findViewById<TextView>(R.id.single_excersize_list_item_name)!!.text = user.name

        viewHolder.itemView!!.findViewById<TextView>(R.id.single_excersize_list_item_times)!!.text = user.times

    }

    override fun getLayout(): Int {
        return R.layout.single_excersize_list_row_item
    }
}
