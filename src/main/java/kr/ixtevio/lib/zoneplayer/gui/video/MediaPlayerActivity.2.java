package kr.ixtevio.lib.zoneplayer.gui.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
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
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener
{
    private static ZonePlayerData data;

    /**
     * Check the multi touch state
     */
    private boolean isMultiTouch;
    private boolean isViewScale;
    private boolean isViewClosedCaption;

    private AudioManager mAudioManager;

    private int mCurrentSize = 0;

    private int mVideoHeight;
    private int mVideoWidth;
    private int mScreenWidth;
    private int mScreenHeight;

    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
    private float mTouchX;
    private float mTouchY;
    float playerBrightness;

    private boolean needHoldProcess;
    int currentWbiIndex;

    private WbiAdapter wbiAdapter;

    private StrokeTextView mTime;
    private StrokeTextView mTitle;
    private SurfaceView surfaceView;
    private MediaPlayer player;
    private View mMore;
    private PopupWindow mPwMoreMenu;
    private BookmarkSimpleList mBookmarkSimpleList;
    private PopupWindow mPwBookmark;
    private String mCurrentSourceURL;

    private long mMaxTime;
    private boolean mUseMaxTime;
    private long mStudyTime;
    private boolean mLocked;
    private boolean mPrepared;
    private boolean mPaused;
    private boolean mPlaying;
    private ImageView mPlayPause;
    private int mCurrentPosition;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    TextView tvSubtitlesTitle;
    TextView tvVideoQuality;
    int videoQualityIndex;
    private boolean mPlaySeek;
    private int mSkipTime;
    private boolean mDragging;
    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    View skipPrev;
    View skipNext;
    private ImageView mRatio;
    private StrokeTextView mSubtitlesView;
    private boolean mExistSubtitles;
    private boolean mDisplayRemainingTime;
    final float SCALE_MIN;
    final float SCALE_MAX;
    int mUiVisibility;
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    boolean mShowing;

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
                            showOverlay(8000);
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
                float mAbsTransitionX = (float)Math.abs(mTransitionX);
                float mAbsTransitionY = (float)Math.abs(mTransitionY);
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
                                    if (mAbsTransitionX > 80 || mAbsTransitionY > 80)
                                    {
                                        // Horizontal wins whenever X has moved at least 80 px,
                                        // even if Y moved more.
                                        if (mAbsTransitionX >= 80)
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
                                    showOverlay(8000);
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
            playerHandler.sendEmptyMessage(15);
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
            playerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;

            // A pending seek gets a longer delay (1000 ms) before its message than a plain start
            // (500 ms).
            if (mPlaySeek)
                playerHandler.sendEmptyMessageDelayed(6, 1000);
            else {
                playerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Error code -38 is ignored and reported as handled, so it does not trigger the error
            // message; every other error does.
            if (what != -38)
                playerHandler.sendEmptyMessage(7);
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            // The end-of-play alert is shown only when enabled and when the media reports a
            // positive duration.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                playerHandler.sendEmptyMessageDelayed(12, 1000);
            }
        }
    };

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

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object minValue) {
            mDragging = false;
            showOverlay(8000);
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
            playerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            // One hour keeps the overlay up for the whole drag; the normal 8 second timeout is
            // restored on release.
            showOverlay(3600000);
        }
    };
    /**
     * the slider change listener event
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(8000);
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
            playerHandler.sendEmptyMessage(8);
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
            showOverlay(3600000);
            toggleShowWbiPopup();
        }
    };


    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(3600000);
            toggleShowMoreMenu();
        }
    };

    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            addBookmark();
        }
    };

    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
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
            int tmp = currentWbiIndex;
            // The timer for the item being left is stopped under its old index before the index
            // changes.
            stopAllTimerScheduler("end", tmp);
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
            playerHandler.sendEmptyMessage(16);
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
            int tmp = currentWbiIndex;
            stopAllTimerScheduler("end", tmp);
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
            playerHandler.sendEmptyMessage(16);
        }
    };

    private final View.OnClickListener skipNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tmp = currentWbiIndex;
            stopAllTimerScheduler("end", tmp);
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
            playerHandler.sendEmptyMessage(16);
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
            showOverlay(8000);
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
            showOverlay(8000);
            // Each press clears any zoom and then moves to the next of seven size modes, wrapping
            // from 6 back to 0.
            initSurfaceScale();
            // cycle through the seven surface size modes
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }
            changeSurfaceSize();
            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case 6:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }
            showOverlay(8000);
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
            showOverlay(8000);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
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

}//End of class
