/*
 * Shows one AdminUsersList entry as a Groupie list row, with its name in the row layout's
 * user-name text view.
 */
package calraro.ahma.me.captinriyade

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.home_list_row_item.view.*
import calraro.ahma.me.captinriyade.objects.AdminUsersList

class AdItem(val ad: AdminUsersList) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Groupie calls bind each time the row is bound, so a recycled row view is overwritten
        // with this item's name.
        viewHolder.itemView.home_list_item_user_name.text = ad.name
    }

    override fun getLayout(): Int {
        return R.layout.home_list_row_item
    }

}
