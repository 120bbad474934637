/*
 * Groupie item for one results_list_row_item row, filled from a ResultsList with its day, name and
 * times.
 */
package calraro.ahma.me.captinriyade.fragments

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.ResultsList

    class SingleDayExcerItem( val user: ResultsList) : Item<GroupieViewHolder>() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_day).text = user.day
            viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_excer).text = user.name
            // times is shown after a " - " prefix, so a times value of "2" reads " - 2".
            viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_times).text = " - "+user.times
    }


    override fun getLayout(): Int {
        return R.layout.results_list_row_item
    }

}
