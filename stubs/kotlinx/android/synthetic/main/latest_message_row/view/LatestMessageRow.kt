// Stand-in for the kotlinx.android.synthetic properties of layout latest_message_row (kotlin-android-extensions,
// whose compiler plugin cannot load here): each finds its view by id in the View it is read on.
package kotlinx.android.synthetic.main.latest_message_row.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import calraro.ahma.me.captinriyade.R

val View.message_textview_latest_message: TextView get() = findViewById(R.id.message_textview_latest_message)

val View.username_textview_latest_message: TextView get() = findViewById(R.id.username_textview_latest_message)

val View.imageview_latest_message: ImageView get() = findViewById(R.id.imageview_latest_message)
