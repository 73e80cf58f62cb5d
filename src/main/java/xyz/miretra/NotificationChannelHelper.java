/*
 * Wraps construction of NotificationChannel, a type available only from Android O onward.
 */
package xyz.miretra;

import android.app.NotificationChannel;

final class NotificationChannelHelper {
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
