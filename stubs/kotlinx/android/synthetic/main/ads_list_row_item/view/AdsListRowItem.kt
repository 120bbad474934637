// Stand-in for the kotlinx.android.synthetic properties of layout ads_list_row_item (kotlin-android-extensions,
// whose compiler plugin cannot load here): each finds its view by id in the View it is read on.
package kotlinx.android.synthetic.main.ads_list_row_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import calraro.ahma.me.captinriyade.R

val View.ads_list_item_id: TextView get() = findViewById(R.id.ads_list_item_id)

val View.ads_list_item_title: TextView get() = findViewById(R.id.ads_list_item_title)

val View.ads_list_item_image: ImageView get() = findViewById(R.id.ads_list_item_image)
