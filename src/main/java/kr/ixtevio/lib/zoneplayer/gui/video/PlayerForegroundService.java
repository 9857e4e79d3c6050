package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps audio playback of a ZonePlayerData item alive in a foreground service, with a
 * play/pause/close notification. It runs periodic LMS progress reports, DRM checks and auth checks
 * while the item plays. Player, data and rate live in static fields. startService() is called on
 * one instance to fill them, and the instance the system creates then reads them. So
 * startService() must run before any ACTION_START is delivered.
 */
public class PlayerForegroundService extends Service implements IntentDataDefine, BaseInterface, AuthorizationListener {
    public static final int NOTIFICATION_ID = 1024 * 2;

    private static final String ACTION_START = "play-foreground-service-play-start";
    private static final String ACTION_PLAY_PAUSE = "play-foreground-service-play-pause";
    private static final String ACTION_CLOSE = "play-foreground-service-close";

    private static final int PERIOD_RATE_TIME = 400; // 400ms
    private static final float UNIT_RATE_TIME = 0.4f; // Total: 400ms

    private static ZonePlayerData data;
    private static ExoPlayer player;

    private static RemoteViews notificationLayout;

    private static float playBackRate;
    private static long studyTime;
    private static long previousStudyTime;
    private static long maxTime = 0;

    Timer timerTimes;
    Timer timerAuth;
    Timer timerLMS;
    Timer timerDRM;

    private Timer mTimerRateTime;

    private ContentsDatabase2 mDB;

    private boolean firstLmsSend;

    private static DefaultTrackSelector trackSelector;
    private static AdaptiveTrackSelection.Factory videoTrackSelectionFactory;

    private Handler handler = new Handler();

    private ScreenStatusReceiver screenStatusReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mDB = ContentsDatabase2.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent means the system restarted the sticky service. The static state may be
        // gone by then, so nothing is scheduled.
        if (intent == null) {
            return Service.START_STICKY_COMPATIBILITY;
        }
        final String action = intent.getAction();
        if (StringUtil.isNotBlank(action)) {
            switch (action) {
                case ACTION_START:
                    // These three posts run in order on the main thread. startForeground comes
                    // first so the service is in the foreground before the custom notification
                    // replaces the view under the same id.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Notification notification;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                createNotificationChannel();
                                notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                                        .setOngoing(true)
                                        .setSmallIcon(R.drawable.ic_graphic_eq_white)
                                        .setContentTitle(getString(R.string.notification_sound_mode_text))
                                        .setPriority(NotificationManager.IMPORTANCE_HIGH)
                                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                        .build();
                            } else {
                                notification = new Notification();
                                notification.priority = Notification.PRIORITY_HIGH;
                            }
                            // The startId is used as the foreground notification id, while the
                            // custom notification uses NOTIFICATION_ID. The two ids only match
                            // when startId equals NOTIFICATION_ID.
                            startForeground(startId, notification);
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(player!=null){
                                startNotification(player.getPlayWhenReady());
                            }
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // LMS reporting and both study timers start only when both lmsURL and
                            // lmsTime are present. If lmsTime does not parse, it stays 0, and
                            // startLMSSend returns without scheduling anything. The study and rate
                            // timers still start in that case.
                            if(StringUtil.isNotBlank(data.lmsURL)&&StringUtil.isNotBlank(data.lmsTime)){
                                int lmsTime = 0;
                                try {
                                    lmsTime = Integer.parseInt(data.lmsTime.trim());
                                }catch (NumberFormatException e){}
                                startLMSSend(lmsTime,lmsTime);
                                startStudyTimer();
                                startRateTimer();
                            }
                            // The first DRM check runs 5 seconds after start. If drmTime does not
                            // parse, it becomes 0 and the check runs once. Otherwise it repeats
                            // every max(drmTime, 10) seconds.
                            if(StringUtil.isNotBlank(data.drmURL)&&StringUtil.isNotBlank(data.drmTime)){
                                int drmTime = 0;
                                try {
                                    drmTime = Integer.parseInt(data.drmTime.trim());
                                }catch (NumberFormatException e){}

                                startDRMSend(5,drmTime);
                            }

                            // Sends an auth "start" request at once, then a "play" request every
                            // 60 seconds.
                            requestAuthStart();

                        }
                    });
                    break;
                // Flips playWhenReady and redraws the notification so the icon matches the new
                // state.
                case ACTION_PLAY_PAUSE:
                    if(player!=null) {
                        if (player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        } else {
                            player.setPlayWhenReady(true);
                        }
                        startNotification(player.getPlayWhenReady());
                    }
                    break;
                case ACTION_CLOSE:
                    stopService(getApplicationContext());
                    break;
            }
        }
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close report runs before the player is released below, because it reads the duration
        // and position. A sticky restart can leave the statics unset.
        if (player != null) startSingleLMSSend("close", player.getDuration(), player.getCurrentPosition());
        requestAuthEnd();

        stopLMSSend();
        stopAuth();
        stopDRMSend();

        stopStudyTimer();
        stopRateTimer();

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            player = null;
        }

        if (data != null) mDB.saveFileLastTime(data.fileID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAuthorization(final String responseString) {
        // A body that is not JSON is treated as a plain reply. In that case a trimmed "0" ends the
        // service.
        if(StringUtil.isNotBlank(responseString)){
            JSONObject object = null;
            try {
                object = new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(responseString);
                return;
            }
            parseAuthResponse(object);
        }
    }

    private void createNotificationChannel() {
        String name = getString(R.string.app_name);
        // This channel is IMPORTANCE_NONE, so the startForeground notification is not shown. The
        // visible notification goes on player_channel_id instead.
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Both actions use request code 0. They stay distinct PendingIntents only because their intent
     * actions differ. FLAG_UPDATE_CURRENT is set without FLAG_IMMUTABLE, which only apps targeting
     * API 31 and above must give; the manifest targets 30.
     */
    private Notification createCustomNotification(boolean isPlaying) {
        Intent play_pause = new Intent(getApplicationContext(), PlayerForegroundService.class);
        play_pause.setAction(ACTION_PLAY_PAUSE);
        PendingIntent pendingPlayPause = PendingIntent.getService(getApplicationContext(), 0, play_pause,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent close = new Intent(getApplicationContext(), PlayerForegroundService.class);
        close.setAction(ACTION_CLOSE);
        PendingIntent pendingClose = PendingIntent.getService(getApplicationContext(), 0, close,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_sound_mode);
        notificationLayout.setTextViewText(R.id.tv_title, StringUtil.isNotBlank(data.playTitle) ? data.playTitle : "");

        notificationLayout.setImageViewResource(R.id.view_play_pause, isPlaying ? R.drawable.baseline_pause_circle_outline_white : R.drawable.baseline_play_circle_outline_white);
        notificationLayout.setOnClickPendingIntent(R.id.view_play_pause, pendingPlayPause);
        notificationLayout.setOnClickPendingIntent(R.id.view_close, pendingClose);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            return new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(R.drawable.ic_graphic_eq_white)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setOnlyAlertOnce(true).build();
        } else {
            return new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(R.drawable.ic_graphic_eq_white)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setOngoing(true).setOnlyAlertOnce(true).build();
        }

    }

    /**
     * The player channel is created with IMPORTANCE_DEFAULT before notify. When a channel already
     * exists, creating it again keeps its existing importance.
     */
    private void startNotification(boolean isPlaying) {
        Notification notification = createCustomNotification(isPlaying);
        NotificationManager notificationManager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        getString(R.string.player_channel_id),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                ));
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void startService(Context context,
                             ZonePlayerData data,
                             float playBackRate,
                             long previousStudyTime,
                             ExoPlayer player,
                             AdaptiveTrackSelection.Factory videoTrackSelectionFactory,
                             DefaultTrackSelector trackSelector) {

        Intent serviceIntent = new Intent(context, PlayerForegroundService.class);
        serviceIntent.setAction(ACTION_START);
        // This flag belongs to activity launches. It has no effect on the service intent that
        // startService() receives.
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.data = data;
        this.playBackRate = playBackRate;
        this.player = player;
        this.videoTrackSelectionFactory = videoTrackSelectionFactory;
        this.trackSelector = trackSelector;
        this.previousStudyTime = previousStudyTime;

        // IntentDataParser leaves studyTime unset and progressTime blank when the lecture has none
        studyTime = StringUtil.isNotBlank(this.data.studyTime) ? Long.parseLong(this.data.studyTime) : 0;
        maxTime = StringUtil.isNotBlank(data.progressTime) ? Long.parseLong(PlayerForegroundService.data.progressTime) : 0;

        // The listener stops the service one second after playback ends. It is added on every call
        // and never removed here, so calling again with the same player registers it again.
        this.player.addListener(playerEventListener);

        context.startService(serviceIntent);
    }

    /**
     * Cancels NOTIFICATION_ID as well, because stopping the service only removes the
     * startForeground notification.
     */
    public void stopService(Context context) {
        context.stopService(new Intent(context, PlayerForegroundService.class));
        NotificationManager notificationManager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private final Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    break;
                // The one-second delay gives the last callbacks a chance to finish before
                // onDestroy sends the "close" report.
                case Player.STATE_ENDED:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopService(IMGApplication.context);
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Posting the notification update lets this be called from timer threads.
     */
    void pausePlay() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startNotification(false);
                    }
                });

        }
    }

    /**
     * LMS Timer
     *
     * @param delayedTime 사용하지 않음 (첫 전송은 대기 없이 시작)
     * @param periodTime  주기 시간 (초, 최소 10초)
     */
    private void startLMSSend(long delayedTime, long periodTime) {
        // An lmsTime of 0 turns LMS reporting off. Otherwise the first report goes out
        // immediately, and the period is at least 10 seconds. For example, lmsTime 5 gives 10000
        // ms, and lmsTime 30 gives 30000 ms.
        if (periodTime == 0)
            return;

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
        // Cleared so that the first report of each schedule is sent as "start" and every later one
        // as "play".
        firstLmsSend = false;

        timerLMS = new Timer();
        timerLMS.schedule(new LMSTimerTask(), 0, periodTime < 10 ? 10 * 1000 : periodTime * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * DRM Timer
     *
     * @param delayedTime 첫 시작시 대기 시간 (초)
     * @param periodTime  주기 시간 (초, 0이면 한 번만)
     */
    private void startDRMSend(long delayedTime, long periodTime) {
        // Cancels any earlier timer so that only one DRM schedule runs at a time.
        stopDRMSend();
        timerDRM = new Timer();
        if (periodTime == 0) {
            timerDRM.schedule(new DRMTimerTask(), delayedTime * 1000);
        } else {
            // Both values are in seconds. For example, delay 5 with period 3 gives 5000 ms, then
            // every 10000 ms.
            timerDRM.schedule(new DRMTimerTask(), delayedTime * 1000, 1000 * (periodTime < 10 ? 10 : periodTime));
        }
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Auth Timer
     *
     * @param delayedTime 첫 시작시 대기 시간 (초)
     * @param periodTime  주기 시간 (초, 0이면 한 번만)
     */
    private void startAuth(long delayedTime, long periodTime) {

        // Cancels any earlier timer so that only one auth schedule runs at a time.
        stopAuth();
        timerAuth = new Timer();
        if (periodTime == 0)
            timerAuth.schedule(new AuthTimerTask(), delayedTime * 1000);
        else
            timerAuth.schedule(new AuthTimerTask(), delayedTime * 1000, 1000 * (periodTime < 10 ? 10 : periodTime));
    }

    private void stopAuth() {
        if (timerAuth != null) {
            timerAuth.cancel();
            timerAuth = null;
        }
    }

    private void startStudyTimer() {

        // Repeated starts keep the existing one-second counter instead of adding another one.
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private void startRateTimer() {
        // Stopping first makes the null check always pass, so each call restarts the 400 ms
        // sampler from 0.
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Auth Timer Task
     */
    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {

            if (data != null)
                requestAuth("play");
        }

    }

    void requestAuthStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestAuth("start");
            }
        }).start();

        startAuth(60, 60);
    }

    void requestAuthEnd() {
        stopAuth();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // no lecture after a sticky restart: requestAuth reads it
                if (data != null) requestAuth("end");
            }
        }).start();
    }

    /**
     * Runs on a background thread, because the HTTP call blocks. The raw request and response are
     * toasted on the main thread. The reply is judged as onAuthorization judges it: code "0" (or a
     * plain "0") ends the service.
     */
    void requestAuth(final String mode) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status",mode);
        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        OkHttpResponse response = HttpUtil.with().get2("https://auth.media.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
        String resultString = null;
        if (null != response && null != response.getHttpResponseBody()) {
            resultString = new String(response.getHttpResponseBody());

            final String finalResultString = resultString;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getApplicationContext(), ("request:" + params.toString() + "\nresponse: " + finalResultString), Toast.LENGTH_LONG);
                }
            });
        }

        if(StringUtil.isNotBlank(resultString)){
            JSONObject object = null;
            try {
                object = new JSONObject(resultString);
            } catch (JSONException e) {
                parseAuthPlainResponse(resultString);
                return;
            }
            parseAuthResponse(object);
        }
    }

    /**
     * RATE Timer Task
     */
    private class RateTimerTask extends TimerTask {
        /**
         * Samples every 400 ms while playing. normalTime gains 0.4 on each tick, and rateTime
         * gains 0.4 × playBackRate. For example, at 1.5x, ten ticks add 4.0 to normalTime and 6.0
         * to rateTime.
         */
        @Override
        public void run() {
            if (player.getPlayWhenReady()) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += (1.0f * playBackRate * UNIT_RATE_TIME);
            }
        }
    }

    private class TimesTimerTask extends TimerTask {

        /**
         * studyTime counts seconds while playing. maxTime holds the furthest position in ms and is
         * tracked only once progressTime has made it positive. The position is cast to int, which
         * can wrap for positions past about 24.8 days.
         */
        @Override
        public void run() {
            if(player.getPlayWhenReady()){
                ++studyTime;
            }
            if(maxTime>0) {
                long position = (int) player.getCurrentPosition();
                if (position > maxTime) {
                    maxTime = position;
                }
            }
        }
    }

    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            final HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);
            try {
                params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A blank reply to a DRM check ends playback only when DRM auth is required and
            // non-DRM auth is not allowed. A null response does nothing.
            params.put("status", "1");
            params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
            params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
            params.put("device-model", Lib.getModelName());
            params.put("device-os", "Android");
            params.put("os-version", Lib.getOsName());
            params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

            OkHttpResponse response = HttpUrlUtil.with().get2(data.drmURL, null, params);
            if (null != response && null != response.getHttpResponseBody()) {
                String resultString = new String(response.getHttpResponseBody());
                if(StringUtil.isNotBlank(resultString)){
                    JSONObject object = null;
                    try {
                        object = new JSONObject(resultString);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(resultString);
                        return;
                    }
                    parseDRMResponse(object);
                }else if(0<data.isDrmAuth&&!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    /**
     * Reports progress only while playing. When playing offline from a downloaded file, the report
     * is queued in the local LMS DB instead. Otherwise the progress is saved locally, the use-time
     * limit is checked, and the report is sent.
     */
    class LMSTimerTask extends TimerTask {

        @Override
        public void run() {

            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }

            if (player == null) {

                return;
            }

            if (player.getPlayWhenReady()) {
                long duration = player.getDuration();
                long current = player.getCurrentPosition();

                // Offline reports for downloads go to the local DB, and saveLmsData resets the
                // counters itself.
                if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
                    saveLmsData(duration, current);
                    return;
                }

                if (data != null) {
                    saveLMSInfoToLocalDB(duration / 1000l, current / 1000l, studyTime, maxTime / 1000l);

                    if (isUseTimeLimit()) {
                        dialogUseTimeLimit(data.useLimitMessage);
                        return;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    try {
                        // The mode is set to "play" before sending, so a failed "start" is never
                        // sent again as "start".
                        params.put("mode", firstLmsSend ? "play" : "start");
                        params.put("site-id", data.siteID);
                        params.put("user-id", data.userID);
                        params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                        params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        params.put("duration-time", String.valueOf(duration / 1000));
                        params.put("play-cur-time", String.valueOf(current / 1000));
                        params.put("normal-time", String.valueOf(getNormalTime()));
                        params.put("rate-time", String.valueOf(getRateTime()));
                        params.put("bookmark-list", makeBookmarkList());
                        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                        params.put("device-model", Lib.getModelName());
                        params.put("device-os", "Android");
                        params.put("os-version", Lib.getOsName());
                        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    firstLmsSend = true;

                    String lmsURL = data.lmsURL;  // data is static: a lecture opened during the retries replaces it
                    // Up to 5 attempts, 5 seconds apart, so a report can block this timer thread
                    // for about 25 seconds. Code "1" zeroes the counters, so the next report
                    // carries only new playback; when no attempt is accepted they are kept for it.
                    for (int i = 0; i < MAX_RETRY; i++) {
                        OkHttpResponse response = HttpUrlUtil.with().get2(lmsURL, null, params);
                        if (ConfigurationManager.getDebug(getApplicationContext())) {

                            Lib.log(params.toString());
                        }
                        if (null != response && null != response.getHttpResponseBody()) {
                            String resultString = new String(response.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                Lib.log("response: " + resultString);
                            }

                            JSONObject object;
                            try {
                                object = new JSONObject(resultString);

                                if (object.has("code")) {
                                    String code = object.getString("code");

                                    if (StringUtil.equals(code, "1")) {
                                        break;
                                    } else if (StringUtil.equals(code, "-1")) {
                                        if (object.has("message")) {
                                            String message = object.getString("message");
                                            dialogDRMError(message);
                                        } else {
                                            dialogDRMError(null);
                                        }
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (i == MAX_RETRY - 1) return;  // nothing accepted: the time stays for the next report
                        try {
                            Thread.sleep(DELAY_RETRY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }

                // Zeroes the accumulated time once a report is accepted, so the next report
                // carries only new playback.
                if (data != null) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }
    }

    /**
     * Fills the LMS row on a new thread, so normalTime and rateTime are read there, after this
     * call. LmsID -1 marks a new row, and time values are stored in seconds.
     */
    private void saveLmsData(long duration, long current) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                LMSDTO dto = new LMSDTO();
                dto.setLmsID(-1);
                dto.setSiteId(data.siteID);
                dto.setUserId(data.userID);
                dto.setCourseId(data.courseID);
                dto.setLectureId(data.lectureID);
                dto.setLmsUrl(data.lmsURL);
                dto.setLmsTime(data.lmsTime);
                dto.setExtInfo(data.extInfo);
                dto.setDurationTime((int) (duration / 1000));
                dto.setCurrentTime((int) (current / 1000));
                dto.setNormalTime(getNormalTime());
                dto.setRateTime(getRateTime());
                dto.setBookmarkList(makeBookmarkList());
                dto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
                dto.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                final int ret = LMSDBHelper.with(getApplicationContext()).insert(dto);

                if (ConfigurationManager.getDebug(getApplicationContext())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getApplicationContext(), "LMSDBHelper.insert: " + ret);
                        }
                    });
                }

                if (data != null) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }).start();
    }

    private void startSingleLMSSend(final String mode, final long duration, final long current) {
        if (data == null) {
            return;
        }
        // A zero or negative duration or position means there is nothing to report, so both the
        // local save and the send are skipped.
        if (duration <= 0 || current <= 0) {
            return;
        }

        if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
            saveLmsData(duration, current);
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Runs on a new thread, because onDestroy is on the main thread. data may be
                // cleared before this body runs.
                saveLMSInfoToLocalDB(duration / 1000l, current / 1000l, studyTime, maxTime / 1000l);

                if (data != null && !StringUtil.isBlank(data.lmsURL)) {

                    HashMap<String, String> params = new HashMap<>();

                    try {
                        params.put("mode", "end");
                        params.put("site-id", data.siteID);
                        params.put("user-id", data.userID);
                        params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                        params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        params.put("duration-time", String.valueOf(duration / 1000));
                        params.put("play-cur-time", String.valueOf(current / 1000));
                        params.put("normal-time", String.valueOf(getNormalTime()));
                        params.put("rate-time", String.valueOf(getRateTime()));
                        params.put("bookmark-list", makeBookmarkList());
                        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                        params.put("device-model", Lib.getModelName());
                        params.put("device-os", "Android");
                        params.put("os-version", Lib.getOsName());
                        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }



                    String lmsURL = data.lmsURL;  // data is static: a lecture opened during the retries replaces it
                    // Uses the same retry rule as the periodic report: 5 tries, 5 seconds apart,
                    // stopping on code "1" or "-1".
                    for (int i = 0; i < MAX_RETRY; i++) {


                        OkHttpResponse response = HttpUrlUtil.with().get2(lmsURL, null, params);
                        if (ConfigurationManager.getDebug(getApplicationContext())) {

                            Lib.log(params.toString());
                        }
                        if (null != response && null != response.getHttpResponseBody()) {
                            String resultString = new String(response.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                Lib.log("response: " + resultString);
                            }

                            JSONObject object;

                            try {
                                object = new JSONObject(resultString);

                                if (object.has("code")) {
                                    String code = object.getString("code");

                                    if (StringUtil.equals(code, "1")) {
                                        return;
                                    } else if (StringUtil.equals(code, "-1")) {
                                        if (object.has("message")) {
                                            String message = object.getString("message");
                                            dialogDRMError(message);
                                        } else {
                                            dialogDRMError(null);
                                        }
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            Thread.sleep(DELAY_RETRY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    boolean isUseTimeLimit() {
        // limitUseTime is in minutes and studyTime in seconds. For example, a limit of 30 is
        // exceeded once studyTime passes 1800. A limit of 0 or less means no limit.
        return (0 < data.limitUseTime && data.limitUseTime < (studyTime / 60f)) ? true : false;
    }

    /**
     * Local content, localhost proxy and file MRLs count as downloaded playback. These are the
     * cases that save progress locally and queue reports while offline.
     */
    private boolean isDownloadPlay() {
        // the parsers fill only the mrl list, not data.mrl
        String mrl = data.arrayListMrl.isEmpty() ? data.mrl : data.arrayListMrl.get(0).url;
        return StringUtil.startsWith(mrl, "content")
                || StringUtil.startsWith(mrl, "http://localhost")
                || StringUtil.startsWith(mrl, "file");
    }

    private String makeBookmarkList() {
        StringBuilder bookmarks = new StringBuilder();
        // The result is the start times joined by commas, for example "12,85,300".
        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark != null && StringUtil.isNotBlank(bookmark.startTime)) {
                if (bookmarks.length() > 0) {
                    bookmarks.append(",");
                }
                try {
                    bookmarks.append(bookmark.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return bookmarks.toString();
    }

    String getNormalTime(){
        return Lib.formatRateString(data.mNormalTime);
    }

    String getRateTime(){
        return Lib.formatRateString(data.mRateTime);
    }

    /**
     * Saves progress only for downloaded items that have a fileID. percent is position over
     * duration. For example, 45 of 180 seconds gives 25. If duration is 0, the float division
     * gives infinity or NaN, and the int cast turns that into a large value or 0.
     */
    private void saveLMSInfoToLocalDB(final long durationTime, final long currentTime, final long studyTime, final long maxTime) {
        if(isDownloadPlay()){
            if(StringUtil.isNotBlank(data.fileID)){
                int percent = (int) (currentTime/(float) durationTime *100);
                if (mDB != null){
                    // The static maxTime decides whether a max value is stored, and the maxTime
                    // parameter, already in seconds, is the value that gets saved.
                    if(PlayerForegroundService.maxTime>0) {
                        mDB.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), Long.toString(maxTime),percent);
                    } else {
                        mDB.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), null,percent);
                    }
                }
            }
        }
    }

    private void parseAuthPlainResponse(final String response) {
        if (response != null && response.trim().equals("0")) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getApplicationContext(), getResources().getString(R.string.toast_fail_auth_user));
                }
            });

            stopService(getApplicationContext());
        }
    }

    /**
     * A JSON reply without a code counts as passing. Only code "0" ends the service, and a missing
     * message falls back to the generic auth failure text.
     */
    private void parseAuthResponse(JSONObject obj) {
        if (obj != null) {
            try {
                String code = null;
                String message = null;

                if (obj.has("code")) {
                    code = obj.getString("code");
                } else {
                    code = "1";
                }

                if (obj.has("message")) {
                    message = obj.getString("message");
                } else {
                    message = getResources().getString(R.string.toast_fail_auth_user);
                }

                if (StringUtil.equals(code, "0")) {

                    final String finalMessage = message;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getApplicationContext(), finalMessage);
                        }
                    });

                    stopService(getApplicationContext());
                }
            } catch (JSONException e) {
                Lib.log("auth response json fail: " + obj.toString());
            }
        }
    }

    private void parseDRMPlainResponse(String response) {
        if (response != null && response.trim().equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * A missing code is treated as failure, because only "1" passes. The player is stopped only
     * when it is actually playing.
     */
    private void parseDRMResponse(JSONObject obj) {
        if (obj != null) {
            try {
                String code = null;
                String message = null;

                if (obj.has("code")) {
                    code = obj.getString("code");
                }
                if (obj.has("message")) {
                    message = obj.getString("message");
                }

                if (!StringUtil.equals(code, "1")) {
                    if (player != null && player.getPlayWhenReady()) {
                        player.stop(true);
                    }
                    dialogDRMError(message);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void registerScreenStatusReceiver() {
        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // RECEIVER_EXPORTED is passed on O and above, while the constant and this overload come
        // from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenStatusReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenStatusReceiver, filter);
        }
    }

    private void unregisterScreenStatusReceiver() {
        try {
            if (screenStatusReceiver != null)
                unregisterReceiver(screenStatusReceiver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Pauses first, then toasts and stops the service on the main thread.
     */
    void dialogUseTimeLimit(String message) {
        pausePlay();

        final String bodyText = StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message;

        handler.post(new Runnable() {
            @Override
            public void run() {

                Lib.toaster(getApplicationContext(), bodyText);
                stopService(getApplicationContext());
            }
        });
    }

    /**
     * The DRM timer is cancelled at once, before the posted stop runs, so no further checks are
     * sent in between.
     */
    private void dialogDRMError(String message) {
        pausePlay();

        final String bodyText = StringUtil.isBlank(message) ? getString(R.string.dialog_message_drm_error) : message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(getApplicationContext(), bodyText);
                stopService(getApplicationContext());
            }
        });
        stopDRMSend();
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (StringUtil.isNotBlank(action)) {
                switch (action) {
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        String reqSystemDialogName = intent.getStringExtra("reason");
                        // The home-key reason is detected but nothing is done with it.
                        if (StringUtil.equals(reqSystemDialogName, "homekey")) {

                        }
                        break;
                }
            }
        }
    }
}
