/*
 * Shows one advertisement from the Firebase Realtime Database, filling in its title, body text,
 * date and picture. The caller passes the ad's key and its list title through newInstance, and
 * onCreate copies them into fields. onCreateView shows that title at once and starts a single read
 * of ads/<adID>, whose result then replaces the views' contents.
 */
package calraro.ahma.me.captinriyade.fragments

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shows one ad of ads/<id>: its title, content, date and picture.
 */
class SingleAdFragment : Fragment() {

    /**
     * Both fields come only from the arguments; adID must be non-null by the time the view is
     * built, because the read below uses adID!!.
     */
    private var adID: String? = null
    private var adTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            adID = it.getString(ARG_PARAM1)
            adTitle = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_single_ad, container, false)

        val title = view.findViewById<TextView>(R.id.singleAdTitle)
        val content = view.findViewById<TextView>(R.id.singleAdContent)
        val date = view.findViewById<TextView>(R.id.singleAdDate)
        val img = view.findViewById<ImageView>(R.id.singleAdImg)
        // The title from the list shows until the stored ad arrives.
        title.text = adTitle

        FirebaseDatabase.getInstance().reference.child("ads").child(adID!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // When no node exists at that key, the list title stays and the other views
                    // keep the text from the layout.
                    if (!dataSnapshot.exists()) return
                    // Each cast accepts a string or null; a stored value of another type, such as
                    // a number, makes the cast throw ClassCastException.
                    title.text = dataSnapshot.child("adTitle").value as String?
                    content.text = dataSnapshot.child("adContent").value as String?
                    date.text = dataSnapshot.child("date").value as String?
                    // Without a picture Picasso just shows the placeholder.
                    Picasso.get().load(dataSnapshot.child("pathToImage").value as String?)
                        .placeholder(R.mipmap.loadingplaceholder).into(img)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // A failed or denied read only writes a log entry; the screen keeps showing
                    // the list title.
                    Log.e("tAG", "Failed to read ad", databaseError.toException())
                }
            })

        return view
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * param1 is the ad's key under ads, param2 its title.
         */
        fun newInstance(param1: String?, param2: String?) =
            SingleAdFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
