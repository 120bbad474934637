// Stand-in for the kotlinx.android.synthetic properties of layout home_list_row_item (kotlin-android-extensions,
// whose compiler plugin cannot load here): each finds its view by id in the View it is read on.
package kotlinx.android.synthetic.main.home_list_row_item.view

import android.view.View
import android.widget.TextView
import calraro.ahma.me.captinriyade.R

val View.home_list_item_user_name: TextView get() = findViewById(R.id.home_list_item_user_name)
