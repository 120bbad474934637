/*
 * Shows one food entry from the Firebase Realtime Database with its title, text, date and picture.
 * newInstance stores the food's key and list title in the arguments, and onCreate copies them into
 * foodID and foodTitle. onCreateView shows that title at once, before a single read of
 * foods/<foodID> fills every view.
 */
package calraro.ahma.me.captinriyade.fragments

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
 * Shows one food of foods/<id>: its title, content, date and picture.
 */
class SingleFoodFragment : Fragment() {

    /**
     * foodID must be set before the view is built; the read below dereferences it with !!, so a
     * fragment created without arguments throws there.
     */
    private var foodID: String? = null
    private var foodTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            foodID = it.getString(ARG_PARAM1)
            foodTitle = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_single_food, container, false)

        val title = view.findViewById<TextView>(R.id.singleFoodTitle)
        val content = view.findViewById<TextView>(R.id.singleFoodContent)
        val date = view.findViewById<TextView>(R.id.singleFoodDate)
        val img = view.findViewById<ImageView>(R.id.singleFoodImg)
        // The title from the list shows until the stored food arrives.
        title.text = foodTitle

        FirebaseDatabase.getInstance().reference.child("foods").child(foodID!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // For a missing node, the list title stays and the other views keep the
                    // content from the layout.
                    if (!dataSnapshot.exists()) return
                    // The keys read are foodTitle, content, date and pathToImage; a non-string
                    // value makes its String? cast throw ClassCastException.
                    title.text = dataSnapshot.child("foodTitle").value as String?
                    content.text = dataSnapshot.child("content").value as String?
                    date.text = dataSnapshot.child("date").value as String?
                    // Without a picture Picasso just shows the placeholder.
                    Picasso.get().load(dataSnapshot.child("pathToImage").value as String?)
                        .placeholder(R.mipmap.loadingplaceholder).into(img)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // A failed or refused read is only logged, leaving the screen with just the
                    // list title.
                    Log.e("tAG", "Failed to read food", databaseError.toException())
                }
            })

        return view
    }

    companion object {
        /**
         * param1 is the food's key under foods, param2 its title.
         */
        fun newInstance(param1: String?, param2: String?) =
            SingleFoodFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
