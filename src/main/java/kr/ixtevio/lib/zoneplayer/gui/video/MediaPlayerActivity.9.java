package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private String infoURL;
	private boolean mPaused;
	private boolean mPlayCompleteDialog;
	private boolean mReturnToPopup;
	private long mStudyTime;
	private boolean mExistSubtitles;

	private boolean mNetworkChangeAlert;

	private ZonePlayerData tempData;
	private PlayerDialog dialog;
	private MultiSmiTrack mSmiTrack;
	private MediaPlayer player;
	private static ZonePlayerData data;

	private StrokeTextView mSubtitlesView;
	private StrokeTextView mTitle;
	private View mOverlayControllerLeft;
	private SubtitlesLangAdapter mSubtitlesAdapter;

	private View wbiList;
	private MediaTimeTrack mediaTimeTrack;

	private String mCurrentSourceURL;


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
					dialog = PlayerDialog.getInstance(3, 1, MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(),"ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if(!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, MediaPlayerActivity.this);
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
					if(!mPaused) {
						// When wbi data exists and the activity was not paused, playback restarts
						// at 0 with the current mCurrentSourceURL. This call runs right after
						// onPreExecute set it to null.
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
	TextView tvVideoQuality;
	int videoQualityIndex;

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


	/*************
	 * Broadcast receiver
	 *************/
	private class HeadsetStateReceiver extends BroadcastReceiver {
		/**
		 * 헤드셋 연결 상태를 감지하는 BroadcastReceiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// The "state" extra is read for every action but is only meaningful for
				// ACTION_HEADSET_PLUG. A missing extra counts as unplugged.
				int mState = intent.getIntExtra("state", 0);
				// getAction() is not null-checked here, so an intent without an action would
				// throw.
				if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					/**
					 * 재생중일때만
					 */
					if (player != null && player.isPlaying()) {
						// BECOMING_NOISY arrives when audio output is about to go back to the
						// speaker, so playback pauses to avoid sudden loud sound.
						player.pause();
					}
				} else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
					if (mState != 0) {
						/**
						 * 재생중이 아닐때만
						 */
						if (player != null && !player.isPlaying() ) {
							player.start();
						}
					}
					// mState == 0, 헤드셋이 연결되지 않음
				}
			}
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

	private class HDMIPluggedReceiver extends BroadcastReceiver {
		/**
		 * HDMI 연결 상태를 감지하는 BroadcastReceiver
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Two broadcast actions are accepted for HDMI connection; only a "state" extra of
				// true counts as connected.
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					if (intent.getBooleanExtra("state", false)) {
						if (player != null && player.isPlaying()) {
							pausePlay();
						}
						// The detection dialog is shown even when nothing was playing, as long as
						// HDMI reports connected.
						dialogMiracastDetect();
					}
				}
			}
		}
	}

}
