// Stand-in for com.google.firebase.ktx.Firebase (firebase-common-ktx, not served): the object that
// Firebase.database, Firebase.storage and Firebase.messaging hang on. Reaching it also starts the
// loopback stand-in of FCM's send endpoint (FcmSendEndpoint), which the app posts new ads to.
package com.google.firebase.ktx

import com.google.firebase.messaging.FcmSendEndpoint

object Firebase {
    init {
        FcmSendEndpoint.start()
    }
}
