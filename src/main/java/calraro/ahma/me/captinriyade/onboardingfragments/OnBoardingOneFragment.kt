/*
 * Inflates a fixed onboarding page with no listeners or state, so the pager can drop and rebuild
 * it at will.
 */
package calraro.ahma.me.captinriyade.onboardingfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import calraro.ahma.me.captinriyade.R

/**
 * A page of IntroActivity's onboarding pager.
 */
class OnBoardingOneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the pager.
        return inflater.inflate(R.layout.fragment_on_boarding_one, container, false)
    }
}
