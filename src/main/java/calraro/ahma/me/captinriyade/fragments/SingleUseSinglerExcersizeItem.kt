/*
 * Binds one exercise record into a Groupie list row: four text views get the record's fields, the
 * row image loads picOne through Glide or is cleared when picOne is empty, and a tap on the image
 * passes its current drawable to PhotoFullPopupWindow. Groupie inflates the row from getLayout and
 * then calls bind for each position, so every view is looked up by id on each bind.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import calraro.ahma.me.captinriyade.R
import calraro.ahma.me.captinriyade.objects.PhotoFullPopupWindow
import calraro.ahma.me.captinriyade.objects.SingleUseSinglerExcersize

/**
 * The context serves both the Glide requests and the popup; the record supplies every value shown.
 */
class SingleUseSinglerExcersizeItem(val user:SingleUseSinglerExcersize,val context:Context):Item<GroupieViewHolder> (){

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val nameView=viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_day)
        nameView.text=user.name

        val timesView=viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_times)
        // Only times gets a fixed label in front of it; the other three fields are shown as they
        // are.
        timesView.text="الترددات: ${user.times}"
        viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_desc).text=user.desc
        viewHolder.itemView.findViewById<TextView>(R.id.result_list_item_move).text=user.move


        Log.d("tracer","line273 pic one is null "+ user.name )
        // An empty picOne starts no load, and clears what a recycled row's ImageView holds
        // (a running load and the picture of the item bound before).
        if (user.picOne!="" ){
            Glide.with(context).load(user.picOne).placeholder(R.mipmap.loadingplaceholder).fitCenter().listener(object: RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d("tracer", "line203 error loadin " + e!!.localizedMessage)
                            // Returning false leaves the failure to Glide's normal handling of the
                            // target instead of marking it consumed.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d("tracer", "line209  loadin ")
                            // Returning false lets Glide still set the loaded drawable into the
                            // ImageView itself.
                            return false
                        }
                    }

                    ).into(viewHolder.itemView.findViewById(R.id.singleExcerImgOne))}
        else {
            Glide.with(context).clear(viewHolder.itemView.findViewById<ImageView>(R.id.singleExcerImgOne))
            viewHolder.itemView.findViewById<ImageView>(R.id.singleExcerImgOne).setImageDrawable(null)
        }

            // Set on every bind, so a recycled row's old listener is replaced rather than kept.
            viewHolder.itemView.findViewById<ImageView>(R.id.singleExcerImgOne).setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View) {
                    // Read at click time, so this is the placeholder while a load is running, the
                    // loaded picture after it, or null when picOne was empty.
                    val drawable=viewHolder.itemView.findViewById<ImageView>(R.id.singleExcerImgOne).drawable

                    PhotoFullPopupWindow(context,R.layout.popup_photo_full,v,null,drawable)

                }
            })
    }

    override fun getLayout(): Int {
        // Groupie inflates this row layout, and by default it also uses this id as the item's view
        // type.
        return R.layout.user_results_list_row_item
    }

}
