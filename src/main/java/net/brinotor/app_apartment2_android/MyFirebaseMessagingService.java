/*
 * Handles Firebase Cloud Messaging callbacks: new tokens are only logged, and each message with a
 * non-empty data payload becomes a local notification built from its "title" and "text" entries.
 * sendNotification wraps the text in a PushBean.Content marked "PUSH" and attaches it to an intent
 * for PushContentActivity, which opens when the notification is tapped. Payloads that carry only a
 * notification part are logged and not displayed by this code.
 */
package net.brinotor.app_apartment2_android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.brinotor.app_apartment2_android.bean.PushBean;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String TAG = "mFCM";
    @Override
    public void onNewToken(String s) {
        Log.d(TAG,"Refreshed token: " + s);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("text"));
            // Data messages are shown even while the app is in the foreground; "text" is expected
            // to be present, since the log line after this calls contains on it.
            sendNotification(remoteMessage.getData().get("title"),remoteMessage.getData().get("text"));
            Log.d(TAG,"解網址 " + remoteMessage.getData().get("text").contains("訪客通知"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String text) {

        PushBean.Content content = new PushBean.Content();
        content.setMsgContent(text);
        content.setOpenType("PUSH");

        Intent intent = new Intent(this, PushContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PushBean",content);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest message; FLAG_ONE_SHOT lets it be
        // used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "default_notification_channel_id";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_home)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setNumber(1)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists with the same values has no effect, so
            // this call is repeated for every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel apart title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 replaces the previous notification, so only the latest push stays
        // visible.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
