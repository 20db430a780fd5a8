/*
 * Turns each received Firebase Cloud Messaging message that carries a notification part into a
 * system notification with its title, body and the default notification sound. Tapping it opens
 * NewMessage. Every notification uses id 0, so a new one replaces the one still shown.
 */
package com.velbenor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage){
        // A data-only message carries no title or body to show.
        if (remoteMessage.getNotification() == null) return;
        Intent intent = new Intent(this,NewMessage.class);
        // An existing NewMessage screen on the stack is brought to the top, clearing the screens
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);

        String body=remoteMessage.getNotification().getBody();
        String title=remoteMessage.getNotification().getTitle();
        Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(uriSound)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is fixed, so only the latest notification stays visible.
        notificationManager.notify(0,builder.build());


    }
}
