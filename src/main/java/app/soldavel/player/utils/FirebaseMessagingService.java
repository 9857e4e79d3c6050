package app.soldavel.player.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The app's push service. A received message is posted as a notification; tapping it opens
 * MainActivity with the message's command, param and messageId, which onNewIntent carries out.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Made with new, not by the system, so it only serves the preference calls. The application
     * context is stored so no activity is held.
     */
    private static FirebaseMessagingService instance;
    private Context context;

    // MainActivity's handle for the push settings (not the running service)
    public static synchronized FirebaseMessagingService getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseMessagingService();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void saveRecvMessage(String messageId) {
        PreferenceUtil.getInstance(context).putString("recv-message-id", messageId);
    }

    // "Y": notifications allowed, the device takes the app's topics; "N": it leaves them
    public void updateTokenSubscribe(String subscribe) {
        PreferenceUtil prefs = PreferenceUtil.getInstance(context);
        // With nothing stored the choice counts as "N", so a first "N" changes nothing. An
        // unchanged choice skips the topic calls.
        if (StringUtil.equals(prefs.getString("token-subscribe", "N"), subscribe)) {
            return;
        }
        prefs.putString("token-subscribe", subscribe);
        if (StringUtil.equals(subscribe, "Y")) {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("android");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message without command or param gives null extras.
        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, MainActivity.class);
        // A MainActivity already at the top receives the intent in onNewIntent instead of a new
        // instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("command", data.get("command"));
        intent.putExtra("param", data.get("param"));
        intent.putExtra("messageId", message.getMessageId());

        // one id per message, so each notification keeps its own extras
        int id = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.push_channel_id);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8. Creating the channel again on each message keeps the
        // user's settings for an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The notification payload's title and body win. Data-only messages use the "title" and
        // "message" keys.
        RemoteMessage.Notification shown = message.getNotification();
        manager.notify(id, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_push)
                .setContentTitle(shown != null ? shown.getTitle() : data.get("title"))
                .setContentText(shown != null ? shown.getBody() : data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build());
    }
}
