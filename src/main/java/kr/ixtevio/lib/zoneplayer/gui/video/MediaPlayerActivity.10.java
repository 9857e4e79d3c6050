package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
     // 자막 및 화질 관련 변수
    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;
    int videoQualityIndex;

    /**
     * Static, so the playback data is shared by all instances of this activity and outlives any
     * one of them.
     */
    private static ZonePlayerData data;
    int currentWbiIndex;

    private MediaPlayer player;
    private String mCurrentSourceURL;
    private long mPlaySeekPosition;
    private ImageView mPlayPause;
    private RangeSeekBar<Integer> mSeekBar;

    /**
     * Set elsewhere when the space bar is handled and cleared by message 18.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    /** 설정 ......................................................................... */
    // 시청 설정
    private boolean mRepeatMode;

    /** 상태 .......................................................................... */
    // 단말 재생 관련 플래그.
    private boolean mPlayCompleteDialog;
    private boolean isViewCaptureAlert;
    private boolean isViewMiracastAlert;
    private boolean mPaused;
    private boolean mPlaying;
    private boolean mBuffering;
    private boolean mFinished;

    /** LMS */
    private long mStudyTime; //LMS 측정을 위해 증가한다.
    private long mMaxTime;
    private boolean mUseMaxTime;
    private boolean firstLmsSend;

    private final Handler playerHandler;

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
                case 1:
                    activity.hideOverlay();
                    break;
                case 2: {
                    int progress = activity.setOverlayProgress();
                    if (activity.canShowProgress())
                        sendMessageDelayed(obtainMessage(2), 1000 - progress % 1000);
                    break;
                }
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    // While the Miracast alert is shown, playback setup is skipped entirely;
                    // nothing here retries it later.
                    if (activity.isViewMiracastAlert)
                        return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if(data != null) {
                        if (activity.player != null) {
                            // 셋업 완료 상태일 때만. 미디어의 총 시간.
                            long l = activity.player.getDuration();
                            // The duration in milliseconds is narrowed to int for the seek bar
                            // range, so values above Integer.MAX_VALUE would wrap.
                            activity.mSeekBar.setRangeValues(0, (int)l);
                        }

                        if(null != data.arrayListBookmark)
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);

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
                case 6:
                    // The paused flag is read before startPlayBack() runs, so the later check sees
                    // the state from before the restart.
                    boolean pause = activity.mPaused;

                    if (activity.isViewMiracastAlert) {
                        return;
                    }

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if(data != null) {
                        if (activity.player != null) {
                            // 셋업 완료 상태일 때만. 미디어의 총 시간.
                            long l = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, (int)l);
                        }

                        // Unlike message 5, this posts message 11 without checking
                        // arrayListBookmark, and message 11 passes it to initList as it is.
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);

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
                case 7:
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
                 case 8:
                     activity.startLoadingAnimation();
                     break;
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    // Repeat monitoring reschedules itself every second only while repeat mode
                    // stays on; turning it off ends the loop on the next run.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        sendMessageDelayed(obtainMessage(10), 1000);
                    }
                    break;
                case 11:
                    // 비디오의 총 시간.
                    if (activity.player != null) {
                        long duration = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, (int) duration);
                    }

                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                case 12:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case 13:
                    if (activity.player != null) {
                        // The configuration chooses which subtitle engine gets the position; the
                        // update repeats every 500 ms while a player exists.
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                case 15:
                    activity.playerHandler.sendEmptyMessage(8);
                    // Shows the loading animation first, then switches to the source at
                    // videoQualityIndex, which must be a valid index of arrayListMrl.
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                case 16:
                    activity.playerHandler.sendEmptyMessage(8);
                    // Same as message 15 but for the WBI entry at currentWbiIndex.
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                case 18:
                    // Clears the space bar flag so a later press is handled again.
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Study time counts one per run only while playing, not paused and not finished, so
            // its unit is the timer period, not seconds.
            if(mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            // The position is read without a null check on player, so this branch relies on
            // mUseMaxTime being set only while a player exists.
            if(mUseMaxTime  && !mFinished && !mPaused)    {
                long currentTime = player.getCurrentPosition();
                // mMaxTime only grows, keeping the furthest position reached in milliseconds; it
                // is sent divided by 1000.
                if(currentTime > mMaxTime)
                    mMaxTime = currentTime;
            }
        }
    }

    // DRM --------------------------------------------------------------------------------------------
    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            HashMap<String, String> paramMap = new HashMap<>();
            String tempValue;

            paramMap.put("site-id", data.siteID);
            paramMap.put("user-id", data.userID);

            try {
                if(data.isWbi) {
                    tempValue = data.arrayListWbi.get(currentWbiIndex).extInfo;
                    // The ext-info value comes from the current WBI entry in WBI mode, else from
                    // the data itself; a blank value is sent as an empty string.
                    paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(tempValue) ? tempValue : "", "UTF-8"));
                } else {
                    tempValue = data.extInfo;
                    paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(tempValue) ? tempValue : "", "UTF-8"));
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
            for (int i = 0; i < 5; ++i) {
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
                    Thread.sleep(5000);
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

    class LMSTimerTask2 extends TimerTask {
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

                            String tempValue;
                            if(data.isWbi) {
                                tempValue = data.arrayListWbi.get(currentWbiIndex).extInfo;
                                paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(tempValue) ? tempValue : "", "UTF-8"));
                            } else {
                                tempValue = data.extInfo;
                                paramMap.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(tempValue) ? tempValue : "", "UTF-8"));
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
                        // Up to five attempts 5 seconds apart; code "1" ends sending, code "-1"
                        // shows the DRM error dialog with the server message if one is given.
                        for (int i = 0; i < 5; ++i) {
                            final OkHttpResponse lmsResponse = HttpUtil.with().get2(data.lmsURL, null, paramMap);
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
                                            return;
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

                            try {
                                Thread.sleep(5000);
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

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mPlaying && !mFinished && !mPaused) {
                // Both counters grow by 0.4 per run while playing, and are reset to zero after
                // each LMS send, so they hold the time since the last send.
                data.mNormalTime += 0.4F;
                data.mRateTime += 0.4F;
            }
        }
    }

    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {
            // Authorization is repeated only while data exists, the completion dialog is not shown
            // and playback has not finished.
            if (null != data && !mPlayCompleteDialog && !mFinished)
                requestAuth("play");
        }
    }

    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview"
        };

        @Override
        public void run() {
            // Once the capture alert has been shown, the task stops its own timer instead of
            // checking again.
            if (isViewCaptureAlert) {
                MediaPlayerActivity.this.stopDetectCaptureTimer();
                return;
            }

            // Every listed package that is running pauses playback and shows the capture dialog on
            // the UI thread, so several matches in one run post several dialogs.
            for (String processName : detectProcess) {
                boolean isRunning = Lib.isRunningProcess(MediaPlayerActivity.this.getApplicationContext(), processName);

                if (isRunning) {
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
}
