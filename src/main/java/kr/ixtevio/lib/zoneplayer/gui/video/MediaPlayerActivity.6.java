package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements
		BaseDialogListener,
		AuthorizationListener,
		IntentDataParserListener,
		BaseInterface,
		IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener
{
	private MediaPlayer player;
	private FrameLayout surfaceFrame;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;

	private static ZonePlayerData data;

	// 0: best fit
	private int mCurrentSize = 0;

	private float resizeScale;

	private double resizeWidth;

	private double resizeHeight;

	private int mVideoWidth;
	private int mVideoHeight;

	private ProgressBar mLoading;

	private boolean mPlaying = false;

	private boolean mUseMaxTime;

	private AudioManager mAudioManager;

	private HDMIPluggedReceiver hdmiReceiver;
	private HeadsetStateReceiver headsetReceiver;
	private NetworkStateReceiver netStateReceiver;

	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;

	private ContentsDatabase2 cb;

	Timer timerTimes;
	Timer timerDetectCapture;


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

		// The mode 3 value has no case, so it leaves dw and dh at the full screen size and
		// stretches the video to fill it.
		switch (mCurrentSize) {
		case 0: // best fit
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		case 1:
			dh = dw / ar; // horizontal
			break;
		case 2:
			dw = dh * ar; // vertical
			break;
		case 4: // 16:9
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		case 5: // 4:3
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		// Uses the video's own pixel size. This can be larger than the screen, in which case the
		// frame is cropped.
		case 6: // original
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

	private int restoreVolume;

	/**
	 * The null check on the router makes this a no-op until startMediaRouterCallback has run.
	 */
	private void mediaRouterAddCallback(boolean btoggle) {
		// 화면 교체 CALLBACK
		if (mMediaRouter == null) {
			return;
		}

		if (btoggle) {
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

		boolean isDownloadPlay = isDownloadPlay();
		if (isDownloadPlay) return;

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
		// This repeats the start conditions. If the setting changes between start and stop, the
		// stop returns early and the receiver stays registered.
		boolean allowDataNetwork = ConfigurationManager.getAllowDataNetwork(IMGApplication.context);
		if (allowDataNetwork) return;

		boolean isDownloadPlay = isDownloadPlay();
		if (isDownloadPlay) return;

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
		boolean isHeadsetDetect = ConfigurationManager.getHeadsetDetect(getApplicationContext());
		if (!isHeadsetDetect) return;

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
		boolean allowMiracast = ConfigurationManager.getAllowMiracast(getApplicationContext());
		if (allowMiracast) return;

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

		cb.addLatestInfo(data);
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

			} catch (JSONException e1) {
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

			} catch (JSONException e1) {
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
				cb.saveStudyProgress(
						data.fileID
						, Long.toString(playTime)
						, Long.toString(studyTime)
						, Long.toString(maxTime)
						, (int) progress);
			} else {
				cb.saveStudyProgress(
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

	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			if (!(
					StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
							|| StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")
			)) return;
			// Only a plugged state triggers the action. An unplug broadcast is ignored.
			if (intent.getBooleanExtra("state", false)) {
				if (player != null && player.isPlaying()) {
					pausePlay();
				}
				dialogMiracastDetect();
			}
		}
	}

	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			int state = intent.getIntExtra("state", 0);

			// The action is not null-checked. A broadcast without an action would throw here.
			if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				if (player != null && player.isPlaying()) {
					// headset unplugged
					player.pause();
				}
			} else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && state != 0) {
				if (player != null && !player.isPlaying()) {
					// headset connected
					player.start();
				}
			}
		}

	}

}
