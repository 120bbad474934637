/*
 * A Groupie row for one SingleExcersize, inflated from single_excer_type_row_item. bind fills two
 * text views with the name and id. It also sets the same name as the label on the first_time,
 * second_time and third_time buttons.
 */
package calraro.ahma.me.captinriyade

import android.widget.Button
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import calraro.ahma.me.captinriyade.objects.SingleExcersize

class SingleExcersizeItem(val user: SingleExcersize): Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        val txt =  viewHolder.itemView!!.findViewById(R.id.excerNameTxt) as TextView
        txt.text = user.name

        val txt3 =  viewHolder.itemView!!.findViewById(R.id.excerIDTxt) as TextView
        txt3.text = user.id


        // No click listeners are attached to these buttons here, so they only display text.
        val btn = viewHolder.itemView!!.findViewById(R.id.first_time) as Button
        btn.text = user.name

        val btn2 = viewHolder.itemView!!.findViewById(R.id.second_time) as Button
        btn2.text = user.name

        val btn3 = viewHolder.itemView!!.findViewById(R.id.third_time) as Button
        btn3.text = user.name

    }

    override fun getLayout(): Int {
        return R.layout.single_excer_type_row_item
    }
}
