package com.aldevel.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soldavel.player.fragments.CourseFragment;
import app.soldavel.player.fragments.DownloadManager6;
import app.soldavel.player.fragments.HomeFragment;
import app.soldavel.player.fragments.LectureFragment;
import app.soldavel.player.fragments.SettingsPlayerFragment;
import app.soldavel.player.fragments.SiteFragment;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.utils.FirebaseMessagingService;
import app.soldavel.player.utils.NotificationPermission;
import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomWebLayout;
import app.soldavel.player.widgets.Util;

import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class MainActivity extends AppCompatActivity implements IntentDataDefine, AppInterface {

    public static final int ID_HOME = 1;
    public static final int ID_PLAY_LIST = 2;
    public static final int ID_DOWNLOAD = 3;
    public static final int ID_SETTINGS = 4;
    public static final int ID_BOX_COURSE = 12;
    public static final int ID_BOX_LECTURE = 13;
    public static final int ID_BOX_SITE = 11;

    /**
     * Shared by all instances, so web view state set here outlives activity recreation within the
     * process.
     */
    private static Bundle mWVState;

    public static final String KEY_URL = "url";
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";
    public static final String KEY_INTENT = "intent";
    /**
     * Static, so the selected menu outlives this activity instance within the process. onCreate
     * falls back to it, and MainBottomFragment2 reads it directly.
     */
    public static int CURRENT_ID = 1;
    int PRE_ID = ID_HOME;
    private ContentsDatabase2 mDB;
    boolean isCreated;
    public static long TEMP_TIME_STAMP;
    public static final int REQUEST_CODE = 1004;

    ViewGroup viewMain;

    public TapTargetSequence tapTargetSequence;
    public MainBottomFragment2 mainBottomFragment2;
    public boolean isDownloadMain;

    /**
     * This is the content fragment currently shown, and it receives back presses. It stays null
     * until the first switchFragment, which onCreate relies on to tell whether a link already
     * chose a screen.
     */
    private IBackPressedListener mBackPressedListener;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mDB = ContentsDatabase2.getInstance(getApplicationContext());
        initView();

        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(),
                    getString(R.string.host_download_working))) {
                Intent requestIntent = null;
                // The pending download request is stored as an intent URI string. It is cleared to
                // "" once read, so it is consumed only once. If parsing fails, the download screen
                // still opens with a null intent in the bundle.
                String requestString = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(requestString)) {
                    try {
                        requestIntent = Intent.parseUri(requestString, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, requestIntent);
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(ID_DOWNLOAD, null);
                }
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_push_registration))) {
                String deviceId = intent.getData().getQueryParameter("user-id");
                // Stores the user-id query value, which is null when the parameter is absent.
                PreferenceUtil.getInstance(getApplicationContext()).putString("user-id", deviceId);
                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, deviceId));
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_browse))) {
                String url = intent.getData().getQueryParameter("url");

                // 기본 브라우저로
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.addCategory(Intent.CATEGORY_BROWSABLE);
                // Identifies this app to the browser as the caller.
                browser.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(browser);
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_new_webview))) {
                showWebView(intent.getData().getQueryParameter("url"));

            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_move_parent_webview))) {
                String url = intent.getData().getQueryParameter("url");
                // On the UI thread, runOnUiThread runs at once, so the web layout is gone before
                // home is shown.
                hideWebView();

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                switchFragment(ID_HOME, bundle);
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_close_webview))) {
                hideWebView();
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_start_view))) {
                String url = intent.getData().getQueryParameter("url");
                hideWebView();

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                switchFragment(ID_HOME, bundle);
            }

            // 화면을 바꾸지 않는 링크(푸시 등록, 브라우저, 웹뷰 닫기, 모르는 호스트)로 시작하면 현재 메뉴를 표시
            if (mBackPressedListener == null) {
                switchFragment(CURRENT_ID, null);
            }
        } else {
            switchFragment(CURRENT_ID, null);
        }

        // Stored LMS records are only retried when the network is up at creation time.
        if(Lib.isNetworkAvailable(getApplicationContext())) {
            requestSavedLmsData();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same host routing as onCreate, but a link that does not change the screen does not
        // re-show the menu here.
        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(),
                    getString(R.string.host_download_working))) {
                Intent requestIntent = null;
                String requestString = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(requestString)) {
                    try {
                        requestIntent = Intent.parseUri(requestString, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, requestIntent);
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(ID_DOWNLOAD, null);
                }
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_push_registration))) {
                String deviceId = intent.getData().getQueryParameter("user-id");
                PreferenceUtil.getInstance(getApplicationContext()).putString("user-id", deviceId);
                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, deviceId));
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_browse))) {
                String url = intent.getData().getQueryParameter("url");

                // 기본 브라우저로
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.addCategory(Intent.CATEGORY_BROWSABLE);
                browser.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(browser);
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_new_webview))) {
                showWebView(intent.getData().getQueryParameter("url"));

            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_move_parent_webview))) {
                String url = intent.getData().getQueryParameter("url");
                hideWebView();

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                switchFragment(ID_HOME, bundle);
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_close_webview))) {
                hideWebView();
            } else if (StringUtil.equals(intent.getData().getHost(),
                    getResources().getString(R.string.host_start_view))) {
                String url = intent.getData().getQueryParameter("url");
                hideWebView();

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                switchFragment(ID_HOME, bundle);
            }
        } else {
            // Without a data URI, a command in the extras comes from a notification. A plain
            // intent without extras re-shows the current menu.
            if (intent.getExtras() != null) {
                if (StringUtil.equals(intent.getStringExtra("command"), "open_browser")) {
                    String value = intent.getStringExtra("param");
                    String messageId = intent.getStringExtra("messageId");

                    FirebaseMessagingService.getInstance(this).saveRecvMessage(messageId);

                    // 기본 브라우저로
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                    browser.addCategory(Intent.CATEGORY_BROWSABLE);
                    browser.putExtra("com.android.browser.application_id", getPackageName());
                    startActivity(browser);
                } else if (StringUtil.equals(intent.getStringExtra("command"), "open_webview")) {
                    String value = intent.getStringExtra("param");
                    // Only the digits of the message id are kept here, e.g. "msg-42" becomes "42".
                    // The other commands pass the id unchanged.
                    String messageId = intent.getStringExtra("messageId").replaceAll("[^0-9]", "");

                    FirebaseMessagingService.getInstance(this).saveRecvMessage(messageId);

                    hideWebView();

                    Bundle bundle = new Bundle();
                    bundle.putString("url", value);
                    switchFragment(ID_HOME, bundle);
                } else if (StringUtil.equals(intent.getStringExtra("command"), "open_popup_webview")) {
                    intent.getStringExtra("param");
                    String messageId = intent.getStringExtra("messageId");

                    FirebaseMessagingService.getInstance(this).saveRecvMessage(messageId);
                }
            } else {
                switchFragment(CURRENT_ID, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a guide sequence is set, back does nothing, so it must be set to null when the
        // sequence ends.
        if (tapTargetSequence != null) {
            // 안내 시퀀스 표시 중에는 뒤로가기 무시
        } else {
            if (mBackPressedListener != null) {
                mBackPressedListener.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home needs the network, so when offline on resume the site box is shown instead.
        if (CURRENT_ID == ID_HOME && !Lib.isNetworkAvailable(getApplicationContext())) {
            switchFragment(ID_BOX_SITE, null);
        }

        // 알림 권한 유무에 따라 토큰 구독 상태 갱신
        if(new NotificationPermission().checkNotificationPermission(this)) {
            FirebaseMessagingService.getInstance(IMGApplication.getContext()).updateTokenSubscribe("Y");
        } else {
            FirebaseMessagingService.getInstance(IMGApplication.getContext()).updateTokenSubscribe("N");
        }
    }

    void initView() {
        viewMain = findViewById(R.id.view_main);

        mainBottomFragment2 = new MainBottomFragment2();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.layout_bottom, mainBottomFragment2);
        // The commit is asynchronous. setBottomMenu tolerates missing views, and onCreateView
        // applies CURRENT_ID once they exist.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void finishApplicationProcess() {
        // The first call shows a 4000 ms snackbar whose Close action finishes the activity. A
        // second call while it is visible only dismisses it.
        if (Util.isSnack()) {
            Util.dismissSnack();
        } else {
            Util.snack(findViewById(R.id.layout_bottom),
                    R.string.message_finish_confirm, 4000, R.string.close,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
        }
    }

    /**
     * Runs on the main looper 200 ms later, with the id and bundle captured at call time.
     */
    public void switchFragmentDelay(int id, Bundle bundle) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchFragment(id, bundle);
            }
        }, 200);
    }

    /**
     * Every screen change goes through here. CURRENT_ID moves to PRE_ID before being overwritten,
     * so goPrevMenu sees the menu shown before this one. An unknown id still becomes CURRENT_ID
     * and commits an empty transaction, leaving the old content in place.
     */
    public void switchFragment(int id, Bundle bundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // 이전 fragment 포기
        if (mBackPressedListener != null) {
            mBackPressedListener = null;
        }

        PRE_ID = CURRENT_ID;
        CURRENT_ID = id;

        switch (id) {
            case ID_HOME:
            case ID_PLAY_LIST:
                // Home and play list clear this flag, and download, course and lecture set it. The
                // site box leaves it as it was.
                isDownloadMain = false;
                String url = null;

                if (bundle != null) {
                    url = bundle.getString(KEY_URL);
                }

                HomeFragment homeFragment;
                if (StringUtil.isNotBlank(url)) {
                    homeFragment = HomeFragment.getInstance(url);
                } else {
                    homeFragment = HomeFragment.getInstance();
                }

                // The first home display appears without animation, and later home or play-list
                // switches slide in.
                if(isCreated) {
                    fragmentTransaction.setCustomAnimations(
                            R.anim.enter_from_left,
                            R.anim.exit_to_right,
                            R.anim.enter_from_right,
                            R.anim.exit_to_left);
                }

                isCreated = true;

                fragmentTransaction.replace(R.id.content, homeFragment);
                mBackPressedListener = homeFragment;
                break;
            case ID_DOWNLOAD:
                isDownloadMain = true;
                DownloadManager6 downloadManager = DownloadManager6.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, downloadManager);
                mBackPressedListener = downloadManager;
                break;
            case ID_BOX_SITE:
                SiteFragment siteFragment = SiteFragment.getInstance();
                fragmentTransaction.replace(R.id.content, siteFragment);
                mBackPressedListener = siteFragment;
                break;
            case ID_BOX_COURSE:
                isDownloadMain = true;
                CourseFragment courseFragment = CourseFragment.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, courseFragment);
                mBackPressedListener = courseFragment;
                break;
            case ID_BOX_LECTURE:
                isDownloadMain = true;
                LectureFragment lectureFragment = LectureFragment.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, lectureFragment);
                mBackPressedListener = lectureFragment;
                break;
            case ID_SETTINGS:
                SettingsPlayerFragment settingsFragment = new SettingsPlayerFragment();
                // Only enter and exit animations are given, so popping this transaction plays
                // none.
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,
                        R.anim.exit_to_left);
                fragmentTransaction.replace(R.id.content, settingsFragment);
                mBackPressedListener = settingsFragment;
                break;
            default:
                break;
        }

        // commitAllowingStateLoss lets a switch run after onSaveInstanceState, for example from
        // onNewIntent or the delayed switch, without throwing.
        fragmentTransaction.commitAllowingStateLoss();
        // If the bottom fragment's views do not exist yet, this returns without effect, and the
        // bottom fragment applies CURRENT_ID itself when its view is created.
        mainBottomFragment2.setBottomMenu(CURRENT_ID);
    }

    /**
     * Only home and play list are restored. From any other previous menu, the user is asked to
     * confirm leaving the app.
     */
    public void goPrevMenu() {
        if (PRE_ID == ID_HOME) {
            switchFragment(ID_HOME, null);
        } else if (PRE_ID == ID_PLAY_LIST) {
            switchFragment(ID_PLAY_LIST, null);
        } else {
            finishApplicationProcess();
        }
    }

    /**
     * When offline, the site box is opened instead of home, and the user is told why.
     */
    public void goHomeProcess() {
        if (Lib.isNetworkAvailable(getApplicationContext())) {
            switchFragment(ID_HOME, null);
            HomeFragment.goHome();
        } else {
            switchFragment(ID_BOX_SITE, null);
            Lib.toaster(getApplicationContext(), R.string.message_no_network);
        }
    }

    /**
     * Builds a course-list link with only site-id filled. setPackage keeps it inside this app. It
     * returns null if parsing fails.
     */
    private Intent makeCourseIntent(String siteId) {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_course_list))
                .appendQueryParameter("site-id", siteId)
                .appendQueryParameter("user-id", "")
                .appendQueryParameter("request-url", "")
                .appendQueryParameter("delete-url", "")
                .appendQueryParameter("course-id", "");

        Intent courseIntent = null;
        try {
            courseIntent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            courseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            courseIntent.putExtra("com.android.browser.application_id", getPackageName());
            courseIntent.setPackage(getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return courseIntent;
    }

    /**
     * Runtime overlay permission exists only from API 23. Without it, the settings screen opens,
     * and the result comes back under REQUEST_CODE 1004.
     */
    public void startOverlayWindowService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())),
                        REQUEST_CODE);
            }
        }
    }

    public static void setWebViewState(Bundle bundle) {
        mWVState = bundle;
    }

    public static Bundle getWebViewState() {
        return mWVState;
    }

    /**
     * Bottom menu. It is static, so it holds no activity reference and reads the static
     * CURRENT_ID.
     */
    public static class MainBottomFragment2 extends Fragment implements View.OnClickListener {
        View ivHome;
        View ivPlayList;
        View ivDownload;
        View ivSettings;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_bottom_main2, container, false);
            initView(rootView);
            setBottomMenu(CURRENT_ID);
            return rootView;
        }

        @Override
        public void onClick(View v) {
            MainActivity activity = ((MainActivity) getActivity());
            if (activity == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.iv_home:
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getString(R.string.url_home));
                    activity.switchFragment(MainActivity.ID_HOME, bundle);
                    break;
                case R.id.iv_play_list:
                    bundle = new Bundle();
                    bundle.putString("url", getString(R.string.url_play_list));
                    activity.switchFragment(MainActivity.ID_PLAY_LIST, bundle);
                    break;
                case R.id.iv_download:
                    // Re-tapping download or settings while already shown is ignored. Home and
                    // play list always reload with their URL.
                    if (CURRENT_ID != MainActivity.ID_BOX_SITE) {
                        activity.switchFragment(MainActivity.ID_BOX_SITE, null);
                    }
                    break;
                case R.id.iv_settings:
                    if (CURRENT_ID != MainActivity.ID_SETTINGS) {
                        activity.switchFragment(MainActivity.ID_SETTINGS, null);
                    }
                    break;
            }
        }

        private void initView(View rootView) {
            ivHome = rootView.findViewById(R.id.iv_home);
            ivPlayList = rootView.findViewById(R.id.iv_play_list);
            ivDownload = rootView.findViewById(R.id.iv_download);
            ivSettings = rootView.findViewById(R.id.iv_settings);

            ivHome.setOnClickListener(this);
            ivPlayList.setOnClickListener(this);
            ivDownload.setOnClickListener(this);
            ivSettings.setOnClickListener(this);
        }

        /**
         * Resets every tab to gray_800, then marks the selected one gray_900. The site, course,
         * lecture and download ids all mark the download tab.
         */
        public void setBottomMenu(int id) {
            if (ivHome == null
                    || ivPlayList == null
                    || ivDownload == null
                    || ivSettings == null) {
                return;
            }

            ivHome.setBackgroundResource(R.color.gray_800);
            ivPlayList.setBackgroundResource(R.color.gray_800);
            ivDownload.setBackgroundResource(R.color.gray_800);
            ivSettings.setBackgroundResource(R.color.gray_800);

            switch (id) {
                case MainActivity.ID_HOME:
                    ivHome.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_PLAY_LIST:
                    ivPlayList.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_BOX_SITE:
                case ID_BOX_COURSE:
                case ID_BOX_LECTURE:
                case ID_DOWNLOAD:
                    ivDownload.setBackgroundResource(R.color.gray_900);
                    break;
                case MainActivity.ID_SETTINGS:
                    ivSettings.setBackgroundResource(R.color.gray_900);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A non-numeric or null badge becomes 0, e.g. "5" gives 5 and "" gives 0.
     */
    private void setBadge(String badge) {
        int intBadge = 0;
        try {
            intBadge = Integer.parseInt(badge);
        } catch (NumberFormatException ne) {
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", intBadge);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", getPackageName() + ".SplashActivity");
        sendBroadcast(intent);
    }

    /**
     * True only when the intent's course-id query matches a stored course ID. No intent, no data
     * or no course-id gives false.
     */
    private boolean existCourseInfo(Intent intent) {
        mDB = ContentsDatabase2.getInstance(getApplicationContext());
        if (intent != null) {
            ArrayList<CourseInfoData> courseData = mDB.getCourseInfoDataBySiteID("site-id");
            Uri class_data = intent.getData();
            if (class_data != null) {
                String courseId = class_data.getQueryParameter("course-id");
                if (courseId != null) {
                    for (int i = 0; i < courseData.size(); i++) {
                        if (StringUtil.equals(courseData.get(i).courseID, courseId)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Re-sends every stored LMS record that has an LMS URL. A record is deleted only when its
     * response body contains "ok" in any case, e.g. "OK" becomes "ok". Any other reply keeps it
     * for the next launch with network.
     */
    void requestSavedLmsData() {

        LMSProvider provider = new LMSProvider(getApplicationContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> list) {
                // final, because the response handler needs this exact record to delete it later.
                for (final LMSDTO lmsForSend : list) {
                    // 보낼 곳이 없는 기록은 건너뛰고 나머지는 보낸다
                    if (StringUtil.isBlank(lmsForSend.getLmsUrl())) {
                        continue;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    try {
                        params.put("mode", lmsForSend.getPlayMode());
                        params.put("site-id", lmsForSend.getSiteId());
                        params.put("user-id", lmsForSend.getUserId());
                        // ext-info is URL-encoded as EUC-KR, and a blank value is sent as an empty
                        // string.
                        params.put("ext-info", URLEncoder.encode(
                                StringUtil.isNotBlank(lmsForSend.getExtInfo()) ? lmsForSend.getExtInfo() : "", "EUC-KR"));

                        params.put("time-stamp", lmsForSend.getEndTimeStamp());
                        params.put("duration-time", String.valueOf(lmsForSend.getDurationTime()));
                        params.put("play-cur-time", String.valueOf(lmsForSend.getCurrentTime()));
                        params.put("normal-time", String.valueOf(lmsForSend.getNormalTime()));
                        params.put("rate-time", String.valueOf(lmsForSend.getRateTime()));
                        params.put("bookmark-list", lmsForSend.getBookmarkList());
                        params.put("rate", lmsForSend.getRate());
                        params.put("video-quality", lmsForSend.getVideoQuality());
                        params.put("subtitles-title", lmsForSend.getSubtitlesTitle());

                        // 부가정보
                        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                        params.put("device-model", Lib.getModelName());
                        params.put("device-os", "Android");
                        params.put("os-version", Lib.getOsName());
                        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    HttpUtil.with().getAsync(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            int httpStatusCode = msg.arg1;

                            String response = null;
                            // Only a status below 400 with a parcelled result yields a body.
                            // Otherwise response stays null.
                            if (httpStatusCode < 400
                                    && msg.getData() != null) {
                                if (msg.getData().getParcelable("http-util.async.result") != null) {
                                    SimpleHttpResponse simpleHttpResponse
                                            = Objects.requireNonNull(msg.getData().getParcelable("http-util.async.result"));
                                    response = simpleHttpResponse.getHttpResponseBodyAsString();

                                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                                        Lib.log("response:" + response);
                                    }
                                }
                            } else {
                                if (ConfigurationManager.getDebug(getApplicationContext())) {
                                    Lib.log("httpStatusCode:" + httpStatusCode);
                                }
                            }
                            response = StringUtil.lowerCase(response);
                            if (StringUtil.contains(response, "ok")) {
                                new LMSProvider(getApplicationContext()).delete(lmsForSend);
                            }
                        }
                    }, lmsForSend.getLmsUrl(), null, params);
                }
            }
        });
    }

    private void registrationKey(String key) {

    }

    public void dimStatusBarEx(boolean isDim) {
        if (isDim) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    // Hides the system bars (sticky immersive, low profile).
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive: a swipe shows the bars briefly, and they hide again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Shows the system bars by clearing all the flags.
    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void showWebView(final String url) {
        // UI 이벤트 처리
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomWebLayout webLayout = new CustomWebLayout(MainActivity.this, MainActivity.this);
                // Tag 10001 is the key hideWebView looks for. Each call adds another layout, and
                // each hideWebView removes one of them.
                webLayout.setTag(10001);
                viewMain.addView(webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The URL is loaded only after the layout is attached to viewMain.
                webLayout.getWebView().loadUrl(url);
            }
        });
    }

    public void hideWebView() {
        // UI 이벤트 처리
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewMain != null) {
                    View webLayout = viewMain.findViewWithTag(10001);
                    if (webLayout != null) {
                        viewMain.removeView(webLayout);
                    }
                }
            }
        });
    }

    public void setScreenOrientation(int orientation) {
        int screenOrientation;

        // 1 means landscape and 2 portrait, each following the sensor. Any other value lets the
        // system decide.
        switch (orientation) {
            case 1: {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            }

            case 2: {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            }

            default: {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            }
        }

        setRequestedOrientation(screenOrientation);
    }

    public void setScreenOn(int on) {
        // Only 1 keeps the screen on, and any other value clears the flag.
        if (on == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
