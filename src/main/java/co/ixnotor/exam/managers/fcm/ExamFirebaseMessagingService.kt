/*
 * Turns incoming push messages into a system notification that opens MainActivity.
 * onMessageReceived picks the tap target first: a message with a data payload gets an intent
 * carrying that data as string extras, and any other message gets a plain one. Then, only when the
 * message has a notification part, showNotification posts it with that target.
 */
package co.ixnotor.exam.managers.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import co.ixnotor.exam.R
import co.ixnotor.exam.activities.MainActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ExamFirebaseMessagingService : FirebaseMessagingService() {


    /**
     * Builds the tap target for messages without data. CLEAR_TOP closes any activities above an
     * existing MainActivity in the task rather than stacking a new one on top.
     */
    private fun createDefaultPendingIntent() : PendingIntent {

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 100 keeps this PendingIntent apart from the data-carrying one (101).
        // FLAG_ONE_SHOT lets it fire only once. From Android 12 on, a target of 31 or more needs
        // FLAG_IMMUTABLE or FLAG_MUTABLE, or getActivity throws.
        return PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Same target as the default, but the message's key-value data goes along as extras for
     * MainActivity to read.
     */
    private fun createPendingIntent(data: Bundle): PendingIntent {

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(data)

        // FLAG_UPDATE_CURRENT puts this message's data into a pending intent still waiting from an
        // earlier message.
        return PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE)
    }

    private fun showNotification(title: String?, messageText: String?, intent: PendingIntent) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "co.ixnotor.exam.firebase_foreground")
            .setSmallIcon(R.drawable.ic_nav_training)
            .setContentTitle(title)
            .setContentText(messageText)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setColor(ContextCompat.getColor(this, R.color.color_primary))
            .setContentIntent(intent)

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // With a fixed id of 0, each new notification replaces the one still showing instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        val pendingIntent = if(remoteMessage!!.data.isNotEmpty()) {
            val data = remoteMessage.data
            val bundle = Bundle()
            // Every data value is a string, so each entry is copied unchanged with putString.
            data.keys.forEach { bundle.putString(it, data.get(it)) }
            createPendingIntent(bundle)
        } else {
            createDefaultPendingIntent()
        }

        // A data-only message posts nothing here, and the pending intent built above goes unused.
        if(remoteMessage.notification != null) {
            val title = remoteMessage.notification?.title
            val messageText = remoteMessage.notification?.body

            showNotification(title, messageText, pendingIntent)
        }
    }
}
