/*
 * Builds an about screen whose text ends in a tappable link, plus a logout button and a button
 * that opens a fixed web address in another app. onCreateView inflates the layout and passes the
 * text view to setMessageWithClickableLink. It then reads userType from the MyPref preferences to
 * decide whether logout is offered. Logging out wipes MyPref and restarts the app at LoginActivity
 * as a fresh task.
 */
package calraro.ahma.me.captinriyade.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.LoginActivity
import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NoneUserAboutFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.fragment_none_user_about, container, false)
        val aboutTV=view.findViewById<TextView>(R.id.aboutText)
       setMessageWithClickableLink(aboutTV)

        val userType=activity!!.applicationContext
            .getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            .getString("userType", null)
        val logoutBtn =view.findViewById<Button>(R.id.logoutBtn)
        // Only admins and workers can log out from here
       if(userType!="admin" && userType!="worker"){
           // A null userType, which is what a missing key gives, also hides the button.
           logoutBtn.visibility=View.GONE
       }
        logoutBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val sharedpreferences = activity!!.applicationContext
                    .getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                // clear() removes every key in MyPref, not only userType, so the next screen
                // starts with no stored session; apply() writes in the background.
                sharedpreferences.edit().clear().apply()
                val intent = Intent(context, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK drops every activity of the current task, so
                // Back from LoginActivity cannot return here; finish() then closes this activity
                // as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                activity!!.finish()

            }

        })
        view.findViewById<Button>(R.id.callFB).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ACTION_VIEW with an https URI lets the system choose which installed app opens
                // the address.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://social.example/coachpage")
                startActivity(intent)
            }

        })
        return view
    }
    fun setMessageWithClickableLink(textView: TextView) {


        val activityRuleSpan = object : ClickableSpan() {
            // Calling only super keeps ClickableSpan's default drawing, which underlines the span
            // and paints it in the link color.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
            }

            override fun onClick(widget: View) {
                val myIntent = Intent(Intent.ACTION_VIEW)

                myIntent.data = Uri.parse("http://coach-platform.example")
                startActivity( myIntent)

            }
        }

        val clickString = " احدى خدمات منصة مدرب"
        val copyRight="\n انت تستخدم النسخة 1.0.1003 "
        val message = copyRight+clickString
        val startIndexOfLink = message.indexOf(clickString)
        val spanableText = SpannableString(message)

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range out of the
        // link.
        spanableText.setSpan(
            activityRuleSpan, startIndexOfLink,
            startIndexOfLink + clickString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = spanableText
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan.onClick;
        // the highlight color is what the link shows while it is pressed.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setHighlightColor(Color.RED)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Creates a [NoneUserAboutFragment] with the given parameters as arguments.
         */
        fun newInstance(param1: String, param2: String) =
            NoneUserAboutFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
