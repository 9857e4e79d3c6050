package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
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
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener,
        BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private long mStudyTime;
    private long mMaxTime;
    private WbiAdapter wbiAdapter;
    int currentWbiIndex;
    private BookmarkAdapter mBookmarkAdapter;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private BookmarkSimpleList mBookmarkSimpleList;
    private MediaPlayer player;
    int videoQualityIndex;
    private ContentsDatabase2 cb;

    private boolean mNetworkChangeAlert;
    private boolean mPlayCompleteDialog;

    private PlayerDialog dialog;


    boolean isViewDialog;

    private static ZonePlayerData data;

    private boolean firstLmsSend;

    private boolean isViewCaptureAlert;
    private boolean isViewMiracastAlert;

    Timer timerLMS;
    Timer timerAuth;
    Timer timerDRM;

    private boolean sentLastLms;

    private final SingleChoiceDialogListener mDecoderSettingListener;
    private final SingleChoiceDialogListener videoQualityListener;
    private final EditTextDialogListener mSkipSettingListener;
    private final SingleChoiceDialogListener mRotationSettingListener;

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
        timerLMS.schedule(new LMSTimerTask2(), 0, secondsInterval * 1000);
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
        // The previous DRM timer is not cancelled here, so callers should stop it before starting
        // again.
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
                        String lmsTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        params.put("time-stamp", lmsTime);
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

                    // up to 5 attempts, 5 seconds apart
                    for (int i = 0; i < 5; i++) {
                        OkHttpResponse okresponse = HttpUrlUtil.with().get2(data.lmsURL, null, params);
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
                                            String str = jsonObj.getString("message");
                                            // This runs on a worker thread, while dialogDRMError
                                            // shows a dialog and pauses the player.
                                            dialogDRMError(str);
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
                            Thread.sleep(5000);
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
                requestAuth("end");
            }
        }).start();
    }

    // Dialogs
    private void dialogFinishDialog() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }


    private void dialogPlayContinue(String lastTime) {
        if (isFinishing()) return;
        isViewDialog = true;
        dialog = PlayerDialog.getInstance(5, 0,
                String.format(getResources().getString(R.string.dialog_message_continue_yes_no), lastTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }
    private void dialogError(int code) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(4, code, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int code, String message) {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(4, code, message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;

        // The network change alert is shown at most once per activity.
        if ( !mNetworkChangeAlert ) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing()) return;
        dialog = PlayerDialog.getInstance(9, this);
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
        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect()
    {
        if ( isViewCaptureAlert )
            return;

        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert= true;
    }

    private void dialogDRMError(String message) {
        if (isFinishing()) return;
        pausePlay();
        if ( StringUtil.isNotBlank(message)) {
            dialog = PlayerDialog.getInstance(21, 0, message, this);
        } else {
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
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
                    dialog = PlayerDialog.getInstance(3, 1, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, this);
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
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void dialogVideoQualitySetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(1, videoQualityIndex, data.arrayListMrl, videoQualityListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(String text) {
        if (isFinishing()) return;
        pausePlay();
        dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(text) ? getString(R.string.dialog_use_time_limit) : text, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }


    private void dialogSkipSetting() {
        if (isFinishing()) return;
        EditTextDialog.getInstance(2, mSkipSettingListener)
                .show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogRotationSetting() {
        if (isFinishing()) return;
        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener)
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

    private void initList(ArrayList<BookmarkData> bookStrList, ArrayList<Wbi> wbNumStrList) {
        mBookmarkSimpleList.clear();
        // 북마크 관련 배열 초기화
        if (bookStrList.size() > 0) {
            for (BookmarkData b : bookStrList) {
                try {
                    mBookmarkSimpleList.add(b);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // WBI 관련 배열 초기화
        if (wbNumStrList != null) {
            if (wbNumStrList.size() > 0) {
                wbiAdapter.setList(wbNumStrList);
                // wbiStartIndex must be a numeric string; a non-numeric value throws
                // NumberFormatException here because nothing catches it.
                wbiAdapter.setCurrentIndex(Integer.parseInt(data.wbiStartIndex));
                wbiAdapter.notifyDataSetChanged();
            }
        }
    }

    private void addBookmark() {
        //북마크 최대 갯수 확인
        if(mBookmarkSimpleList.size() == 20){
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }
        long curTime = player.getCurrentPosition();
        BookmarkData bookItem = new BookmarkData();
        bookItem.title = getResources().getString(R.string.bookmark);
        // Bookmark positions are stored as whole seconds, e.g. 83450 ms becomes "83".
        bookItem.startTime = Long.toString(curTime / 1000);
        bookItem.flag = "1";

        // The bookmark is added to data.arrayListBookmark before the duplicate check, so it stays
        // there even when the list rejects it.
        if (data != null)
            data.arrayListBookmark.add(bookItem);

        boolean bResult = mBookmarkSimpleList.add(bookItem);
        if (bResult) {
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            // Only downloaded content keeps bookmarks in the contents database, and fileID must be
            // numeric.
            if (isDownloadPlay()) {
                try {
                    cb.addBookmarkData(Integer.parseInt(data.fileID), bookItem);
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
}
