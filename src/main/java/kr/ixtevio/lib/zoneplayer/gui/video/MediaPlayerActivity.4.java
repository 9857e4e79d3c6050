package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener,
        BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    private ProgressBar mLoading;
    private TextView mInfo;
    private View mBackgroundLayout;
    private StrokeTextView mSubtitlesView;
    View viewSubtitlesAbove;
    private View mOverlayControllerLeft;
    private View mOverlayController;
    private View mOverlayProgress;
    private ImageView mFinish;

    private ImageView mPlayPause;
    private View mZoom;
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;
    private ImageView mLock;
    private View mFastForward;
    private View mFastRewind;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mTitle;
    private View mMore;
    private View mRotation;
    private ImageView mRatio;

    private BookmarkAdapter mBookmarkAdapter;
    private PopupWindow mPwBookmark;

    private WbiAdapter wbiAdapter;
    private ListView listViewWbi;
    private PopupWindow pwWbi;
    private ImageView mRepeat;
    View layoutSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;

    private MediaPlayer player;
    private SurfaceView surfaceView;
    private FrameLayout surfaceFrame;
    private SurfaceHolder surfaceHolder;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;


    private boolean mNetworkAllowed;

    private TextView mDecoder;
    TextView tvVideoQuality;
    View layoutVideoQuality;
    View videoQualityBottom;
    private TextView mTvSkipTime;

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;

    private double resizeWidth, resizeHeight;
    private float resizeScale, oldDist, newDist;
    private boolean isViewScale;
    private boolean mPlaying;
    private boolean mFinished ;
    private boolean mPaused;
    private boolean mBuffering;
    private boolean mReturnToPopup;
    private boolean needHoldProcess;
    private boolean sentLastLms;

    private long mStudyTime;
    private long previousStudyTime;
    private long mMaxTime;
    private long mRepeatStart;
    private long mRepeatEnd;
    private boolean mRepeatMode;
    private int mSkipTime;

    private BookmarkSimpleList mBookmarkSimpleList;
    private SubtitlesFileManager mSubtitlesFileMgr;
    private boolean mExistSubtitles;
    private String infoURL;
    TextView tvSubtitlesTitle;
    View skipPrev;
    View skipNext;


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
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }

                // The preference is saved on every toggle, not when the popup closes.
                ConfigurationManager.setUseSubtitles(getApplicationContext(), b);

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


        ZonePlayerData videoData = (ZonePlayerData) dataParser.parseIntentData();

        return videoData;
    }

    private View mBookmarkAdd;
    private View mBookmarkList;
    private View wbiList;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;
    private ListView mListViewBookmark;

    private View.OnTouchListener mOnTouch;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
    private final MediaPlayer.OnPreparedListener mPreparedListener;
    private final MediaPlayer.OnErrorListener mErrorListener;
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private final MediaPlayer.OnCompletionListener mCompletionListener;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final View.OnClickListener wbiListListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final WbiSelectListener wbiSelectListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final View.OnClickListener skipPrevListener;
    private final View.OnClickListener skipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;
}
