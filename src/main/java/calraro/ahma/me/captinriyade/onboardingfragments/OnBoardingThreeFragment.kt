package calraro.ahma.me.captinriyade.onboardingfragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

import calraro.ahma.me.captinriyade.LoginActivity
import calraro.ahma.me.captinriyade.PayActivity
import calraro.ahma.me.captinriyade.R

/**
 * The last page of IntroActivity's onboarding pager: it leads to logging in and to signing up,
 * which starts with the payment.
 */
class OnBoardingThreeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_on_boarding_three, container, false)

        view.findViewById<Button>(R.id.onBoardingLoginBtn).setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
        view.findViewById<Button>(R.id.onBoardingSignUpBtn).setOnClickListener {
            startActivity(Intent(activity, PayActivity::class.java))
        }
        return view
    }
}
