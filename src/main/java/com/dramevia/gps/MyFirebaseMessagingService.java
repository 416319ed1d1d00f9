/*
 * Turns incoming Firebase data messages into high-priority notifications with a custom sound, and
 * hands refreshed tokens to Helper. For each message carrying data, it makes sure the channel
 * exists and builds a notification from the title and body entries. Tapping it opens MainActivity
 * in a fresh task, and it is posted under an id taken from the current time. Any failure while
 * building or posting is printed and logged to Crashlytics instead of being thrown.
 */
package com.dramevia.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.dramevia.gps.activities.MainActivity;
import com.dramevia.gps.helpers.Helper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";

    @Override
    public void onNewToken(String s) {
        Helper.setNewToken(s);
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Builds an android.resource URI from the package name and the raw resource id. The same
        // URI goes to both the channel and the builder, because from API 26 the channel's sound is
        // the one that plays.
        Uri notificationSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + Application.getApp().getPackageName()+"/"+R.raw.notification_sound);

        Log.d(TAG, "Message data payload: " + remoteMessage.getData().size());
        // Messages with an empty data map post nothing; title and body are read only from the data
        // map.
        if (remoteMessage.getData().size() > 0) {
            try {
                Intent intent;
                PendingIntent pendingIntent;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Called for every message. Creating a channel whose id already exists leaves its
                // sound and importance unchanged, so changing those needs a new channel id.
                createChannel(getString(R.string.notification_channel), notificationManager, notificationSoundUri);
                intent = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops any activities already in the task, so a
                // tap starts from a fresh MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 and no flags mean every message reuses one PendingIntent for the
                // same MainActivity intent.
                pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.channel_id))
                        .setSmallIcon(R.drawable.ic_launcher_web_custom)
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setContentText(remoteMessage.getData().get("body"))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(remoteMessage.getData().get("body")))
                        .setChannelId(getString(R.string.channel_id))
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setSound(notificationSoundUri)
                        .build();
                // The millisecond time cast to int keeps only the low 32 bits, so ids differ
                // between messages and each message adds a notification rather than replacing the
                // last.
                int notificationId = (int) System.currentTimeMillis();
                // A null manager throws here and lands in the catch below.
                Objects.requireNonNull(notificationManager).notify(notificationId, notification);

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    private void createChannel(String channelName, NotificationManager notificationManager, Uri notificationSoundUri) {
        // Channels exist only from API 26; on older versions the builder's channel id is ignored
        // and its own sound and vibrate defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            // The shown caller always passes the notification_channel name, so the channel id ends
            // up as the channel_id string the builder also uses.
            if (channelName.equals(getString(R.string.notification_channel))) {
                channelId = getString(R.string.channel_id);
            } else {
                channelId = "";
            }
            // High importance lets the notification appear as a heads-up banner.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableLights(true);
            notificationChannel.setSound(notificationSoundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}
