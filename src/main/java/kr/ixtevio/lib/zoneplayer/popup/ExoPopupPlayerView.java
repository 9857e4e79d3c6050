package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video player view added straight to the WindowManager. With getWindowPlayer on, it is a
 * full-screen immersive landscape window with brightness and volume drag gestures. Otherwise it is
 * a movable, resizable popup driven by PopupWindowResizeMoveMgr.
 */
public class ExoPopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    private static final int FADE_OUT = 1; // 동영상 조작 Layout Fade out 처리하기 위한 Message
    private static final int SHOW_OVERLAY = 2; // 동영상 조작 Layout visible 처리를 위한 Message
    private static final int HIDE_OVERLAY = 3; // 동영상 조작 Layout invisible 처리를 위한 Message
    private static final int SHOW_PROGRESS = 4; // seek bar progress 처리를 위한 Message
    private static final int SURFACE_SIZE = 5; // 화면 Size를 조정하기 위한 Message
    private static final int PREPARED = 6; // 동영상 준비작업 Message
    private static final int PREPARED_ERROR = 7; // 동영상 준비과정 오류처리를 위한 Message
    private static final int BUFFERING_END = 9; // seekTo() 후 Buffering이 완료되었을 때 처리하기 위한 Message
    private static final int END_REACHED = 12; // 동영상 재생 완료를 처리한다.
    private static final int SCHEDULE_SUBTITLE = 13; // 자막과 동영상 sync를 처리하기 위한 Message
    private static final int SYSTEM_UI = 40;
    /**
     * In pixels. The gesture checks use half of it (40 px) as both edge margin and minimum drag.
     */
    private static final int THRESHOLD = 80;

    /**
     * The tick length in ms. UNIT_RATE_TIME must equal this value divided by 1000.
     */
    static final int PERIOD_RATE_TIME = 400; // 재생속도 계산을 위한 주기
    static final float UNIT_RATE_TIME = 0.4f; // ( 400 / 1000 )

    private boolean changeBrightness;
    private boolean changeVolume;
    private float touchX;
    private float touchY;
    private float gestureDownBrightness;
    private int gestureDownVolume;
    private AudioManager audioManager;           // 시스템 볼륨 콘트롤을 위한 매니저
    int screenWidth;
    int screenHeight;

    ViewGroup progress_volume;
    ViewGroup progress_brightness;
    private WindowManager.LayoutParams layoutParams;

    ContentsDatabase2 mDB;
    HDMIPluggedReceiver hdmiReceiver;
    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;
    private boolean firstLmsSend; // 첫 번째 LMS Send는 'start', 그 이후 LMS 연동은 'play'
    private boolean mLastLMSSend;
    long previousStudyTime;

    Toast mToast;
    View mLoading;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    int mVideoWidth, mVideoHeight;
    RangeSeekBar<Integer> rangeSeekBar;
    StrokeTextView subtitlesView; // 자막을 출력하기 위한 TextView
    StrokeTextView currentTime;
    StrokeTextView durationTime;
    View layout_seek_bar;
    View view_layout;
    View mHeader;
    View mFastRewind;
    ImageView mPlayPause;
    View mFastForward;
    ImageView mBack;
    ImageView mFinish;
    View mPlayerControlRight;
    TextView mRate;

    Context mContext;
    boolean mFinished;
    boolean mPaused;
    boolean mPlaying;
    boolean mShowing;
    boolean mBuffering;
    boolean mPrepareDone; // PREPARED 처리 여부: 일시정지 후 재개나 재버퍼링 때 준비작업을 다시 하지 않는다
    boolean mUseMaxTime;
    boolean mExistSubtitles; // 동영상에 자막이 존재하면 true, 존재하지 않으면 false.

    Handler handler = new Handler();

    long mStudyTime;        // 학습시간
    long mMaxTime;
    long mPlaySeekPosition;

    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    float mCurrentPlayRate = 1.0f;
    float mCurrentRateMax = RATE_MAX;
    Handler mAsyncTaskHandler = new Handler();  // UI Thread

    final Handler mMediaPlayerHandler;

    int mSkipTime;

    ZonePlayerData data;
    Timer mTimerRateTime;

    Timer timerTimes;
    Timer timerLMS;
    Timer timerDetectCapture;
    Timer timerDRM;
    Timer timerAuth;

    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    MediaSource mediaSource;
    Uri mediaUri;

    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    /**
     * Field initialisers run after super(context), so getContext() already returns the
     * constructor's context here.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    SimpleExoPlayer player; // 동영상 플레이어
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    public ExoPopupPlayerView(Context context) {
        super(context);

        // The handler must exist before init(), because init() and the player callbacks send
        // messages to it.
        mMediaPlayerHandler = new MediaPlayerHandler(this);
        init();
    }

    public ExoPopupPlayerView(Context context, ZonePlayerData data) {
        super(context);

        mMediaPlayerHandler = new MediaPlayerHandler(this);
        this.mContext = context;
        this.data = data;

        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // In popup mode, the window is kept inside the new screen bounds and resized.
        if (ConfigurationManager.getWindowPlayer(getContext()) == false) {
            mResizeMoveMgr.checkMovingRange();
            mResizeMoveMgr.resizePopupPlayView();
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            // The gesture code reads these sizes, so they must follow rotation.
            screenWidth = point.x;
            screenHeight = point.y;

            if (point.x > point.y) { // landscape
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            }else { // portrait
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }
        }

        forceFullScreen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Window mode uses one-finger brightness and volume drags. Popup mode hands every event,
        // including second-pointer down and up for pinch resizing, to the resize manager.
        // Returning true consumes all touches.
        if (ConfigurationManager.getWindowPlayer(getContext())) {

            // KitKat version문제로 touchEvent처리를 하기 위한 코드
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN :
                case MotionEvent.ACTION_MOVE :
                    touchDragEvent(event);
                    break;
                case MotionEvent.ACTION_UP :
                    mResizeMoveMgr.touchUp(event);

                    // Both level bars are hidden when the finger lifts.
                    progress_brightness.setVisibility(GONE);
                    progress_volume.setVisibility(GONE);

                    break;
            }
        }else {

            // KitKat version문제로 touchEvent처리를 하기 위한 코드
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN :
                    mResizeMoveMgr.touchDown(event);
                    break;
                case MotionEvent.ACTION_MOVE :
                    mResizeMoveMgr.touchMove(event);
                    break;
                case MotionEvent.ACTION_UP :
                    mResizeMoveMgr.touchUp(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN :
                    mResizeMoveMgr.touchPointerDown(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mResizeMoveMgr.touchPointerUp(event);
                    break;
            }
        }

        return true;
    }

    @Override
    public void onEvent(MotionEvent event, int mode, int width, int height) {
        if (mShowing == false) {
            showOverlay();
        }else {
            hideOverlay();
        }
    }

    void touchDragEvent(MotionEvent event) {
        float curTouchX = event.getX();
        float curTouchY = event.getY();
        // deltaY is measured from the ACTION_DOWN point, because touchY is not updated on MOVE.
        // Volume and brightness are therefore computed from the gesture start, not added up event
        // by event.
        float deltaY = curTouchY - touchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = curTouchX;
                touchY = curTouchY;
                changeVolume = false;
                changeBrightness = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (changeBrightness == false && changeVolume == false) {
                    if (touchX < screenWidth * 0.5f) {
                        // A gesture starts only when it begins more than 40 px (THRESHOLD / 2)
                        // from the top and bottom edges and has moved more than 40 px vertically.
                        // The left half controls brightness. Once a mode is picked, it holds until
                        // the next ACTION_DOWN.
                        if (touchY > THRESHOLD / 2 && touchY < (screenHeight - THRESHOLD / 2) && Math.abs(deltaY) > THRESHOLD / 2) {
                            changeBrightness = true;
                            // A negative screenBrightness means the window follows the system
                            // setting. In that case the start value is read from the system
                            // setting on its 0–255 scale. Otherwise the window's 0–1 value is
                            // scaled to 0–255.
                            if (layoutParams.screenBrightness < 0) {
                                try {
                                    gestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gestureDownBrightness = layoutParams.screenBrightness * 255;
                            }
                        }
                    } else {
                        if (touchY > THRESHOLD / 2 && touchY < (screenHeight - THRESHOLD / 2) && Math.abs(deltaY) > THRESHOLD / 2) {
                            changeVolume = true;
                            gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                }

                if (changeVolume) {
                    progress_volume.setVisibility(VISIBLE);

                    deltaY = -deltaY;
                    int streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    // Upward drags raise the volume. Example: screenHeight 1080, max 15, start 5,
                    // drag up 540 px gives 540 * 1.2 * 15 / 1080 = 9, so the volume is 14. The
                    // result is clamped to 0..max.
                    int streamVolume = (int) (deltaY * 1.2 * streamVolumeMax / screenHeight) + gestureDownVolume;
                    if (streamVolume > streamVolumeMax) {
                        streamVolume = streamVolumeMax;
                    }else if (streamVolume < 0) {
                        streamVolume = 0;
                    }

                    // The bar uses a steeper 1.5 factor, computed separately from the volume. With
                    // the same numbers: 100 * 5 / 15 = 33 (integer division), plus 75, gives 108,
                    // which is clamped to 100.
                    int percent = (int) (100 * gestureDownVolume / streamVolumeMax + 100 * deltaY * 1.5 / screenHeight);
                    if (percent > 100) {
                        percent = 100;
                    }else if (percent < 0) {
                        percent = 0;
                    }

                    RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress_volume.getLayoutParams();
                    progressParams.width = screenWidth / 2;
                    progressParams.height = (int) (screenHeight * (percent / 100.f));

                    progress_volume.setLayoutParams(progressParams);
                    progress_volume.requestLayout();

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
                } else if (changeBrightness) {
                    progress_brightness.setVisibility(VISIBLE);

                    deltaY = -deltaY;

                    // Example: start 128, screenHeight 1080, drag up 270 px gives 255 * 270 * 1.2
                    // / 1080 = 76. Then (128 + 76) / 255 = 0.8. The value is clamped to 0.01..1
                    // and never reaches 0.
                    int brightnessChange = (int) (255 * deltaY * 1.2 / screenHeight);
                    if ((gestureDownBrightness + brightnessChange) / 255 >= 1) {
                        layoutParams.screenBrightness = 1;
                    } else if ((gestureDownBrightness + brightnessChange) / 255 <= 0) {
                        layoutParams.screenBrightness = 0.01f;
                    } else {
                        layoutParams.screenBrightness = (gestureDownBrightness + brightnessChange) / 255;
                    }

                    int percent = (int) (100 * gestureDownBrightness / 255 + 100 * deltaY * 1.5 / screenHeight);
                    if (percent > 100) {
                        percent = 100;
                    }else if (percent < 0) {
                        percent = 0;
                    }

                    RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress_brightness.getLayoutParams();
                    progressParams.width = screenWidth / 2;
                    progressParams.height = (int) (screenHeight * (percent / 100.f));

                    progress_brightness.setLayoutParams(progressParams);
                    progress_brightness.requestLayout();

                    // screenBrightness is a window attribute. It takes effect only after the
                    // window layout is updated with the changed params.
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.updateViewLayout(this, layoutParams);
                    }
                }
                break;
        }
    }

    void init() {

        inflate(getContext(), R.layout.popup_exo_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        // 한 인자 생성자로 만든 View는 data가 없다: 기본 크기로 연다
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data != null ? data.videoWidth : 0, data != null ? data.videoHeight : 0, this);

        mHeader = findViewById(R.id.player_header);
        view_layout = findViewById(R.id.view_layout);
        mBack = (ImageView) findViewById(R.id.player_back);
        mFinish = (ImageView) findViewById(R.id.player_finish);
        mLoading = findViewById(R.id.player_loading);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);
        mPlayerControlRight = findViewById(R.id.player_controller_right);
        mRate = (TextView) findViewById(R.id.player_rate);
        View rateUp = findViewById(R.id.rate_up);
        View rateDown = findViewById(R.id.rate_down);

        subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        rateUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRateUp();
            }
        });
        rateDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRateDown();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_player);
        // A secure SurfaceView keeps video frames out of screenshots and screen recordings.
        if (ConfigurationManager.getAllowCapture(getContext()) == false) {
            surfaceView.setSecure(true);
        }

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);
        currentTime = (StrokeTextView) findViewById(R.id.player_time);
        rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
        rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
        durationTime = (StrokeTextView) findViewById(R.id.player_length);

        progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
        progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

        mDB = ContentsDatabase2.getInstance(getContext());
        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        initPlayer();
    }

    void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.addListener(mPlayerEventListener);
        player.addVideoListener(mVideoListener);
    }

    /**
     * Must run before any touch gesture, because layoutParams is first set here. If no
     * WindowManager is available, nothing is shown or loaded.
     */
    public void startPopup() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {

            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            screenWidth = point.x;
            screenHeight = point.y;

            if (point.x > point.y) { // landscape
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
            }else { // portrait
                subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
            }

            if (ConfigurationManager.getWindowPlayer(getContext())) {

                layoutParams = mResizeMoveMgr.getLayoutParam();
                layoutParams.format = PixelFormat.RGBA_8888;
                // Full-screen, over the lock screen, and locked to sensor landscape.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {

                layoutParams = mResizeMoveMgr.getLayoutParam();
            }

            // The receivers and the content load follow adding the view, so dialogs have a window
            // to attach to.
            wm.addView(this, layoutParams);
            setKeepScreenOn(true);

            startHDMIReceiver();
            startMediaRouterCallback();

            if (mPaused) {
                startLoadingAnimation();
            }

            if (data != null) {
                setContents(data);
            }
        }
    }

    public void stopPopup() {
        // The rate is stored before teardown so the next SetContentsTask reads it back from
        // ConfigurationManager.
        ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(this);
        }

        setKeepScreenOn(false);

        stopHDMIReceiver();
        stopMediaRouterCallback();

        // This must run before player.release(). It reads the player's duration and position for
        // the final LMS report.
        stopAllTimerScheduler();

        initVariables();

        if (player != null) {
            player.release();
            player = null;
        }

        if (data != null) {
            mDB.saveFileLastTime(data.fileID);
        }
    }

    public void forceFullScreen() {
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * startTime is in seconds. For example, "125" seeks to 125000 ms. A non-numeric value, 0 or a
     * negative value starts at 0.
     */
    void preparePlayBack(String mrlUrl, String startTime) {
        long startPlayTime = 0;

        try {
            startPlayTime = Long.parseLong(startTime);
        }catch (NumberFormatException e) {
        }

        if (startPlayTime > 0) {
            mPlaySeekPosition = startPlayTime * 1000;
        }else {
            mPlaySeekPosition = 0;
        }

        setPlayReady(mrlUrl, mPlaySeekPosition);
    }

    /**
     * maxTime is in seconds and stored in milliseconds.
     */
    void setMaxTime(long maxTime) {
        mUseMaxTime = true;
        mMaxTime = maxTime * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    void setPlayReady(String mrlUrl, long startPlayTime) {

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "zoneplayer"), bandwidthMeter);

        mediaUri = Uri.parse(mrlUrl);
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);

        // This must be reset before prepare() so that the first READY of this source sends
        // PREPARED.
        mPrepareDone = false;
        player.prepare(mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate); // 초기 재생 속도를 지정
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When a start position is given and the view was paused, playWhenReady stays false.
        // PREPARED is sent only on READY with playWhenReady true, so timers and reporting start
        // only when the user presses play.
        if (startPlayTime > 0) {
            player.seekTo(startPlayTime);

            if (mPaused == false) {
                player.setPlayWhenReady(true);
            }else {
                stopLoadingAnimation();

                // 시작 재생 버튼을 누를 때 애니메이션이 재생될 수 있도록 애니메이션 적용
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();
                }else {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            }
        }else {
            player.setPlayWhenReady(true);
        }

        // This always runs, so a paused start is cleared whichever branch ran above.
        mPaused = false;
    }

    /**
     * Fits the video's aspect ratio inside this view. Example: view 1920x1080 (1.78) with video
     * 1280x960 (1.33) gives width 1080 * 1.333 = 1440 and height 1080.
     */
    void changeSurfaceView() {

        double surface_width = getWidth();
        double surface_height = getHeight();
        double ratio_origin = (double) mVideoWidth / (double) mVideoHeight;
        double surface_origin_ratio = surface_width / surface_height;

        if (surface_origin_ratio < ratio_origin) {
            surface_height = surface_width / ratio_origin;
        } else {
            surface_width = surface_height * ratio_origin;
        }

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) Math.ceil(surface_width);
        lp.height = (int) Math.ceil(surface_height);
        surfaceView.setLayoutParams(lp);
    }

    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // stopPopup releases the player and sets it to null. A new surface gets a new player,
            // but no media source is prepared on it here.
            if (player == null)
                initPlayer();

            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    void startLoadingAnimation() {
        if (mLoading!= null) {
            mLoading.setVisibility(VISIBLE);
        }
    }

    void stopLoadingAnimation() {
        if (mLoading!= null) {
            mLoading.setVisibility(GONE);
        }
    }

    void startPlayBack() {
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    void seekTo(final long timeMs) {
        // Only one seek runs at a time. Requests made before BUFFERING_END arrives are ignored,
        // not queued.
        if (mBuffering) {
            return;
        }

        startLoadingAnimation();

        long seekTimeMs = timeMs;

        if (player != null) {

            // EXO Player에서 이동할 시간이 전체 시간과 거의 같게 전해지면 동영상 재생이 멈추는 현상이 발생한다.
            // 이동할 시간이 전체 시간과 10초간 차이가 발생할 때 10초를 setSeekTo에서 빼주는 작업을 추가한다.
            if (seekTimeMs > player.getDuration() - 10000) {
                seekTimeMs = seekTimeMs - 10000;
            }

            mBuffering = true;
            player.seekTo((int) seekTimeMs);
        }
    }

    /**
     * Acts only when playback is actually stopped, so the icon animation never runs twice. mPaused
     * is not changed.
     */
    void resumePlay() {
        if (player != null && player.getPlayWhenReady() == false) {
            mPlaying = true;
            player.setPlayWhenReady(true);
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    }else {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                }
            });
        }
    }

    /**
     * Acts only when playback is actually running. mPaused is not changed.
     */
    void pausePlay() {
        if (player != null && player.getPlayWhenReady()) {
            mPlaying = false;
            player.setPlayWhenReady(false);

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    }else {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            });
        }
    }

    /**
     * Clearing the pending message first avoids two SHOW_OVERLAY messages at once. SHOW_PROGRESS
     * starts the once-a-second time refresh.
     */
    void showOverlay() {
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
        // Stops the time refresh loop while the controls are hidden.
        mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
    }

    private int setOverlayProgress() {

        int currentTimeVal = 0;

        // Returns 0 while paused or seeking, so the bar does not jump during a seek. The value
        // returned sets the next refresh delay.
        if (player != null && mPaused == false) {
            if (mBuffering) {
                return 0;
            }

            currentTimeVal = (int) player.getCurrentPosition();
            int durationTimeVal = (int) player.getDuration();

            rangeSeekBar.setCurrentValue(currentTimeVal);

            if (currentTimeVal >= 0) {
                currentTime.setText(Lib.millisToString(currentTimeVal));
            }

            if (durationTimeVal >= 0) {
                durationTime.setText(Lib.millisToString(durationTimeVal));
            }
        }
        return currentTimeVal;
    }

    /**
     * The close report reads the player, so this runs before the player is released.
     */
    void stopAllTimerScheduler() {
        if (player != null) {
            startSingleLMSSend("close", player.getDuration(), player.getCurrentPosition()); // 동영상 플레이어 종료
        }

        requestAuthEnd();

        stopLMSSend();
        stopDRMSend();
        stopDetectCaptureTimer();

        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
    }

    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        previousStudyTime = 0;

        ConfigurationManager.setPauseProgress(getContext(), 0); // 일시중지 위치 초기화
    }

    void setContents(ZonePlayerData data) {
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            subtitlesView.setText("");
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playerData = params[0];

            if (ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles(); // 자막 관련 API 호출 작업
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            try {
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // mMaxTime holds seconds at this point. setMaxTime turns it into milliseconds and
            // enables the seek limit.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            }else {
                notUseMaxTime();
            }

            mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());
            // Only the first MRL is played. An empty list throws here.
            preparePlayBack(playerData.arrayListMrl.get(0).url, playerData.playCurTime); // 동영상 준비 작업
        }
    }

    /**
     * The list is rebuilt so IDs run 0, 1, 2… over the usable entries only. For streaming, only
     * files whose download returns 0 are kept, and they point at the cached copy.
     */
    public void setSubtitlesBundles() {
        ArrayList<SubtitlesData> usableSubtitles = new ArrayList<>();

        if (isDownloadPlay()) {
            int id = 0;

            for (SubtitlesData subtitles : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitles.subtitlesPath)) {
                    subtitles.subtitlesID = id++;
                    usableSubtitles.add(subtitles);
                }
            }
        }else {
            int id = 0;

            for (SubtitlesData subtitles : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
                    File cachedFile = mSubtitlesFileMgr.createCacheFile(getContext(), subtitles.subtitlesURL);

                    int result = mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, cachedFile);
                    if (result == 0) {
                        subtitles.subtitlesID = id++;
                        subtitles.subtitlesPath = cachedFile.getAbsolutePath();

                        usableSubtitles.add(subtitles);
                    }
                }
            }
        }

        // 자막정보 sync
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(usableSubtitles);

        // mExistSubtitles becomes true later, only from a track's onPrepared callback with result
        // 0.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            if (ConfigurationManager.getSubtitlesTrack(getContext())) {
                mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
            }else {
                mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
            }
        }else {
            mExistSubtitles = false;
        }
    }

    private boolean isDownloadPlay() {
        String mrl = data.arrayListMrl.get(0).url; // the played address; data.mrl is never filled in
        return StringUtil.startsWith(mrl, "content") || StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file");
    }

    void startStudyTimer() {

        mPlaying = true;

        if (timerTimes == null) {
            timerTimes = new Timer();
            // The early check makes repeated starts harmless while a timer is running.
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    void startLMSSend(long delay, long interval) {

        // delay and interval are in seconds, and an interval of 0 disables reporting. Shorter
        // intervals are raised to 10 s, so "5" gives a 10 s period.
        if (interval == 0) {
            return;
        }

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
        // Restarting the timer makes the next send a "start" again.
        firstLmsSend = false;
        timerLMS = new Timer();

        if (interval < 10) {
            interval = 10;
        }

        timerLMS.schedule(new LMSTimerTask(), delay * 1000, interval * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    class LMSTimerTask extends TimerTask {

        long duration;
        long current;

        /**
         * This runs on the thread that creates the task. run() executes on the Timer thread.
         */
        LMSTimerTask() {
            this.duration = player.getDuration();
            this.current = player.getCurrentPosition();
        }

        @Override
        public void run() {
            if (data == null) return;
            if (StringUtil.isBlank(data.lmsURL)) return;
            // No report is made while paused, finished, or not playing. Time spent that way is not
            // reported.
            if (player == null || mPaused || mFinished ) return;

            if (player.getPlayWhenReady() == false) {
                return;
            }

            // 매 주기마다 현재 재생 위치를 전달한다.
            duration = player.getDuration();
            current = player.getCurrentPosition();

            if (!Lib.isNetworkAvailable(getContext()) && isDownloadPlay()) {
                saveLmsData(duration, current);
                return;
            }

            if (data == null) return;

            // Local progress is saved on every tick, before the time-limit check and the network
            // send.
            saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

            if (isUseTimeLimit()) {
                dialogUseTimeLimit(data.useLimitMessage);
                return;
            }

            HashMap<String, String> params = new HashMap<>();

            try {
                // The first send after startLMSSend is "start", and later ones are "play". The
                // flag is set before the send, so a failed "start" is followed by "play".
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
                params.put("device-id", Lib.getDeviceUUID(getContext()));
                params.put("device-model", Lib.getModelName());
                params.put("device-os", "Android");
                params.put("os-version", Lib.getOsName());
                params.put("app-version", Lib.getAppVersionName(getContext()));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            firstLmsSend = true;
            String lmsResponse;

            // The retries block the Timer thread for up to about 25 s. java.util.Timer's
            // schedule() is fixed-delay, so later ticks are pushed back rather than piled up.
            for (int i = 0; i < 5; i++) {

                OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, params);

                if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                    lmsResponse = new String(okHttpResponse.getHttpResponseBody());

                    try {
                        JSONObject json = new JSONObject(lmsResponse);
                        if (json.has("code")) {
                            String code = json.getString("code");

                            if (StringUtil.equals(code, "1")) {
                                return;
                            }else if (StringUtil.equals(code, "-1")) {

                                if (json.has("message")) {
                                    String message = json.getString("message");
                                    dialogDRMError(message);
                                }else {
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
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // This is reached only after five attempts without code "1" or "-1".
            if (data != null) {
                data.mNormalTime = 0.0f;
                data.mRateTime = 0.0f;
            }
        }
    }

    void startSingleLMSSend(final String mode, final long duration, final long current) {

        if (data == null) return;
        if (getContext() == null) return;
        // Nothing is sent when either value is 0 or less. For example, closing at position 0 sends
        // no report.
        if (duration <= 0 || current <= 0) return;

        // A downloaded file played offline is queued in the local LMS table instead of being sent.
        if (!Lib.isNetworkAvailable(getContext()) && isDownloadPlay()) {
            saveLmsData(duration, current);
            return;
        }

        // The network call blocks, so it runs on its own thread. The caller can be the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (data == null) return;
                if (StringUtil.isBlank(data.lmsURL)) return;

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
                    params.put("device-id", Lib.getDeviceUUID(getContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String lmsResponse;

                // Up to 5 attempts are made, 5 s apart. Code "1" ends the loop, and code "-1"
                // shows the DRM error and closes the popup. Any other reply, or no reply, retries.
                for (int i = 0; i < 5; i++) {

                    OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, params);
                    if (ConfigurationManager.getDebug(getContext())) {
                        Lib.log(params.toString());
                    }
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        lmsResponse = new String(okHttpResponse.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getContext())) {
                            Lib.log("response: " + lmsResponse);
                        }

                        try {
                            JSONObject json = new JSONObject(lmsResponse);
                            if (json.has("code")) {
                                String code = json.getString("code");

                                if (StringUtil.equals(code, "1")) {
                                    return;
                                }else if (StringUtil.equals(code, "-1")) {

                                    if (json.has("message")) {
                                        String message = json.getString("message");
                                        dialogDRMError(message);
                                    }else {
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
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // This is reached only after five attempts without code "1" or "-1".
                if (data != null) {
                    data.mNormalTime = 0.0f;
                    data.mRateTime = 0.0f;
                }
            }
        }).start();
    }

    void startDetectCaptureTimer() {
        // When capture is allowed, no detection timer is started.
        if (ConfigurationManager.getAllowCapture(getContext())) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    class DetectCaptureTask extends TimerTask {

        final String detectProcess[] = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview"
        };

        @Override
        public void run() {

            // The listed processes are checked every 3 s. Each match posts its own pause and
            // close.
            for (String process: detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
                    mAsyncTaskHandler.post(new Runnable() {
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

    /**
     * delay and interval are in seconds, and 0 disables the check. PREPARED passes the interval as
     * the delay, so the first check waits one full interval. The period is at least 10 s.
     */
    void startDRMSend(long delay, long interval) {
        if (interval == 0) {
            return;
        }

        stopDRMSend();
        timerDRM = new Timer();
        long period = interval;
        if (period < 10) {
            period = 10;
        }

        timerDRM.schedule(new DRMTimerTask(), delay * 1000, period * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);

            try {
                params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.put("status", "1");
            params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
            params.put("device-id", Lib.getDeviceUUID(getContext()));
            params.put("device-model", Lib.getModelName());
            params.put("device-os", "Android");
            params.put("os-version", Lib.getOsName());
            params.put("app-version", Lib.getAppVersionName(getContext()));

            OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.drmURL, null, params);
            if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                String drmResponse = new String(okHttpResponse.getHttpResponseBody());
                if (StringUtil.isNotBlank(drmResponse)) {

                    // A body that is not JSON is handled as plain text. There, "0" means access is
                    // refused.
                    JSONObject json;
                    try {
                        json = new JSONObject(drmResponse);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(drmResponse);
                        return;
                    }

                    parseDRMResponse(json);

                }else {
                    // An empty body counts as a refusal only when isDrmAuth > 0 and non-DRM auth
                    // is not allowed. A null response does nothing.
                    if (data.isDrmAuth > 0 && ConfigurationManager.getAllowNonDRMAuth(getContext()) == false) {
                        dialogDRMError(null);
                    }
                }
            }
        }
    }

    private void startAuth(long delay, long duration) {
        stopAuth();
        timerAuth = new Timer();

        // A duration of 0 gives a single run after delay. Otherwise the run repeats at least every
        // 10 s. Both values are in seconds.
        if (duration == 0) {
            timerAuth.schedule(new AuthTimerTask(), delay * 1000);

        }else {
            long period = duration;
            if (duration < 10) {
                period = 10;
            }
            timerAuth.schedule(new AuthTimerTask(), delay * 1000, period * 1000);
        }
    }

    private class AuthTimerTask extends TimerTask {

        @Override
        public void run() {
            if (data != null && mFinished == false) {
                requestAuth("play");
            }
        }
    }

    private void stopAuth() {
        if (timerAuth != null) {
            timerAuth.cancel();
            timerAuth = null;
        }
    }

    /**
     * This starts a 500 ms polling loop through SCHEDULE_SUBTITLE. Removing the pending message
     * first keeps only one loop running. Visibility is posted because callers can be off the UI
     * thread.
     */
    void scheduleSubtitleListener() {

        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(VISIBLE);
                    }
                });
            }else {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        subtitlesView.setVisibility(GONE);
                    }
                });
            }

            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    class TimesTimerTask extends TimerTask {

        @Override
        public void run() {

            // mStudyTime counts whole seconds, one per 1 s tick while actually playing.
            if (mPlaying && mFinished == false && mPaused == false) {
                mStudyTime += 1;
            }

            // 현재 재생 위치가 MaxTime보다 크면 MaxTime을 갱신한다.
            if (mUseMaxTime && mFinished == false && mPaused == false) {
                long timeMs = player.getCurrentPosition();
                if (timeMs > mMaxTime) {
                    mMaxTime = timeMs;
                }
            }
        }
    }

    /**
     * Queues one report for later upload. lmsID is -1, and values are in seconds. The accumulated
     * counters are cleared afterwards.
     */
    private void saveLmsData(long duration, long current) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                LMSDTO lmsdto = new LMSDTO();

                lmsdto.setLmsID(-1);
                lmsdto.setSiteId(data.siteID);
                lmsdto.setUserId(data.userID);
                lmsdto.setCourseId(data.courseID);
                lmsdto.setLectureId(data.lectureID);
                lmsdto.setLmsUrl(data.lmsURL);
                lmsdto.setLmsTime(data.lmsTime);
                lmsdto.setExtInfo(data.extInfo);
                lmsdto.setDurationTime((int) (duration / 1000));
                lmsdto.setCurrentTime((int) (current / 1000));
                lmsdto.setProgressTime((int) (mMaxTime / 1000));
                lmsdto.setNormalTime(getNormalTime());
                lmsdto.setRateTime(getRateTime());
                lmsdto.setBookmarkList(makeBookmarkList());
                lmsdto.setDeviceInfo(Lib.getDeviceUUID(getContext()));
                lmsdto.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                final int ret = LMSDBHelper.with(getContext()).insert(lmsdto);
                if (ConfigurationManager.getDebug(getContext())) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
                        }
                    });
                }

                if (data != null) {
                    data.mNormalTime = 0.0f;
                    data.mRateTime = 0.0f;
                }
            }
        }).start();
    }

    void requestAuthStart() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                requestAuth("start");
            }
        }).start();

        // "start" is sent at once. Then "play" is sent every 60 s, starting 60 s later.
        startAuth(60, 60);
    }

    void requestAuthEnd() {
        // The periodic timer is stopped first, so no "play" is scheduled after "end".
        stopAuth();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (data != null) requestAuth("end");
            }
        }).start();
    }

    /**
     * Joins the non-blank start times of the bookmarks with commas, for example "10,95". Null and
     * blank entries are skipped.
     */
    String makeBookmarkList() {
        StringBuilder strBookmarkList = new StringBuilder();

        for (BookmarkData bookmarkData: data.arrayListBookmark) {
            if (bookmarkData == null) {
                continue;
            }

            if (StringUtil.isBlank(bookmarkData.startTime)) {
                continue;
            }

            if (strBookmarkList.length() > 0) {
                strBookmarkList.append(",");
            }

            try {
                strBookmarkList.append(bookmarkData.startTime);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return strBookmarkList.toString();
    }

    void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long maxTime) {

        // Only downloaded files with a fileID keep local progress. Inputs are in seconds.
        if (isDownloadPlay() && StringUtil.isNotBlank(data.fileID)) {
            // For example, 300 of 1200 s gives 25. A duration of 0 gives NaN when current is 0,
            // which casts to 0. Otherwise it gives Infinity, which casts to Integer.MAX_VALUE.
            int percent = (int) ((float) current / duration * 100);

            if (mUseMaxTime) {
                mDB.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), percent);
            }else {
                // With no max-time limit, the progress column is stored as null.
                mDB.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, percent);
            }
        }
    }

    /**
     * Returns true only for a JSON body whose "code" is "1". A blank body, a non-JSON body or a
     * missing code all give false.
     */
    boolean parseLMSResponse(String response) {

        if (StringUtil.isNotBlank(response)) {
            JSONObject jsonObject;
            String code = null;

            try {
                jsonObject = new JSONObject(response);
                if (jsonObject.has("code")) {
                    code = jsonObject.getString("code");
                }

                if (StringUtil.equals(code, "1") == false) {
                    return false;
                }
            } catch (JSONException e) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * This makes a blocking network call. Callers run it on a worker or Timer thread, and UI work
     * is posted through handler.
     */
    void requestAuth(final String status) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", status);
        params.put("device-id", Lib.getDeviceUUID(getContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getContext()));

        String authUrl = "http://freeauth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp";

        OkHttpResponse okHttpResponse = HttpUtil.with().get2(authUrl, null, params);
        String authResponse = null;

        if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
            authResponse = new String(okHttpResponse.getHttpResponseBody());
            final String finalAuthResponse = authResponse;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getContext(), "request:" + params.toString() + "\nresponse: " + finalAuthResponse, Toast.LENGTH_LONG);
                }
            });
        }

        if (StringUtil.isNotBlank(authResponse)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(authResponse);
            } catch (JSONException e) {
                return;
            }
            // Only code "0" in the reply acts. It pauses playback and closes the popup.
            parseDRMResponse(jsonObject);
        }
    }

    /**
     * Posted to the main handler because callers run on worker and Timer threads. The popup is
     * paused and then its service is stopped.
     */
    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                }else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                }

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));

                stopDetectCaptureTimer();

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Periodic reporting is stopped before the final "end" report, so no "play" follows it.
     */
    void dialogEndReached() {
        cancelScheduleSubtitle();
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();

        if (player != null) {
            startSingleLMSSend("end", player.getDuration(), player.getCurrentPosition()); // 재생 완료 메세지를 전달
        }

        PopupDialog.with(getContext(), 0, 0, getResources().getString(R.string.dialog_message_end_reached),
                getResources().getString(R.string.replay_first), getResources().getString(R.string.close), this, new PopupDialogListener() {
            @Override
            public void onDialog(int state, int code, int button) {
                if (button == PopupDialog.RESULT_OK) {

                    initVariables();

                    if (data != null) {
                        // Replay reloads from the start through setContents, which fetches
                        // subtitles and prepares the source again.
                        data.playCurTime = "0";
                        setContents(data);
                    }

                }else if (button == PopupDialog.RESULT_CANCEL) {

                    new PopupPlayerService().stopService(getContext());
                }
            }

            @Override
            public void onCancel() {

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void dialogError(final int error) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(error + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    void dialogUseTimeLimit(final String message) {
        if (getContext() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                }else {
                    toast(getContext().getString(R.string.dialog_use_time_limit));
                }

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void parseDRMResponse(JSONObject json) {
        if (json == null) return;

        try {
            String code = json.has("code") ? json.getString("code") : null;
            String message = json.has("message") ? json.getString("message") : null;

            // Code "0" means refused. Any other code, or a missing one, leaves playback running.
            if (StringUtil.equals(code, "0")) {
                if (player != null && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }

                dialogDRMError(message);
            }
        } catch (JSONException e) {
            Lib.log("drm auth response json fail: " + json.toString());
        }
    }

    private void parseDRMPlainResponse(String drmResponse) {

        if (StringUtil.equals(drmResponse, "0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * This is registered only when external displays are not allowed. The early return prevents
     * registering twice.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

            hdmiReceiver = new HDMIPluggedReceiver();

            // On API 26 and above, the flags overload is used, so broadcasts sent by the system or
            // other apps can reach this receiver.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(hdmiReceiver, filter, Context.RECEIVER_EXPORTED);
            }else {
                getContext().registerReceiver(hdmiReceiver, filter);
            }
        }
    }

    void stopHDMIReceiver() {
        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            if (hdmiReceiver != null) {
                getContext().unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();

            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // A connected state pauses playback and closes the popup. A disconnect is ignored.
                boolean on = intent.getBooleanExtra("state", false); // false -> Not connected, true -> connected

                if (on) {
                    if (player != null && player.getPlayWhenReady()) {
                        pausePlay();
                    }

                    dialogMiracastDetect();
                }
            }
        }
    }

    void startMediaRouterCallback() {
        // The early return prevents adding the callback twice.
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {

            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

            // A route that is already presenting when the popup opens is caught here. The callback
            // below catches one that appears later.
            if (mMediaRouter != null && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {
                if (player != null && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }

                dialogMiracastDetect();
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    if (info.getPresentationDisplay() != null) {
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }

                        dialogMiracastDetect();
                    }
                }
            };

            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    void stopMediaRouterCallback() {

        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouterCallback = null;
        }
    }

    void toast(String message) {
        if (getContext() == null) {
            return;
        }

        // Cancelling the previous toast stops messages from queuing up behind each other.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    String getNormalTime() {
        return Lib.formatRateString(data.mNormalTime);
    }

    String getRateTime() {
        return Lib.formatRateString(data.mRateTime);
    }

    boolean isUseTimeLimit() {
        if (data.limitUseTime > 0) {
            // limitUseTime is in minutes and mStudyTime in seconds. With a limit of 30, 1801 s
            // gives 30.02 > 30, so the limit is reached. A limit of 0 or less disables it.
            if (data.limitUseTime < (float) mStudyTime / 60) {
                return true;
            }
        }

        return false;
    }

    void setRateDelta(boolean isRateAdd) {

        if (isRateAdd) {
            mCurrentPlayRate += 0.1f;
        }else {
            mCurrentPlayRate -= 0.1f;
        }

        // Range checks and the label use the value parsed back from the formatted text.
        // mCurrentPlayRate keeps the raw float sum.
        String newRateStr = Lib.formatRateString(mCurrentPlayRate);
        float newRate = Float.parseFloat(newRateStr);

        // With the limits 0.5..2.0, 1.9 + 0.1 is accepted. 2.0 + 0.1 is rejected, and the else
        // branch undoes the step, so the rate stays at 2.0.
        if (RATE_MIN <= newRate && mCurrentRateMax >= newRate) {
            try {
                setPlaybackParams(newRate);
                mRate.setText("X " + String.format("%s", newRate));
            }catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }
        }else {
            if (isRateAdd) {
                mCurrentPlayRate -= 0.1f;
            }else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    void setPlaybackParams(float speed) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (1.0f < speed) {
                // On API 24 and above, speeds over 1.0 are passed 1e-7 lower, so 1.5 is passed as
                // just under 1.5. Speeds of 1.0 or less are passed unchanged.
                speed = speed - 0.0000001f;
            }
        }

        try {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startRateTimer() {

        stopRateTimer();

        // stopRateTimer above has just cleared the field, so this always creates a fresh timer.
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    class RateTimerTask extends TimerTask {

        @Override
        public void run() {

            // 현재 재생중이면서 최대까지 보지않은 경우는 정상
            if ((mPlaying && !mFinished) && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += UNIT_RATE_TIME;
            }
        }
    }

    class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String filePath, String language, String charset) {
            if (StringUtil.isNotBlank(language)) {
                listener.initialize(filePath, language, charset);
            }else {
                listener.initialize(filePath, charset);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList) {
            if (listener != null) {
                listener.initialize(subtitlesList);
            }
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) { }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int result) {
            // A result of 0 means subtitles were loaded.
            if (result == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(final int result, final ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> stringArrayList = new ArrayList<>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            stringArrayList.add(parsedData.get(i).subtitlesTitle);
                        }

                        // An index of 0 keeps the default selection, and only a positive index is
                        // reapplied.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            subtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList) {
            if (listener != null) {
                    listener.initialize(getContext(), subtitlesList);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {

        }

        @Override
        public void onPrepared(int result, final ArrayList<String> languages) {
            if (result == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> stringArrayList = new ArrayList<>();
                        stringArrayList.addAll(languages);

                        // An index of 0 keeps the default selection, and only a positive index is
                        // reapplied.
                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }

        }

        @Override
        public void onData(SubtitlesCue cue) {
            String text = cue.getText();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subtitlesView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            }
            else
                subtitlesView.setText(Html.fromHtml(text));
        }
    }

    final View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position, study time and progress are handed over as seconds strings, so the
            // full-screen activity resumes at the same point. An empty progressTime means no seek
            // limit.
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            }else {
                data.progressTime = "";
            }

            // The popup service is stopped before the activity is started.
            new PopupPlayerService().stopService(getContext());

            Intent intent;
            // rateOff "1" selects MediaPlayerActivity. Otherwise decoder mode 0 selects
            // MediaPlayer2Activity on API 23 and above, or MediaPlayerActivity below that. Any
            // other decoder mode selects ExoPlayer2Activity.
            if (StringUtil.equals(data.rateOff, "1")) {
                MediaPlayerActivity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            }else {
                if (ConfigurationManager.getDecoderMode(mContext) == 0) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaPlayer2Activity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayer2Activity.class);
                    }else {
                        MediaPlayerActivity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayerActivity.class);
                    }
                }else {
                    ExoPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, ExoPlayer2Activity.class);
                }
            }

            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object currentValue) {
            int timeMs = (int) currentValue;
            if (mUseMaxTime) {

                // 최대 진행시간 이후로 이동은 불가능하도록 처리
                if (timeMs > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                }else {
                    seekTo(timeMs);
                    setOverlayProgress();
                    currentTime.setText(Lib.millisToString(timeMs));
                }
            }else {
                seekTo(timeMs);
                setOverlayProgress();
                currentTime.setText(Lib.millisToString(timeMs));
            }
        }
    };

    final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long jump = player.getCurrentPosition() - 1000 * mSkipTime;
            // Rewind stops at 0.
            jump = jump < 0 ? 0 : jump;
            seekTo(jump);
        }
    };

    final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long jump = player.getCurrentPosition() + 1000 * mSkipTime;

            if (mUseMaxTime) {

                // 최대 진행시간 이후로 이동은 불가능하도록 처리
                if (jump > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                }else {
                    seekTo(jump);
                }
            }else {
                seekTo(jump);
            }
        }
    };

    final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles playWhenReady only. mPaused is not changed here.
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        }else {
                            mPlayPause.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            }else {
                mPlaying = true;
                player.setPlayWhenReady(true);

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        }else {
                            mPlayPause.setImageResource(R.drawable.ic_pause);
                        }
                    }
                });

            }

            showOverlay();
        }
    };

    final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            if ( (playbackState == Player.STATE_READY) && playWhenReady) {
                // PREPARED is sent at most once per prepare: mPrepareDone is reset only in
                // setPlayReady. The mBuffering check keeps the READY that follows a user seek from
                // starting timers, LMS, DRM and auth a second time.
                if (!mBuffering && !mPrepareDone) {
                    mPrepareDone = true;
                    mMediaPlayerHandler.sendEmptyMessage(PREPARED);
                }

                mPlaying = true;
                // This is the only place that clears mBuffering, which seekTo sets. It is sent
                // only on READY while playWhenReady is true. Until then, seekTo drops every new
                // request.
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                }else {
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            } else if (playbackState == Player.STATE_IDLE) {

                new PopupPlayerService().stopService(getContext());

                if (mediaUri != null) {
                    Lib.toaster(getContext(), "media error: " + mediaUri.toString(), Toast.LENGTH_LONG);
                }else {
                    Lib.toaster(getContext(), "media error");
                }
            }else if (playbackState == Player.STATE_ENDED) {
                // The 300 ms delay posts end handling after the current state callback returns.
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onSeekProcessed() {
        }
    };

    final VideoListener mVideoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            mVideoWidth = width;
            mVideoHeight = height;

            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };

    /**
     * Holds the view through a weak reference. Messages that arrive after the view is gone are
     * dropped.
     */
    static class MediaPlayerHandler extends WeakHandler<ExoPopupPlayerView> {

        MediaPlayerHandler(ExoPopupPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPopupPlayerView owner = getOwner();
            if (owner == null) return;

            switch (msg.what) {
                case FADE_OUT:
                    owner.hideOverlay();
                    break;
                case SHOW_OVERLAY:
                    // This runs only on a hidden-to-shown change, and it sets the static icon
                    // without animation.
                    if (!owner.mShowing) {
                        owner.mShowing = true;

                        if (owner.player != null && owner.player.getPlayWhenReady()) {
                            owner.mPlayPause.setImageResource(R.drawable.ic_pause);
                        }else {
                            owner.mPlayPause.setImageResource(R.drawable.ic_play);
                        }

                        owner.mHeader.setVisibility(View.VISIBLE);
                        owner.view_layout.setVisibility(View.VISIBLE);
                        owner.mPlayerControlRight.setVisibility(View.VISIBLE);
                        owner.layout_seek_bar.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_OVERLAY:
                    if (owner.mShowing) {
                        owner.mHeader.setVisibility(View.GONE);
                        owner.view_layout.setVisibility(View.GONE);
                        owner.mPlayerControlRight.setVisibility(View.GONE);
                        owner.layout_seek_bar.setVisibility(View.GONE);
                        owner.mShowing = false;
                    }
                    break;
                case SHOW_PROGRESS:
                    int pos = owner.setOverlayProgress();
                    msg = obtainMessage(SHOW_PROGRESS);
                    // Reschedules itself so each tick lands near the next whole second of
                    // playback. For example, pos 12345 gives a delay of 1000 - 345 = 655 ms. This
                    // gives about 13000 on the next tick. While paused or seeking,
                    // setOverlayProgress returns 0, so the delay is a flat 1000 ms. The loop runs
                    // until hideOverlay removes SHOW_PROGRESS.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                    break;
                case SCHEDULE_SUBTITLE:
                    if (owner.player != null) {

                        if (ConfigurationManager.getSubtitlesTrack(owner.getContext())) {
                            owner.mediaTimeTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        }else {
                            owner.mSmiTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        }
                        // Subtitle sync polls every 500 ms while a player exists.
                        owner.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
                case PREPARED_ERROR:
                    if (owner.mPlaying == false) {
                        // 100 is the code shown in the error toast.
                        owner.dialogError(100);
                    }
                    break;
                case BUFFERING_END:
                    owner.mBuffering = false;
                    owner.stopLoadingAnimation();
                    break;
                // This starts everything that runs during playback: the study and rate timers, the
                // seek range, capture detection, LMS, DRM and auth. It runs once per prepare.
                case PREPARED:

                    if (ConfigurationManager.getWindowPlayer(owner.getContext())) {
                        owner.changeSurfaceView();
                    }

                    owner.startPlayBack();
                    owner.stopLoadingAnimation();

                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimer();

                        if (owner.player != null) {
                            int duration = (int) owner.player.getDuration();
                            owner.rangeSeekBar.setRangeValues(0, duration);
                        }
                    }

                    owner.startDetectCaptureTimer();

                    // A blank or "0" lmsTime disables LMS. Reports start at once (delay 0), every
                    // lmsTime seconds.
                    if (StringUtil.isNotBlank(owner.data.lmsURL) && StringUtil.isNotBlank(owner.data.lmsTime) && StringUtil.equals(owner.data.lmsTime, "0") == false) {
                        int interval = 0;
                        try {
                            interval = Integer.parseInt(owner.data.lmsTime.trim());
                        }catch (NumberFormatException e) {
                            interval = 0;
                        }
                        owner.startLMSSend(0, interval);
                    }

                    if (StringUtil.isNotBlank(owner.data.drmURL) && StringUtil.isNotBlank(owner.data.drmTime) && StringUtil.equals(owner.data.drmTime, "0") == false) {
                        int interval = 0;
                        try {
                            interval = Integer.parseInt(owner.data.drmTime.trim());
                        }catch (NumberFormatException e) {
                            interval = 0;
                        }

                        owner.startDRMSend(interval, interval);
                    }

                    owner.requestAuthStart(); // 인증서버 요청
                    break;
                case END_REACHED:
                    owner.mPlaying = false;

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        owner.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) owner.mPlayPause.getDrawable()).start();
                    }else {
                        owner.mPlayPause.setImageResource(R.drawable.ic_play);
                    }

                    owner.dialogEndReached();
                    break;
            }
        }
    }
}
