package com.aldevel.player.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.components.LectureAdapter;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureFragment extends Fragment implements IBackPressedListener, IntentDataDefine, BaseInterface, BaseDialogListener, LectureAdapter.LectureAdapterListener {

    private static LectureFragment instance;
    private RecyclerView mLectureRecycledView;
    private LectureAdapter mAdapter;
    private ArrayList<ZoneDownloadData> mListLecture = new ArrayList<>();
    private ProgressDialog mProgressingDialog;

    private ItemTouchHelperExtension mItemTouchHelper;
    private ItemTouchHelperExtension.Callback mHelperCallback;
    private ContentsDatabase2 mDB;

    private String mSiteID;
    private String mCourseID;
    View layoutBoxTitle;
    View layoutDownloadTitle;

    Handler handler = new Handler();
    private int mFirstVisiblePosition = 0;

    private Intent mIntent = null;

    /**
     * The fragment is a single shared instance. This form clears any stored intent, so only
     * getInstance(Bundle) leaves one in place.
     */
    public static LectureFragment getInstance() {

        if (instance == null) {
            instance = new LectureFragment();
        } else {
            instance.mIntent = null;
        }
        return instance;
    }


    public static LectureFragment getInstance(Bundle arg) {

        instance = LectureFragment.getInstance();

        if (arg != null) {
            // The intent must be set before the view is created, which reads the course title and
            // list from it.
            instance.mIntent = arg.getParcelable("intent");
        }

        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDB = ContentsDatabase2.getInstance(getContext());
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded from the database on every resume, using the site and course ids
        // from the intent URI. Without an intent, the current list is kept.
        if (mAdapter != null) {
            if (mIntent != null && mListLecture != null) {
                Uri uri = mIntent.getData();
                if (uri != null) {
                    mSiteID = uri.getQueryParameter("site-id");
                    mCourseID = uri.getQueryParameter("course-id");

                    ArrayList<ZoneDownloadData> lectureList = mDB.getAllFileInfoDetail(mSiteID, mCourseID, false);
                    mAdapter.updateList(lectureList);
                }
            }


            // Restores the first visible row saved in onPause (a RecyclerView keeps no scroll
            // offset of its own).
            mLectureRecycledView.scrollToPosition(mFirstVisiblePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mFirstVisiblePosition = ((LinearLayoutManager) mLectureRecycledView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListLecture != null) {
            mListLecture.clear();
        }
        if (mAdapter != null) {
            mAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {

        Bundle bundle = new Bundle();
        // Back navigation rebuilds the course list link for the same site with an empty course-id.
        bundle.putParcelable("intent", makeCourseIntent(mSiteID));

        ((MainActivity) getActivity()).switchFragment(MainActivity.ID_BOX_COURSE, bundle);
    }


    @Override
    public void onDialog(int type, int position, int result) {
        // 1: confirmed
        if (type == DIALOG_DOWNLOAD_DELETE_ITEM && result == 1) {
            // position is the adapter position passed into the dialog by dialogDeleteItem.
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    private void dialogDeleteItem(int position) {
        if (getActivity() == null)
            return;
        CustomDialog customDialog = CustomDialog.getInstance(DIALOG_DOWNLOAD_DELETE_ITEM, position, "강의", this);
        customDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }


    @Override
    public void onItemSelectedListener(int position) {
        playContents(ContentsDatabase2.getInstance(getActivity()).getFileInfoDetail(mAdapter.getItem(position).fileID));
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }


    private View initView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_lecture, container, false);

        layoutBoxTitle = view.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutDownloadTitle = view.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(MainActivity.ID_DOWNLOAD, null);

            }
        });


        setCourseTitle(view);

        mLectureRecycledView = view.findViewById(R.id.rv_lecture);
        mLectureRecycledView.addItemDecoration(new DividerItemDecoration(getContext()));
        mLectureRecycledView.setHasFixedSize(true);

        mAdapter = new LectureAdapter(getContext());
        mAdapter.setOnSelectedListener(this);

        mLectureRecycledView.setAdapter(mAdapter);

        mLectureRecycledView.setLayoutManager(new LinearLayoutManager(getContext()));
        mLectureRecycledView.setItemAnimator(new DefaultItemAnimator());

        mHelperCallback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mLectureRecycledView);

        mAdapter.setLectureList(mListLecture);

        return view;
    }


    private void setCourseTitle(View view) {

        CircleImageView ivCourseThumb = view.findViewById(R.id.iv_course_thumb);
        TextView tvTeacher = view.findViewById(R.id.tv_teacher);
        final TextView tvCourseName = view.findViewById(R.id.tv_course_name);
        final TextView tvEndTime = view.findViewById(R.id.tv_end_time);

        // All header fields come from query parameters of the intent's data URI. courseImage is a
        // local file path. Without a course link (a fragment the system recreates, or a start with
        // no bundle) the title stays empty, as the list does in onResume.
        if (mIntent == null || mIntent.getData() == null) {
            return;
        }
        Uri data = mIntent.getData();
        String teacherName = data.getQueryParameter("teacher-name");
        String courseName = data.getQueryParameter("course-name");
        String isCert = data.getQueryParameter("is-cert");
        String endTime = data.getQueryParameter("end-time");
        String remainTime = data.getQueryParameter("remain-time");
        String courseImage = data.getQueryParameter("course-image");

        if(StringUtil.isNotBlank(courseImage)) {
            Picasso.with(getContext()).load("file://" + courseImage).placeholder(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account_circle)).into(ivCourseThumb);
        }

        if(StringUtil.isNotBlank(teacherName)) {
            tvTeacher.setText(teacherName);
        } else {
            tvTeacher.setText("");
        }

        tvCourseName.setText(courseName);

        // Both cases show the same text when the end and remain times exist. They differ only in
        // the fallback: "-" for certified courses and empty text for the others.
        if(StringUtil.equals(isCert, "1")) {

            if (StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time) + ": " + endTime + " "
                        + getString(R.string.remain_time) + ": " + remainTime + this.getString(R.string.day));
            } else {
                tvEndTime.setText("-");
            }
        } else {
            if (StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time) + ": " + endTime + " "
                        + getString(R.string.remain_time) + ": " + remainTime + this.getString(R.string.day));
            } else {
                tvEndTime.setText("");
            }
        }
    }

    /**
     * Takes epoch seconds, not milliseconds, and formats them in the default time zone. For
     * example, 0 gives 1970.01.01 in UTC. Calendar months start at 0, hence the +1.
     */
    private String getFormatDate(long timeInSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInSeconds * 1000);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        return String.format("%04d.%02d.%02d", year, month + 1, day);
    }

    /**
     * Returns the start of today in local time as epoch seconds, to match the seconds-based cert
     * end times.
     */
    private long getTodayZeroHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Builds the course list deep link, limited to this app's package. It returns null if parsing
     * fails.
     */
    private Intent makeCourseIntent(String siteID) {
        Intent intent = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_course_list))
                .appendQueryParameter("site-id", siteID)
                .appendQueryParameter("course-id", "");
        try {
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
            intent.setPackage(getContext().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }


    /**
     * Picks the storage root that holds the file, external if the path contains the external card
     * path and internal otherwise. That root must be usable, and the cert term must still be
     * valid, before any playback.
     */
    private void playContents(ZoneDownloadData data) {
        String currentSDCardPath;
        if (StringUtil.contains(data.filePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath)) {
            currentSDCardPath = ContentFileManager.getInstance(getContext()).mExtSDCardPath;
        } else {
            currentSDCardPath = ContentFileManager.getInstance(getContext()).mIntSDCardPath;
        }

        if (!ContentFileManager.getInstance(getContext()).isAvailSpace(currentSDCardPath)) {
            dialogNoExtSDCard();
            return;
        }

        if (!isValidCert2(data)) {
            dialogInvalidCertTerm();
            return;
        }


        // Items with isCert at or below 0 play straight from the file. Protected items go through
        // DRMAuthAsyncTask, which contacts the server only when a drmURL exists, non-DRM auth is
        // not allowed, and the network is up.
        if (data.isCert > 0) {
            if (StringUtil.isNotBlank(data.drmURL)) {
                if (ConfigurationManager.getAllowNonDRMAuth(getContext())) {  //Non DRM 인증 허용
                    new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                } else {
                    if (Lib.isNetworkAvailable(getContext())) {   //네트웍 상태가 온라인 상태이면
                        new DRMAuthAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {  //네트웍 상태가 오프라인 상태이면
                        new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    }
                }
            } else {
                new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        } else {
            startPlayIntent(data, "file://" + data.filePath);
        }
    }


    /**
     * Same rule as isValidCert2, but it reads the end date from the local certificate at the path.
     * A missing certificate counts as invalid.
     */
    private boolean isValidCert(String path) {

        LibZoneDRM libDRM = new LibZoneDRM(getContext());
        CertificateInfo certInfo = libDRM.getLocalCertificate(path);

        if (certInfo == null) {
            return false;
        } else if (getTodayZeroHour() < certInfo.endDate) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A certEndTime of 0 means there is no end date. Otherwise the value is compared in epoch
     * seconds with today's local midnight, so an end time equal to today's midnight is already
     * invalid.
     */
    private boolean isValidCert2(ZoneDownloadData data) {

        if (data.certEndTime == 0) {
            return true;
        }
        if (getTodayZeroHour() < data.certEndTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves one ZoneDownloadData and then plays it. When needDRMAuth is false, no request is
     * sent and playback starts at once. When it is true, the drmURL server must approve first. The
     * data field is set in doInBackground and read in onPostExecute, so one task instance serves
     * exactly one item.
     */
    private class DRMAuthAsyncTask extends AsyncTask<ZoneDownloadData, Void, JSONObject> {
        private ZoneDownloadData data;
        private boolean needDRMAuth;

        DRMAuthAsyncTask(boolean needDRMAuth) {
            this.needDRMAuth = needDRMAuth;
        }

        @Override
        protected JSONObject doInBackground(ZoneDownloadData... params) {
            // Without an auth check, only the item is kept. A null result is fine here because
            // parseDRMAuthResponse ignores JO when needDRMAuth is false.
            if (!this.needDRMAuth) {
                this.data = params[0];
            } else {
                if (params != null && params[0] != null) {
                    this.data = params[0];
                    HashMap<String, String> requestParams = new HashMap<>();

                    String extInfo = null;
                    // Per-file ext-info is taken only when the item is a wbi set and wbiStartIndex
                    // is a valid index into a non-empty list. Otherwise the item-level extInfo is
                    // used. A blank value leaves extInfo null, and the request carries a null
                    // ext-info entry.
                    if (StringUtil.equals(this.data.isWbi, "1") && this.data.wbiArrayList != null
                            && this.data.wbiArrayList.size() > 0 && this.data.wbiArrayList.size() > this.data.wbiStartIndex
                            && this.data.wbiStartIndex >= 0) {
                        if (StringUtil.isNotBlank(this.data.wbiArrayList.get(this.data.wbiStartIndex).extInfo)) {

                            try {
                                // UTF-8 is always present on Android, so the fallback to the raw
                                // string is not expected to run.
                                extInfo = URLEncoder.encode(this.data.wbiArrayList.get(this.data.wbiStartIndex).extInfo, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                extInfo = this.data.wbiArrayList.get(this.data.wbiStartIndex).extInfo;
                            }
                        }
                    } else {
                        if (StringUtil.isNotBlank(this.data.extInfo)) {
                            try {
                                extInfo = URLEncoder.encode(this.data.extInfo, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                extInfo = this.data.extInfo;
                            }
                        }
                    }
                    requestParams.put("site-id", this.data.siteID);
                    requestParams.put("user-id", this.data.userID);
                    requestParams.put("ext-info", extInfo);


                    requestParams.put("device-id", Lib.getDeviceUUID(getContext()));
                    requestParams.put("device-model", Lib.getModelName());
                    requestParams.put("device-os", "Android");
                    requestParams.put("os-version", Lib.getOsName());
                    requestParams.put("app-version", Lib.getAppVersionName(getContext()));

                    // API 22 and below use HttpUrlUtil and newer levels use HttpUtil. Both
                    // branches parse the body the same way, so any change to the response handling
                    // must be made in both.
                    if (Build.VERSION.SDK_INT <= 22) {
                        OkHttpResponse httpResponse = HttpUrlUtil.with().get2(this.data.drmURL, null, requestParams);
                        if (httpResponse != null && httpResponse.getHttpResponseBody() != null) {
                            String response = new String(httpResponse.getHttpResponseBody());

                            try {
                                // A body that is not JSON is logged and falls through to a null
                                // result. That null is then reported as the generic auth error.
                                return new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        OkHttpResponse httpResponse = HttpUtil.with().get2(this.data.drmURL, null, requestParams);
                        if (httpResponse != null && httpResponse.getHttpResponseBody() != null) {
                            new String(httpResponse.getHttpResponseBody());
                        }
                        if (httpResponse != null && httpResponse.getHttpResponseBody() != null) {
                            String response = new String(httpResponse.getHttpResponseBody());

                            try {
                                return new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject JO) {
            super.onPostExecute(JO);

            // The screen was left while the request ran: nothing to show or play.
            if (getActivity() == null) return;
            parseDRMAuthResponse(JO);
        }


        private void parseDRMAuthResponse(JSONObject JO) {
            String url;
            // A null response, a code of "0", or a JSON read failure all stop playback with an
            // error dialog. Any other code, including a missing one, counts as approval.
            if (needDRMAuth) {  //need Drm Authorize
                if (JO == null) {
                    dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error));
                    return;
                } else {
                    try {
                        String code = JO.has("code") ? JO.getString("code") : null;
                        String message = JO.has("message") ? JO.getString("message") : null;

                        if (StringUtil.equals(code, "0")) {
                            dialogDRMError(message);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error) + e.getMessage());
                        return;
                    }
                }
            }
            url = "http://localhost:" + IMGApplication.mZoneHttpDPort + data.filePath;
            startPlayIntent(data, url);
        }
    }

    /**
     * Builds the download-play deep link for this app and starts it. All playback details travel
     * as one URL-encoded JSON object in the query. The check on isAdded and the activity is needed
     * because this is also reached from onPostExecute, after the fragment may have been detached.
     */
    private void startPlayIntent(ZoneDownloadData data, String url) {
        if (!isAdded() || getActivity() == null) return;
        String playIntentParam = null;
        JSONObject INFO = new JSONObject();

        try {
            INFO.put("code", "1");
            INFO.put("site-id", data.siteID);
            INFO.put("course-id", data.courseID);
            INFO.put("lecture-id", data.lectureID);
            INFO.put("user-id", data.userID);
            INFO.put("file-id", data.fileID);
            INFO.put("lms-url", data.lmsURL);
            INFO.put("lms-time", data.lmsTime);
            INFO.put("drm-url", data.drmURL);
            INFO.put("drm-time", data.drmTime);

            // For a wbi item, every entry's own path goes into the JSON with wbi-start-index, and
            // the url argument is not used. Only the single-file branch puts url into "mrls".
            if (StringUtil.equals(data.isWbi, "1")) {
                JSONArray wbiListJA = new JSONArray();
                // This branch assumes wbiArrayList is non-null whenever isWbi is "1".
                for (Wbi wbi : data.wbiArrayList) {
                    JSONObject wbiJO = new JSONObject();
                    wbiJO.put("id", wbi.id);
                    wbiJO.put("url", wbi.path);
                    wbiJO.put("title", wbi.title);
                    wbiJO.put("ext-info", wbi.extInfo);
                    wbiJO.put("cert-code", wbi.certCode);
                    wbiListJA.put(wbiJO);
                }

                INFO.put("wbi", wbiListJA);
                INFO.put("wbi-start-index", data.wbiStartIndex);
                playIntentParam = URLEncoder.encode(INFO.toString(), "UTF-8");
            } else {
                JSONArray mrlsJA = new JSONArray();
                JSONObject mrlJO = new JSONObject();

                mrlJO.put("url", url);
                // A blank quality name falls back to the fixed label "일반".
                mrlJO.put("title", StringUtil.isNotBlank(data.videoQualityName) ? data.videoQualityName : "일반");
                mrlsJA.put(mrlJO);

                INFO.put("mrls", mrlsJA);
                INFO.put("play-title", data.lectureName);

                if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                    JSONArray subtitlesListJA = new JSONArray();
                    for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                        JSONObject subtitlesListJO = new JSONObject();
                        subtitlesListJO.put("subtitles-url", subtitlesData.subtitlesURL);
                        subtitlesListJO.put("subtitles-path", subtitlesData.subtitlesPath);
                        subtitlesListJO.put("subtitles-charset", subtitlesData.subtitlesCharSet);
                        subtitlesListJO.put("subtitles-title", subtitlesData.subtitlesTitle);
                        subtitlesListJA.put(subtitlesListJO);
                    }
                    INFO.put("subtitles-list", subtitlesListJA);
                }

                /*  Bookmark 정보는 선택 사항 */
                INFO.put("play-cur-time", data.playCurTime);
                INFO.put("progress-time", data.progressTime);

                if (data.arrayListBookmark != null && data.arrayListBookmark.size() > 0) {
                    JSONArray bookmarkListJA = new JSONArray();
                    for (BookmarkData bookmarkData : data.arrayListBookmark) {
                        JSONObject bookmarkListJO = new JSONObject();
                        bookmarkListJO.put("title", bookmarkData.title);
                        bookmarkListJO.put("time", bookmarkData.startTime);
                        bookmarkListJA.put(bookmarkListJO);
                    }
                    INFO.put("bookmark-list", bookmarkListJA);
                }

                INFO.put("ext-info", data.extInfo);

                /* 위의 정보를 URL 인코딩 ( "UTF-8" 형식으로 )*/
                playIntentParam = URLEncoder.encode(INFO.toString(), "UTF-8");
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder();
        Intent intent = null;
        builder.scheme(this.getString(R.string.scheme_player))
                .authority(this.getString(R.string.host_download_play))
                .encodedQuery(playIntentParam);


        try {
            // URI_INTENT_SCHEME parsing plus setPackage below keeps the link inside this app's own
            // package.
            intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (intent != null) {
            try {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If nothing handles the link, the store page for this package is opened instead.
                // The store URL prefix comes from a string resource.
                Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    private void dialogNoExtSDCard() {
        if (getActivity() == null) return;

        CustomDialog customDialog = CustomDialog.getInstance(DIALOG_NO_EXT_SDCARD, this);

        customDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogInvalidCertTerm() {
        if (getActivity() == null) return;

        CustomDialog customDialog = CustomDialog.getInstance(DIALOG_INVALID_CERT_TERM, this);

        customDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDRMError(String message) {
        if (getActivity() == null) return;


        CustomDialog customDialog;

        if (StringUtil.isNotBlank(message)) {
            customDialog = CustomDialog.getInstance(DIALOG_DRM_ERROR, 0, message, this);
        } else {
            customDialog = CustomDialog.getInstance(DIALOG_DRM_ERROR, 0, getActivity().getResources().getString(R.string.dialog_message_invalid_device), this);
        }

        customDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }


    private void dialogWaiting() {
        if (getActivity() == null) return;
        // Only one waiting dialog reference is held. Showing a second one replaces the reference,
        // and dismissWaiting then closes only the newer one.
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    private void dismissWaiting() {
        // The dialog belongs to the activity, so it is closed even after this screen was left; a
        // dialog whose activity is gone is no longer added and is left alone.
        if (mProgressingDialog != null && mProgressingDialog.isAdded()) {
            mProgressingDialog.dismiss();

            mProgressingDialog = null;
        }
    }

    /**
     * Deletes the single item at the given adapter position: its files first, then its database
     * row. It returns the removed items so the UI list can be updated on the main thread.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<ZoneDownloadData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Integer... positions) {

            ArrayList<ZoneDownloadData> list = new ArrayList<>();
            // The position is read from the adapter off the main thread. It must still point at
            // the same item as when the dialog was confirmed.
            ZoneDownloadData item = mAdapter.getItem(positions[0]);
            if (item != null) {
                list.add(item);
            }
            for (ZoneDownloadData data : list) {
                if (StringUtil.equals(data.isWbi, "1")) {
                    // A wbi item owns one file per entry, and all of them are removed. A plain
                    // item owns just filePath.
                    for (Wbi wbi : data.wbiArrayList) {
                        ContentFileManager.getInstance(getActivity()).deleteFile(wbi.path);
                    }
                } else {
                    ContentFileManager.getInstance(getActivity()).deleteFile(data.filePath);
                }
                ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(item);
                try {
                    // Each deletion is followed by a 400 ms pause.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return list;
        }


        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> arrayList) {
            super.onPostExecute(arrayList);

            // mAdapter is null when the screen was left meanwhile (onDestroy); the next view reads
            // the lectures again.
            if (arrayList != null && mAdapter != null) {
                for (ZoneDownloadData d : arrayList) {
                    mAdapter.removeItem(d);
                }
            }

            // Once the last lecture is removed, this goes back to the course list, because an
            // empty lecture screen has nothing to show.
            if (mAdapter != null && mAdapter.getItemCount() == 0) {

                onBackPressed();
            }

            dismissWaiting();
        }
    }

    /**
     * Renumbers lectureSeq from 0 in list order and saves each value. For example, three items get
     * 0, 1 and 2. The clone is shallow, so the same ZoneDownloadData objects are changed. The
     * blank-mCourseID flag is passed through to the database update.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<ZoneDownloadData>... lists) {

            if (lists != null && lists[0] != null) {
                int seq = 0;
                ArrayList<ZoneDownloadData> list = (ArrayList<ZoneDownloadData>) lists[0].clone();
                for (ZoneDownloadData data : list) {
                    data.lectureSeq = seq++;
                    mDB.updateFileInfoSeq(data, StringUtil.isBlank(mCourseID));
                }
            }

            return null;
        }
    }

    private class LmsSendTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<ZoneDownloadData>... params) {
            requestSavedLmsData();
            return null;
        }
    }

    /**
     * Runs on the LmsSendTask background thread. UI work such as toasts and dismissing the waiting
     * dialog is therefore posted through handler to the thread that created this fragment.
     */
    void requestSavedLmsData() {
        if (!Lib.isNetworkAvailable(getContext())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getContext(), "인터넷 연결을 먼저 확인하세요.");
                    dismissWaiting();
                }
            });
            return;
        }

        BaseProvider.ProviderCallback<LMSDTO> callback = new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> dtoList) {
                // With no stored rows, the waiting dialog is dismissed here, because the
                // completion post below is never reached.
                if (dtoList.size() < 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "전송할 학습 정보가 없습니다.");
                            dismissWaiting();
                        }
                    });
                    return;
                }

                for (LMSDTO lmsDTO : dtoList) {
                    // A row with a blank LMS URL cannot be sent; it is skipped and the later rows
                    // still go.
                    if (StringUtil.isBlank(lmsDTO.getLmsUrl())) {
                        continue;
                    }
                    /* LMS로 전송할 데이터로 맵을 구성한다. */
                    HashMap<String, String> requestParams = new HashMap<>();
                    try {
                        /* 전송 관련 정보 ( 전송모드, 사이트ID, 사용자ID, 확장정보 ) */
                        requestParams.put("mode", lmsDTO.getPlayMode());
                        requestParams.put("site-id", lmsDTO.getSiteId());
                        requestParams.put("user-id", lmsDTO.getUserId());
                        // This parameter is encoded as EUC-KR, unlike the UTF-8 used for the DRM
                        // request and the play link. A blank extInfo is sent as an empty string.
                        requestParams.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(lmsDTO.getExtInfo()) ? lmsDTO.getExtInfo() : "", "EUC-KR"));

                        requestParams.put("time-stamp", lmsDTO.getEndTimeStamp());

                        /* 총 재생시간, 현재 재생시간 */
                        requestParams.put("duration-time", String.valueOf(lmsDTO.getDurationTime()));
                        requestParams.put("play-cur-time", String.valueOf(lmsDTO.getCurrentTime()));

                        /* 변속학습 전송 파라메터 */
                        requestParams.put("normal-time", String.valueOf(lmsDTO.getNormalTime()));
                        requestParams.put("rate-time", String.valueOf(lmsDTO.getRateTime()));

                        /* 북마크 JSON 문자열 파라메터 */
                        requestParams.put("bookmark-list", lmsDTO.getBookmarkList());

                        /* 재생속도, 화질 및 자막 정보 */
                        requestParams.put("rate", lmsDTO.getRate());
                        requestParams.put("video-quality", lmsDTO.getVideoQuality());
                        requestParams.put("subtitles-title", lmsDTO.getSubtitlesTitle());

                        /* 디바이스 정보 */
                        requestParams.put("device-id", Lib.getDeviceUUID(getContext()));
                        requestParams.put("device-model", Lib.getModelName());
                        requestParams.put("device-os", "Android");
                        requestParams.put("os-version", Lib.getOsName());
                        requestParams.put("app-version", Lib.getAppVersionName(getContext()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    // A row is deleted only when the status is below 400 and the lower-cased body
                    // contains "ok". Failed rows stay stored and are resent on the next call.
                    if (Build.VERSION.SDK_INT <= 22) {
                        /* 대기중인 확장 정보 JSON 문자열을 Lms Server로 전송하고, 성공이면 DB에서 삭제함 */
                        OkHttpResponse httpResponse = HttpUrlUtil.with().get2(lmsDTO.getLmsUrl(), null, requestParams);
                        if (httpResponse != null && httpResponse.getHttpStatusCode() < 400 && httpResponse.getHttpResponseBody() != null) {
                            String response = new String(httpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                Lib.log("response:" + response);
                            }
                            if (StringUtil.contains(StringUtil.lowerCase(response), "ok")) {
                                new LMSProvider(getContext()).delete(lmsDTO);
                            }
                        }
                    } else {
                        /* 대기중인 확장 정보 JSON 문자열을 Lms Server로 전송하고, 성공이면 DB에서 삭제함 */
                        OkHttpResponse httpResponse = HttpUtil.with().get2(lmsDTO.getLmsUrl(), null, requestParams);
                        if (httpResponse != null && httpResponse.getHttpStatusCode() < 400 && httpResponse.getHttpResponseBody() != null) {
                            String response = new String(httpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                Lib.log("response:" + response);
                            }
                            if (StringUtil.contains(StringUtil.lowerCase(response), "ok")) {
                                new LMSProvider(getContext()).delete(lmsDTO);
                            }
                        }
                    }

                    // There is a 300 ms pause between rows, so n rows take at least 0.3·n seconds
                    // beyond the network time.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Lib.toaster(getContext(), "학습 정보 전송을 완료했습니다.");
                        dismissWaiting();
                    }
                });

            }
        };


        // Only rows for the current mCourseID are fetched. The callback may run on a background
        // thread, which is why it posts its UI work.
        new LMSProvider(getContext()).get(callback, mCourseID);

    }
}
