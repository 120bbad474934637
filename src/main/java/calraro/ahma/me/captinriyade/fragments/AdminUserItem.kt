/*
 * Binds one AdminUsersList entry into a home_list_row_item row for a Groupie list, showing the
 * user's name. Rows built with inOther set get accent-coloured text on a red background.
 */
package calraro.ahma.me.captinriyade.fragments

import android.graphics.Color

import androidx.core.content.ContextCompat

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.android.synthetic.main.home_list_row_item.view.*

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class AdminUserItem(val user: AdminUsersList, val inOther: Boolean = false) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // inOther defaults to false, so plain rows skip the colouring and only get the name.
        if (inOther) {
            viewHolder.itemView.home_list_item_user_name.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorAccent))
            viewHolder.itemView.setBackgroundColor(Color.RED)
        }
        viewHolder.itemView.home_list_item_user_name.text = user.name
    }

    override fun getLayout(): Int {
        return R.layout.home_list_row_item
    }
}
