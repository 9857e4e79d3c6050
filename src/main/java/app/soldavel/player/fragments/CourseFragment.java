package app.soldavel.player.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.components.CourseAdapter;
import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course list screen for one site, with drag reordering, swipe delete and entry into the lecture
 * screen.
 */
public class CourseFragment extends Fragment implements IBackPressedListener, IntentDataDefine, BaseInterface, BaseDialogListener, CourseAdapter.CourseAdapterListener {

    /**
     * Single shared instance; getInstance reuses it across navigations instead of creating new
     * fragments.
     */
    static CourseFragment instance;

    // 수강 목록 전체
    ArrayList<CourseInfoData> mListCourse = new ArrayList<>();

    // 수강중인 과목 목록
    ArrayList<ArrayList<ZoneDownloadData>> mLectureList = new ArrayList<>();

    MainActivity activity;
    ContentsDatabase2 mDB;

    // 수강목록 리사이클러뷰
    RecyclerView mCourseRecyclerView;
    CourseAdapter mAdapter;
    View tvNoContents;

    // 목록 정렬용
    ItemTouchHelperExtension.Callback mHelperCallback;
    ItemTouchHelperExtension mItemTouchHelper;

    View layoutBoxTitle;
    View layoutDownloadTitle;

    Intent mIntent = null;
    String mSiteID;

    /**
     * Reusing the instance clears any earlier intent, so a stale site query is not rebuilt on the
     * next view creation.
     */
    public static CourseFragment getInstance() {
        if (instance == null) {
            instance = new CourseFragment();
        } else {
            instance.mIntent = null;
        }
        return instance;
    }

    /**
     * Without an "intent" parcelable in args, mIntent stays null and initView builds no course
     * list.
     */
    public static CourseFragment getInstance(Bundle args) {
        instance = getInstance();

        if (args != null) {
            instance.mIntent = args.getParcelable("intent");
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDB = ContentsDatabase2.getInstance(getContext());
        setHasOptionsMenu(true);
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Persists the on-screen order each time the screen leaves the foreground, so drag changes
     * survive; mAdapter must be non-null here.
     */
    @Override
    public void onPause() {
        super.onPause();

        // 수강목록 정렬 순서 저장
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getCourseList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mListCourse != null) mListCourse.clear();
        if (mAdapter != null) mAdapter = null;
    }

    @Override
    public void onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.switchFragment(MainActivity.ID_BOX_SITE, null);
    }

    @Override
    public void onDialog(int callerId, int position, int result) {
        // Caller id 16 matches the id passed in dialogDeleteItem; result 1 is the confirm answer.
        if (callerId == DIALOG_DOWNLOAD_DELETE_ITEM && result == 1) {
            // 선택한 과목 삭제
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    @Override
    public void onItemSelectedListener(int position, boolean isCert, int intRemainTime) {

        // 만료된 경우 학습하지 못하도록 처리
        if (intRemainTime < 1) {
            Lib.toaster(IMGApplication.getContext(), R.string.message_cannot_expired);
            return;
        }

        // 학습화면 표시
        CourseInfoData courseInfo = mAdapter.getItem(position);
        if (courseInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", makeContentIntent(mSiteID, "",
                    courseInfo.courseID, courseInfo.teacherName, courseInfo.courseName,
                    courseInfo.isCert, courseInfo.endTime, courseInfo.remainTime, courseInfo.courseImagePath));
            ((MainActivity) getActivity()).switchFragmentDelay(MainActivity.ID_BOX_LECTURE, bundle);
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    /**
     * 목록 순서 변경시 저장용
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {

        /**
         * Walks a clone so the adapter can change its list while the database writes run on a pool
         * thread; courseSeq is set to the list index, e.g. the third row gets 2.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<CourseInfoData>... params) {
            if (params != null && params[0] != null) {
                int i = 0;
                for (CourseInfoData courseInfo : (ArrayList<CourseInfoData>) params[0].clone()) {
                    courseInfo.courseSeq = i;
                    mDB.updateCourseInfo(courseInfo);
                    i++;
                }
            }
            return null;
        }
    }

    /**
     * 삭제 처리
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... params) {
            ArrayList<CourseInfoData> courses = new ArrayList<>();
            CourseInfoData courseInfo = mAdapter.getItem(params[0]);
            if (courseInfo != null) {
                deleteAllFileInfoInCourse(courseInfo);
                ContentsDatabase2.getInstance(getActivity()).deleteCourseInfo(courseInfo.siteID, courseInfo.courseID);
                courses.add(courseInfo);

                // mLectureList holds only the courses that have files, so the entry goes by course, not by position.
                mLectureList.removeIf(files -> StringUtil.equals(files.get(0).courseID, courseInfo.courseID));
            }
            return courses;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> resultList) {
            super.onPostExecute(resultList);
            // mAdapter is null when the screen was left meanwhile (onDestroy); the next view reads the courses again
            if (resultList != null && mAdapter != null) {
                for (CourseInfoData result : resultList) {
                    mAdapter.removeItem(result);
                }
            }

            dismissWaiting();
            // Shows the empty message once the last course is gone.
            if (mAdapter != null && mAdapter.getItemCount() < 1) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the list only when an intent carrying a data URI with "site-id" was supplied;
     * otherwise the list stays empty.
     */
    private View initView(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.fragment_box, parent, false);

        activity = (MainActivity) getActivity();

        layoutBoxTitle = rootView.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutDownloadTitle = rootView.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  다운로드 화면 표시
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(MainActivity.ID_DOWNLOAD, null);
            }
        });

        mCourseRecyclerView = rootView.findViewById(R.id.rv_course);

        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext());
        mCourseRecyclerView.addItemDecoration(itemDecoration);
        mCourseRecyclerView.setHasFixedSize(true);

        tvNoContents = rootView.findViewById(R.id.tv_no_contents);

        mAdapter = new CourseAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        mCourseRecyclerView.setAdapter(mAdapter);

        mCourseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCourseRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mHelperCallback = new ItemTouchHelperCallback(); // ItemTouchHelperExtension.Callback 을 구현하고 있는 ItemTouchHelperCallback 클래스의 객체 생성
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mCourseRecyclerView); // RecyclerView 가 ItemTouchHelper 가 사용될 수 있도록 셋팅

        // The adapter receives the same list object that the loop below fills, before updateList
        // refreshes it.
        mAdapter.setCourseList(mListCourse);

        // 넘어온 값이 있으면 코스 목록을 생성한다.
        if (mIntent != null && mListCourse != null) {
            // 파라미터 받는 부분
            Uri uri = mIntent.getData();
            if (uri != null) {
                mSiteID = uri.getQueryParameter("site-id");

                ArrayList<CourseInfoData> infoList = mDB.getCourseInfoDataBySiteID(mSiteID);
                if (infoList != null && infoList.size() > 0) {
                    tvNoContents.setVisibility(View.GONE);

                    mLectureList.clear();
                    // index only advances for courses that have files, matching the mLectureList
                    // entries added.
                    int index = 0;
                    for (CourseInfoData info : infoList) {
                        ArrayList<ZoneDownloadData> fileList = mDB.getFileInfoByCourseID(mSiteID, "", info.courseID);
                        if (fileList != null && fileList.size() > 0) {
                            mLectureList.add(fileList);

                            // 인증인 경우 처리
                            if (mLectureList != null && mLectureList.size() > 0) {
                                // Certification state and dates come from the course's first file
                                // only.
                                ZoneDownloadData fileInfo = mLectureList.get(index++).get(0);
                                info.isCert = fileInfo.isCert > 0;
                                info.endTime = getFormatDate(fileInfo.certEndTime);
                                info.intRemainTime = getIntRemainTime(fileInfo.certEndTime);
                                info.remainTime = getRemainTime(fileInfo.certEndTime);
                            } else {
                                info.endTime = "";
                                info.remainTime = "";
                            }
                        } else {
                            // Courses with no stored files stay listed but are flagged noLecture,
                            // with no dates set.
                            info.noLecture = true;
                        }
                        mListCourse.add(info);
                    }
                    mAdapter.updateList(mListCourse);
                } else {
                    mCourseRecyclerView.setVisibility(View.GONE);
                    tvNoContents.setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

    /**
     * Takes Unix seconds and returns e.g. "2024.03.05"; MONTH is zero-based, hence +1. A time of
     * zero or less gives null.
     */
    private String getFormatDate(long time) {
        if (time > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time * 1000L);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            return String.format("%04d.%02d.%02d", year, month + 1, date);
        } else {
            return null;
        }
    }

    /**
     * Counts whole days left plus 2: 36 hours ahead gives 1 + 1 + 1 = 3. Just past expiry still
     * gives 1 or 2, because the division truncates toward zero. A time of zero or less gives 1, so
     * undated courses remain selectable.
     */
    private int getIntRemainTime(long time) {
        if (time > 0) {
            long remainTime = time - System.currentTimeMillis() / 1000;
            return (int) (remainTime / 60 / 60 / 24 + 1 + 1);
        } else {
            return 1;
        }
    }

    /**
     * Same day count as getIntRemainTime but as a string, and null for a time of zero or less.
     */
    private String getRemainTime(long time) {
        if (time > 0) {
            long remainTime = time - System.currentTimeMillis() / 1000;
            return Long.toString(remainTime / 60 / 60 / 24 + 1 + 1);
        } else {
            return null;
        }
    }

    /**
     * Builds a player-scheme URI for the lecture list, then limits the intent to this app's
     * package so only this app resolves it. On a parse failure it returns null.
     */
    private Intent makeContentIntent(String siteId, String userId, String courseId, String teacherName,
                                     String courseName, boolean isCert, String endTime, String remainTime, String courseImagePath) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_lecture_list))
                .appendQueryParameter("site-id", siteId)
                .appendQueryParameter("user-id", userId)
                .appendQueryParameter("course-id", courseId)
                .appendQueryParameter("teacher-name", teacherName)
                .appendQueryParameter("course-name", courseName)
                .appendQueryParameter("is-cert", isCert ? "1" : "0")
                .appendQueryParameter("end-time", endTime)
                .appendQueryParameter("remain-time", remainTime)
                .appendQueryParameter("course-image", courseImagePath);

        Intent intent = null;
        try {
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            intent.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * 해당 과목의 모든 데이터 삭제 (파일, 디비)
     */
    private void deleteAllFileInfoInCourse(CourseInfoData courseInfo) {
        // Removes every file of the course from storage, then its detail record; a wbi entry
        // removes each of its part files instead of filePath.
        Context context = getActivity();
        ArrayList<ZoneDownloadData> listFilesToDelete = ContentsDatabase2.getInstance(context).getFileInfoByCourseID(courseInfo.siteID, "", courseInfo.courseID);
        for (ZoneDownloadData fileInfo : listFilesToDelete) {
            // wbi 경우 포함된 각 파일 삭제
            if (StringUtil.equals(fileInfo.isWbi, "1")) {
                for (Wbi wbi : fileInfo.wbiArrayList) {
                    ContentFileManager.getInstance(getActivity()).deleteFile(wbi.path);
                }
            } else {
                ContentFileManager.getInstance(getActivity()).deleteFile(fileInfo.filePath);
            }

            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(fileInfo);
            try {
                // Waits 400 ms after each file, so deleting n files takes at least n × 0.4 s on
                // the background thread.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 받아온 값 변환
     */
    private ZoneDownloadData parseRequestLectureInfo(String strJson) {

        String keyCode = "code",
                keySiteID = "site-id",
                keyUserID = "user-id",
                keySiteName = "site-name",
                keyContents = "contents",
                keyFileName = "file-name",
                keyIsCert = "is-cert",
                keyCertStartTime = "cert-start-time",
                keyCertEndTime = "cert-end-time",
                keyCourseID = "course-id",
                keyCourseName = "course-name",
                keyLectureID = "lecture-id",
                keyLectureName = "lecture-name";

        if (StringUtil.isBlank(strJson)) {
            return null;
        }

        String code = null;                 // ok 0 (error), 1 (success)
        String message;                     // 결과 메시지
        String strUserID = null;            // 고객사에서 관리되는 사용자 ID
        JSONArray contents = null;          // 콘텐츠 목록
        String strSiteID = null;            // site id (파라미터에 넘어온 값)
        String strSiteName = null;          // site name
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            if (jsonObject.has(keyCode)) code = jsonObject.getString(keyCode);
            if (StringUtil.equals("0", code)) {
                if (jsonObject.has("message")) {      // 오류 메시지
                    message = jsonObject.getString("message");
                } else {
                    message = getString(R.string.message_cannot_service);
                }
                return null;
            }
            if (jsonObject.has(keySiteID)) strSiteID = jsonObject.getString(keySiteID);
            if (jsonObject.has(keyUserID)) strUserID = jsonObject.getString(keyUserID);
            if (jsonObject.has(keySiteName)) strSiteName = jsonObject.getString(keySiteName);
            if (jsonObject.has(keyContents)) contents = jsonObject.getJSONArray(keyContents);

            ZoneDownloadData fileInfo;
            JSONObject fileObject;

            if (contents != null) {
                fileInfo = null;
                // The loop runs once, covering index 0 only; an empty array throws JSONException,
                // which gives null.
                for (int i = 0; i < 1; i++) {
                    fileInfo = new ZoneDownloadData();
                    fileInfo.siteID = strSiteID;
                    fileInfo.userID = strUserID;
                    fileInfo.siteName = strSiteName;

                    fileObject = contents.getJSONObject(i);

                    // 파일 명
                    if (fileObject.has(keyFileName)) {
                        fileInfo.fileName = fileObject.getString(keyFileName);
                    } else {
                        return null;
                    }

                    // 인증 여부, 인증 유지 시작/종료 시간 (Unix Time)
                    if (fileObject.has(keyIsCert)) {
                        // An unparsable is-cert value falls back to 0, meaning not certified; bad
                        // start or end times are left unset.
                        try {
                            fileInfo.isCert = Byte.parseByte(fileObject.getString(keyIsCert));
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                            fileInfo.isCert = 0;
                        }

                        try {
                            if (fileObject.has(keyCertStartTime)) {
                                fileInfo.certStartTime = Long.parseLong(fileObject.getString(keyCertStartTime));
                            }
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (fileObject.has(keyCertEndTime)) {
                                fileInfo.certEndTime = Long.parseLong(fileObject.getString(keyCertEndTime));
                            }
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        fileInfo.isCert = 0;
                    }

                    // 과정 ID
                    if (fileObject.has(keyCourseID)) {
                        fileInfo.courseID = fileObject.getString(keyCourseID);
                    }

                    // 과정명
                    if (fileObject.has(keyCourseName)) {
                        fileInfo.courseName = fileObject.getString(keyCourseName);
                    }

                    // 교습 ID
                    if (fileObject.has(keyLectureID)) {
                        fileInfo.lectureID = fileObject.getString(keyLectureID);
                    }

                    // 교습명
                    if (fileObject.has(keyLectureName)) {
                        fileInfo.lectureName = fileObject.getString(keyLectureName);
                    }
                }
            } else {
                fileInfo = null;
            }
            return fileInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*-------------------------------------------------------------------------------------------*/

    private void dialogDeleteItem(int position) {

        // Id 16 routes the answer back to onDialog as a delete request.
        if (getActivity() == null) return;

        CustomDialog customDialog =
                CustomDialog.getInstance(DIALOG_DOWNLOAD_DELETE_ITEM, position, "강좌", this);
        customDialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    ProgressDialog mProgressingDialog;

    /**
     * 삭제 대기 다이얼로그 표시
     */
    private void dialogWaiting() {
        if (getActivity() == null) return;

        // Stored so that dismissWaiting can close this same dialog once deletion finishes.
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    /**
     * 삭제 완료시 대기 다이얼로그 닫기
     */
    private void dismissWaiting() {
        // The dialog belongs to the activity, so it is closed even after this screen was left; a dialog
        // whose activity is gone is no longer added and is left alone.
        if (mProgressingDialog != null && mProgressingDialog.isAdded()) {
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }
}
