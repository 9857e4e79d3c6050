package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Full-screen video player screen. Overlay timing, repeat checks and subtitle updates are driven
 * by what-codes posted to playerHandler (1 hide overlay, 2 progress, 4 hide info, 10 repeat check,
 * 13 subtitles, 14 play alert), so a code removed in one place must match the code posted in
 * another.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data;
    View videoQualityBottom;
    View skipPrev;
    View skipNext;
    View layoutVideoQuality;
    boolean mShowing;
    private MediaPlayer player;

    //Player Mode
    private boolean mLocked;
    private boolean mPlaying;
    private boolean mPaused;
    private boolean mExistSubtitles;   // IF true, ENABLE SUBTITLES
    private boolean mBuffering;

    // Player Time
    private int mCurrentPosition;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mDisplayRemainingTime;
    private boolean mDragging;
    private long mMaxTime;
    private boolean mUseMaxTime;
    private boolean mReturnToPopup;
    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;
    private boolean mPlaySeek;
    private long mPlaySeekPosition;
    private String mCurrentSourceURL;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private boolean isViewScale;

    private float oldDist;
    private float newDist;

    private float resizeScale;

    //Touch Event If Screen Scale
    private float mTouchX;
    private float mTouchY;

    private SurfaceView surfaceView;

    private View mBackgroundLayout;
    private View mOverlayProgress;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private ImageView mPlayPause;
    private StrokeTextView mDuration;
    private TextView mInfo;
    private StrokeTextView mTime;
    private StrokeTextView mTitle;
    private StrokeTextView mZoomText;
    private View mMore;
    private View mZoom;
    private RangeSeekBar<Integer> mSeekBar;
    private ImageView mRepeat;
    private ImageView mRatio;
    private View mRotation;
    private ImageView mFinish;
    private ImageView mLock;
    private StrokeTextView mSubtitlesView;

    private Animation mLeftEnter;
    private Animation mFadeIn;
    private Animation mFadeOut;
    private DisplayMetrics mScreen;
    private PopupWindow mPwMoreMenu;

    private int mScreenWidth;      // PLAYER SCREEN INFO
    private boolean isViewClosedCaption;

    int currentWbiIndex;

    private void initWbiData(final ZonePlayerData data) {
        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            currentWbiIndex = 0;
            // A resumed session restores the saved index. Otherwise the start index comes from the
            // intent data, falls back to 0 when it can't be parsed, and resets to 0 when it is out
            // of range. A restored pause index is not range-checked.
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
                if (currentWbiIndex >= data.arrayListWbi.size()) {
                    currentWbiIndex = 0;
                }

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

    private final Handler playerHandler;


    private void showOverlay() {
        if (mPaused) {
            return;
        }
        showOverlay(8000);
    }

    final void showOverlay(int timeout) {
        if (mPaused) {
            return;
        }

        // Message 2 is sent on every call, even when the overlay is already visible.
        playerHandler.sendEmptyMessage(2);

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
        Message message = playerHandler.obtainMessage(1);

        // REMOVE OVERLAY
        if (timeout != 0) {
            // REMOVE PREVIOUS
            playerHandler.removeMessages(1);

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
            playerHandler.removeMessages(2);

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
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(int resourceId, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(resourceId);
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * Show a message without hiding it
     *
     * @param info The message
     */
    private void showInfo(String info) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(info);
        playerHandler.removeMessages(4);
    }

    /**
     * Hide the info message
     *
     * @param duration The delay before hiding the message
     */
    private void hideInfo(int duration) {
        // The hide is delayed without cancelling an earlier pending hide, so the earliest one
        // wins.
        playerHandler.sendEmptyMessageDelayed(4, duration);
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
        playerHandler.removeMessages(10);
        if (player == null || !mRepeatMode) return;

        int position = (int) player.getCurrentPosition();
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
                playerHandler.sendEmptyMessage(10);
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

            playerHandler.removeMessages(13);
            // Posting with 0 delay after removing any pending message keeps a single subtitle
            // update loop.
            playerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            playerHandler.removeMessages(13);
        }
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) {
            playerHandler.removeMessages(14);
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
            // 100000 ms clip never seeks past 90000. The popup flag is cleared after one use.
            long pos = position > total - 10000 && !mReturnToPopup ? total - 10000 : position;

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
                    if (resizeScale < 2) {
                        // The step is divided by the screen density, so zoom grows at the same
                        // rate per gesture on any display. With density 2 each move changes the
                        // scale by 0.04.
                        resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
                        // Once the scale passes a limit, the surface is not rescaled and only the
                        // limit label is shown. The stored scale stays past the limit, which stops
                        // further steps because the outer bound check fails.
                        if (resizeScale > 2) {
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
                    if (resizeScale > 0.5) {
                        resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));

                        if (resizeScale < 0.5) {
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
        float tmpX = event.getRawX() - mTouchX;
        float tmpY = event.getRawY() - mTouchY;

        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        // Fixing the buffer to the video size keeps the picture from being re-laid out while the
        // surface is moved.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        surfaceView.setX(tmpX);
        surfaceView.setY(tmpY);
        surfaceView.invalidate();
    }
}
