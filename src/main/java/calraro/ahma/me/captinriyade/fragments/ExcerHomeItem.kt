/*
 * Binds one exercise entry's name into a home_list_row_item row for the Groupie adapter that
 * ExcerHomeFragment fills.
 */
package calraro.ahma.me.captinriyade.fragments

import android.widget.TextView

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class ExcerHomeItem(val user: AdminUsersList) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Only the name is shown; the id stays on user for the click handler to read.
        viewHolder.itemView.findViewById<TextView>(R.id.home_list_item_user_name).text= user.name
    }
    override fun getLayout(): Int {
        return R.layout.home_list_row_item
    }
}
