/*
 * Receives Firebase Cloud Messaging callbacks. A new token is stored in shared preferences. Each
 * incoming message is filtered by sender, then turned into a local notification and per-mode
 * counters. onMessageReceived reads the data map, posts a notification only when the map has a
 * non-blank body, and raises the result or news counter stored under MainActivity's preference
 * keys. sendNotification reads the same map again to build the title, text, accent colour,
 * optional big picture and a one-shot tap intent to MainActivity that carries every data entry.
 * Notifications go to one channel, which is created on demand from Android O onward.
 */
package xyz.miretra;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FMSG";

    public void xonNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

    @Override
    public void onNewToken(String installationID) {
        Log.d(TAG, "Registered installation ID: " + installationID);
        // Overwrites any earlier value, so only the latest token is kept; Utils.getInstallationID
        // reads it back, and gives an empty string when none was saved.
        Utils.saveInstallationID(this, installationID);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String senderID = remoteMessage.getFrom();

        Log.d(TAG, "Remote Message Received From: " + senderID);

        // Only topic senders are filtered. A sender containing "/topics" is dropped unless it is
        // exactly "/topics/xyz.miretra.ig", while a null sender or a plain sender ID passes. For
        // example, "/topics/promo" returns here.
        if (senderID != null) {

            // We allowed only specific topics
            if (senderID.contains("/topics") && !senderID.equals("/topics/xyz.miretra.ig")) {
                Log.d(TAG, "Skipped remote message from: "+senderID);
                return;
            }

        }

        // getData gives an empty map, not null, when there is no data payload, so the size check
        // below skips such messages entirely.
        Map<String, String> messageData = remoteMessage.getData();

        // Check if message contains a data payload.
        if (messageData.size() > 0) {

            Log.d(TAG, "Message data payload: " + messageData);

            // Mode is trimmed and lower-cased, so " Result " and "RESULT" both reach the result
            // branch below; an absent key leaves "default".
            String notif_group = "default";

            if (messageData.containsKey("mode")) {
                notif_group = messageData.get("mode").trim().toLowerCase();
            }

            String notif_body = "";

            if (messageData.containsKey("body")) {
                notif_body = messageData.get("body").trim();
            }


            // A missing or blank body skips the notification, but the counters below still change,
            // so a bodiless message raises a counter silently.
            if (!notif_body.isEmpty()) {
                sendNotification(messageData);
            }

            // Read, then write back plus one: the first result message finds no key, reads 0 and
            // stores 1. Modes other than result and news change no counter.
            if (notif_group.equals("result")) {
                long notif_result_count = Utils.getPrefLong(getApplicationContext(), MainActivity.PREF_NOTIF_RESULT_COUNT);
                Utils.savePrefLong(getApplicationContext(), MainActivity.PREF_NOTIF_RESULT_COUNT, notif_result_count+1);
            }
            else if (notif_group.equals("news")) {
                long notif_news_count = Utils.getPrefLong(getApplicationContext(), MainActivity.PREF_NOTIF_NEWS_COUNT);
                Utils.savePrefLong(getApplicationContext(), MainActivity.PREF_NOTIF_NEWS_COUNT, notif_news_count+1);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; nothing in this method displays it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param messageData remote message result
     */
    private void sendNotification(Map<String, String> messageData) {

        // Derives the same fields again from the map. The mode is reused as the group key and
        // picks the PendingIntent request code.
        String notif_group = "default";

        if (messageData.containsKey("mode")) {
            notif_group = messageData.get("mode").trim().toLowerCase();
        }

        String title = getString(R.string.app_name);

        // A present title key replaces the app name even when it trims to an empty string.
        if (messageData.containsKey("title")) {
            title = messageData.get("title").trim();
        }

        String notif_body = "";

        if (messageData.containsKey("body")) {
            notif_body = messageData.get("body").trim();
        }

        String notif_image = "";

        if (messageData.containsKey("notif_image")) {
            notif_image = messageData.get("notif_image").trim();
        }

        String android_accent_color = "";

        if (messageData.containsKey("android_accent_color")) {
            android_accent_color = messageData.get("android_accent_color").trim();
        }

        // Posts nothing when the body is blank, matching the check the caller already makes.
        if (notif_body.isEmpty()) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top of its task gets this intent through
        // onNewIntent instead of a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int requestCode = 0;

        switch (notif_group) {
            case "result":
                // Each mode gets its own PendingIntent, so FLAG_UPDATE_CURRENT only replaces
                // extras within the same mode.
                requestCode = MainActivity.REQUEST_CODE_NOTIFICATION_RESULT;
                break;
            case "news":
                requestCode = MainActivity.REQUEST_CODE_NOTIFICATION_NEWS;
                break;
            default:
                requestCode = 0;
                break;
        }

        Bundle bundle = new Bundle();

        // Every data entry, including mode, title and body, reaches MainActivity in one Bundle
        // extra under REQUEST_FLAG_NOTIFICATION.
        for (String k : messageData.keySet()) {
            bundle.putString(k, messageData.get(k));
        }

        intent.putExtra(MainActivity.REQUEST_FLAG_NOTIFICATION, bundle);

        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE satisfies Android 12 and
        // later, which require a mutability flag. All default-mode notifications share request
        // code 0, so the newest message's extras replace those behind earlier default-mode taps.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Starts from the app accent. A supplied android_accent_color such as "#FF5722" or
        // "#80FF5722" overrides it. An unparsable value makes parseColor throw, and the resource
        // colour is used again.
        int accentColor = ContextCompat.getColor(this, R.color.app_main_accent);

        if (!android_accent_color.isEmpty()) {
            try {
                accentColor = Color.parseColor(android_accent_color);
            }
            catch (Exception ex) {
                accentColor = ContextCompat.getColor(this, R.color.app_main_accent);
            }
        }

        // setGroup uses the mode, so notifications of one mode are grouped together; "default"
        // forms its own group.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setColor(accentColor)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(notif_body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setGroup(notif_group);

        if (!notif_image.isEmpty()) {
            try {

                // submit().get() blocks until Glide has downloaded and decoded the image. FCM
                // calls onMessageReceived off the main thread, so this wait does not hold up the
                // UI.
                Bitmap bitmapImage = Glide
                    .with(this)
                    .asBitmap()
                    .load(notif_image)
                    .submit()
                    .get();

                // A null large icon hides the thumbnail in the expanded view, leaving only the big
                // picture.
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmapImage)
                    .bigLargeIcon((Bitmap) null);

                notificationBuilder.setStyle(bigPictureStyle);


            } catch(Exception e) {
                // Any load failure leaves the builder without a style, and the text-only
                // notification is still posted.
                e.printStackTrace();
                Log.e(TAG, "EXCEPTION: " + e.getMessage());
            }

        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O, hence the version check. Creating a
        // channel again with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannelHelper.newChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            );
        }

        // The id is whole seconds since the epoch modulo 3600: 7,205,500 ms gives floor(7205.5) =
        // 7205, and 7205 % 3600 = 5. Messages in the same second share an id, as do messages
        // exactly an hour apart, and the later one replaces the earlier one if it is still shown.
        notificationManager.notify((int)Math.floor(System.currentTimeMillis()/1000d)%3600,
                notificationBuilder.build());
    }

}
