package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that plays media with MediaPlayer
 * 
 * Full-screen video player screen. Overlay timing, repeat checks and subtitle updates are driven
 * by what-codes posted to playerHandler (1 hide overlay, 2 progress, 4 hide info, 10 repeat check,
 * 13 subtitles, 14 play alert), so a code removed in one place must match the code posted in
 * another.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    final float SCALE_MIN;
    final float SCALE_MAX;
    private static final int THRESHOLD = 80;
    /**
     * UNIT_RATE_TIME is in seconds and PERIOD_RATE_TIME in milliseconds, so both describe the same
     * 0.4 s step.
     */
    private static final float UNIT_RATE_TIME = 0.4f;
    private static final int PERIOD_RATE_TIME = 400;

    /**
     * Message "what" codes for playerHandler; each value must be unique across this class,
     * including PREPARED..BUFFERING_END declared further down.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int SURFACE_SIZE = 3;
    private static final int FADE_OUT_INFO = 4;
    private static final int REPEAT_MODE = 10;
    private static final int INIT_LIST = 11;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;
    private static final int CHANGE_VIDEO_QUALITY = 15;
    private static final int CHANGE_WBI_INDEX = 16;

    private static final int RESET_PRESSED_SPACE_BAR = 18;
    private static final int SYSTEM_UI = 40;

    /**
     * Controller auto-hide delay in milliseconds; OVERLAY_INFINITE is one hour (3,600,000 ms),
     * used as an effectively permanent display.
     */
    private static final int OVERLAY_TIMEOUT = 8000;
    private static final int OVERLAY_INFINITE = 3600000;

    /**
     * Aspect-ratio modes kept in mCurrentSize; the values 0–6 are consecutive, so cycling through
     * them can wrap from SURFACE_ORIGINAL back to SURFACE_BEST_FIT.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    // 0: best fit
    private int mCurrentSize = 0;

    /**
     * Static, so it is shared by every instance of this activity and outlives a single instance;
     * tempData is per instance.
     */
    private static ZonePlayerData data;
    private ZonePlayerData tempData;

    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    // 자막 및 화질 관련 변수
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /**
     * Static flag, shared across instances and reset through the RESET_PRESSED_SPACE_BAR message.
     * Set elsewhere when the space bar is handled and cleared by message 18.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    boolean mShowing;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;
    private PopupWindow pwWbi;

    private double resizeWidth;
    private double resizeHeight;
    private float resizeScale;

    /**
     * Check the multi touch state
     */
    private boolean isMultiTouch;
    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;

    private HDMIPluggedReceiver hdmiReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private NetworkStateReceiver netStateReceiver;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private AudioManager mAudioManager;

    private boolean sentLastLms;
    private boolean mNetworkChangeAlert;
    private boolean mNetworkAllowed;

    int videoQualityIndex;
    TextView tvVideoQuality;
    View videoQualityBottom;
    View layoutVideoQuality;

    private String infoURL;
    private FrameLayout surfaceFrame;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    int mUiVisibility;
    PowerManager.WakeLock wakeLock;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private ComponentName mMediaButtonReceiverComponent;
    private boolean mPaused;
    Timer timerAuth;
    Timer timerDetectCapture;
    Timer timerTimes;
    Timer timerLMS;
    Timer timerDRM;
    /**
     * Rate Timer
     * 
     */
    private Timer mTimerRateTime;
    private int mAudioMax;

    private int mSkipTime;

    private boolean mChangeBrightness;
    private boolean mChangeVolume;
    private boolean mChangePosition;

    private Toast mToast;
    private boolean mDisplayRemainingTime;

    // Player Time
    private int mCurrentPosition;
    private long mPlaySeekPosition;
    private boolean mPlaySeek;

    private DisplayMetrics mScreen;
    private int mScreenWidth;      // PLAYER SCREEN INFO
    private int mScreenHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mBuffering;
    int currentWbiIndex;

    private TextView mDecoder;
    private ImageView mRatio;

    private PlayerDialog dialog;
    View layoutSubtitles;
    private ListView listViewWbi;
    private View mBackgroundLayout;
    private BookmarkAdapter mBookmarkAdapter;
    private View mBookmarkAdd;
    private View mBookmarkList;
    /* bookmark */
    private BookmarkSimpleList mBookmarkSimpleList;
    private ListView mListViewBookmark;

    protected Dialog mBrightnessDialog;
    protected ImageView mDialogBrightnessImageView;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected TextView mDialogBrightnessTextView;
    protected TextView mDialogCurrentTime;
    protected ImageView mDialogIcon;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogVolumeImageView;
    protected ProgressBar mDialogVolumeProgressBar;
    protected TextView mDialogVolumeTextView;
    protected Dialog mProgressDialog;
    protected Dialog mVolumeDialog;

    private boolean mDragging;
    private StrokeTextView mDuration;
    private boolean mExistSubtitles;   // IF true, ENABLE SUBTITLES
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;
    private View mFastForward;
    private View mFastRewind;
    private ImageView mFinish;
    private boolean mFinished;
    private float mGestureDownBrightness;
    private int mGestureDownVolume;
    private TextView mInfo;
    private ProgressBar mLoading;
    private ImageView mLock;
    private long mMaxTime;
    private boolean mUseMaxTime;
    private View mMore;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private View mOverlayProgress;
    /** 상태 .......................................................................... */
    // 단말 재생 관련 플래그.
    private boolean mPlayCompleteDialog;
    private ImageView mPlayPause;
    private boolean mPrepared;
    private ImageView mRepeat;
    private long mRepeatEnd;
    /** 설정 ......................................................................... */
    // 시청 설정
    private boolean mRepeatMode;
    private long mRepeatStart;
    private View mRotation;
    private RangeSeekBar<Integer> mSeekBar;
    /** LMS */
    private long mStudyTime; //LMS 측정을 위해 증가한다.
    private long previousStudyTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTime;
    private StrokeTextView mTitle;
    //Touch Event If Screen Scale
    private float mTouchX;
    private float mTouchY;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    private float mVol;
    private View mZoom;
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;
    private float newDist;
    private float oldDist;
    float playerBrightness;
    private int restoreVolume;
    View skipNext;
    View skipPrev;
    TextView tvSubtitlesTitle;
    View viewSubtitlesAbove;
    private WbiAdapter wbiAdapter;
    private View wbiList;

    private final Handler playerHandler = new MediaPlayerHandler(this);

    /**
     * Handles every gesture on the player layout: tap toggles the overlay, two fingers zoom, a
     * zoomed view pans, and on an unzoomed view a horizontal drag seeks, a vertical drag on the
     * left half sets brightness and on the right half sets volume.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (v.getId() == R.id.layout_player)
            {
                // While locked, only a finger lift is acted on, and it just toggles the overlay;
                // every other gesture is swallowed so nothing can seek, zoom or change volume.
                if (mLocked)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if (!mShowing)
                        {
                            showOverlay(OVERLAY_TIMEOUT);
                        } else
                        {
                            hideOverlay();
                        }
                    }
                    return true;
                }

                // The multi-touch flag is set as soon as a second pointer appears and stays set
                // until ACTION_UP, so the rest of the gesture keeps zooming even after one finger
                // lifts.
                if (event.getPointerCount() == 2)
                {
                    isMultiTouch = true;
                }

                float mCurrentTouchX = event.getX();
                float mCurrentTouchY = event.getY();

                // The drag distance is measured from the point stored at ACTION_DOWN, not from the
                // previous move event, so each step of volume, brightness or seek is relative to
                // where the gesture began.
                float mTransitionX = mCurrentTouchX - mTouchX;
                float mTransitionY = mCurrentTouchY - mTouchY;
                float mAbsTransitionX = Math.abs(mTransitionX);
                float mAbsTransitionY = Math.abs(mTransitionY);
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:

                        dismissBrightnessDialog();
                        dismissVolumeDialog();
                        dismissProgressDialog();

                        mTouchX = mCurrentTouchX;
                        mTouchY = mCurrentTouchY;
                        mChangePosition = false;
                        mChangeVolume = false;
                        mChangeBrightness = false;
                        // When zoomed, the stored start point is shifted by the surface offset,
                        // which makes it relative to the moved surface for panning.
                        if (isViewScale) {
                            mTouchX -= surfaceView.getX();
                            mTouchY -= surfaceView.getY();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isMultiTouch)
                        {
                            showZoomMode();
                            doResizeScale(event);
                        } else
                        {
                            if (isViewScale)
                            {
                                doPanTouch(event);
                            } else
                            {
                                // The gesture kind is decided once, on the first move past 80 px,
                                // and then kept for the rest of the drag; a mixed drag never
                                // switches from seeking to volume midway.
                                if (!mChangePosition && !mChangeVolume && !mChangeBrightness)
                                {
                                    if (mAbsTransitionX > THRESHOLD || mAbsTransitionY > THRESHOLD)
                                    {
                                        // Horizontal wins whenever X has moved at least 80 px,
                                        // even if Y moved more.
                                        if (mAbsTransitionX >= THRESHOLD)
                                        {
                                            // Drags that start within 40 px of the top or bottom
                                            // edge are ignored, so they do not clash with system
                                            // bars.
                                            if (mTouchY > 40 && mTouchY < mScreenHeight - 40)
                                            {
                                                mChangePosition = true;
                                            }
                                        } else
                                        {
                                            if (mTouchX < mScreenWidth * 0.5f)
                                            {
                                                if (mTouchY > 40 && mTouchY < mScreenHeight - 40)
                                                {
                                                    mChangeBrightness = true;
                                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                    // A negative window brightness means the window
                                                    // follows the system setting, so the start value is
                                                    // read from the system on its 0-255 scale; otherwise
                                                    // the window's 0-1 value is scaled to 0-255 to
                                                    // match. If the setting cannot be read, the previous
                                                    // start value is kept.
                                                    if (lp.screenBrightness < 0)
                                                    {
                                                        try
                                                        {
                                                            mGestureDownBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                        } catch (Settings.SettingNotFoundException e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                    } else
                                                    {
                                                        mGestureDownBrightness = lp.screenBrightness * 255;
                                                    }
                                                }
                                            } else
                                            {
                                                if (mTouchY > 40 && mTouchY < mScreenHeight - 40)
                                                {
                                                    mChangeVolume = true;
                                                    mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (mChangePosition)
                                {
                                    doSeekTouch(mTransitionX, false);
                                } else if (mChangeVolume)
                                {
                                    float mDistanceY = -mTransitionY;
                                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // Volume moves 1.5 full ranges over one screen height. For
                                    // example, with a maximum of 15, a height of 1000 px and a 200
                                    // px upward drag, deltaV = 15 * 200 * 1.5 / 1000 = 4.5,
                                    // truncated to 4. Screen Y grows downward, so the distance is
                                    // negated to make an upward drag louder.
                                    int deltaV = (int) (maxVolume * mDistanceY * 1.5 / mScreenHeight);
                                    int newVol = mGestureDownVolume + deltaV;
                                    if (newVol > maxVolume)
                                    {
                                        newVol = maxVolume;
                                    } else if (newVol < 0)
                                    {
                                        newVol = 0;
                                    }
                                    // The dialog percentage is computed in floating point so it
                                    // moves smoothly between volume steps. With a start volume of
                                    // 6 of 15, it is 40 + 30 = 70 for the drag above, clamped to
                                    // 0-100.
                                    int moveVolume = (int) ((mGestureDownVolume * 100 / maxVolume) + ((mDistanceY * 1.5 * 100) / mScreenHeight));
                                    if (moveVolume > 100)
                                    {
                                        moveVolume = 100;
                                    } else if (moveVolume < 0)
                                    {
                                        moveVolume = 0;
                                    }
                                    showVolumeDialog(moveVolume, 100);
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                                } else if (mChangeBrightness)
                                {
                                    float mDistanceY = -mTransitionY;
                                    // Brightness uses the same 1.5 screen-height scale on 0-255. A
                                    // start value of 128 with a 200 px upward drag on a 1000 px
                                    // screen gives deltaV = 76, so the window brightness becomes
                                    // 204 / 255 = 0.8.
                                    int deltaV = (int) (255 * mDistanceY * 1.5 / mScreenHeight);
                                    WindowManager.LayoutParams params = getWindow().getAttributes();
                                    if ((mGestureDownBrightness + deltaV) / 255 >= 1)
                                    {
                                        params.screenBrightness = 1;
                                        playerBrightness = 1;
                                    } else if ((mGestureDownBrightness + deltaV) / 255 <= 0)
                                    {
                                        // The floor is 0.01 rather than 0, so a full downward drag
                                        // never makes the screen completely dark.
                                        params.screenBrightness = 0.01f;
                                        playerBrightness = 0.01f;
                                    } else
                                    {
                                        params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
                                        playerBrightness = params.screenBrightness;
                                    }
                                    int moveBright = (int) (((mGestureDownBrightness * 100) / 255) + ((mDistanceY * 1.5 * 100) / mScreenHeight));
                                    if (moveBright > 100)
                                    {
                                        moveBright = 100;
                                    } else if (moveBright < 0)
                                    {
                                        moveBright = 0;
                                    }
                                    showBrightnessDialog(moveBright, 100);
                                    // The edited copy of the window attributes only takes effect
                                    // once it is set back on the window.
                                    getWindow().setAttributes(params);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isMultiTouch)
                        {
                            isMultiTouch = false;
                        } else
                        {
                            // A lift is treated as a tap only when no gesture kind was chosen, so
                            // a finished drag does not also toggle the overlay.
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness)
                            {
                                if (!mShowing)
                                {
                                    showOverlay(OVERLAY_TIMEOUT);
                                } else
                                {
                                    hideOverlay();
                                }
                            }
                            // Seeking moves show a preview only; the actual seek is made once, on
                            // finger lift, with the final distance.
                            if (mChangePosition && !isViewScale)
                            {
                                doSeekTouch(mTransitionX, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };

    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener()
    {

        @Override
        public void onDialog(int which, int decoderOption)
        {
            ConfigurationManager.setDecoderMode(getApplicationContext(), decoderOption);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener()
    {

        @Override
        public void onDialog(int which, int select) {
            // The new quality index must be set before the restart message, because the title and
            // the source for the restart are taken from the list at that index.
            videoQualityIndex = select;
            tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
            // The position is saved in seconds before stopping, since stop discards it and the
            // restart resumes from this saved value.
            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
            player.stop();
            playerHandler.sendEmptyMessage(CHANGE_VIDEO_QUALITY);
        }
    };

    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int which, String value) {

            int seconds;
            try {
                seconds = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // Accepted skip intervals are 5 to 60 seconds inclusive; anything else, or non-numeric
            // text, leaves the current setting unchanged.
            if (seconds < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            } else if (seconds > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), seconds);
            mSkipTime = seconds;
            if (mTvSkipTime != null) {

                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int rotationOption) {
            ConfigurationManager.setRotation(getApplicationContext(), rotationOption);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[rotationOption]);
            setRotation(rotationOption);
        }
    };

    private String mCurrentSourceURL;

    /* managing for player */
    private MediaPlayer player;
    private ContentsDatabase2 mDB;

    private boolean isViewScale;
    boolean isViewDialog;
    private boolean isViewClosedCaption;
    private boolean mReturnToPopup;
    /* about play */
    private boolean mPlaying = false;
    //Player Mode
    private boolean mLocked;
    private boolean needHoldProcess;
    private boolean firstLmsSend;

    /*************
     * Broadcast receiver
     *************/
    /**
     * Pauses on the noisy broadcast and restarts on headset plug-in, working directly on the
     * MediaPlayer field, which may be null before playback is set up.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        /**
         * 헤드셋 연결 상태를 감지하는 BroadcastReceiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored up front, so the action lookup below never dereferences
            // null.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Defaults to 0, which the plug branch treats as unplugged, so an intent missing the
            // extra never starts playback.
            int state = intent.getIntExtra("state", 0);

            // ACTION_AUDIO_BECOMING_NOISY carries no "state" extra, so the value read above is
            // only meaningful for the headset-plug branch; this branch pauses whenever audio is
            // about to switch to the speaker, regardless of state.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                // A nonzero "state" means a headset was plugged in, so playback resumes only if a
                // player exists and is not already running; an unplug (state 0) arrives here with
                // no effect, because the noisy broadcast above handles the pause.
                if (state != 0 && player != null) {
                    if (!player.isPlaying()) {
                        player.start();
                    }
                }
            }
        }
    }

    /**
     * These message codes sit between SURFACE_SIZE (3) and REPEAT_MODE (10), so the 1–18 and 40
     * codes stay distinct when they share the same Handler.
     */
    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_START = 8;
    private static final int BUFFERING_END = 9;

    /**
     * Creates the player once the surface exists and attaches it to the surface.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // The player is created only once and kept across surface recreation, but the new holder
        // is attached every time, since a destroyed surface cannot be drawn to.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * listener to resize the screen (vertical to horizontal, horizontal to vertical)
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            playerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;

            // A pending seek gets a longer delay (1000 ms) before its message than a plain start
            // (500 ms).
            if (mPlaySeek)
                playerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            else {
                playerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Error code -38 is ignored and reported as handled, so it does not trigger the error
            // message; every other error does.
            if (what != -38)
                playerHandler.sendEmptyMessage(PREPARED_ERROR);
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            // The end-of-play alert is shown only when enabled and when the media reports a
            // positive duration.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                playerHandler.sendEmptyMessageDelayed(END_REACHED, 1000);
            }
        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object minValue) {
            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();
            int time = (Integer) minValue;
            // With a maximum-time limit, a seek past it is clamped to the limit and the user is
            // told; the seek bar value and mMaxTime are both in milliseconds here.
            if (mUseMaxTime) {
                if (time > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(time);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(time));
                }
            } else {
                seekTo(time);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(time));
            }
            playerHandler.sendEmptyMessage(BUFFERING_START);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            // One hour keeps the overlay up for the whole drag; the normal 8 second timeout is
            // restored on release.
            showOverlay(OVERLAY_INFINITE);
        }
    };

    /**
     * the slider change listener event
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();
            int sliderProgress = seekBar.getProgress(); // 슬라이더의 Position값

            if (mUseMaxTime) {
                if (sliderProgress > mMaxTime) { // 제한할 수 있는 최대 재생 시간을 초과했을 때
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(sliderProgress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(sliderProgress));
                }
            } else {
                seekTo(sliderProgress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(sliderProgress));
            }
            playerHandler.sendEmptyMessage(BUFFERING_START);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the time preview, so programmatic progress updates do not flash
            // it.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    private final View.OnClickListener wbiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOverlay(OVERLAY_INFINITE);
            toggleShowWbiPopup();
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_INFINITE);
            toggleShowMoreMenu();
        }
    };

    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            addBookmark();
        }
    };

    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final WbiSelectListener wbiSelectListener = new WbiSelectListener() {
        @Override
        public void onSelected(int position, Wbi wbi) {
            // The timer for the item being left is stopped under its old index before the index
            // changes.
            stopAllTimerScheduler("end", currentWbiIndex);
            currentWbiIndex = position;
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWbiIndex > 0){
                        skipPrev.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipNext.setVisibility(View.GONE);
                    }
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex+1) + "/" + data.arrayListWbi.size() + ")");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    toggleShowWbiPopup();
                }
            });
            // mPaused is set before stop so the stopped state is not mistaken for an end of
            // playback while the new item loads.
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(CHANGE_WBI_INDEX);
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData bookmarkData) {
            int seekTime = position;
            try {
                // Bookmark start times are stored in seconds and converted to milliseconds for
                // seekTo.
                seekTime = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(seekTime);
        }
    };

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int position, BookmarkData bookmarkData, int totalSize) {
            deleteBookmark(totalSize, bookmarkData);

            // The bookmark popup is closed once the last bookmark is removed, since there is
            // nothing left to list.
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData indexData) {
            int seekTime = position;
            try {
                seekTime = Integer.parseInt(indexData.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(seekTime);
        }
    };

    private final View.OnClickListener skipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopAllTimerScheduler("end", currentWbiIndex);
            // The index is moved before the item is fetched. The previous and next buttons are
            // hidden at the first and last item, which keeps the index inside the list.
            Wbi selected = (Wbi) wbiAdapter.getItem(--currentWbiIndex);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWbiIndex > 0){
                        skipPrev.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipNext.setVisibility(View.GONE);
                    }
                    mTitle.setText(selected.title + "(" + (currentWbiIndex+1) + "/" + data.arrayListWbi.size() + ")");
                }
            });
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(CHANGE_WBI_INDEX);
        }
    };

    private final View.OnClickListener skipNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopAllTimerScheduler("end", currentWbiIndex);
            Wbi selected = (Wbi) wbiAdapter.getItem(++currentWbiIndex);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWbiIndex > 0){
                        skipPrev.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    }
                    else {
                        skipNext.setVisibility(View.GONE);
                    }
                    mTitle.setText(selected.title + "(" + (currentWbiIndex+1) + "/" + data.arrayListWbi.size() + ")");
                }
            });
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(CHANGE_WBI_INDEX);
        }
    };

    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastRewind();
        }
    };

    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForward();
        }
    };

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }
            showOverlay(OVERLAY_TIMEOUT);
        }
    };

    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSubtitlesView != null) {
                isViewClosedCaption = !isViewClosedCaption;
                if (isViewClosedCaption) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                }
                else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
            }
        }
    };

    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int position, String lang) {
            data.subtitlesIndex = position;
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            } else {
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                }
            });
        }
    };

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
            // needHoldProcess is set before finishing so the finish path can tell that playback
            // moves to the popup player rather than ending.
            needHoldProcess = true;
            finishActivity();
            // data is static, so it can still hold the current item after the activity finishes;
            // it is created here only if it is missing.
            if (null == data)
                data = new ZonePlayerData();
            data.arrayListMrl.get(0).url = mCurrentSourceURL;
            // The popup player takes times as strings of whole seconds, so millisecond values are
            // divided by 1000: 95500 ms becomes "95". The study time is passed unconverted.
            data.playCurTime = Integer.toString(mCurrentPosition/1000);
            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime/1000);
            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
            if (player != null) {
                data.videoWidth = player.getVideoWidth();
                data.videoHeight = player.getVideoHeight();
            }
            new PopupPlayerService().startService(getApplicationContext(), data);
        }
    };

    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            // Each press clears any zoom and then moves to the next of seven size modes, wrapping
            // from 6 back to 0.
            initSurfaceScale();
            // cycle through the seven surface size modes
            if (mCurrentSize < SURFACE_ORIGINAL) {
                mCurrentSize++;
            } else {
                mCurrentSize = SURFACE_BEST_FIT;
            }
            changeSurfaceSize();
            switch (mCurrentSize) {
                case SURFACE_BEST_FIT:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case SURFACE_FIT_HORIZONTAL:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case SURFACE_FIT_VERTICAL:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case SURFACE_FILL:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case SURFACE_16_9:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case SURFACE_4_3:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case SURFACE_ORIGINAL:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }
            showOverlay(OVERLAY_TIMEOUT);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The subtitle popup opens only when subtitles exist and the popup has been built.
            // Opening it from the menu also hides the overlay, while the direct button leaves the
            // overlay as it is.
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing()) {
                        mPwSubtitles.dismiss();
                    } else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                        hideOverlay();
                    }
                }
            }
        }
    };

    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing()) {
                        mPwSubtitles.dismiss();
                    } else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    }
                }
            }
        }
    };

    // Pauses playback and warns when an external display is connected
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        /**
         * HDMI 연결 상태를 감지하는 BroadcastReceiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same guard as in the headset receiver: a null intent is dropped before its action is
            // read.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Two action strings are accepted because the generic HDMI broadcast and the
            // vendor-specific one are separate intents; either one with a true "state" triggers
            // the same handling.
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") //
                    || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {

                // Only a connect event (state true) acts; a disconnect is ignored, so playback is
                // not resumed automatically when the display is removed.
                if (intent.getBooleanExtra("state", false)) {
                    if (player != null && player.isPlaying()) {
                        // Goes through pausePlay() rather than player.pause() directly, unlike the
                        // headset receiver, so any bookkeeping done there is applied too.
                        pausePlay();
                    }

                    // The alert is shown on every connect event even when nothing was playing or
                    // the player is null.
                    dialogMiracastDetect();
                }
            }
        }
    }

    /**
     * Zoom is bounded to 0.5x-2.0x. mUiVisibility starts at -1, which no real visibility flag
     * combination matches.
     */
    public MediaPlayerActivity()
    {
        SCALE_MIN = 0.5F;
        SCALE_MAX = 2.0F;
        mUiVisibility = -1;
    }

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

        mDB = ContentsDatabase2.getInstance(getApplicationContext());

        // The listener restores immersive mode whenever the status bar becomes visible again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Acts only when the flags change. Flags of 0 mean the system bars came back; if
                // the overlay is hidden and the activity isn't finishing, it is shown for 8000 ms.
                if (visibility != mUiVisibility) {
                    if (visibility == 0 && !mShowing && !isFinishing()) {
                        showOverlay(OVERLAY_TIMEOUT);
                    }
                    mUiVisibility = visibility;
                }
                // re-hide the system bars once the status bar shows again
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
        getWindow().setAttributes(lp);

        playerBrightness = lp.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
        // a queued message of this player would run on another lecture's static data
        playerHandler.removeCallbacksAndMessages(null);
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
        playerHandler.sendEmptyMessage(SURFACE_SIZE);
        // The more menu is dismissed because its position was computed for the old screen size.
        if(mPwMoreMenu!=null&&mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();
        // Screen size is read again after the configuration change so later layout uses the new
        // dimensions.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(OVERLAY_TIMEOUT);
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
                showOverlay(OVERLAY_TIMEOUT);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                // Escape opens the finish dialog even while the screen is locked, unlike Back.
                dialogFinishDialog();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isCtrlPressed() || event.isShiftPressed()) {

                } else {
                    mBackgroundLayout.requestFocus();
                    showOverlay(OVERLAY_TIMEOUT);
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
                    showOverlay(OVERLAY_TIMEOUT);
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
                showOverlay(OVERLAY_TIMEOUT);
                fastForward();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mFastRewind.requestFocus();
                showOverlay(OVERLAY_TIMEOUT);
                fastRewind();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // pause or play Video
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
                    PRESSED_SPACE_BAR = true;
                    // Any pending message 18 is dropped before rescheduling so the 4000 ms window
                    // always restarts from this press.
                    playerHandler.removeMessages(RESET_PRESSED_SPACE_BAR);
                    playerHandler.sendEmptyMessageDelayed(RESET_PRESSED_SPACE_BAR, 4000L);
                    mPlayPause.requestFocus();
                    showOverlay(OVERLAY_TIMEOUT);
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
                    // A negative value means the window follows the system setting (0-255): steps
                    // start from that level, as the brightness drag does.
                    if (lp.screenBrightness < 0) lp.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255f;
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
                    if (lp.screenBrightness < 0) lp.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255f;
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
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches button results from the player dialogs by dialog id; isViewDialog is cleared
     * first because the dialog has already closed.
     */
    @Override
    public void onDialog(int dialogId, int whichMsg, int whichButton) {
        isViewDialog = false;
        if(dialogId == DIALOG_NETWORK_WARNING) {
            if(whichButton != 1) {
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(null, null, null);
            }
        } else if(dialogId == DIALOG_FINISH_YES_NO) {
            if(whichButton == 1)finishActivity();
        } else if(dialogId == DIALOG_END_REACHED) {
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
                playerHandler.sendEmptyMessage(CHANGE_WBI_INDEX);
            } else {
                finishActivity();
            }
        } else if(dialogId == DIALOG_CONTINUE_YES_NO) {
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
        } else if(dialogId == DIALOG_NETWORK_CHANGE) {
            mNetworkChangeAlert = false;
            if(whichButton == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if(dialogId == DIALOG_UPDATE_YES_NO) {
            // Button 1 runs updateStore and keeps the activity open; any other button closes it.
            if(whichButton == 1) {
                updateStore();
                return;
            }
            sentLastLms = true;
            finishActivity();
        } else if(dialogId == DIALOG_MEDIA_ERROR) {
            finishActivity();
        } else if(dialogId == DIALOG_DATA_INFO_ERROR) {
            finishActivity();
        } else if(dialogId == DIALOG_NETWORK_FAIL) {
            finishActivity();
        } else if(dialogId == DIALOG_MIRACAST_DETECT) {
            finishActivity();
        } else if(dialogId == DIALOG_DETECT_CAPTURE) {
            finishActivity();
        } else if(dialogId == DIALOG_DRM_ERROR) {
            finishActivity();
        } else if(dialogId == DIALOG_USE_TIME_LIMIT) {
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

    private void initView() {
        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        // Capture is blocked only when the stored setting disallows it; a secure SurfaceView shows
        // up blank in screenshots and screen recordings. Leaving it unset keeps the platform
        // default, which allows capture.
        if (!ConfigurationManager.getAllowCapture(getApplicationContext())) {
            surfaceView.setSecure(true);
        }

        View fullScreenView = findViewById(R.id.layout_player);
        // The same touch handler is attached to the root layout and to each overlay below.
        // Gestures then still reach it when a touch lands on a controller or header.
        fullScreenView.setOnTouchListener(mOnTouch);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = (ProgressBar) findViewById(R.id.player_loading);
        mInfo = (TextView) findViewById(R.id.player_info);
        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);
        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);

        // Head-up display
        final View headerTop = findViewById(R.id.player_header);
        headerTop.setOnTouchListener(mOnTouch);
        final View progressHeader = findViewById(R.id.player_progress);
        progressHeader.setOnTouchListener(mOnTouch);

        mFinish = (ImageView) findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);

        mTitle = (StrokeTextView) findViewById(R.id.player_title);

        mLock = (ImageView) findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);

        mRatio = (ImageView) findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);

        mMore = findViewById(R.id.player_more);

        mDecoder = (TextView) findViewById(R.id.decoder_tv);
       // The stored decoder mode is used directly as an index into the decoder_option array. It
       // must stay within that array's bounds, or this line throws while the view is being built.
       mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager
                .getDecoderMode(getApplicationContext())]);

        mZoom = findViewById(R.id.player_zoom);

        mZoomReset = (ImageView) findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);

        mZoomText = (StrokeTextView) findViewById(R.id.player_zoom_text);

        wbiList = findViewById(R.id.player_wbi_list);
        wbiList.setOnClickListener(wbiListListener);

        mBookmarkAdd = findViewById(R.id.player_bookmark);
        mBookmarkAdd.setOnClickListener(mBookmarkAddListener);

        mBookmarkList = findViewById(R.id.player_bookmark_list);
        mBookmarkList.setOnClickListener(mBookmarkListListener);

        skipPrev = findViewById(R.id.player_prev_skip);
        skipPrev.setOnClickListener(skipPrevListener);

        skipNext = findViewById(R.id.player_next_skip);
        skipNext.setOnClickListener(skipNextListener);

        mFastRewind = findViewById(R.id.player_fast_rewind);
        mFastRewind.setOnClickListener(mFastRewindListener);

        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);

        mFastForward = findViewById(R.id.player_fast_forward);
        mFastForward.setOnClickListener(mFastForwardListener);

        mTime = (StrokeTextView) findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);

        mSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);
        mDuration = (StrokeTextView) findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);

        mRotation = findViewById(R.id.player_rotation);

        mRepeat = (ImageView) findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);

        // The width comes from a dimension resource, while the height wraps the menu content.
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View moreView = inflater.inflate(R.layout.layout_more_menu, null);
        View layoutDecoder = moreView.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = (TextView) moreView.findViewById(R.id.tv_decoder_option);
        // This uses the same lookup as the on-screen decoder label, so the same index range
        // applies. If only one of the two lookups changes, the two labels can disagree.
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager
                .getDecoderMode(getApplicationContext())]);


        // Each more-menu entry opens its dialog and then hides the overlay, so the controls do not
        // sit over the dialog.
        layoutDecoder.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });

        layoutVideoQuality = moreView.findViewById(R.id.layout_video_quality);
        videoQualityBottom = moreView.findViewById(R.id.view_video_quality_bottom);
        tvVideoQuality = (TextView) moreView.findViewById(R.id.tv_video_quality);
        layoutVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogVideoQualitySetting();
                hideOverlay();
            }
        });

        View layoutSkipTime = moreView.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) moreView.findViewById(R.id.tv_skip_setting);
        // The label is the stored skip time followed by the localized seconds unit. For example, a
        // stored 10 shows as 10 plus that suffix.
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkipTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        View popupPlayer = moreView.findViewById(R.id.layout_popup_player);
        popupPlayer.setOnClickListener(mPopupPlayerStartListener);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        viewSubtitlesAbove = moreView.findViewById(R.id.view_subtitles_above);
        layoutSubtitles = moreView.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);
        tvSubtitlesTitle = (TextView) moreView.findViewById(R.id.tv_subtitles_title);

        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View subtitlesMenuView = inflater.inflate(R.layout.popup_subtitles, null);
        View close = subtitlesMenuView.findViewById(R.id.iv_close);
        close.setOnClickListener(mSubtitlesListener);
        Switch swOnOff = (Switch) subtitlesMenuView.findViewById(R.id.sw_subtitles_on_off);
        swOnOff.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        // Toggling the switch changes subtitle visibility immediately and also persists the
        // choice, so the setting carries over to later sessions.
        swOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }

                // The preference is saved on every toggle, not when the popup closes.
                ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);

            }
        });
        // The language list shares the adapter created above. Selections are reported through
        // mLangSelectedListener.
        ListView listLang = (ListView) subtitlesMenuView.findViewById(R.id.list_subtitles_lang);
        listLang.setAdapter(mSubtitlesAdapter);
        mPwSubtitles.setContentView(subtitlesMenuView);

        mPwMoreMenu.setContentView(moreView);
        mMore.setOnClickListener(mMoreMenuListener);

        // Wbi Popup
        wbiAdapter = new WbiAdapter(this);
        wbiAdapter.setOnSelectListener(wbiSelectListener);
        // Unlike the more menu, this popup has a fixed height, so long lists scroll inside it.
        pwWbi = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height_2));
        LayoutInflater inflaterWbi = LayoutInflater.from(getApplicationContext());
        View vWbi = inflaterWbi.inflate(R.layout.popup_wbi, null);
        View ivBack = vWbi.findViewById(R.id.iv_close);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowWbiPopup();
            }
        });
        // The list is bound to the adapter before the popup content is set, so entries are ready
        // when the popup opens.
        this.listViewWbi = (ListView) vWbi.findViewById(R.id.list_wbi);
        this.listViewWbi.setAdapter(wbiAdapter);
        pwWbi.setContentView(vWbi);

        // Bookmark Popup
        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new  BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
        // The bookmark popup also has a fixed size. Its list scrolls when there are more entries
        // than fit.
        mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height));
        LayoutInflater inflaterBookmark = LayoutInflater.from(getApplicationContext());
        View vBookmark = inflaterBookmark.inflate(R.layout.popup_bookmark, null);
        View ivClose = vBookmark.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowBookmarkPopup();
            }
        });
        // The bookmark list uses the adapter built from mBookmarkSimpleList. Selecting and
        // deleting entries are handled by the two listeners set above.
        this.mListViewBookmark = (ListView) vBookmark.findViewById(R.id.list_bookmark);
        this.mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(vBookmark);


        // The title is anchored to the right of the finish button so the two never overlap.
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
        titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
        mTitle.setLayoutParams(titleParams);

        // The skip time is read once here. Code that changes the setting afterwards must also
        // update this field, or skips keep the old step.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    /**
     * This resets pinch zoom to a scale of 1 with no pan offset. The pinch distances are cleared
     * so the next gesture starts its measurement from scratch.
     */
    private void initSurfaceScale() {
        resizeScale = 1f;
        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);
        oldDist = 0f;
        newDist = 0f;
        resizeWidth = 0;
        resizeHeight = 0;
        hideZoomMode();
        isViewScale = false;
    }

    /**
     * This clears all playback, repeat and study-time state and persists a pause progress of 0.
     * Any saved resume point is therefore lost when this runs.
     */
    private void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        mRepeatMode = false;
        mBuffering = false;
        mReturnToPopup = false;
        mRepeatStart = 0;
        mRepeatEnd = 0;
        previousStudyTime = 0;
        mStudyTime = 0;
        mMaxTime = 0;
        ConfigurationManager.setPauseProgress(getApplicationContext(), mStudyTime);
    }

    /**
     * mFinished is set before stopping so that player callbacks fired during shutdown can see the
     * activity is ending. stop() is called only while the player is actually playing. finish()
     * runs whether or not a player exists.
     */
    private void finishActivity() {
        mFinished = true;
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        finish();
    }

    /**
     * Teardown order matters here. State is reset first, which also writes a zero pause progress.
     * Then receivers, hardware settings, audio focus and media-button handling are released. The
     * player is released last and set to null, so a later loadInitializer builds a fresh one.
     */
    private void completeDestroy() {
        initVariables();

        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();
        changeAudioFocus(false);
        // The media-button receiver is unregistered before the headset listener is cleared. After
        // this, headset buttons no longer reach this activity.
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        MediaButtonIntentReceiver.setHeadsetEventListener(null);
        if (mAudioManager != null) {
            mAudioManager = null;
        }
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        // The subtitle cache is deleted only for streamed playback that actually had subtitles.
        // Downloaded playback keeps its subtitle file.
        if (mSubtitlesFileMgr != null && mExistSubtitles && !isDownloadPlay()) {
            mSubtitlesFileMgr.deleteCacheFile();
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (!needHoldProcess || !isDownloadPlay()) {
            isDownloadPlay();
        }

        needHoldProcess = false;
    }

    /**
     * This prepares playback and then starts loading in the background, but only when the network
     * is permitted.
     */
    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);

        // The player is created once and reused. Its listeners are attached only at creation, so a
        // player built anywhere else would get no callbacks.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        // A fresh start checks the network and registers the network, HDMI and media-router
        // watchers. Resuming from pause skips both steps and always allows loading, because those
        // watchers are still registered.
        if (!mPaused) {
            // Playback is allowed on Wi-Fi, when mobile data is permitted in settings, or when
            // playing a downloaded file that needs no network.
            mNetworkAllowed = Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay();
            startNetworkStateReceiver();
            startHDMIReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {

            // The thread-pool executor runs this task in parallel instead of queueing it behind
            // other AsyncTasks on the default serial executor.
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // When the network is not permitted, no loading starts. The warning dialog takes over
            // from here.
            dialogNetworkWarning();
        }
        // The flag is cleared after use, so the next call always recomputes it instead of reusing
        // a stale permission.
        mNetworkAllowed = false;
        // This is reset on every load, so the final LMS report can be sent again for the new
        // session.
        sentLastLms = false;
    }

    /**
     * This returns false when the intent has no data URI. Otherwise it is true only when the URI
     * host equals the download-play host string resource.
     */
    private boolean isDownloadPlay() {
        return getIntent().getData() != null
                && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
    }

    /**
     * The parser receives this activity as its listener, and the result is cast to ZonePlayerData.
     */
    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser dataParser = new IntentDataParser(getApplicationContext(), intent, this);

        // infoURL is set only when the intent carries a data URI. Without one, the previous value
        // stays in place. It is null if the parameter is absent.
        if (intent.getData() != null) {
            infoURL = intent.getData().getQueryParameter("info-url");
        }


        return (ZonePlayerData) dataParser.parseIntentData();
    }

    private void initWbiData(final ZonePlayerData data) {
        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            currentWbiIndex = 0;
            // A resumed session restores the saved index. Otherwise the start index comes from the
            // intent data and falls back to 0 when it can't be parsed. Either resets to 0 when it is
            // out of range.
            if (mPaused) {
                currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
            } else {
                if (StringUtil.isNotBlank(data.wbiStartIndex)) {
                    try {
                        currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (currentWbiIndex < 0 || currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
            final Wbi wbi = data.arrayListWbi.get(currentWbiIndex);
            // View updates are posted to the UI thread because this method may run elsewhere. wbi
            // and currentWbiIndex are read when the Runnable runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutVideoQuality != null) {
                        layoutVideoQuality.setVisibility(View.GONE);
                    }
                    if (videoQualityBottom != null) {
                        videoQualityBottom.setVisibility(View.GONE);
                    }
                    if (skipPrev != null) {
                        if (currentWbiIndex > 0) {
                            skipPrev.setVisibility(View.VISIBLE);
                        } else {
                            skipPrev.setVisibility(View.GONE);
                        }
                    }
                    if (skipNext != null) {
                        if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                            skipNext.setVisibility(View.VISIBLE);
                        } else {
                            skipNext.setVisibility(View.GONE);
                        }
                    }
                    if (StringUtil.isNotBlank(wbi.title)) {
                        // The title shows a 1-based position, for example "Title(2/5)" for index 1
                        // of 5 entries.
                        mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    }
                }
            });

            // The source URL is set immediately, not on the UI thread, so it is ready before
            // playback prepares.
            mCurrentSourceURL = parseEncodedURL(wbi.url);
        }
    }

    private void showOverlay() {
        if (mPaused) {
            return;
        }
        showOverlay(OVERLAY_TIMEOUT);
    }

    final void showOverlay(int timeout) {
        // data is null until the lecture is parsed, and stays null when the link fails
        if (mPaused || data == null) {
            return;
        }

        // Message 2 is sent on every call, even when the overlay is already visible.
        playerHandler.sendEmptyMessage(SHOW_PROGRESS);

        if (!mShowing) {
            mShowing = true;

            // When locked, only the background and lock button appear, so the controls can't be
            // touched.
            if (!mLocked) {

                showHeaderWithoutLock(mFadeIn, View.VISIBLE);

                // The bookmark side panel is skipped entirely when bookmarkOff is "1". The hide
                // path checks the same flag so the panel stays consistent.
                if (!StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeIn);
                    mOverlayControllerLeft.setVisibility(View.VISIBLE);
                }

                // CONTROLER
                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);

                // PROGRESS
                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                // ZOOM MODE
                if (isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }

                // SUBTITLES
                if (mExistSubtitles) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    // While the overlay is shown, the subtitles are detached from the bottom edge.
                    // hideOverlay reattaches them.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(params);
                }
            }
            // BACKGROUND (TRANSPARENT)
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);

            // LOCK
            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }

        // A timeout of 0 keeps the overlay shown indefinitely. Otherwise any pending hide is
        // cancelled so the countdown restarts from this call.
        Message message = playerHandler.obtainMessage(FADE_OUT);

        // REMOVE OVERLAY
        if (timeout != 0) {
            // REMOVE PREVIOUS
            playerHandler.removeMessages(FADE_OUT);

            // TIMEOUT
            playerHandler.sendMessageDelayed(message, timeout);
        }

        updateOverlayPausePlay();
    }

    private void hideOverlay() {
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            // Subtitle layout is reset even when the overlay is not showing, so it always returns
            // to the bottom.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            mSubtitlesView.setLayoutParams(params);
        }

        if (mShowing) {
            // Stops progress refresh while hidden.
            playerHandler.removeMessages(SHOW_PROGRESS);

            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

                if (!StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeOut);
                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                }

                // CONTROLER
                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);

                // PROGRESS
                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                // ZOOM MODE
                if (isViewScale) {
                    mZoom.startAnimation(mFadeOut);
                    mZoom.setVisibility(View.INVISIBLE);
                }
            }

            // BACKGROUND (TRANSPARENT)
            mBackgroundLayout.startAnimation(mFadeOut);
            // The background is GONE rather than INVISIBLE, unlike the other overlay views.
            mBackgroundLayout.setVisibility(View.GONE);

            // LOCK
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            // HIDE
            mShowing = false;

            // DISMISS POPUP MENU
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visibility) {
        //	  FINISH
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visibility);

        // TITLE
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visibility);

        // MORE MENU
        mMore.startAnimation(animation);
        mMore.setVisibility(visibility);
        // SCREEN RATIO
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visibility);

        // ORIENTATION
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visibility);

        // REPEAT
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visibility);
    }

    /**
     * Show or hide the status bar
     *
     * @param dim True to hide the status bar
     */
    private void dimStatusBarEx(boolean dim) {
        if (dim) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    /* HIDE SYSTEM UI */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Update the pause / resume play button image
     */
    private void updateOverlayPausePlay() {
        // No-op before a player exists or while locked. The icon is set on the UI thread from
        // player.isPlaying().
        if (player == null) return;

        if (mLocked) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // UPDATE BUTTON
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }
        });
    }

    /**
     * Update the progress overlay
     *
     * @return The current position
     */
    private int setOverlayProgress() {
        // Returns 0 without touching the views when paused, buffering or without a player.
        if (player == null || mPaused) {
            return 0;
        }

        if (mBuffering) {
            return 0;
        }

        // THE TIME OF THE PLAYER
        mCurrentPosition = player.getCurrentPosition();
        // TOTAL LENGTH OF MEDIA
        int duration = player.getDuration();
        int position = mCurrentPosition;

        // UPDATE SEEKBAR
        mSeekBar.setCurrentValue(mCurrentPosition);

        // CALCULATE CURRENT POSITION
        if (position >= 0) {
            mTime.setText(Lib.millisToString(mCurrentPosition));
        }

        // CALCULATE TOTAL LENGTH OF MEDIA
        if (duration >= 0) {
            String d;
            // Remaining-time mode shows "- mm:ss" of duration minus position. A zero duration
            // falls back to the plain total.
            if (mDisplayRemainingTime && duration > 0) {
                d = "- " + Lib.millisToString(duration - mCurrentPosition);
            } else {
                d = Lib.millisToString(duration);
            }
            mDuration.setText(d);
        }

        return mCurrentPosition;
    }

    /**
     * Check if the progress can be shown
     *
     * @return True if the progress overlay can be shown
     */
    private boolean canShowProgress() {
        // Progress updates run only while visible, playing and not dragging the seek bar.
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    /**
     * Show a message and hide it after the given duration
     *
     * @param info     The message to show
     * @param duration The duration in milliseconds
     */
    private void showInfo(String info, int duration) {
        if (StringUtil.isBlank(info)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(info);
        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(int resourceId, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(resourceId);
        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Show a message without hiding it
     *
     * @param info The message
     */
    private void showInfo(String info) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(info);
        playerHandler.removeMessages(FADE_OUT_INFO);
    }

    /**
     * Hide the info message
     *
     * @param duration The delay before hiding the message
     */
    private void hideInfo(int duration) {
        // The hide is delayed without cancelling an earlier pending hide, so the earliest one
        // wins.
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Hide the info message immediately
     */
    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Hide the info text and dialogs
     */
    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    /**
     * Lock the video surface
     */
    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_close);

        // Header and controls are faded here first, then hideOverlay runs with mLocked already set
        // by the caller. Because of that, hideOverlay skips those views and only hides the
        // background and lock.
        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            if (!StringUtil.equals(data.bookmarkOff, "1")) {
                mOverlayControllerLeft.startAnimation(mFadeOut);
                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
            }

            // CONTROLER
            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);

            // PROGRESS
            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }
        hideOverlay();
    }

    private void unlockScreen() {
        // UNLOCKED
        showInfo(R.string.unlocked, 1000);

        mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing mShowing forces showOverlay to rebuild the full control set now that the lock
        // is gone.
        mShowing = false;

        showOverlay();
    }

    /**
     * Lock the orientation of the screen
     */
    private void lockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Seek back to the repeat start once the repeat end is passed
     */
    private void monitorRepeatEnd() {
        // Message 10 re-runs this check, so the pending one is dropped first to avoid duplicates.
        // Nothing is rescheduled here, and the caller must post it again.
        playerHandler.removeMessages(REPEAT_MODE);
        if (player == null || !mRepeatMode) return;

        int position = player.getCurrentPosition();
        // Once playback passes the end mark it jumps back to the start mark.
        if (position > mRepeatEnd) seekTo((int) mRepeatStart);
    }

    /**
     * Set the repeat start / end
     */
    private void setRepeatSection() {
        final int position = player.getCurrentPosition();

        if (mSeekBar == null) return;

        // The seek bar tracks the repeat state machine. 1002 is start set, 1003 is end set and
        // repeat on, 1001 is cleared, and negative values reject the range.
        int result = mSeekBar.setRepeatRange(position);

        switch (result) {
            case 1002: // REPEAT START
                mRepeatStart = position;
                mRepeat.setImageResource(R.drawable.ic_repeat_03);
                return;
            case 1003: // REPEAT END
                mRepeatMode = true;
                mRepeatEnd = position;
                playerHandler.sendEmptyMessage(REPEAT_MODE);
                mRepeat.setImageResource(R.drawable.ic_repeat_02);
                return;
            case 1001: // REPEAT NONE
                mRepeatMode = false;
                mRepeatStart = -1;
                mRepeatEnd = -1;
                mRepeat.setImageResource(R.drawable.ic_repeat_01);
                return;
            case -1: // TOO SHORT
                String format = getResources().getString(R.string.toast_too_short_repeat);

                toast(format);
                return;
            case -2: // INVALID
                format = getResources().getString(R.string.toast_invalid_repeat);

                toast(format);
                return;
            default:
        }
    }

    private void changeAudioFocus(boolean on) {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                // NONE
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            };
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // The listener is created once and reused, because abandoning focus must pass the same
            // instance used to request it.
            if (on) audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else audioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    private void scheduleSubtitleListener() {
        if (mExistSubtitles) {

            boolean useSubtitles = ConfigurationManager.getUseSubtitles(getApplicationContext());
            if (useSubtitles) {
                isViewClosedCaption = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                isViewClosedCaption = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }

            playerHandler.removeMessages(SCHEDULE_SUBTITLE);
            // Posting with 0 delay after removing any pending message keeps a single subtitle
            // update loop.
            playerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            playerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) {
            playerHandler.removeMessages(SCHEDULE_CHECK_PLAY_ALERT);
        }
    }

    private void showZoomMode() {
        if (!isViewScale) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }
    }

    private void hideZoomMode() {
        if (isViewScale) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    private void preparePlayBack(String playbackURL, String seekTime) {
        long time = 0;

        try {
            // seekTime is in seconds. For example "90" starts at 90000 ms. Values that are
            // missing, unparsable or not positive start from the beginning.
            time = Long.parseLong(seekTime);
        } catch (NumberFormatException e) {
        }

        if (time > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = time * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        setPlayReady(playbackURL);
    }

    private void startPlayBack() {
        mPlaying = true;
        mPaused = false;
        if (player != null) {
            player.start();
        }
    }

    private void seekTo(long position) {
        startLoadingAnimation();

        if (player != null) {
            long total = player.getDuration();
            // Seeks are clamped to 10 seconds before the end unless returning from the popup, so a
            // 100000 ms clip never seeks past 90000; a clip of 10 s or less is not clamped. The
            // popup flag is cleared after one use.
            long pos = position > total - 10000 && total > 10000 && !mReturnToPopup ? total - 10000 : position;

            // Marks buffering so that setOverlayProgress returns 0 and leaves the seek bar and
            // time labels alone until the seek settles.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) pos);
        }
    }

    private void doResizeScale(MotionEvent event) {
        int pointerCnt = event.getPointerCount();

        if (pointerCnt == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

            // The first two-finger event only records a distance, because oldDist is 0 or stale
            // until then. Distances must be positive to compare.
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist) {
                    // ZOOM IN
                    if (resizeScale < SCALE_MAX) {
                        // The step is divided by the screen density, so zoom grows at the same
                        // rate per gesture on any display. With density 2 each move changes the
                        // scale by 0.04.
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        // Once the scale passes a limit, the surface is not rescaled and only the
                        // limit label is shown. The stored scale stays past the limit, which stops
                        // further steps because the outer bound check fails.
                        if (resizeScale > SCALE_MAX) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                } else {
                    // ZOOM OUT
                    if (resizeScale > SCALE_MIN) {
                        resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));

                        if (resizeScale < SCALE_MIN) {
                            showInfo("50%", 1000);
                            mZoomText.setText("50%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // The distance is updated on every two-pointer event, so the zoom direction is decided
            // by consecutive moves, not by the gesture start.
            oldDist = newDist;
        }
    }


    /**
     * Seek the media to the left or right position
     *
     * @param delta    The amount of offset added to the seek
     * @param seekable True to seek the media, false to only show the position
     */
    private void doSeekTouch(float delta, boolean seekable) {
        long max = player.getDuration();
        long currentPosition = player.getCurrentPosition();
        // A full-screen-width swipe moves 80 seconds. For example, delta 540 on a 1080-pixel-wide
        // screen adds 40000 ms to the current position.
        long seek = (long) (currentPosition + 80000 * delta / mScreenWidth);

        // CHECK THE POSITION
        if (seek > max) seek = max;
        else if (seek < 0) seek = 0;

        // SEEK THE MEDIA
        if (seekable && max > 0) {
            // When a maximum playable time is enforced, seeks beyond it land exactly on mMaxTime
            // and show a toast instead.
            if (mUseMaxTime) {
                if (seek > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo((int) seek);
                }
            } else {
                seekTo((int) seek);
            }
        }

        // SHOW PROGRESS IS VIDEO
        if (max > 0) {
            String durationStr = Lib.millisToStringWithoutHour(seek);
            // CALCULATE THE SEEK POSITION
            seek -= currentPosition;
            String offsetStr = new StringBuilder().append(seek >= 0 ? "+" : "").append(Lib.millisToStringWithoutHour(seek)).toString();

            showProgressDialog(delta, durationStr, offsetStr, 100);
        } else showInfo(R.string.un_seek_able_stream, 1000);
    }

    /**
     * Pan touch event (Video panning)
     *
     * @param event Motion Event
     */
    private void doPanTouch(MotionEvent event) {
        float surfaceX = event.getRawX() - mTouchX;
        float surfaceY = event.getRawY() - mTouchY;

        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        // Fixing the buffer to the video size keeps the picture from being re-laid out while the
        // surface is moved.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        surfaceView.setX(surfaceX);
        surfaceView.setY(surfaceY);
        surfaceView.invalidate();
    }

	/**
	 * Runs about once a second on a Timer thread, not the UI thread. mStudyTime counts seconds
	 * actually played. mMaxTime keeps the furthest position reached, in milliseconds.
	 */
	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				mStudyTime ++;
			}

			if (mUseMaxTime && !mFinished && !mPaused) {
				// This reads the player from the timer thread, so the timer must be stopped before
				// the player is released.
				long now = player.getCurrentPosition();
				if (now > mMaxTime) {
					mMaxTime = now;
				}
			}
		}
	}

	/**
	 * Every 3 seconds it looks for any of the listed packages running. Once the capture dialog is
	 * up (isViewCaptureAlert), it cancels its own timer instead of raising the dialog again.
	 */
	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview"
		};

		@Override
		public void run() {
			if (isViewCaptureAlert) {
				// 화면 캡쳐 Dialog 가 실행 중이면 타이머를 중지 시킴
				stopDetectCaptureTimer();
				return;
			}

			// 화면 캡쳐 프로세스를 확인
			for (String processName : detectProcess) {
				// There is no break after a match. If several listed packages are running, several
				// pause-and-dialog runnables are posted in one pass.
				if (Lib.isRunningProcess(getApplicationContext(), processName)) {
					// 화면 캡쳐 프로세스가 실행 중이면 재생을 멈추고 알림을 띄운다.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pausePlay();
							dialogCaptureDetect();
						}
					});
				}
			}
		}
	}

	private void changeSurfaceSize() {
		int screenWidth = getWindow().getDecorView().getWidth();
		int screenHeight = getWindow().getDecorView().getHeight();
		double dw = screenWidth;
		double dh = screenHeight;
		int orientation = getResources().getConfiguration().orientation;
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		// Swaps the decor view's sides when they disagree with the reported orientation, so dw is
		// always the width for the current orientation. Example: a 1080x1920 decor in landscape
		// becomes dw=1920, dh=1080.
		if ((screenWidth > screenHeight && isPortrait)
				|| (screenWidth < screenHeight && !isPortrait)) {
			dw = screenHeight;
			dh = screenWidth;
		}

		// A zero width or height would divide by zero in dw / dh below, so resizing is skipped
		// until layout has produced a real size.
		if (dw * dh == 0) {
			Lib.log("Invalid surface size");
			return;
		}

		// The video size is zero until the player reports it. Without this check ar would be
		// infinite or NaN.
		if (mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}

		// Worked example: a 1280x720 video gives ar=1.78. On a 1920x1200 screen dar=1.6, so dar <
		// ar and the height becomes 1920/1.78=1080. The result is 1920x1080, letterboxed.
		double ar = (double) mVideoWidth / mVideoHeight;
		double dar = dw / dh;

		// SURFACE_FILL has no case, so it leaves dw and dh at the full screen size and
		// stretches the video to fill it.
		switch (mCurrentSize) {
		case SURFACE_BEST_FIT: // best fit
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		case SURFACE_FIT_HORIZONTAL:
			dh = dw / ar; // horizontal
			break;
		case SURFACE_FIT_VERTICAL:
			dw = dh * ar; // vertical
			break;
		case SURFACE_16_9: // 16:9
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		case SURFACE_4_3: // 4:3
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		// Uses the video's own pixel size. This can be larger than the screen, in which case the
		// frame is cropped.
		case SURFACE_ORIGINAL: // original
			dh = mVideoHeight;
			dw = mVideoWidth;
			break;
		}

		SurfaceView surface = surfaceView;
		SurfaceHolder holder = surfaceHolder;
		FrameLayout surfaceFrame = this.surfaceFrame;

		// The fitted size is kept so that changeSurfaceScale can multiply it later. A scale change
		// must therefore follow at least one changeSurfaceSize.
		resizeWidth = dw;
		resizeHeight = dh;

		// force surface buffer size
		holder.setFixedSize(mVideoWidth, mVideoHeight);

		// set surface size
		LayoutParams paramsSurface = surface.getLayoutParams();
		// Rounding up keeps a fractional size from leaving a one-pixel gap at the edge.
		paramsSurface.width = (int) Math.ceil(dw);
		paramsSurface.height = (int) Math.ceil(dh);
		surface.setLayoutParams(paramsSurface);

		// set frame size (crop if necessary)
		LayoutParams lp = surfaceFrame.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		surfaceFrame.setLayoutParams(lp);

		surface.invalidate();
		surfaceFrame.invalidate();
	}

	/**
	 * Scales the size saved by the last changeSurfaceSize by resizeScale. The frame is set to
	 * MATCH_PARENT so a surface larger than the screen is cropped, not allowed to grow the layout.
	 */
	private void changeSurfaceScale() {
		double dw = resizeWidth;
		double dh = resizeHeight;

		dw *= resizeScale;
		dh *= resizeScale;

		SurfaceView surface = surfaceView;
		SurfaceHolder holder = surface.getHolder();
		FrameLayout surfaceFrame = this.surfaceFrame;
		// force surface buffer size
		holder.setFixedSize(mVideoWidth, mVideoHeight);

		// set surface size
		LayoutParams paramsSurface = surface.getLayoutParams();
		paramsSurface.width = (int) Math.ceil(dw);
		paramsSurface.height = (int) Math.ceil(dh);
		surface.setLayoutParams(paramsSurface);

		// set frame size (crop if necessary)
		LayoutParams lp = surfaceFrame.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		surfaceFrame.setLayoutParams(lp);

		surface.invalidate();
		surfaceFrame.invalidate();
	}

	private void startLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	private void stopLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The null check on the router makes this a no-op until startMediaRouterCallback has run.
	 */
	private void mediaRouterAddCallback(boolean add) {
		// 화면 교체 CALLBACK
		if (mMediaRouter == null) {
			return;
		}

		if (add) {
			mMediaRouter.addCallback(
					MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
					mMediaRouterCallback);
		} else {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}

	}

	private void startNetworkStateReceiver() {
		// Start and stop are idempotent. Registration happens only when data networks are
		// disallowed and the content is streamed, not played from a download.
		if (netStateReceiver != null) return;

		boolean allowDataNetwork = ConfigurationManager.getAllowDataNetwork(IMGApplication.context);
		if (allowDataNetwork) return;

		if (isDownloadPlay()) return;

		IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION);

		netStateReceiver = new NetworkStateReceiver();

		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 the exported flag is passed explicitly because these are system
			// broadcasts.
			registerReceiver(netStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(netStateReceiver, intentFilter);
		}
	}

	private void stopNetworkStateReceiver() {
		// A registered receiver is unregistered even if the setting changed since the start.
		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

	private void startHeadsetStateReceiver() {
		if (headsetReceiver != null) return;

		boolean isHeadsetDetect = ConfigurationManager.getHeadsetDetect(getApplicationContext());
		if (!isHeadsetDetect) return;

		IntentFilter audioFilter = new IntentFilter();
		// The highest priority only affects ordered broadcasts. It puts this receiver first among
		// them.
		audioFilter.setPriority(Integer.MAX_VALUE);
		audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		audioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		headsetReceiver = new HeadsetStateReceiver();

		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(headsetReceiver, audioFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(headsetReceiver, audioFilter);
		}
	}

	private void stopHeadsetStateReceiver() {
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	private void startHDMIReceiver() {
		if (hdmiReceiver != null) return;

		boolean allowMiracast = ConfigurationManager.getAllowMiracast(getApplicationContext());
		if (allowMiracast) return;

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HDMI_PLUGGED");
		filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
		hdmiReceiver = new HDMIPluggedReceiver();

		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(hdmiReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(hdmiReceiver, filter);
		}
	}

	private void stopHDMIReceiver() {
		if (hdmiReceiver != null) {
			unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
	}

	private void startMediaRouterCallback() {
		// This returns only when both the router and the callback exist. After a stop, the router
		// is kept and the callback is null, so the next start sets everything up again.
		if (mMediaRouter != null && mMediaRouterCallback != null) return;

		boolean allowMiracast = ConfigurationManager.getAllowMiracast(getApplicationContext());
		if (allowMiracast) return;

		mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

		if (mMediaRouter != null) {
			// This checks a presentation display that is already active at start. The callback
			// only reports later changes.
			MediaRouter.RouteInfo presentationRoute = mMediaRouter
					.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

			Display presentationDisplay = presentationRoute.getPresentationDisplay();
			if (presentationDisplay != null) {
				MediaPlayer mp = player;
				if (mp != null && mp.isPlaying()) {
					mp.stop();
				}

				dialogMiracastDetect();
			}
		}

		// This stops, rather than pauses, the player while a display is mirrored. Playback then
		// needs the player prepared again.
		mMediaRouterCallback = new MediaRouter.SimpleCallback() {
			@Override
			public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
				Display presentationDisplay = info.getPresentationDisplay();
				if (presentationDisplay != null) {
					MediaPlayer mp = player;
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}

					dialogMiracastDetect();
				}
			}
		};

		mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
	}

	private void stopMediaRouterCallback() {
		if (mMediaRouter == null || mMediaRouterCallback == null) return;

		boolean allowMiracast = ConfigurationManager.getAllowMiracast(getApplicationContext());
		if (allowMiracast) return;

		mMediaRouter.removeCallback(mMediaRouterCallback);
		mMediaRouterCallback = null;
	}

	/**
	 * The stream volume is saved only when restoring is enabled. restoreHardwareSettings writes it
	 * back under the same setting, so a saved 0 is also restored.
	 */
	private void getHardwareSettings() {
		if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
			// 0. 복원을 위한 현재 설정 값 저장
			restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	private void restoreHardwareSettings() {
		if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {

			// 복원(VOLUME)
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}
		}
	}

	/**
	 * Times arrive in milliseconds and are stored as whole seconds. Example: 125900 ms is stored
	 * as "125".
	 */
	private void saveLatestInfo(long duration, long current) {
		if (data == null) return;
		// 최종 학습 단원 저장
		data.durationTime = Long.toString(duration / 1000);
		data.playCurTime = Long.toString(current / 1000);

		mDB.addLatestInfo(data);
	}

	private String makeBookmarkList() {
        StringBuilder result = new StringBuilder();
		// Joins the non-blank bookmark start times with commas, for example "10,95,300". The catch
		// never fires, because append does not parse.
		for (BookmarkData item : data.arrayListBookmark) {
			if (item != null && StringUtil.isNotBlank(item.startTime)) {
				if (result.length() > 0) {
					result.append(",");
				}
				try {
					result.append(item.startTime);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return result.toString();
	}

	/**
	 * authorization PlainResponse parser
	 */
	private void parseAuthPlainResponse(String plain) {
		// Only a plain "0" means authentication failed. Any other text lets playback continue.
		if (plain != null && plain.trim().equals("0")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 인증에 실패하였습니다.
					toast(getResources().getString(R.string.toast_fail_auth_user));
				}
			});

			finishActivity();
		}
	}

	/**
	 * authorization response parser
	 */
	private void parseAuthResponse(JSONObject object) {
		if (object != null) {
			try {
				// A missing code defaults to "1", so a JSON object without a code counts as
				// success.
				String code = object.has("code") ? object.getString("code")
						: "1";
				String message = object.has("message") ? object
						.getString("message") : getResources().getString(
						R.string.toast_fail_auth_user);

				if (StringUtil.equals(code, "0")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 인증에 실패하였습니다.
							toast(message);
						}
					});
					finishActivity();
				}

			} catch (JSONException e) {
				Lib.log("auth response json fail: " + object.toString());
			}
		}
	}

	/**
	 * DRM Response에 대한 파서 plain타입
	 */
	private void parseDRMPlainResponse(String plain) {
		if (StringUtil.equals(plain, "0")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	/**
	 * DRM Response에 대한 파서 json타입
	 */
	private void parseDRMResponse(JSONObject object) {
		if (object != null) {
			String code = null;
			String message = null;
			try {
				code = object.has("code") ? object.getString("code") : null;
				message = object.has("message") ? object.getString("message") : null;

				// Only the code "0" stops playback. A message that is null is passed to
				// dialogDRMError as is.
				if (StringUtil.equals(code, "0")) {
					MediaPlayer mp = player;
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}

					dialogDRMError(message);
				}

			} catch (JSONException e) {
			}
		}
	}

	/**
	 * This is true only for non-blank JSON whose code is exactly "1". Blank input, invalid JSON or
	 * any other code gives false.
	 */
	private boolean parseLMSResponse(String response) {
		if (StringUtil.isNotBlank(response)) {
			try {
				boolean lms = true;
				JSONObject param = new JSONObject(response);
				String code = param.has("code") ? param.getString("code") : null;
				if (!StringUtil.equals(code, "1")) {
					lms = false;
				}
				if (!lms) return false;

			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void saveLMSInfoToLocalDB(long totalTime, long playTime, long studyTime, long maxTime) {
		if (isDownloadPlay() && StringUtil.isNotBlank(data.fileID)) {
			// 진행률 계산. (현재 재생 시간 / 전체 재생 시간 * 100)

			float progress = (float) playTime / (float) totalTime * 100;

			if (mUseMaxTime) {
				// 최대 재생 진행 시간 정보를 목록에서 사용하는 경우
				mDB.saveStudyProgress(
						data.fileID
						, Long.toString(playTime)
						, Long.toString(studyTime)
						, Long.toString(maxTime)
						, (int) progress);
			} else {
				mDB.saveStudyProgress(
						data.fileID
						, Long.toString(playTime)
						, Long.toString(studyTime)
						, null
						, (int) progress);
			}
		}
	}

	/**
	 * The position is read before the timers are stopped, so the final LMS send, the auth end and
	 * the latest info all use the same stop point. The player must still exist when this is
	 * called.
	 */
	private void stopAllTimerScheduler(String msg, int index) {
		long totalTime = player.getDuration();
		long playTime = player.getCurrentPosition();

		ConfigurationManager.setPauseProgress(getApplicationContext(), playTime / 1000);

		if (data != null) {
			// The index is stored only when this content has a list of items.
			if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
				ConfigurationManager.setPauseWbiIndex(getApplicationContext(), index);
			}
		}

		startSingleLMSSend(index, totalTime, playTime);

		requestAuthEnd();
		saveLatestInfo(totalTime, playTime);

		stopLMSSend();
		stopDRMSend();

		stopStudyTimer();

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();

		stopDetectCaptureTimer();
	}

	private void startDetectCaptureTimer() {
		// 화면 캡쳐 검사 환경설정 값
		boolean allowCapture = ConfigurationManager.getAllowCapture(getApplicationContext());
		if (allowCapture) return;

		if (timerDetectCapture == null) {
			timerDetectCapture = new Timer();
			timerDetectCapture.schedule(new DetectCaptureTask(), 1000 * 3, 1000 * 3);
		}
	}

	private void stopDetectCaptureTimer() {
		if (timerDetectCapture != null) {
			timerDetectCapture.cancel();
			timerDetectCapture = null;
		}
	}

	/**
	 * mPlaying is set before the timer starts, so the first tick already counts time. A second
	 * call does not create a second timer.
	 */
	private void startStudyTimer() {
		mPlaying = true;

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

    private class AuthTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Periodic auth stops being sent once the completion dialog is up or the activity has
            // finished, even if the timer is still alive.
            if ( data != null && !mPlayCompleteDialog && !mFinished)
            {
                requestAuth("play");
            }
        }
    }

    private void startLMSSend( long secondsDelay, long secondsInterval)
    {
        // An interval of 0 means no periodic LMS reporting at all, unlike the DRM and auth timers,
        // which treat 0 as a single delayed run.
        if ( secondsInterval == 0 )
            return;

        // Cancel any running LMS timer first so restarting never leaves two timers reporting in
        // parallel.
        if ( timerLMS != null )
        {
            timerLMS.cancel();
            timerLMS = null;
        }

        firstLmsSend = false;
        timerLMS = new Timer();
        if ( secondsInterval < 10 ) secondsInterval = 10;

        // The first LMS report fires immediately (delay 0); secondsDelay is not used here.
        // Interval is floored at 10 s, e.g. 3 becomes 10, so the timer fires every 10000 ms.
        timerLMS.schedule(new LMSTimerTask(), 0, secondsInterval * 1000);
    }

    private void stopLMSSend()
    {
        if ( timerLMS != null )
        {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend( long secondsDelay, long secondsInterval)
    {
        // Cancel any running DRM timer first so a restart (e.g. a quality change) never leaves two
        // timers checking.
        stopDRMSend();
        timerDRM = new Timer();
        // Interval 0 schedules one run after secondsDelay; otherwise the task repeats, with the
        // interval floored at 10 s.
        if ( secondsInterval == 0 )
        {
            timerDRM.schedule(new DRMTimerTask(), secondsDelay * 1000);
        }
        else
        {
            if ( secondsInterval < 10 ) secondsInterval = 10;
            timerDRM.schedule(new DRMTimerTask(), secondsDelay * 1000, secondsInterval * 1000);
        }
    }

    private void stopDRMSend()
    {
        if ( timerDRM != null )
        {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    private void startAuth(long secondsDelay, long secondsInterval)
    {
        // Always cancel the old auth timer before creating a new one so only one auth schedule is
        // active.
        stopAuth();
        timerAuth = new Timer();
        // Interval 0 means a single auth request after secondsDelay; e.g. startAuth(60, 60)
        // requests after 60 s and then every 60 s.
        if ( secondsInterval == 0 )
        {
            timerAuth.schedule(new AuthTimerTask(), (secondsDelay) * 1000);
        }
        else
        {
            if ( secondsInterval < 10 ) secondsInterval = 10;
            timerAuth.schedule(new AuthTimerTask(), (secondsDelay) * 1000, secondsInterval * 1000);
        }
    }

    private void stopAuth()
    {
        if ( timerAuth != null )
        {
            timerAuth.cancel();
            timerAuth = null;
        }
    }


    /**
     * Stores the final playback report in the local LMS database on a background thread, for when
     * it cannot be sent over the network. Times arrive in milliseconds and are stored in whole
     * seconds, e.g. 125900 ms becomes 125.
     */
    private void saveLmsData(final long duration, final long current, final String mode)
    {
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                LMSDTO lmsdto = new LMSDTO();
                lmsdto.setLmsID(-1);
                lmsdto.setPlayMode(mode);
                lmsdto.setSiteId(data.siteID);
                lmsdto.setUserId(data.userID);
                lmsdto.setCourseId(data.courseID);
                lmsdto.setLectureId(data.lectureID);
                lmsdto.setLmsUrl(data.lmsURL);
                lmsdto.setLmsTime(data.lmsTime);
                lmsdto.setExtInfo(data.extInfo);
                lmsdto.setDurationTime((int) (duration / 1000));
                lmsdto.setCurrentTime((int) (current / 1000));
                lmsdto.setProgressTime((int)(mMaxTime / 1000));
                lmsdto.setNormalTime(getNormalTime());
                lmsdto.setRateTime(getRateTime());
                lmsdto.setBookmarkList(makeBookmarkList());
                lmsdto.setRate(String.valueOf(1.0));
                // videoQualityIndex must be a valid index into arrayListMrl, and
                // data.subtitlesIndex must be valid for the subtitles adapter.
                lmsdto.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);
                lmsdto.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                lmsdto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
                lmsdto.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                final int ret = LMSDBHelper.with(getApplicationContext()).insert(lmsdto);
                if ( ConfigurationManager.getDebug(getApplicationContext()))
                {
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run() {
                        Lib.log("LMSDBHelper.insert: " + ret);
                    }
                    });
                }
                // Normal and rate time counters are reset only after they have been copied into
                // the record, so they are not counted twice.
                if ( data != null )
                {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }).start();
    }


    /**
     * Sends the "end" LMS report at most once per activity; sentLastLms is set before any work so
     * repeated end events are ignored.
     */
    private void startSingleLMSSend(final int endWbiIndex, final long duration, final long current)
    {
        if ( sentLastLms == true )
            return;

        if ( data == null )
            return;

        // Nothing is sent when duration or position is zero, and sentLastLms stays false so a
        // later call with real times can still report.
        if ( duration > 0 && current > 0 )
        {

            sentLastLms = true;
            // Downloaded content played offline is queued locally for later sending instead of
            // being posted.
            if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay())
            {
                saveLmsData(duration, current, "end");
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The local progress record is written before the lmsURL check, so it is kept
                    // even when no server is configured.
                    saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                    if (data == null || StringUtil.isBlank(data.lmsURL)) {
                        return;
                    }
                    HashMap<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("mode", "end");
                        params.put("site-id", data.siteID);
                        params.put("user-id", data.userID);
                        // With WBI playback the ext-info of the segment that ended is sent,
                        // otherwise the content-level ext-info; a blank value is sent as an empty
                        // string.
                        params.put("ext-info", (data.isWbi) ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(endWbiIndex).extInfo) ? data.arrayListWbi.get(endWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                        params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        params.put("duration-time", String.valueOf(duration / 1000));
                        params.put("play-cur-time", String.valueOf(current / 1000));
                        params.put("normal-time", String.valueOf(getNormalTime()));
                        params.put("rate-time", String.valueOf(getRateTime()));
                        params.put("bookmark-list", makeBookmarkList());
                        params.put("rate", String.valueOf(1.0));
                        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                        params.put("device-model", Lib.getModelName());
                        params.put("device-os", "Android");
                        params.put("os-version", Lib.getOsName());
                        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String lmsURL = data.lmsURL;  // data is static: a lecture opened during the retries replaces it
                    // up to 5 attempts, 5 seconds apart
                    for (int i = 0; i < MAX_RETRY; i++) {
                        OkHttpResponse okresponse = HttpUrlUtil.with().get2(lmsURL, null, params);
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            Lib.log(params.toString());
                        }
                        if (okresponse != null && okresponse.getHttpResponseBody() != null) {
                            String responseString = new String(okresponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                Lib.log("response: " + responseString);
                            }
                            try {
                                JSONObject jsonObj = new JSONObject(responseString);
                                if (jsonObj.has("code"))
                                {
                                    String resultCode = jsonObj.getString("code");
                                    if (StringUtil.equals(resultCode, "1")) {
                                        break;
                                    } else if (StringUtil.equals(resultCode, "-1")) {
                                        if (jsonObj.has("message")) {
                                            String message = jsonObj.getString("message");
                                            // dialogDRMError moves itself to the UI thread
                                            dialogDRMError(message);
                                        } else {
                                            dialogDRMError(null);
                                        }
                                        break;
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

            }).start();
        }
    }

    /**
     * The "start" request runs off the main thread, and periodic "play" checks start after 60 s,
     * repeating every 60 s.
     */
    void requestAuthStart() {
        new Thread( new Runnable()
        {
            @Override
            public void run() {
                requestAuth("start");
            }
        }).start();
        startAuth(60, 60);
    }

    void requestAuthEnd() {
        // The periodic timer is stopped before "end" is sent so no "play" request follows it.
        stopAuth();
        new Thread( new Runnable()
        {
            @Override
            public void run() {
                // no lecture when the link failed: requestAuth reads it
                if (data != null) requestAuth("end");
            }
        }).start();
    }

    // Dialogs
    private void dialogFinishDialog() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_FINISH_YES_NO, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }


    private void dialogPlayContinue(String lastTime) {
        if (isFinishing()) return;
        isViewDialog = true;
        dialog = PlayerDialog.getInstance(DIALOG_CONTINUE_YES_NO, 0,
                String.format(getResources().getString(R.string.dialog_message_continue_yes_no), lastTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }
    private void dialogError(int code) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, code, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int code, String message) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_ERROR_FINISH, code, message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_NETWORK_WARNING, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;

        // The network change alert is shown at most once per activity.
        if ( !mNetworkChangeAlert ) {
            dialog = PlayerDialog.getInstance(DIALOG_NETWORK_CHANGE, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_MEDIA_ERROR, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect()
    {
        // The Miracast and capture alerts are likewise shown only once; playback is paused before
        // the dialog appears.
        if ( isViewMiracastAlert )
            return;

        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(DIALOG_MIRACAST_DETECT, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect()
    {
        if ( isViewCaptureAlert )
            return;

        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(DIALOG_DETECT_CAPTURE, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert= true;
    }

    private void dialogDRMError(final String message) {
        // the LMS and DRM reports answer on worker threads; the dialog is shown on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(message);
                }
            });
            return;
        }
        if (isFinishing()) return;
        pausePlay();
        if ( StringUtil.isNotBlank(message)) {
            dialog = PlayerDialog.getInstance(DIALOG_DRM_ERROR, 0, message, this);
        } else {
            dialog = PlayerDialog.getInstance(DIALOG_DRM_ERROR, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        }
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        // After a DRM error the DRM reporting timer is stopped so it does not keep sending.
        stopDRMSend();
    }

    private void dialogEndReached() {

        // Timers are stopped and the end report is triggered even when the activity is finishing;
        // only the dialog is skipped.
        stopAllTimerScheduler("end", currentWbiIndex);

        if (isFinishing()) return;

        if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            // Dialog variant 1 is used while more WBI segments follow and variant 0 for the last
            // one; mPlayCompleteDialog keeps it from showing twice.
            if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, 1, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, 0, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }

        // The contents request runs on the shared thread pool so it is not queued behind other
        // serial AsyncTasks.
        new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void dialogUpdateAlert() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(DIALOG_UPDATE_YES_NO, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(SingleChoiceDialog.DECODER_OPTION, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void dialogVideoQualitySetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(SingleChoiceDialog.VIDEO_QUALITY, videoQualityIndex, data.arrayListMrl, videoQualityListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(final String text) {
        // the LMS timer thread calls this; the dialog is shown on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogUseTimeLimit(text);
                }
            });
            return;
        }
        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(DIALOG_USE_TIME_LIMIT, -1, StringUtil.isBlank(text) ? getString(R.string.dialog_use_time_limit) : text, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }


    private void dialogSkipSetting() {
        if (isFinishing()) return;
        EditTextDialog.getInstance(2, mSkipSettingListener)
                .show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogRotationSetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(SingleChoiceDialog.ROTATION_OPTION, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    /**
     * which is the index chosen in the rotation dialog: 0 follows the system, 1 locks to landscape
     * and 2 to portrait, each using the sensor. Other values are ignored.
     */
    private void setRotation(int which) {
        switch (which) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    private void initList(ArrayList<BookmarkData> bookmarks, ArrayList<Wbi> wbiItems) {
        mBookmarkSimpleList.clear();
        // 북마크 관련 배열 초기화
        if (bookmarks.size() > 0) {
            for (BookmarkData b : bookmarks) {
                try {
                    mBookmarkSimpleList.add(b);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // WBI 관련 배열 초기화
        if (wbiItems != null) {
            if (wbiItems.size() > 0) {
                wbiAdapter.setList(wbiItems);
                wbiAdapter.setCurrentIndex(currentWbiIndex);
                wbiAdapter.notifyDataSetChanged();
            }
        }
    }

    private void addBookmark() {
        //북마크 최대 갯수 확인
        if(mBookmarkSimpleList.size() == MAX_LIST_BOOKMARK){
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), MAX_LIST_BOOKMARK));
            return;
        }
        long curTime = player.getCurrentPosition();
        BookmarkData bookItem = new BookmarkData();
        bookItem.title = getResources().getString(R.string.bookmark);
        // Bookmark positions are stored as whole seconds, e.g. 83450 ms becomes "83".
        bookItem.startTime = Long.toString(curTime / 1000);
        bookItem.flag = "1";

        boolean bResult = mBookmarkSimpleList.add(bookItem);
        if (bResult) {
            if (data != null)
                data.arrayListBookmark.add(bookItem);
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            // Only downloaded content keeps bookmarks in the contents database, and fileID must be
            // numeric.
            if (isDownloadPlay()) {
                try {
                    mDB.addBookmarkData(Integer.parseInt(data.fileID), bookItem);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        }
        else
        {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    /**
     * Builds the subtitle list in the background, downloading remote files into the cache where
     * needed, then shows or hides the subtitle controls on the UI thread.
     */
    private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSubtitlesView != null) {
                        mSubtitlesView.setText("");
                    }
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<SubtitlesData> list = new ArrayList<>();

            if (isDownloadPlay()) { // for loading local files
                int i = 0;
                for (SubtitlesData sub : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(sub.subtitlesPath)) {
                        // IDs are handed out only to kept entries, so they run 0, 1, 2 with no
                        // gaps even when blank entries are skipped.
                        sub.subtitlesID = i++;
                        list.add(sub);
                    }
                }
            } else {
                int i = 0;
                for (SubtitlesData sub : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(sub.subtitlesURL)) {
                        File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), sub.subtitlesURL);

                        int error = mSubtitlesFileMgr.getSubtitlesFile(sub.subtitlesURL, cacheFile);

                        // A nonzero error drops the subtitle entirely; it gets no ID and no path.
                        if (error == 0) {
                            sub.subtitlesID = i++;
                            sub.subtitlesPath = cacheFile.getAbsolutePath();
                            list.add(sub);
                        }
                    }
                }
            }

            // The shared list is replaced only after the loop, so it ends up holding just the
            // entries that have a path (local play) or whose download returned 0 (streamed play).
            // An empty result hides the subtitle controls in onPostExecute.
            data.arrayListSubtitles.clear();
            data.arrayListSubtitles.addAll(list);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The subtitle track is picked by a stored setting: one branch feeds mediaTimeTrack
            // from mediaTimeProvider2, the other feeds mSmiTrack from mMediaTimeProvider. Both
            // providers must already exist before this task ends.
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                if(ConfigurationManager.getSubtitlesTrack(getApplicationContext())){
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                }else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // data.subtitlesIndex is used as an adapter position, so it must fall
                        // inside the adapter's range once the list has been filtered.
                        tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                        viewSubtitlesAbove.setVisibility(View.VISIBLE);
                        layoutSubtitles.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                mExistSubtitles = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewSubtitlesAbove.setVisibility(View.GONE);
                        layoutSubtitles.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }

            if (mFinished) {
                return;
            }

            if (mPaused) {
                return;
            }

            // Each tick adds 0.4, matching the 400 ms period set in startRateTimer, so both
            // counters advance in seconds of wall time, counted only while playing, not paused and
            // not finished. Example: 25 ticks add 10.0 to each.
            data.mNormalTime += UNIT_RATE_TIME;
            data.mRateTime += UNIT_RATE_TIME;

        }
    }

    private void deleteBookmark(int totalSize, BookmarkData bd) {
        if (data != null) {
            data.arrayListBookmark.remove(bd);
        }

        mBookmarkSimpleList.remove(bd);

        if (isDownloadPlay()) {
            try {
                // Only downloaded content keeps bookmarks in the local database, keyed by the
                // numeric fileID. A non-numeric ID leaves the database row in place even though
                // the in-memory lists are already updated.
                mDB.deleteBookmarkData(Integer.parseInt(data.fileID), bd);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        mBookmarkAdapter.notifyDataSetChanged();
    }

    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }
    private void toggleShowWbiPopup(){
        if(pwWbi != null){
            if(pwWbi.isShowing()){
                pwWbi.dismiss();
            }else {
                pwWbi.showAtLocation(wbiList, Gravity.CENTER, 0, 0);
                listViewWbi.setSelection(currentWbiIndex);
                wbiAdapter.setCurrentIndex(currentWbiIndex);
            }
        }
    }
    private void toggleShowBookmarkPopup() {
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();
            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void resumePlay() {
        if (player != null && !player.isPlaying()) {
            mPlaying = true;
            player.start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            });
        }
    }

    private void pausePlay() {
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            });
        }
    }

    private void fastRewind() {
        // mSkipTime is in seconds and the position in milliseconds. Example: at 12000 ms with a 10
        // s skip, 12000 - 10000 = 2000; a result below 0 is set to 0.
        int targetTime = player.getCurrentPosition() - mSkipTime * 1000;
        
        if (targetTime < 0) {
            targetTime = 0;
        }
        
        seekTo(targetTime);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(targetTime));
    }

    private void fastForward() {
        // No upper clamp is applied here unless mUseMaxTime is set; then a target past mMaxTime
        // seeks to mMaxTime and shows a toast instead of updating the overlay and time text.
        int targetTime = player.getCurrentPosition() + mSkipTime * 1000;
        
        if (!mUseMaxTime) {
            seekTo(targetTime);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(targetTime));
        } else {
            if (targetTime > mMaxTime) {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(targetTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(targetTime));
            }
        }
    }

    private void updateStore() {
        // The activity is finished before the store page opens, so the user does not come back to
        // this player.
        finishActivity();

        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        Intent updateStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(updateStoreIntent);
    }

    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;
        
        try {
            // The value is taken as seconds and kept in milliseconds, so "90" gives 90000. Text
            // that cannot be parsed gives 0 while the limit stays on, which makes every forward
            // skip stop at position 0.
            mMaxTime = Long.parseLong(maxTime) * 1000;
        } catch (NumberFormatException nfe) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String message) {
        // The previous toast is cancelled so rapid messages replace each other rather than queue
        // up.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String movieURL) {

        Uri uri = Uri.parse(movieURL);

        HashMap<String, String> headers = new HashMap<>();
        // This header goes with every media request for this source.
        headers.put("player", "zoneplayer");

        try {
            // The player has to be reset before a new data source can be set, because
            // setDataSource is only allowed in the idle state. prepareAsync returns at once, so
            // the player is not ready when this method returns.
            player.reset();
            player.setDataSource(getApplicationContext(), uri, headers);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each new source clears the final-report flag and reloads subtitles, so the subtitle list
        // is rebuilt for every source that is loaded.
        sentLastLms = false;
        setSubtitlesBundles();
    }

    public String parseEncodedURL(String src) {
        // These characters are left as they are, so a URL keeps its separators and only other
        // characters, such as spaces or non-ASCII text, are percent-encoded.
        String marks = "@#&=*+-_.,:!?()/~'%";

        return Uri.encode(src, marks);
    }
    String getNormalTime() {
        return Lib.formatRateString(data.mNormalTime);
    }

    String getRateTime() {
        return Lib.formatRateString(data.mRateTime);
    }

    /**
     * Any running timer is cancelled first so at most one RateTimerTask ever ticks; two timers
     * would double the counted time. The task starts at once and repeats every 400 ms.
     */
    private void startRateTimer() {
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

    void requestAuth(String status) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", status);
        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        HttpUrlUtil http = HttpUrlUtil.with();
        String response = null;

        // The request is a blocking network call, so it must not run on the main thread. An empty
        // body is ignored; a body that is not JSON is read as a plain auth reply.
        OkHttpResponse httpResponse = http.get2("https://auth.player.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null,
                params);

        if (httpResponse != null && httpResponse.getHttpResponseBody() != null) {
            response = new String(httpResponse.getHttpResponseBody());

            if (ConfigurationManager.getDebug(getApplicationContext())) {
                Lib.log("request:" + params.toString() + "\nresponse: " + response);
            }
        } else {
            if (ConfigurationManager.getDebug(getApplicationContext())) {
                Lib.log("request:" + params.toString() + "\nresponse: no response");
            }
        }

        if (StringUtil.isNotBlank(response)) {
            JSONObject obj;
            try {
                obj = new JSONObject(response);
            } catch (JSONException e) {
                parseAuthPlainResponse(response);
                return;
            }

            parseDRMResponse(obj);
        }
    }

    boolean isUseTimeLimit() {
        // limitUseTime is compared in minutes: mStudyTime / 60 assumes mStudyTime is in seconds.
        // Example: limit 30 and 1860 s studied gives 31 > 30, so this returns true. A limit of 0
        // or below always gives false.
        return (data.limitUseTime > 0) && (data.limitUseTime < (mStudyTime / (float) 60));
    }

    public void setSubtitlesBundles() {
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMediaInfo() {
        StringBuilder b = new StringBuilder();

        b.append(player.getVideoWidth() + " x " + player.getVideoHeight());

        return String.valueOf(b);
    }

    private String getPlayerInfo() {
        StringBuilder b = new StringBuilder();
        b.append(Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ");

        return b.toString();
    }

    private void setContentsByVideoQuality(MrlData videoQuality) {
        mCurrentSourceURL = videoQuality.url;
        // A quality change resumes from the stored pause position. A whiteboard change in
        // setContentsByWbiIndex always starts from "0".
        preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
    }

    private void setContentsByWbiIndex(Wbi wbi) {
        mCurrentSourceURL = wbi.url;
        preparePlayBack(mCurrentSourceURL, "0");
    }

    @SuppressLint("InflateParams")
    private void showBrightnessDialog(int brightness, int duration) {
        View layout;

        if (mBrightnessDialog == null) {
            layout = LayoutInflater.from(MediaPlayerActivity.this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = (ImageView)layout.findViewById(R.id.brightness_image_tip);
            mDialogBrightnessTextView = (TextView)layout.findViewById(R.id.tv_brightness);
            mDialogBrightnessProgressBar = (ProgressBar)layout.findViewById(R.id.brightness_progressbar);

            mBrightnessDialog = createDialogWithView(layout);
        }
        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }
        // Values are clamped to 0..100 before they are shown as a percent and set as progress.
        if (brightness > 100) {
            brightness = 100;
        } else if (brightness < 0) {
            brightness = 0;
        }

        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);

        mDialogBrightnessTextView.setText(brightness + "%");
        mDialogBrightnessProgressBar.setProgress(brightness);

        // Message 4 is shared by all three overlay dialogs: any earlier pending one is removed so
        // the overlay stays up for the full duration after the latest update.
        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    private void showVolumeDialog(int volume, int duration) {
        View layout;

        if (mVolumeDialog == null) {
            layout = LayoutInflater.from(MediaPlayerActivity.this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = (ImageView)layout.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = (TextView)layout.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = (ProgressBar)layout.findViewById(R.id.volume_progressbar);

            mVolumeDialog = createDialogWithView(layout);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }
        // The icon is picked before clamping, so any value of 0 or below shows the muted icon.
        if (volume <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        mDialogVolumeTextView.setText(volume + "%");
        mDialogVolumeProgressBar.setProgress(volume);

        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    private void showProgressDialog(float seekProgress, String currentTime, String seekTime, int duration) {
        View layout;
        if (mProgressDialog == null) {
            layout = LayoutInflater.from(MediaPlayerActivity.this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = (TextView)layout.findViewById(R.id.tv_current);
            mDialogSeekTime = (TextView)layout.findViewById(R.id.tv_seek);
            mDialogIcon = (ImageView)layout.findViewById(R.id.duration_image_tip);

            mProgressDialog = createDialogWithView(layout);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(seekTime);
        mDialogCurrentTime.setText(currentTime);
        // Only positive progress shows the forward icon; 0 counts as rewind.
        if (seekProgress > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public Dialog createDialogWithView(View v) {
        Dialog dialog = new Dialog(MediaPlayerActivity.this, R.style.dialog_control);

        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        // These flags keep the overlay from taking focus or touches, so gestures still reach the
        // activity below it.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    public void onRotate(View v){
        int rotate = ConfigurationManager.getRotation(getApplicationContext());

        // 0 and 2 switch to 1, any other value switches to 2
        switch (rotate){
            case 0:
            case 2:
                rotate = 1;
                break;
            default:
                rotate = 2;
                break;
        }

        ConfigurationManager.setRotation(getApplicationContext(), rotate);
        setRotation(rotate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is reported as handled, so no touch event passes on from the activity.
        return true;
    }

	/**
	 * 전달 받은 컨텐츠들의 endhandler 처리를 요청하는 AsyncTask
	 *
	 */
	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {
		@Override
		protected ZonePlayerData doInBackground(Void... params) {
			IntentDataParser dataParser = new IntentDataParser(getApplicationContext());
			// Reads the static data field, so data must already be set by initData before this
			// task runs.
			return dataParser.parseRequestContents(infoURL, data.nextData);
		}

		@Override
		protected void onPostExecute(ZonePlayerData result) {
			super.onPostExecute(result);
			if (result != null) {
				tempData = result;
				// mPlayCompleteDialog stops a second completion dialog once one has been shown,
				// whichever branch ran first.
				if(!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, 1, MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(),"ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if(!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(DIALOG_END_REACHED, 0, MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(),"ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}
	}

	/**
	 * 플레이 준비를 하는 AsyncTask
	 *
	 */
	private class InitializeAsyncTask extends AsyncTask<String, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/**
			 * 일시정지 상태에서 다시 시작하면 로딩 애니메이션 표시
			 */
			if (mPaused) {
				startLoadingAnimation();
			}
			// Cleared before the background step so each branch below fills in a fresh source URL.
			mCurrentSourceURL = null;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// doInBackground waits one second before reading the intent and starting playback;
				// an interrupt only prints the trace and carries on.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			/**
			 * ACTION_VIEW 인텐트로 실행된 경우
			 */
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				// On a first start (not paused), data is parsed again from the intent; when
				// resuming after a pause, the parsed static data is reused and playback restarts
				// from the saved pause progress.
				if(!mPaused) {
					data = initData();
					if (data != null) {

						/**
						 * 1. 플레이어 화면에 차시 타이틀 노출
						 * 2. 북마크 영역 노출 여부 결정
						 * 3. 비디오 정보를 플레이어로 전송
						 */
						if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
							initWbiData(data);
							// The wbi path starts at position 0 and skips the title, version,
							// study time and max time steps done in the plain path.
							preparePlayBack(mCurrentSourceURL, "0");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(wbiList != null) {
										wbiList.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (StringUtil.isNotBlank(data.playTitle)) {
										mTitle.setText(data.playTitle);
									}

									if (StringUtil.equals(data.bookmarkOff, "1")) {
										mOverlayControllerLeft.setVisibility(View.INVISIBLE);
									}

									// Throws if videoQualityIndex is out of range for
									// arrayListMrl, so the index must stay within that list.
									tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);

									if(wbiList != null) {
										wbiList.setVisibility(View.GONE);
									}
								}
							});


							// The first arrayListMrl entry is always the initial source here. It
							// is decoded by parseEncodedURL, while the resume and popup paths
							// below take url as stored.
							mCurrentSourceURL =parseEncodedURL(data.arrayListMrl.get(0).url);

							/**
							 * 최소버전 체크
							 */
							if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
								dialogUpdateAlert();
								// Returning before preparePlayBack means playback never starts
								// when the required version check fails; only the update dialog is
								// shown.
								return null;
							}
							/**
							 * 달성판 초기값 세팅
							 */
							if (StringUtil.isNotBlank(data.studyTime)) {
								try {
									// A non-numeric studyTime falls back to 0 instead of failing
									// playback.
									mStudyTime = Long.parseLong(data.studyTime);
								} catch (NumberFormatException e) {
									mStudyTime = 0;
								}
							} else {
								mStudyTime = 0;
							}

							/**
							 * 최대 퍼센트, 달성판 재생시간 설정
							 */
							if (StringUtil.isNotBlank(data.progressTime)) {
								setMaxTime(data.progressTime);
							} else {
								notUseMaxTime();
							}

							/**
							 * 이어볼 시간이 있고 0이 아닐 때
							 */
							if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime,"0")) {

								long startPosition = 0;
								try {
									// An unparsable value leaves startPosition at 0. The value is
									// seconds: "90" becomes 90000 ms for millisToString.
									startPosition = Long.parseLong(data.playCurTime);
								} catch (NumberFormatException e) {
								}

								String startTime = Lib.millisToString(startPosition * 1000);
								dialogPlayContinue(startTime);
							} else { // 이어보기가 없을 때
								preparePlayBack(mCurrentSourceURL, "0");
							}
						}
					}
				}

				else if(data != null) {
					if(data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
						initWbiData(data);
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					} else {
						mCurrentSourceURL = data.arrayListMrl.get(0).url;
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				}
			}
			/**
			 * 팝업에서 돌아온 경우
			 */
			else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
				mReturnToPopup = true;
				if(data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
					// onPreExecute cleared the source: as on ACTION_VIEW, the wbi entry sets it
					initWbiData(data);
					if(!mPaused) {
						// When wbi data exists and the activity was not paused, playback restarts
						// at 0.
						preparePlayBack(mCurrentSourceURL, "0");
					} else {
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				} else {
					if (StringUtil.isNotBlank(data.playTitle)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTitle.setText(data.playTitle);
							}
						});
					}

					mCurrentSourceURL = data.arrayListMrl.get(0).url;

					/**
					 * 달성판 초기값 세팅
					 */
					if (StringUtil.isNotBlank(data.studyTime)) {
						try {
							mStudyTime = Long.parseLong(data.studyTime);
						} catch (NumberFormatException e) {
							mStudyTime = 0;
						}
					} else {
						mStudyTime = 0;
					}

					/**
					 * 최대 퍼센트 설정
					 */
					if (StringUtil.isNotBlank(data.progressTime)) {
						setMaxTime(data.progressTime);
					} else {
						notUseMaxTime();
					}

					// Unlike the ACTION_VIEW path, no continue dialog is shown; playback resumes
					// directly at playCurTime.
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			}

			return null;
		}
	}

	/*************
	 * Provider
	 *************/
	private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

		@Override
		public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
			if (listener != null) {
				listener.onStop();
			}
		}

		@Override
		public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesDataList) {
			if (listener != null) {
				listener.initialize(getApplicationContext(), subtitlesDataList);
			}
		}

		@Override
		/**
		 * Subtitle 파싱과정 종료 이후 준비완료 된 이후 리스너
		 */
		public void onPrepared(int result, final ArrayList<String> langList) {
			// A result of 0 means subtitles parsed successfully; any other value leaves
			// mExistSubtitles unchanged and registers no listener.
			if (result == 0) {
				mExistSubtitles = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> subTitleList = new ArrayList<>();
						// The list is copied before it is handed to the adapter, so the adapter
						// holds its own list rather than langList.
						subTitleList.addAll(langList);
						mSubtitlesAdapter.setSubtitlesList(subTitleList);
						/** 이어보기가 필요한 경우 기억된 Subtitle 선택 */
						if (data.subtitlesIndex > 0) {
							mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
						}
					}
				});
				/**
				 * Subtitle 리스너 등록
				 */
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SubtitlesCue data) {
			String text = data.getText();
			// The flag overload of Html.fromHtml exists only from API 24 (N); older devices use
			// the deprecated single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mSubtitlesView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
			} else {
				//noinspection deprecation
				mSubtitlesView.setText(Html.fromHtml(text));
			}
		}
	}

	private class PlayerMediaTimeProvider implements MediaTimeProvider {
		@Override
		public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String subtitlesFilePath, String encoding, String textFilePath) {
			if (StringUtil.isNotBlank(encoding)) {
				listener.initialize(subtitlesFilePath, encoding, textFilePath);
			} else {
				listener.initialize(subtitlesFilePath, textFilePath);
			}
		}

		@Override
		public void cancelNotifications(MediaTimeProvider.OnMediaTimeListener listener) {

		}

		@Override
		public void scheduleUpdate(final OnMediaTimeListener listener, final ArrayList<SubtitlesData> smiList) {
			if (listener != null) {
				listener.initialize(smiList);
			}
		}

		@Override
		public void onPrepared(int result) {
			if (result == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
			if (result == 0) {
				mExistSubtitles = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> subTitleList = new ArrayList<>();
						for (int i = 0; i < parsedData.size(); i++) {
							subTitleList.add(parsedData.get(i).subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(subTitleList);
						/**
						 * 이어보기가 필요한 경우 기억된 Subtitle 선택
						 */
						if (data.subtitlesIndex > 0) {
							mSmiTrack.refreshSubtitles(data.subtitlesIndex);
						}
					}
				});
				/**
				 * Subtitle 리스너 등록
				 */
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData data) {
			mSubtitlesView.setText(Html.fromHtml(data.getText()));
		}

		@Override
		public void notifyAt(long time, OnMediaTimeListener listener) {
		}

		@Override
		public long getCurrentTimeUs(boolean precise, boolean monotonic)
				throws IllegalStateException {
			// Always returns 0, so anything that reads time through this provider sees position 0.
			return 0;
		}
	}

	private class NetworkStateReceiver extends BroadcastReceiver {
		/**
		 * Network state 변경시 감지하는 Receiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Network changes are ignored while paused, so a resume after the alert does not
			// trigger a second pause.
			if (intent != null && !mPaused) {
				String action = intent.getAction();
				if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo;
					if (connManager != null) {
						mNetworkInfo = connManager.getActiveNetworkInfo();
					} else {
						/**
						 * ConnectivityManager가 null인 경우
						 */
						mNetworkInfo = null;
					}
					if (mNetworkInfo == null) {
						// No active network means nothing to compare, so the receiver does nothing
						// until a network appears.
						return;
					}
					// Any network type other than "WIFI" pauses playback, saves the position in
					// seconds, and shows a one-time alert guarded by mNetworkChangeAlert.
					if (mNetworkInfo.getTypeName() != null && !mNetworkInfo.getTypeName().equals("WIFI")) {
						if (!mNetworkChangeAlert) {
							pausePlay();
							// Saved in seconds (ms / 1000), matching the pause-progress value read
							// back by the resume branch of InitializeAsyncTask.
							ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
							startLoadingAnimation();
							dialogNetworkChangeAlert();
						}
					}
				}
			}
		}
	}

    /**
     * Holds the activity weakly, so messages arriving after it is gone are dropped by the null
     * check below.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        MediaPlayerHandler(final MediaPlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MediaPlayerActivity activity = getOwner();
            if (null == activity)
                return;

            switch (msg.what) {
                case FADE_OUT:
                    activity.hideOverlay();
                    break;
                case SHOW_PROGRESS: {
                    int progress = activity.setOverlayProgress();
                    if (activity.canShowProgress())
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - progress % 1000);
                    break;
                }
                case SURFACE_SIZE:
                    activity.changeSurfaceSize();
                    break;
                case FADE_OUT_INFO:
                    activity.fadeOutInfo();
                    break;
                case PREPARED:
                    // While the Miracast alert is shown, playback setup is skipped entirely;
                    // nothing here retries it later.
                    if (activity.isViewMiracastAlert)
                        return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(OVERLAY_TIMEOUT);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if(data != null) {
                        if (activity.player != null) {
                            // 셋업 완료 상태일 때만. 미디어의 총 시간.
                            long duration = activity.player.getDuration();
                            // The duration in milliseconds is narrowed to int for the seek bar
                            // range, so values above Integer.MAX_VALUE would wrap.
                            activity.mSeekBar.setRangeValues(0, (int)duration);
                        }

                        if(null != data.arrayListBookmark)
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(INIT_LIST), 1000);

                        // Study timer, Rate Timer 시작
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    // DRM 및 LMS
                    if(data != null) {
                        int lmsTimeValue = 0;
                        // A blank value or "0" starts no LMS sending; an unparsable value still
                        // starts it, with 0 for both arguments.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            try {
                                lmsTimeValue = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                                lmsTimeValue = 0;
                            }
                            activity.startLMSSend(lmsTimeValue, lmsTimeValue);
                        }

                        int drmTimeValue = 0;
                        // Only a blank value skips DRM sending; "0" or an unparsable value starts
                        // it with 0 as the second argument.
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            try {
                                drmTimeValue = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                                drmTimeValue = 0;
                            }
                            activity.startDRMSend(5, drmTimeValue);
                        }
                        // 인증 시작
                        activity.requestAuthStart();
                    }

                    break;
                case PREPARED_SEEK:
                    // The paused flag is read before startPlayBack() runs, so the later check sees
                    // the state from before the restart.
                    boolean pause = activity.mPaused;

                    if (activity.isViewMiracastAlert) {
                        return;
                    }

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(OVERLAY_TIMEOUT);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if(data != null) {
                        if (activity.player != null) {
                            // 셋업 완료 상태일 때만. 미디어의 총 시간.
                            long duration = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, (int)duration);
                        }

                        // Unlike message 5, this posts message 11 without checking
                        // arrayListBookmark, and message 11 passes it to initList as it is.
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(INIT_LIST), 1000);

                        // Study timer, Rate Timer 시작
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    // DRM 및 LMS
                    if(data != null) {
                        int lmsTimeValue = 0;
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            try {
                                lmsTimeValue = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                                lmsTimeValue = 0;
                            }

                            activity.startLMSSend(lmsTimeValue, lmsTimeValue);
                        }

                        int drmTimeValue = 0;
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            try {
                                drmTimeValue = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                                drmTimeValue = 0;
                            }
                            activity.startDRMSend(5, drmTimeValue);
                        }
                        // 인증 시작
                        activity.requestAuthStart();
                    }

                    // Restores the saved position after setup; if the activity was paused before
                    // this message, playback is paused again right after starting.
                    if (activity.player != null)
                        activity.player.seekTo((int) activity.mPlaySeekPosition);

                    if (pause) {
                        activity.pausePlay();
                    }

                    break;
                case PREPARED_ERROR:
                    // This runs only if playback never began; a paused state releases the player,
                    // otherwise the source URL is reported as failing.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            // 재생에러 다이얼로그 표출
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                 case BUFFERING_START:
                     activity.startLoadingAnimation();
                     break;
                case BUFFERING_END:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case REPEAT_MODE:
                    // Repeat monitoring reschedules itself every second only while repeat mode
                    // stays on; turning it off ends the loop on the next run.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        sendMessageDelayed(obtainMessage(REPEAT_MODE), 1000);
                    }
                    break;
                case INIT_LIST:
                    // 비디오의 총 시간.
                    if (activity.player != null) {
                        long duration = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, (int) duration);
                    }

                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                case END_REACHED:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case SCHEDULE_SUBTITLE:
                    if (activity.player != null) {
                        // The configuration chooses which subtitle engine gets the position; the
                        // update repeats every 500 ms while a player exists.
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
                case CHANGE_VIDEO_QUALITY:
                    activity.playerHandler.sendEmptyMessage(BUFFERING_START);
                    // Shows the loading animation first, then switches to the source at
                    // videoQualityIndex, which must be a valid index of arrayListMrl.
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                case CHANGE_WBI_INDEX:
                    activity.playerHandler.sendEmptyMessage(BUFFERING_START);
                    // Same as message 15 but for the WBI entry at currentWbiIndex.
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                case RESET_PRESSED_SPACE_BAR:
                    // Clears the space bar flag so a later press is handled again.
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }
        }
    }

    // DRM --------------------------------------------------------------------------------------------
    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            HashMap<String, String> paramMap = new HashMap<>();
            String extInfo;

            paramMap.put("site-id", data.siteID);
            paramMap.put("user-id", data.userID);

            try {
                if(data.isWbi) {
                    extInfo = data.arrayListWbi.get(currentWbiIndex).extInfo;
                    // The ext-info value comes from the current WBI entry in WBI mode, else from
                    // the data itself; a blank value is sent as an empty string.
                    paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                } else {
                    extInfo = data.extInfo;
                    paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            paramMap.put("status", "1");
            paramMap.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
            paramMap.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
            paramMap.put("device-model", Lib.getModelName());
            paramMap.put("device-os", "Android");
            paramMap.put("os-version", Lib.getOsName());
            paramMap.put("app-version", Lib.getAppVersionName(getApplicationContext()));

            // Tries up to five times with a 5 second pause after each failed or empty response, so
            // a full failure takes about 25 seconds on the timer thread.
            for (int i = 0; i < MAX_RETRY; ++i) {
                final OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, paramMap);
                if (null != okHttpResponse && null != okHttpResponse.getHttpResponseBody()) {
                    final String response = new String(okHttpResponse.getHttpResponseBody());
                    if (StringUtil.isNotBlank(response)) {
                        JSONObject json = null;
                        try {
                            // A body that is not JSON is handed to the plain-text parser; either
                            // way the first non-blank body ends the retries.
                            json = new JSONObject(response);
                        }
                        catch (JSONException jsone) {
                            parseDRMPlainResponse(response);
                            return;
                        }

                        parseDRMResponse(json);
                        return;
                    }
                }

                try {
                    Thread.sleep(DELAY_RETRY);
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            // After all five attempts fail, the DRM error dialog is shown unless the configuration
            // allows playback without DRM authorization.
            if ( !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext()) )
                dialogDRMError(null);
        }
    }

    class LMSTimerTask extends TimerTask {
        @Override
        public void run() {
            if(data != null && !StringUtil.isBlank(data.lmsURL) && player != null && !mPaused && !mFinished) {
                if (!player.isPlaying())
                    return;

                // lms 정보 서버 송신
                long duration = player.getDuration();
                long currentPos = player.getCurrentPosition();

                // 다운로드 재생 중 네트워크가 없으면 로컬 저장
                if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
                    saveLmsData(duration, currentPos, "play");
                }
                else {
                    if (data != null && !mPlayCompleteDialog) {
                        // 시간 단위 sec
                        saveLMSInfoToLocalDB(duration / 1000, currentPos / 1000, mStudyTime, mMaxTime / 1000);

                        // When the use time limit is reached the dialog is shown and the send is
                        // skipped, which also skips the counter reset below.
                        if (isUseTimeLimit()) {
                            // 사용 시간 제한
                            dialogUseTimeLimit(data.useLimitMessage);
                            return;
                        }

                        HashMap<String, String> paramMap = new HashMap<>();
                        try {
                            // The first send uses mode "start" and every later one "play"; the
                            // flag is set before the request, so a failed first send still counts
                            // as sent.
                            paramMap.put("mode", firstLmsSend ? "play" : "start");
                            paramMap.put("site-id", data.siteID);
                            paramMap.put("user-id", data.userID);

                            String extInfo;
                            if(data.isWbi) {
                                extInfo = data.arrayListWbi.get(currentWbiIndex).extInfo;
                                paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                            } else {
                                extInfo = data.extInfo;
                                paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                            }
                            // The time stamp uses the device's default time zone and locale.
                            paramMap.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            // 단위 sec
                            paramMap.put("duration-time", String.valueOf(duration / 1000));
                            paramMap.put("play-cur-time", String.valueOf(currentPos / 1000));
                            paramMap.put("normal-time", String.valueOf(getNormalTime()));
                            paramMap.put("rate-time", String.valueOf(getRateTime()));
                            paramMap.put("bookmark-list", makeBookmarkList());
                            paramMap.put("rate", String.valueOf(1.0d));
                            paramMap.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                            paramMap.put("device-model", Lib.getModelName());
                            paramMap.put("device-os", "Android");
                            paramMap.put("os-version", Lib.getOsName());
                            paramMap.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        firstLmsSend = true;
                        String lmsURL = data.lmsURL;  // data is static: a lecture opened during the retries replaces it
                        // Up to five attempts 5 seconds apart; code "1" ends sending, code "-1"
                        // shows the DRM error dialog with the server message if one is given.
                        // When no attempt is accepted the counted time stays for the next report.
                        for (int i = 0; i < MAX_RETRY; ++i) {
                            final OkHttpResponse lmsResponse = HttpUtil.with().get2(lmsURL, null, paramMap);
                            if (ConfigurationManager.getDebug(getApplicationContext()))
                                Lib.log(paramMap.toString());

                            if (null != lmsResponse && null != lmsResponse.getHttpResponseBody()) {
                                final String response = new String(lmsResponse.getHttpResponseBody());
                                if (ConfigurationManager.getDebug(getApplicationContext()))
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Lib.log("response: " + response);
                                        }
                                    });

                                try {
                                    final JSONObject json = new JSONObject(response);
                                    // A response without a code, with another code, or that is not
                                    // JSON counts as a failure and is retried.
                                    if (json.has("code")) {
                                        String code = json.getString("code");

                                        if (StringUtil.equals(code, "1")) {
                                            break;
                                        } else if (StringUtil.equals(code, "-1")) {
                                            if (json.has("message")) {
                                                String message = json.getString("message");
                                                dialogDRMError(message);
                                            } else {
                                                dialogDRMError(null);
                                            }
                                            return;
                                        }
                                    }
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }

                            if (i == MAX_RETRY - 1) return;
                            try {
                                Thread.sleep(DELAY_RETRY);
                            }
                            catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }

                    // 송신이 끝나면 초기화
                    if (data != null) {
                        data.mNormalTime = 0;
                        data.mRateTime = 0;
                    }
                }
            }
        }
    }

}
