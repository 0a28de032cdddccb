/*
 * Handles each incoming cloud message intent on the service's worker thread. Only a plain message
 * with extras is acted on: it blocks for five 5-second steps, logs the extras, then posts a
 * notification whose body is the "result" extra and whose subtext is "Posted on " plus the "time"
 * extra. Tapping the notification opens MainActivity. Every intent that reaches the end of
 * onHandleIntent is passed to completeWakefulIntent.
 */
package com.rallevo.cabuser;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    Intent notificationIntent;
    int i = 0;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only MESSAGE_TYPE_MESSAGE with non-empty extras gets past this check, so send-error and
        // deleted types skip straight to completion.
        if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Simulate work
            for (int i = 0; i < 5; i++) {
                Log.d("error", "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
                // Five passes of 5000 ms hold this intent for about 25 seconds. An interrupt only
                // cuts that pass short, and the loop carries on.
                try {
                    Thread.sleep(5000);
                }catch (InterruptedException e) {
                }
            }
            Log.d("error", "Completed work @ " + SystemClock.elapsedRealtime());
            Log.d("error", "Received: " + extras.toString());
            // A missing "time" extra yields the subtext "Posted on null".
            String tim = "Posted on " + extras.getString("time");
            sendNotification(extras.getString("result"),tim);

        }
        // Reached for both handled and skipped intents.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * msg must be non-null, since it is dereferenced through toString() below.
     */
    private void sendNotification(String msg,String tim) {
        notificationIntent = new Intent(this, MainActivity.class);

        final PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           icon = R.mipmap.ic_launcher;
         } else {
           icon = R.mipmap.ic_launcher;
         }
        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle("Cab Booking")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.toString()))
                .setContentText(msg.toString())
                .setSmallIcon(icon)
                .setContentIntent(pIntent)
                .setSound(soundUri)
                .setDeleteIntent(pIntent)
                .setSubText(tim)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once it is tapped.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 0 is reused for every post, so a new message replaces the one already shown.
        notificationManager.notify(0, noti);
    }
}
