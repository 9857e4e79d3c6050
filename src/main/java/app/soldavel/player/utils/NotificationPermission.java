package app.soldavel.player.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermission {
    // true when the user lets the app post notifications (on Android 13+ that needs the granted permission too)
    public boolean checkNotificationPermission(Context context) {
        // Only reports the current setting; it never asks the user, so the caller decides whether
        // to prompt.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
