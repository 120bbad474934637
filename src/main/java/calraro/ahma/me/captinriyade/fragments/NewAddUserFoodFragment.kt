package calraro.ahma.me.captinriyade.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import calraro.ahma.me.captinriyade.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NewAddUserFoodFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewAddUserFoodFragment : Fragment() {

    /**
     * These fields stay null when the fragment is built by newInstance, whose empty bundle holds
     * neither key.
     */
    private var param1: String? = null
    private var param2: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * This only inflates the layout; no views are wired up here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_add_user_food, container, false)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with an empty
         * arguments bundle; the parameters are not used.
         *
         * @return A new instance of fragment NewAddUserFoodFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NewAddUserFoodFragment().apply {
                // param1 and param2 are not stored, so onCreate reads nothing back from this
                // bundle.
                arguments = Bundle()
            }
    }
}
