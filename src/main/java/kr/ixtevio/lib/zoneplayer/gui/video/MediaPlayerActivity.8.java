package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that plays media with MediaPlayer
 * 
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so the playback data is shared by all instances and outlives any single activity.
     */
    private static ZonePlayerData              data;

    /* managing for player */
    private MediaPlayer                                 player;

    private final Handler                      playerHandler;

    View                                       layoutSubtitles;
    TextView                                   tvSubtitlesTitle;
    View                                       viewSubtitlesAbove;

    private boolean mExistSubtitles;

    /* about play */
    private boolean                            mPlaying;

    private int                                mSkipTime;

    private long                               mMaxTime;

    private long                               mStudyTime;
    
    private StrokeTextView mTime;

    private StrokeTextView                     mSubtitlesView;

    private SubtitlesLangAdapter               mSubtitlesAdapter;

    private SubtitlesFileManager               mSubtitlesFileMgr;

    /**
     * Rate Timer
     * 
     */
    private Timer                              mTimerRateTime;

    private boolean                            sentLastLms;

    private boolean                            mUseMaxTime;

    private String                             mCurrentSourceURL;

    protected Dialog                           mVolumeDialog;
    protected Dialog                           mProgressDialog;
    protected Dialog                           mBrightnessDialog;

    protected ImageView                        mDialogVolumeImageView;

    protected ProgressBar                      mDialogVolumeProgressBar;

    protected TextView                         mDialogVolumeTextView;

    protected ImageView                        mDialogIcon;

    protected TextView                         mDialogCurrentTime;

    protected TextView                         mDialogSeekTime;

    protected ImageView                        mDialogBrightnessImageView;

    protected ProgressBar                      mDialogBrightnessProgressBar;

    protected TextView                         mDialogBrightnessTextView;

    private BookmarkAdapter                    mBookmarkAdapter;

    private View                               mBookmarkList;

    private View                               mMore;

    private ImageView mPlayPause;

    private PlayerMediaTimeProvider            mMediaTimeProvider;
    private MultiSmiTrack                      mSmiTrack;
    private MediaTimeTrack                     mediaTimeTrack;
    private PlayerMediaTimeProvider2           mediaTimeProvider2;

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

    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private PopupWindow pwWbi;
    private View        wbiList;
    private ListView    listViewWbi;
    private WbiAdapter  wbiAdapter;
    int                 currentWbiIndex;
    private Toast       mToast;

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
            data.mNormalTime += 0.4F;
            data.mRateTime += 0.4F;

        }
    }

    /* bookmark */
    private BookmarkSimpleList mBookmarkSimpleList;

    private ContentsDatabase2 cb;
    
    private void deleteBookmark(int position, BookmarkData bd) {
        if (data != null) {
            data.arrayListBookmark.remove(bd);
        }

        mBookmarkSimpleList.remove(bd);

        if (isDownloadPlay()) {
            try {
                // Only downloaded content keeps bookmarks in the local database, keyed by the
                // numeric fileID. A non-numeric ID leaves the database row in place even though
                // the in-memory lists are already updated.
                cb.deleteBookmarkData(Integer.parseInt(data.fileID), bd);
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
                // Gravity value 17 is center, the same as Gravity.CENTER.
                pwWbi.showAtLocation(wbiList, 17, 0, 0);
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
                mPwBookmark.showAtLocation(mBookmarkList, 17, 0, 0);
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
        int restTime = (int) (player.getCurrentPosition() - mSkipTime * 1000);
        
        if (restTime < 0) {
            restTime = 0;
        }
        
        seekTo(restTime);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(restTime));
    }

    private void fastForward() {
        // No upper clamp is applied here unless mUseMaxTime is set; then a target past mMaxTime
        // seeks to mMaxTime and shows a toast instead of updating the overlay and time text.
        int restTime = (int) (player.getCurrentPosition() + mSkipTime * 1000);
        
        if (!mUseMaxTime) {
            seekTo(restTime);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(restTime));
        } else {
            if (restTime > mMaxTime) {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(restTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(restTime));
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
        setSubtitlesBundles2();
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
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    void requestAuth(String key) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", key);
        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        HttpUrlUtil http = HttpUrlUtil.with();
        String response = null;

        // The request is a blocking network call, so it must not run on the main thread. An empty
        // body or JSON that cannot be parsed ends the method without calling parseDRMResponse.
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

    public void setSubtitlesBundles2() {
        SubtitlesInitTask subtitlesInitTask = new SubtitlesInitTask();
        subtitlesInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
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

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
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

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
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

}
