// Stand-in for the kotlinx.android.synthetic properties of layout fragment_chat_log (kotlin-android-extensions,
// whose compiler plugin cannot load here): each finds its view by id in the Fragment's view.
package kotlinx.android.synthetic.main.fragment_chat_log

import android.widget.EditText
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.R

val Fragment.edittext_chat_log: EditText get() = view!!.findViewById(R.id.edittext_chat_log)
