// Stand-in for Firebase Auth's phone sign-in (com.google.firebase:firebase-auth, which no registry
// serves; a sign-in service, so a plain stand-in): no SMS is sent, any non-empty code signs in,
// and the user's uid is drawn from the phone number, so it stays the same for the same number.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    /** Would set the language of the SMS; the stand-in sends none. */
    fun setLanguageCode(languageCode: String) {}

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val number = PhoneAuthProvider.numbers[credential.verificationId]
        if (number == null || credential.smsCode.isEmpty()) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid."))
        }
        val uid = UUID.nameUUIDFromBytes(number.toByteArray()).toString().replace("-", "").take(28)
        return Tasks.forResult(AuthResult(FirebaseUser(uid)))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
