package co.ixnotor.exam.managers.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class ExamFirebaseInstanceIDService : FirebaseInstanceIdService() {

    /**
     * Called if InstanceID token is updated.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The token is only logged here, and a null token makes the !! throw.
        Log.d("ExamFirebaseIIDService", "Refreshed token: ${refreshedToken!!}")
    }
}
