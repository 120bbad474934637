/*
 * A Groupie list row that binds a ResultsList into home_list_row_item. It puts the day into the
 * user-name view and the name into the user-id view.
 */
package calraro.ahma.me.captinriyade.fragments

import android.widget.TextView

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ResultsList

class UpdateExcerItem(
        val user: ResultsList) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView
                .findViewById<TextView>(R.id.home_list_item_user_name).text = user.day
        viewHolder.itemView.findViewById<TextView>(R.id.home_list_item_user_id).text = user.name
    }
    /**
     * Groupie inflates this layout for each row of this item type.
     */
    override fun getLayout() :Int{
        return R.layout.home_list_row_item
    }
}
