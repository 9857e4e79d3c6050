package app.soldavel.player.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.components.LectureAdapter;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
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

/**
 * Shows the downloaded lectures of one site and course, read from ContentsDatabase2. It plays a
 * lecture, with a DRM check first for certified content, and deletes a lecture after the user
 * confirms in a dialog. One shared instance is reused; the site and course come from the query of
 * mIntent.
 */
public class LectureFragment extends Fragment implements IBackPressedListener, IntentDataDefine,
        BaseInterface, BaseDialogListener, LectureAdapter.LectureAdapterListener {

    private static LectureFragment instance;
    private ContentsDatabase2 mDB = null;
    private ArrayList<ZoneDownloadData> mListLecture = new ArrayList<>();
    private ProgressDialog mProgressingDialog;
    private String mSiteID;
    private String mCourseID;
    Handler handler = new Handler();

    private RecyclerView mLectureRecycledView;
    private LectureAdapter mAdapter;
    private ItemTouchHelperExtension.Callback mHelperCallback;
    private ItemTouchHelperExtension mItemTouchHelper;
    private int mFirstVisiblePosition = 0;
    View layoutDownloadTitle;
    View layoutBoxTitle;

    /*
     *   Bundle 생성자
     * */
    public static LectureFragment getInstance(Bundle savedInstanceState) {
        // The no-argument getInstance() clears mIntent on a reused instance, so the saved "intent"
        // must be set after it. Otherwise the restored intent would be wiped at once.
        instance = LectureFragment.getInstance();
        /*
         *   mIntent 값 Bundle에서 Parse
         * */
        if (savedInstanceState != null) {
            // A bundle without an "intent" entry leaves mIntent null here. The screen then shows
            // no course title and no lectures.
            instance.mIntent = savedInstanceState.getParcelable("intent");
        }
        return instance;
    }

    //생성자 메소드
    public static LectureFragment getInstance() {
        // Only the first call creates the fragment; later calls return the same object. mIntent is
        // reset, but the list, adapter and scroll position are kept.
        if (instance == null) {
            instance = new LectureFragment();
        } else {
            instance.mIntent = null;
        }
        return instance;
    }

    /**
     * Holds the launching URI whose query carries site-id, course-id and the title fields. Without
     * it the screen stays empty.
     */
    private Intent mIntent = null;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        /*
         *   ContentsDatabase2 getInstance 생성자 호출
         * */
        mDB = ContentsDatabase2.getInstance(getContext());
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is nulled in onDestroy. A resume without a view is skipped, so the list is
        // not touched.
        if (mAdapter == null)
            return;
        /*
         * siteId, courseID로 강의 목록 조회 후 어댑터 업데이트
         * */
        if (mIntent != null && mListLecture != null) {
            Uri data = mIntent.getData();
            if (data != null) {
                mSiteID = data.getQueryParameter("site-id"); //siteID
                mCourseID = data.getQueryParameter("course-id"); //courseID

                ArrayList<ZoneDownloadData> lectureList = mDB.getAllFileInfoDetail(mSiteID, mCourseID, false);
                mAdapter.updateList(lectureList); //어댑터에 리스트 업데이트
            }
        }

        // Puts back the first visible row saved in onPause (a RecyclerView keeps no scroll
        // offset of its own). It is 0 the first time this instance is shown.
        mLectureRecycledView.scrollToPosition(mFirstVisiblePosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here and put back in onResume. Because the instance is shared, the position carries
        // over to the next time it is shown.
        mFirstVisiblePosition = ((LinearLayoutManager) mLectureRecycledView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mListLecture is the list handed to the adapter in initView, so clearing it also empties
        // what the adapter was given.
        if (mListLecture != null)
            mListLecture.clear();

        if (mAdapter != null)
            mAdapter = null;
    }

    /**
     * Back goes to the course list of the same site. Switch code 12 is the course-list screen, and
     * course-id is left empty in the intent.
     */
    @Override
    public void onBackPressed() {
        /*
         *   Localcourselist intent 생성
         *   intent 번들에 넣기
         *   switchfragment에 12 넣기 (과목 리스트 불러오기)
         * */
        Intent intent = makeCourseIntent(mSiteID);
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        ((MainActivity) getActivity()).switchFragment(MainActivity.ID_BOX_COURSE, bundle);
    }

    @Override
    public void onDialog(int type, int id, int result) {
        switch (type) {
            // id is the adapter position that dialogDeleteItem passed in, and result 1 means the
            // user confirmed.
            case DIALOG_DOWNLOAD_DELETE_ITEM:
                if (result == 1) {
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                }
                break;
        }
    }

    @Override
    public void onItemSelectedListener(int position) {
        ZoneDownloadData data = mAdapter.getItem(position);
        // The full record is read again by fileID, because the adapter item may not carry every
        // field the player needs, such as subtitles, bookmarks and WBI entries.
        ZoneDownloadData zdd = ContentsDatabase2.getInstance(getActivity()).getFileInfoDetail(data.fileID);
        playContents(zdd);
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    /**
     * Dialog type codes for CustomDialog and ProgressDialog.
     */
    private final int DIALOG_WAITING = 0;
    private final int DIALOG_NO_EXT_SDCARD = 25;

    /*
     *  뷰 생성
     * */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_lecture, container, false);

        layoutBoxTitle = view.findViewById(R.id.layout_box_title);
        // Consumes taps on the title box so they do not fall through to views below it.
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        /*
         * 다운로드 타이틀 눌렀을때 다운로드 Fragment 연결
         * */
        layoutDownloadTitle = view.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(MainActivity.ID_DOWNLOAD, null);
            }
        });
        //강의 이름 + 강의 정보를 Title에 넣기
        setCourseTitle(view);

        //강좌 리스트 View 가져오기
        mLectureRecycledView = view.findViewById(R.id.rv_lecture);
        //강의 리스트 나눌 선 추가
        mLectureRecycledView.addItemDecoration(new DividerItemDecoration(getContext()));
        // Fixed size is allowed because the list fills the RecyclerView; item changes do not
        // resize the view.
        mLectureRecycledView.setHasFixedSize(true);
        //어댑터 생성
        mAdapter = new LectureAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        //RecyclerView 에 어댑터 연결
        mLectureRecycledView.setAdapter(mAdapter);
        //RecyclerView 에 layoutManager 추가
        mLectureRecycledView.setLayoutManager(new LinearLayoutManager(getContext()));
        mLectureRecycledView.setItemAnimator(new DefaultItemAnimator());
        //아이템 터치 헬퍼 연결
        mHelperCallback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mLectureRecycledView);
        //강좌 리스트 데이터 넣기
        mAdapter.setLectureList(mListLecture);
        return view;
    }

    /*
     *  강좌 정보 View 메소드
     * */
    private void setCourseTitle(View view) {
        CircleImageView ivCourseThumb = view.findViewById(R.id.iv_course_thumb);
        TextView tvTeacherName = view.findViewById(R.id.tv_teacher);
        TextView tvCourseName = view.findViewById(R.id.tv_course_name);
        TextView tvEndTime = view.findViewById(R.id.tv_end_time);

        // Without a course link (a fragment the system recreates, or a start with no bundle) the
        // title stays empty, as the list does in onResume.
        if (mIntent == null || mIntent.getData() == null)
            return;
        Uri data = mIntent.getData();
        String teacherName = data.getQueryParameter("teacher-name"); //선생님 이름
        String courseName = data.getQueryParameter("course-name"); //코스 네임
        String isCert = data.getQueryParameter("is-cert"); //인증 여부
        String endTime = data.getQueryParameter("end-time"); //만료 시간
        String remainTime = data.getQueryParameter("remain-time"); //남은 시간
        String courseImage = data.getQueryParameter("course-image"); //강좌 이미지

        //강좌 이미지 로드
        if (StringUtil.isNotBlank(courseImage))
            Picasso.with(getContext()).load("file://" + courseImage).placeholder(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account_circle)).into(ivCourseThumb);

        //강사 이름 text
        if (StringUtil.isNotBlank(teacherName)) {
            tvTeacherName.setText(teacherName);
        } else {
            tvTeacherName.setText("");
        }
        //강좌 이름
        tvCourseName.setText(courseName);

        //종료 시간 세팅
        if (StringUtil.equals(isCert, "1")) {
            if (StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                // For example, end-time "2024.12.31" and remain-time "30" give "<end_time>:
                // 2024.12.31 <remain_time>: 30<day>".
                tvEndTime.setText(getString(R.string.end_time) + ": " + endTime + " " + getString(R.string.remain_time) + ": " + remainTime + getString(R.string.day));
            } else {
                tvEndTime.setText("-");
            }
        } else {
            if (StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time) + ": " + endTime + " " + getString(R.string.remain_time) + ": " + remainTime + getString(R.string.day));
            } else {
                tvEndTime.setText("");
            }
        }
    }

    //초 단위 시간을 yyyy.MM.dd 문자열로 변환하는 메소드
    private String getFormatDate(long pTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(pTime * 1000);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DAY_OF_MONTH);

        return String.format("%04d.%02d.%02d", year, month + 1, date);
    }

    //오늘 0시 시각(초 단위) 가져오는 메소드
    private long getTodayZeroHour() {
        long myTime = 0;

        Calendar todayZeroCalendar = Calendar.getInstance();
        todayZeroCalendar.setTimeInMillis(System.currentTimeMillis());

        int year = todayZeroCalendar.get(Calendar.YEAR);
        int month = todayZeroCalendar.get(Calendar.MONTH);
        int date = todayZeroCalendar.get(Calendar.DATE);

        //오늘 00:00:00으로 설정
        todayZeroCalendar.set(year, month, date, 0, 0, 0);
        todayZeroCalendar.set(Calendar.MILLISECOND, 0);

        myTime = todayZeroCalendar.getTimeInMillis() / 1000;

        return myTime;
    }

    private Intent makeCourseIntent(String siteId) {
        /*
         * 로컬에 있는 강좌 리스트 화면용 intent 생성
         * */
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                //host랑 ID 정보
                .authority(getString(R.string.host_course_list))
                .appendQueryParameter("site-id", siteId)
                .appendQueryParameter("course-id", "");

        Intent intent = null;
        try {
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Tags the intent with this package as the browser application id, as a
            // browser-launched link would be.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
            intent.setPackage(getContext().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /*
     *  강의에 재생 클릭에 따른 메소드
     * */
    private void playContents(ZoneDownloadData zoneDownloadData) {
        /*
         * 경로 설정
         * */
        String storagePath = zoneDownloadData.filePath;
        // The storage to check is chosen by whether the file lives under the external SD card
        // path. Any other path is treated as internal storage.
        if (!StringUtil.contains(storagePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath)) {
            storagePath = ContentFileManager.getInstance(getContext()).mIntSDCardPath;
        } else {
            storagePath = ContentFileManager.getInstance(getContext()).mExtSDCardPath;
        }
        /*
         * 저장소 사용 가능 여부 판단
         * */
        if (!ContentFileManager.getInstance(getContext()).isAvailSpace(storagePath)) {
            dialogNoExtSDCard();
            return;
        }
        /*
           콘텐츠 경로 설정
         */
        String contentsPath = "file://" + zoneDownloadData.filePath;
        // An expired certificate end time blocks playback before any DRM request is made.
        if (!isValidCert2(zoneDownloadData)) {
            dialogInvalidCertTerm();
            return;
        }
        //DRM 콘텐츠는 인증 후 재생
        if (zoneDownloadData.isCert > 0) {
            if (StringUtil.isNotBlank(zoneDownloadData.drmURL)) {
                if (ConfigurationManager.getAllowNonDRMAuth(getContext())) {
                    DRMAuthAsyncTask t = new DRMAuthAsyncTask(false);
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zoneDownloadData);
                } else {
                    if (Lib.isNetworkAvailable(getContext())) {
                        DRMAuthAsyncTask t = new DRMAuthAsyncTask(true);
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zoneDownloadData);
                    } else {
                        DRMAuthAsyncTask t = new DRMAuthAsyncTask(false);
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zoneDownloadData);
                    }
                }
            } else {
                DRMAuthAsyncTask t = new DRMAuthAsyncTask(false);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zoneDownloadData);
            }
        } else { //DRM 콘텐츠가 아닌 경우

            startPlayIntent(zoneDownloadData, contentsPath);
        }
    }

    //DRM인증서 유효성 체크
    private boolean isValidCert(String externalSDCardPath) {
        LibZoneDRM libDrm = new LibZoneDRM(getContext());
        CertificateInfo certInfo = libDrm.getLocalCertificate(externalSDCardPath);
        if (certInfo == null)
            return false;

        boolean isValid = true;
        long todayZeroTime = getTodayZeroHour();
        if (todayZeroTime < certInfo.endDate) {
            isValid = true;
        } else {
            isValid = false;
        }

        return isValid;
    }

    //인증 만료 시간 유효성 체크 (0이면 만료 없음)
    private boolean isValidCert2(ZoneDownloadData zoneDownloadData) {
        long zeroTime = zoneDownloadData.certEndTime;

        if (zeroTime == 0)
            return true;

        boolean isValid = true;
        long todayZeroTime = getTodayZeroHour();
        if (todayZeroTime < zoneDownloadData.certEndTime) {
            isValid = true;
        } else {
            isValid = false;
        }

        return isValid;
    }

    private void startPlayIntent(ZoneDownloadData zoneDownloadData, String contentsPath) {
        // Can be reached from an AsyncTask callback after the fragment has been detached. Without
        // an activity, getString and startActivity would throw.
        if (!isAdded() || getActivity() == null) return;

        String strQuery = null;

        JSONObject jsonQuery = new JSONObject();
        try {
            jsonQuery.put("code", "1");
            jsonQuery.put("site-id", zoneDownloadData.siteID);
            jsonQuery.put("course-id", zoneDownloadData.courseID);
            jsonQuery.put("lecture-id", zoneDownloadData.lectureID);
            jsonQuery.put("user-id", zoneDownloadData.userID);
            jsonQuery.put("file-id", zoneDownloadData.fileID);
            jsonQuery.put("lms-url", zoneDownloadData.lmsURL);
            jsonQuery.put("lms-time", zoneDownloadData.lmsTime);
            jsonQuery.put("drm-url", zoneDownloadData.drmURL);
            jsonQuery.put("drm-time", zoneDownloadData.drmTime);

            // WBI content sends its entry list and start index instead of a single media URL,
            // subtitles or bookmarks.
            if (StringUtil.equals(zoneDownloadData.isWbi, "1")) {
                JSONArray jsonWbiList = new JSONArray();
                for (Wbi wi : zoneDownloadData.wbiArrayList) {
                    JSONObject jsonWbi = new JSONObject();
                    jsonWbi.put("id", wi.id);
                    jsonWbi.put("url", wi.path);
                    jsonWbi.put("title", wi.title);
                    jsonWbi.put("ext-info", wi.extInfo);
                    jsonWbi.put("cert-code", wi.certCode);

                    jsonWbiList.put(jsonWbi);
                }
                jsonQuery.put("wbi", jsonWbiList);
                jsonQuery.put("wbi-start-index", zoneDownloadData.wbiStartIndex);
                // The JSON is URL-encoded so it can be placed raw as the URI query through
                // encodedQuery below.
                strQuery = URLEncoder.encode(jsonQuery.toString(), "UTF-8");
            } else {
                JSONArray jsonMrlList = new JSONArray();
                JSONObject jsonMrl = new JSONObject();
                jsonMrl.put("url", contentsPath);
                // With no quality name, the single stream is labelled "일반".
                jsonMrl.put("title", StringUtil.isNotBlank(zoneDownloadData.videoQualityName) ? zoneDownloadData.videoQualityName : "일반");
                jsonMrlList.put(jsonMrl);
                jsonQuery.put("mrls", jsonMrlList);
                jsonQuery.put("play-title", zoneDownloadData.lectureName);
                //자막 목록
                if (zoneDownloadData.arrayListSubtitles != null && zoneDownloadData.arrayListSubtitles.size() > 0) {
                    JSONArray jsonSubtitList = new JSONArray();
                    for (SubtitlesData si : zoneDownloadData.arrayListSubtitles) {
                        JSONObject jsonSubt = new JSONObject();
                        jsonSubt.put("subtitles-url", si.subtitlesURL);
                        jsonSubt.put("subtitles-path", si.subtitlesPath);
                        jsonSubt.put("subtitles-charset", si.subtitlesCharSet);
                        jsonSubt.put("subtitles-title", si.subtitlesTitle);
                        jsonSubtitList.put(jsonSubt);
                    }
                    jsonQuery.put("subtitles-list", jsonSubtitList);
                }
                //재생 위치 및 진행 시간
                jsonQuery.put("play-cur-time", zoneDownloadData.playCurTime);
                jsonQuery.put("progress-time", zoneDownloadData.progressTime);
                //북마크 목록
                if (zoneDownloadData.arrayListBookmark != null && zoneDownloadData.arrayListBookmark.size() > 0) {
                    JSONArray jsonBookmarkList = new JSONArray();
                    for (BookmarkData bi : zoneDownloadData.arrayListBookmark) {
                        JSONObject jsonBookmark = new JSONObject();
                        jsonBookmark.put("title", bi.title);
                        jsonBookmark.put("time", bi.startTime);
                        jsonBookmarkList.put(jsonBookmark);
                    }
                    jsonQuery.put("bookmark-list", jsonBookmarkList);
                }
                jsonQuery.put("ext-info", zoneDownloadData.extInfo);
                strQuery = URLEncoder.encode(jsonQuery.toString(), "UTF-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_play))
                .encodedQuery(strQuery);
        Intent intent = null;
        try {
            intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            try {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The intent is restricted to this package, so a missing handler means this app
                // cannot handle its own scheme. The fallback opens the store page for the package
                // name.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Uri marketUrl = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUrl);
                startActivity(marketIntent);
            }
        }
    }

    private void dialogDeleteItem(int position) {
        if (getActivity() == null)
            return;

        // position rides through the dialog as its id and comes back in onDialog type 16 as the
        // item to delete.
        CustomDialog dialog = CustomDialog.getInstance(DIALOG_DOWNLOAD_DELETE_ITEM, position, "강의", this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogNoExtSDCard() {
        if (getActivity() == null)
            return;

        CustomDialog dialog = CustomDialog.getInstance(DIALOG_NO_EXT_SDCARD, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private final int DIALOG_INVALID_CERT_TERM = 20;

    private void dialogInvalidCertTerm() {
        if (getActivity() == null)
            return;

        CustomDialog dialog = CustomDialog.getInstance(DIALOG_INVALID_CERT_TERM, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private final int DIALOG_DRM_ERROR = 21;

    private void dialogDRMError(String msg) {
        if (getActivity() == null)
            return;

        CustomDialog dialog;
        // A blank server message is replaced with the invalid-device text, so the dialog is never
        // empty.
        if (StringUtil.isNotBlank(msg)) {
            dialog = CustomDialog.getInstance(DIALOG_DRM_ERROR, 0, msg, this);
        } else {
            msg = getActivity().getResources().getString(R.string.dialog_message_invalid_device);
            dialog = CustomDialog.getInstance(DIALOG_DRM_ERROR, 0, msg, this);
        }
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting() {
        if (getActivity() == null)
            return;

        // Each call makes a new dialog and overwrites the reference. Only the last one shown can
        // be dismissed through dismissWaiting.
        mProgressingDialog = ProgressDialog.getInstance(DIALOG_WAITING);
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
     * Writes the list order back to the database as lectureSeq 0, 1, 2 and so on. It uses a
     * shallow copy, so the items themselves still get their seq changed.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<ZoneDownloadData>... params) {
            if (params != null) {
                if (params[0] != null) {
                    int seq = 0;
                    ArrayList<ZoneDownloadData> cloneArrayList = (ArrayList<ZoneDownloadData>) params[0].clone();
                    for (ZoneDownloadData zoneDownloadData : cloneArrayList) {
                        zoneDownloadData.lectureSeq = seq;
                        // The second argument is true when no course is selected.
                        mDB.updateFileInfoSeq(zoneDownloadData, StringUtil.isBlank(mCourseID));
                        seq++;
                    }
                }
            }
            return null;
        }
    }

    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<ZoneDownloadData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Integer... id) {
            ArrayList<ZoneDownloadData> deleteFileInfoList = new ArrayList<>();
            // id[0] is an adapter position. The item is read on the background thread, so the list
            // must not change until the task finishes.
            ZoneDownloadData zoneDownloadData = mAdapter.getItem(id[0]);
            if (zoneDownloadData != null) {
                deleteFileInfoList.add(zoneDownloadData);
            }

            for (ZoneDownloadData fileInfo : deleteFileInfoList) {
                if (StringUtil.equals(fileInfo.isWbi, "1")) {
                    for (Wbi wi : fileInfo.wbiArrayList) {
                        ContentFileManager.getInstance(getActivity()).deleteFile(wi.path);
                    }
                } else {
                    ContentFileManager.getInstance(getActivity()).deleteFile(fileInfo.filePath);
                }
                // Deletes the record looked up above, which is the only item in the list.
                ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(zoneDownloadData);

                try {
                    // A short pause after each delete, so the waiting dialog stays up briefly.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return deleteFileInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> result) {
            super.onPostExecute(result);

            // mAdapter is null when the screen was left meanwhile (onDestroy); the next view reads
            // the lectures again.
            if (result != null && mAdapter != null) {
                for (ZoneDownloadData fileInfo : result) {
                    mAdapter.removeItem(fileInfo);
                }
            }
            // When the last lecture is gone, the screen returns to the course list instead of
            // staying empty.
            if (mAdapter != null && mAdapter.getItemCount() == 0) {
                onBackPressed();
            }

            dismissWaiting();
        }
    }

    /**
     * Runs requestSavedLmsData off the UI thread. The dialog shown here is dismissed by the
     * handler posts inside that method.
     */
    private class LmsSendTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected Void doInBackground(ArrayList<ZoneDownloadData>[] params) {
            requestSavedLmsData();
            return null;
        }
    }

    private class DRMAuthAsyncTask extends AsyncTask<ZoneDownloadData, Void, JSONObject> {
        /**
         * When false, no request is made. The task only stores the data and plays it through the
         * local server.
         */
        private boolean needDRMAuth;
        private ZoneDownloadData data;

        DRMAuthAsyncTask(boolean needAuth) {
            this.needDRMAuth = needAuth;
        }

        @Override
        protected JSONObject doInBackground(ZoneDownloadData... params) {
            JSONObject json = null;
            OkHttpResponse response = null;
            // When no auth is needed, params[0] is taken as it is. If it is null, onPostExecute
            // fails when it reads data.filePath.
            if (!needDRMAuth) {
                data = params[0];
            } else if (params != null && params[0] != null) {
                data = params[0];
                HashMap<String, String> param = new HashMap<>();
                String extInfo = null;
                // The ext-info of the WBI entry at wbiStartIndex is sent only when that index is
                // inside the list. Otherwise the item's own ext-info is used.
                if (StringUtil.equals(data.isWbi, "1") &&
                        data.wbiArrayList != null &&
                        data.wbiArrayList.size() > 0 &&
                        data.wbiArrayList.size() > data.wbiStartIndex &&
                        data.wbiStartIndex >= 0) {
                    if (StringUtil.isNotBlank(data.wbiArrayList.get(data.wbiStartIndex).extInfo)) {
                        try {
                            extInfo = URLEncoder.encode(data.wbiArrayList.get(data.wbiStartIndex).extInfo, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            extInfo = data.wbiArrayList.get(data.wbiStartIndex).extInfo;
                        }
                    }
                } else {
                    if (StringUtil.isNotBlank(data.extInfo)) {
                        try {
                            extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            extInfo = data.extInfo;
                        }
                    }
                }
                param.put("site-id", data.siteID);
                param.put("user-id", data.userID);
                param.put("ext-info", extInfo);
                param.put("device-id", Lib.getDeviceUUID(getContext()));
                param.put("device-model", Lib.getModelName());
                param.put("device-os", "Android");
                param.put("os-version", Lib.getOsName());
                param.put("app-version", Lib.getAppVersionName(getContext()));
                // API 22 and below use HttpUrlUtil; newer versions use HttpUtil. Both return an
                // OkHttpResponse that is handled the same way.
                if (Build.VERSION.SDK_INT <= 22) {
                    response = HttpUrlUtil.with().get2(data.drmURL, null, param);
                    // A missing body or a body that is not JSON leaves json null, which
                    // parseDRMAuthResponse reports as an auth error.
                    if (response != null && response.getHttpResponseBody() != null) {
                        String strResponse = new String(response.getHttpResponseBody());
                        try {
                            json = new JSONObject(strResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    response = HttpUtil.with().get2(data.drmURL, null, param);
                    if (response != null && response.getHttpResponseBody() != null) {
                        String strResponse = new String(response.getHttpResponseBody());
                    }
                    if (response != null && response.getHttpResponseBody() != null) {
                        String strResponse = new String(response.getHttpResponseBody());
                        try {
                            json = new JSONObject(strResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            super.onPostExecute(response);
            // The screen was left while the request ran: nothing to show or play.
            if (getActivity() == null)
                return;
            parseDRMAuthResponse(response);
        }

        private void parseDRMAuthResponse(JSONObject response) {
            // A "code" of "0" means refusal, and the server message is shown. Any other code, or
            // no code, allows playback.
            if (needDRMAuth) {
                if (response == null) {
                    String msg = getResources().getString(R.string.dialog_drm_auth_error);
                    dialogDRMError(msg);
                    return;
                }

                String code = null, message = null;
                try {
                    if (response.has("code"))
                        code = response.getString("code");
                    if (response.has("message"))
                        message = response.getString("message");
                    if (StringUtil.equals(code, "0")) {
                        dialogDRMError(message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = getResources().getString(R.string.dialog_drm_auth_error);
                    dialogDRMError(msg + e.getMessage());
                    return;
                }
            }
            // Certified files are served by the app's local HTTP server on mZoneHttpDPort, with
            // the file path as the URL path.
            String contentsPath = "http://localhost:" + IMGApplication.mZoneHttpDPort + data.filePath;
            startPlayIntent(data, contentsPath);
        }
    }

    //저장된 학습 정보를 LMS 서버로 전송
    void requestSavedLmsData() {
        /*
         *   인터넷 연결 확인
         * */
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

        new LMSProvider(getContext()).get(new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> data) {
                // With nothing to send, the user is told and the dialog is closed.
                if (data.size() < 1) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "전송할 학습 정보가 없습니다.");

                            dismissWaiting();
                        }
                    });
                    return;
                }

                for (LMSDTO dto : data) {
                    if (StringUtil.isBlank(dto.getLmsUrl())) {
                        // A record without an LMS URL cannot be sent; it is skipped and the later
                        // records still go.
                        continue;
                    }
                    HashMap<String, String> param = new HashMap<>();
                    try {
                        param.put("mode", dto.getPlayMode());
                        param.put("site-id", dto.getSiteId());
                        param.put("user-id", dto.getUserId());
                        String extInfo = StringUtil.isNotBlank(dto.getExtInfo()) ? dto.getExtInfo() : "";
                        // ext-info is encoded as EUC-KR here, but as UTF-8 in the DRM request.
                        param.put("ext-info", URLEncoder.encode(extInfo, "EUC-KR"));
                        param.put("time-stamp", dto.getEndTimeStamp());
                        param.put("duration-time", String.valueOf(dto.getDurationTime()));
                        param.put("play-cur-time", String.valueOf(dto.getCurrentTime()));
                        param.put("normal-time", String.valueOf(dto.getNormalTime()));
                        param.put("rate-time", String.valueOf(dto.getRateTime()));
                        param.put("bookmark-list", dto.getBookmarkList());
                        param.put("rate", dto.getRate());
                        param.put("video-quality", dto.getVideoQuality());
                        param.put("subtitles-title", dto.getSubtitlesTitle());
                        param.put("device-id", Lib.getDeviceUUID(getContext()));
                        param.put("device-model", Lib.getModelName());
                        param.put("device-os", "Android");
                        param.put("os-version", Lib.getOsName());
                        param.put("app-version", Lib.getAppVersionName(getContext()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (Build.VERSION.SDK_INT <= 22) {
                        OkHttpResponse response = HttpUrlUtil.with().get2(dto.getLmsUrl(), null, param);
                        if (response != null && response.getHttpStatusCode() < 400 && response.getHttpResponseBody() != null) {
                            String strResponse = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                Lib.log("response:" + strResponse);
                            }
                            // Success is any status below 400 whose body contains "ok", in any
                            // case. Only then is the stored record removed; failed records stay
                            // for the next send.
                            if (StringUtil.contains(StringUtil.lowerCase(strResponse), "ok")) {
                                new LMSProvider(getContext()).delete(dto);
                            }
                        }
                    } else {
                        OkHttpResponse response = HttpUtil.with().get2(dto.getLmsUrl(), null, param);
                        if (response != null && response.getHttpStatusCode() < 400 && response.getHttpResponseBody() != null) {
                            String strResponse = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                Lib.log("response:" + strResponse);
                            }
                            if (StringUtil.contains(StringUtil.lowerCase(strResponse), "ok")) {
                                new LMSProvider(getContext()).delete(dto);
                            }
                        }
                    }
                    try {
                        // 300 ms pause between records.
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
        }, mCourseID);
    }
}
