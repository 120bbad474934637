// Stand-in for Firebase Auth's PhoneAuthProvider, PhoneAuthOptions and PhoneAuthCredential
// (firebase-auth, not served; plain sign-in stand-in): a number that libphonenumber finds valid
// gets onCodeSent at once, any other onVerificationFailed, on the main thread after the call returns.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** The number each verification id was sent for. */
        internal val numbers = HashMap<String, String>()

        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phones = PhoneNumberUtil.getInstance()
            val valid = try {
                phones.isValidNumber(phones.parse(options.phoneNumber, null))
            } catch (e: NumberParseException) {
                false
            }
            // Unlike Firebase, which may call onVerificationCompleted when it verifies the number
            // by itself, this stub only ever calls onCodeSent or onVerificationFailed.
            Handler(Looper.getMainLooper()).post {
                if (valid) {
                    val verificationId = UUID.randomUUID().toString()
                    numbers[verificationId] = options.phoneNumber
                    options.callbacks.onCodeSent(verificationId, ForceResendingToken())
                } else {
                    options.callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect."))
                }
            }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor() {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /** The stand-in answers at once. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        /**
         * The activity is ignored here, while Firebase scopes the verification callbacks to it.
         */
        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(phoneNumber!!, callbacks!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
