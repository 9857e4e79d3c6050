package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private static ZonePlayerData data;
    private final Handler playerHandler;


    private SurfaceView surfaceView;

    private PlayerDialog dialog;
    PowerManager.WakeLock wakeLock;
    private ContentsDatabase2 cb;
    private boolean mNetworkChangeAlert;
    private boolean mPlaying,mPaused,mPlayCompleteDialog;
    private boolean mLocked;

    private RangeSeekBar<Integer> mSeekBar;
    private DisplayMetrics mScreen;
    private ImageView mPlayPause;
    private StrokeTextView mTitle;

    private PopupWindow mPwMoreMenu;

    private WbiAdapter wbiAdapter;

    private MediaPlayer player;

    private static boolean PRESSED_SPACE_BAR;
    private AudioManager mAudioManager;
    private int mAudioMax;
    private ComponentName mMediaButtonReceiverComponent;
    private View mFastForward,mFastRewind;
    private float mVol;
    private boolean sentLastLms;
    boolean isViewDialog;
    private View mBackgroundLayout;
    private boolean isViewScale;
    private int mScreenWidth,mScreenHeight;
    private String mCurrentSourceURL;
    int currentWbiIndex;

    private MediaRouter mMediaRouter;

    float playerBrightness;

    public static void setContentsData(ZonePlayerData data) {
        MediaPlayerActivity.data = data;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        initView();
        initAnimation();



        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);



        mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Registers the media button receiver so headset and media keys reach onMediaButtonTabbed.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // Hardware volume keys act on the music stream, the same stream the arrow-key volume uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // The listener restores immersive mode whenever the status bar becomes visible again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                // re-hide the system bars once the status bar shows again
                if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMediaRouter != null) mediaRouterAddCallback(false);

        // Timers are stopped before the player is paused so no scheduled task runs against a
        // paused, rewound player.
        stopAllTimerScheduler("close", currentWbiIndex);
        mPaused = true;
        mPlaying = false;
        if(surfaceView!=null) surfaceView.setVisibility(View.GONE);
        if (player!=null) {
            player.pause();
            // Playback is rewound to the start when the activity leaves the foreground; resuming
            // reloads through loadInitializer.
            player.seekTo(0);
        }
        if(dialog != null) {
            dialog.dismiss();
            // The dialog reference is cleared so a later check does not touch a dismissed dialog.
            dialog = null;
        }
        if(wakeLock != null) {
            // The wake lock is released on every pause because onResume creates and acquires a new
            // one each time.
            wakeLock.release();
        }

        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the wake lock and brightness are set, so those apply to the freshly loaded
        // state.
        loadInitializer();

        if(mMediaRouter != null) mediaRouterAddCallback(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pm!=null) {
            wakeLock= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = ConfigurationManager
                .getPlayerBrightness(getApplicationContext(), lp.screenBrightness);

        playerBrightness = lp.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked, Back does nothing.
        if(!mLocked) dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is rescaled on rotation only when the user has not set a custom scale.
        if(!isViewScale) initSurfaceScale();
        playerHandler.sendEmptyMessage(3);
        // The more menu is dismissed because its position was computed for the old screen size.
        if(mPwMoreMenu!=null&&mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();
        // Screen size is read again after the configuration change so later layout uses the new
        // dimensions.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(8000);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed in both cases so the default handling never closes the activity
                // directly.
                if(!mLocked) dialogFinishDialog();
                // Tap Back key
                return true;
            case KeyEvent.KEYCODE_ENTER:
                showOverlay(8000);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                // Escape opens the finish dialog even while the screen is locked, unlike Back.
                dialogFinishDialog();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isCtrlPressed() || event.isShiftPressed()) {

                } else {
                    mBackgroundLayout.requestFocus();
                    showOverlay(8000);
                    // Volume steps one unit from the current stream volume and is clamped to
                    // 0..mAudioMax, so pressing down at 0 leaves it at 0 rather than going
                    // negative.
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1;
                    int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
                    showInfo(getString(R.string.volume) + "\u00A0" +  Integer.toString(volume), 1000);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.isCtrlPressed() || event.isShiftPressed()) {

                } else {
                    mBackgroundLayout.requestFocus();
                    showOverlay(8000);
                    // Same clamp as the down key: at mAudioMax the value stays at the maximum,
                    // e.g. max 15 at volume 15 stays 15.
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1;
                    int volume = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
                    showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume), 1000);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mFastForward.requestFocus();
                showOverlay(8000);
                fastForward();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mFastRewind.requestFocus();
                showOverlay(8000);
                fastRewind();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // pause or play Video
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
                    PRESSED_SPACE_BAR = true;
                    // Any pending message 18 is dropped before rescheduling so the 4000 ms window
                    // always restarts from this press.
                    playerHandler.removeMessages(18);
                    playerHandler.sendEmptyMessageDelayed(18, 4000L);
                    mPlayPause.requestFocus();
                    showOverlay(8000);
                    if (player.isPlaying()) {
                        pausePlay();
                    } else {
                        resumePlay();
                    }
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Brightness moves in steps of 0.06 and is clamped to 0.01..1; the lower bound
                    // of 0.01 keeps the value above zero. The shown level is brightness times 15
                    // rounded, e.g. 0.5 shows 8.
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness -0.06f, 0.01f), 1f);

                    // Kept in a field so onPause can store the user's chosen level.
                    playerBrightness = lp.screenBrightness;

                    getWindow().setAttributes(lp);

                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15),
                            1000);
                }

                // The up and down keys are consumed here even without Shift, so plain presses
                // reach only onKeyUp, which handles volume.
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Same clamp as the down key, so repeated presses stop at full brightness 1.0,
                    // shown as 15.
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness +0.06f, 0.01f), 1f);

                    playerBrightness = lp.screenBrightness;

                    getWindow().setAttributes(lp);

                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15),
                            1000);
                }

                return true;
        }
        // Unhandled keys are passed to the superclass onKeyUp, not onKeyDown.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Dispatches button results from the player dialogs by dialog id; isViewDialog is cleared
     * first because the dialog has already closed.
     */
    @Override
    public void onDialog(int dialogId, int whichMsg, int whichButton) {
        isViewDialog = false;
        if(dialogId == 1) {
            if(whichButton != 1) {
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(null, null, null);
            }
        } else if(dialogId == 2) {
            if(whichButton == 1)finishActivity();
        } else if(dialogId == 3) {
            mPlayCompleteDialog = false;
            // Button -1 replays the current source from the start; 0 moves to the next item in the
            // list; any other button closes the player.
            if(whichButton == -1) {
                startLoadingAnimation();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            } else if(whichButton == 0) {
                // currentWbiIndex is advanced before the item is read, so the title shows the next
                // item's position, e.g. index 1 becomes "(2/n)".
                final Wbi wbi = (Wbi) wbiAdapter.getItem(++currentWbiIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");

                    }
                });
                // The current playback is stopped before message 16 is sent.
                player.stop();
                playerHandler.sendEmptyMessage(16);
            } else {
                finishActivity();
            }
        } else if(dialogId == 5) {
            // Button -1 starts from the beginning, 1 resumes from the saved time in
            // data.playCurTime, and any other button closes the player.
            if(whichButton == -1) {
                preparePlayBack(mCurrentSourceURL, "0");
            } else if(whichButton == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                // sentLastLms is set before finishing on these paths.
                sentLastLms = true;
                finishActivity();
            }
        } else if(dialogId == 7) {
            mNetworkChangeAlert = false;
            if(whichButton == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if(dialogId == 8) {
            // Button 1 runs updateStore and keeps the activity open; any other button closes it.
            if(whichButton == 1) {
                updateStore();
                return;
            }
            sentLastLms = true;
            finishActivity();
        } else if(dialogId == 9) {
            finishActivity();
        } else if(dialogId == 10) {
            finishActivity();
        } else if(dialogId == 11) {
            finishActivity();
        } else if(dialogId == 12) {
            finishActivity();
        } else if(dialogId == 26) {
            finishActivity();
        } else if(dialogId == 21) {
            finishActivity();
        } else if(dialogId == 43) {
            finishActivity();
        } else {
            // For any other dialog id, only button 1 closes the activity.
            if(whichButton == 1) {
                sentLastLms = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String response) {
        // Blank responses are ignored entirely.
        if(StringUtil.isNotBlank(response)) {
            JSONObject jo;
            // A response that is not valid JSON is passed on as plain text instead of being
            // dropped.
            try{
                jo = new JSONObject(response);
            } catch(JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(response);
                return;
            }
            parseAuthResponse(jo);
        }
    }

    @Override
    public void onParseMessage(int code, String message) {
        dialogError(code, message);
    }

    @Override
    public void onMediaButtonTabbed(String intentAction, int repeatCount, final int keyCode, int keyAction) {
        // Media button events are ignored until a player exists.
        if(player!=null) {
            // Audio becoming noisy, such as headphones being unplugged, only pauses playback and
            // never resumes it.
            if(intentAction.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                if (player.isPlaying()) pausePlay();
            } else if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON) && keyAction == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (player.isPlaying()) pausePlay();
                        else resumePlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        fastRewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        fastForward();
                        break;
                }
            }
        }
    }
}
