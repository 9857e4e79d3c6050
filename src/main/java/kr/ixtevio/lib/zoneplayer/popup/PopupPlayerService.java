package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PopupPlayerService extends Service implements IntentDataDefine {

	/**
	 * Set by startService before the intent is sent. The running service reads them from these
	 * statics, not from intent extras.
	 */
	private static ZonePlayerData data;
	private static String mContinueTime;
	private static String mStudyTime;
	private static String mMaxTime;
    private Handler handler = new Handler();

    private ExoPopupPlayerView mExoPopupPlayerView;

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

        // Work is posted to the handler created with the service, so the popup is built on that
        // thread's looper.
        handler.post(new Runnable() {
			@Override
			public void run() {
				// Restores the times captured in startService, in case data was changed after the
				// call.
				data.playCurTime = mContinueTime;
				data.studyTime = mStudyTime;
				data.progressTime = mMaxTime;
				showPopupPlay();
				Notification notification;
				// From O onward a channel must exist before the notification is posted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					createNotificationChannel();
					notification =
							new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
									.setOngoing(true)
									.setSmallIcon(R.drawable.ic_notification_play)
									.setContentTitle(getString(R.string.notification_popup_text))
									.setPriority(4)
									.setCategory(Notification.CATEGORY_SERVICE)
									.build();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					notification =
							new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
									.setOngoing(true)
									.setSmallIcon(R.drawable.ic_notification_play)
									.setContentTitle(getString(R.string.notification_popup_text))
									.setPriority(4)
									.setCategory(Notification.CATEGORY_SERVICE)
									.build();
				} else {
					notification =
							new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
									.setOngoing(true)
									.setSmallIcon(R.drawable.baseline_notification_play)
									.setContentTitle(getString(R.string.notification_popup_text))
									.build();
				}
				// startId is at least 1, so it is a valid notification id; each new start command
				// uses a new id.
				startForeground(startId, notification);
			}
		});

        // Compatibility mode does not guarantee onStartCommand is called again after the process
        // is killed.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Called on every start. Re-creating a channel with an existing id leaves its importance as
     * the user has it.
     */
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the popup and unregisters the screen receiver.
        hidePopupPlay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Intended to be called on any instance. It stores the data statically, then starts the real
     * service instance.
     */
    public void startService(Context context, ZonePlayerData playerData) {
        Intent intent = new Intent(context, PopupPlayerService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data = playerData;
		mContinueTime = playerData.playCurTime;
		mStudyTime = data.studyTime;
		mMaxTime = data.progressTime;
        context.startService(intent);
    }

    public void stopService(Context context) {
        Intent intent = new Intent(context, PopupPlayerService.class);
        context.stopService(intent);
    }

    private void showPopupPlay() {
        hidePopupPlay(); // 이미 떠 있는 팝업(다시 받은 start 명령)은 닫고 새 강의로 연다
        mExoPopupPlayerView = new ExoPopupPlayerView(this, data);
        mExoPopupPlayerView.startPopup();
        registerScreenStatusReceiver();
    }

    private void hidePopupPlay() {
        if (mExoPopupPlayerView != null) {
            mExoPopupPlayerView.stopPopup();
            mExoPopupPlayerView = null;
        }
        unregisterScreenStatusReceiver();
    }

    /**
     * Screen on forces full screen. Screen off pauses unless screen-off play is enabled. The home
     * key stops the service when home-key close is enabled.
     */
    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isNotBlank(action)) {
                switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        Lib.log("Screen On");

                        if (mExoPopupPlayerView != null) {
                            mExoPopupPlayerView.forceFullScreen();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        Lib.log("Screen Off");

                        boolean screenOffPlay = ConfigurationManager.getScreenOffPlay(getApplicationContext());
                        if (!screenOffPlay && mExoPopupPlayerView != null) {
                            mExoPopupPlayerView.pausePlay();
                        }
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        Lib.log("ACTION_CLOSE_SYSTEM_DIALOGS");
                        String reason = intent.getStringExtra("reason");
                        if (StringUtil.equals(reason, "homekey")) {
                            boolean homeKeyClose = ConfigurationManager.getHomeKeyClose(getApplicationContext());
                            if (homeKeyClose) {
                                // Stopping leads to onDestroy, which closes the popup.
                                stopService(PopupPlayerService.this);
                            }
                        }
                }
            }
        }
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this cannot be
     * declared in the manifest.
     */
    private void registerScreenStatusReceiver() {
        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenStatusReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenStatusReceiver, filter);
        }
    }

    private void unregisterScreenStatusReceiver() {
        // screenStatusReceiver is not cleared after unregistering. A second hide, for example a
        // restart followed by onDestroy, therefore throws IllegalArgumentException, which is
        // caught here.
        try {
            if (screenStatusReceiver != null) {
                unregisterReceiver(screenStatusReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private ScreenStatusReceiver screenStatusReceiver;

}
