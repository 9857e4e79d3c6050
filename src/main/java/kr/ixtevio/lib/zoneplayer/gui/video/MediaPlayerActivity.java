package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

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
    private int mCurrentSize = 0;

    /**
     * Static, so it is shared by every instance of this activity and outlives a single instance;
     * tempData is per instance.
     */
    private static ZonePlayerData data;
    private ZonePlayerData tempData;

    private MediaTimeTrack mediaTimeTrack;
    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private MultiSmiTrack mSmiTrack;
    private SubtitlesFileManager mSubtitlesFileMgr;

    /**
     * Static flag, shared across instances and reset through the RESET_PRESSED_SPACE_BAR message.
     */
    private static boolean PRESSED_SPACE_BAR;

    boolean mShowing;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;
    private PopupWindow pwWbi;

    private double resizeWidth;
    private double resizeHeight;
    private float resizeScale;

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
    private Timer mTimerRateTime;
    private int mAudioMax;

    private int mSkipTime;

    private boolean mChangeBrightness;
    private boolean mChangeVolume;
    private boolean mChangePosition;

    private Toast mToast;
    private boolean mDisplayRemainingTime;

    private int mCurrentPosition;
    private long mPlaySeekPosition;
    private boolean mPlaySeek;

    private DisplayMetrics mScreen;
    private int mScreenWidth;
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
    private boolean mExistSubtitles;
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
    private boolean mPlayCompleteDialog;
    private ImageView mPlayPause;
    private boolean mPrepared;
    private ImageView mRepeat;
    private long mRepeatEnd;
    private boolean mRepeatMode;
    private long mRepeatStart;
    private View mRotation;
    private RangeSeekBar<Integer> mSeekBar;
    private long mStudyTime;
    private long previousStudyTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTime;
    private StrokeTextView mTitle;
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

    private final Handler playerHandler;
    private View.OnTouchListener mOnTouch;

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private final SingleChoiceDialogListener videoQualityListener;

    private final EditTextDialogListener mSkipSettingListener;

    private final SingleChoiceDialogListener mRotationSettingListener;

    private String mCurrentSourceURL;

    private MediaPlayer player;
    private ContentsDatabase2 cb;

    private boolean isViewScale;
    boolean isViewDialog;
    private boolean isViewClosedCaption;
    private boolean mReturnToPopup;
    private boolean mPlaying;
    private boolean mLocked;
    private boolean needHoldProcess;
    private boolean firstLmsSend;

    /**
     * Pauses on the noisy broadcast and restarts on headset plug-in, working directly on the
     * MediaPlayer field, which may be null before playback is set up.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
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

    private final SurfaceHolder.Callback mSurfaceCallback;

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;

    private final MediaPlayer.OnPreparedListener mPreparedListener;

    private final MediaPlayer.OnErrorListener mErrorListener;

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;

    private final MediaPlayer.OnCompletionListener mCompletionListener;

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener mSeekListener;
    private final View.OnClickListener wbiListListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final WbiSelectListener wbiSelectListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final IndexSelectListener mIndexSelectListener;
    private final View.OnClickListener skipPrevListener;
    private final View.OnClickListener skipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final View.OnClickListener mClosedCaptionListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;

    // Pauses playback and warns when an external display is connected
    private class HDMIPluggedReceiver extends BroadcastReceiver {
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

}
