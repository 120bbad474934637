/*
 * Binds one AdsList entry into an ads_list_row_item row, showing its id and title and loading the
 * image at its path with Picasso.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context

import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.android.synthetic.main.ads_list_row_item.view.*

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.AdsList

class AdsHomeItem(val user: AdsList, val con: Context) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.ads_list_item_id.text  = user.id

        viewHolder.itemView.ads_list_item_title.text = user.name
        // The placeholder image shows until Picasso finishes loading imgPath into the row's image
        // view.
        Picasso.get().load(user.imgPath).placeholder(R.mipmap.loadingplaceholder).into(viewHolder.itemView.ads_list_item_image)    }

    override fun getLayout(): Int {
        return R.layout.ads_list_row_item
    }
}
