package calraro.ahma.me.captinriyade.objects

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow

import com.bumptech.glide.Glide

import calraro.ahma.me.captinriyade.R

/**
 * Shows a picture full size in a popup over anchor as soon as it is made: drawable when given,
 * otherwise the picture at url, loaded with the placeholder. A tap on the picture closes it.
 */
class PhotoFullPopupWindow(context: Context, layout: Int, anchor: View, url: String?, drawable: Drawable?) :
    PopupWindow(LayoutInflater.from(context).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {

    init {
        val photo = contentView.findViewById<ImageView>(R.id.popupPhotoFullImage)
        if (drawable != null) {
            photo.setImageDrawable(drawable)
        } else {
            Glide.with(context).load(url).placeholder(R.mipmap.loadingplaceholder).fitCenter().into(photo)
        }
        photo.setOnClickListener { dismiss() }
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }
}
