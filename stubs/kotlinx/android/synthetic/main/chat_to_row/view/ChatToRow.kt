// Stand-in for the kotlinx.android.synthetic properties of layout chat_to_row (kotlin-android-extensions,
// whose compiler plugin cannot load here): each finds its view by id in the View it is read on.
package kotlinx.android.synthetic.main.chat_to_row.view

import android.view.View
import android.widget.TextView
import calraro.ahma.me.captinriyade.R

val View.textview_to_row: TextView get() = findViewById(R.id.textview_to_row)
