package app.soldavel.player.fragments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.Util;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;


public class DownloadManager6 extends Fragment
        implements IBackPressedListener,
        BaseInterface, BaseDialogListener, IntentDataParserListener, IntentDataDefine, DownloadInterface {

    final static private int MSG_UPDATE_PROGRESS = 1;
    final static private int MSG_NOTIFY_STATUS = 2;
    final static private int MSG_FILE_INFORMATION = 3;
    final static private int MSG_START_DOWNLOAD_PROGRESS = 4;
    final static private int MSG_END_NOTIFICATION = 5;
    final static private int MSG_RESUME_DOWNLOAD = 6;
    final static private int MSG_STOP_DOWNLOAD = 7;
    final static private int MSG_NEXT_DOWNLOAD = 8;
    final static private int MSG_ADD_ROW_VIEW = 9;
    final static private int MSG_RELEASE_SERVICE_GUARD = 10;

    final static private int TIME_UPDATE_PROGRESS = 500;
    final static private int TIME_SERVICE_GUARD = 4000;
    /**
     * 500 MB minimum free space, 1024 * 1024 * 500 = 524,288,000 bytes, required before a download
     * resumes or the next one starts.
     */
    final static private long AVAIL_USABLE_SPACE = 1024 * 1024 * 500;

    final static private String KEY_MSG_STATUS = "status";
    final static private String KEY_MSG_MESSAGE = "message";
    final static private String KEY_CERT_CODE = "cert-code";
    final static private String KEY_CERT_MESSAGE = "cert-message";

    /**
     * The fragment is a static singleton with a static handler, list and service state, so
     * download progress and the queue survive view recreation; only views and the database
     * reference belong to the instance.
     */
    private static DownloadManager6 instance;
    private static Handler handler;

    private static boolean mRegistered;
    private static IDownloadService mService;
    private static boolean mUpdateProgress;
    private static boolean mMediaMountError;
    private static NotificationManager mNotificationManager;

    public static ActiveDownload mActiveDownload;
    private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<>();
    private static ArrayList<DownloadItemListener> mListListener = new ArrayList<DownloadItemListener>();

    private ContentsDatabase2 mDB;
    private LayoutInflater mInflater;
    private boolean mUseDownloadNotification;
    private boolean mBlockNotification;

    private boolean mServiceGuard = false;

    private MediaMountReceiver mMediaMountReceiver;
    private NetworkStateReceiver mNetworkStateReceiver;

    private boolean mDownloadServiceRequest;

    private static LinearLayout mLayoutProgress;
    View layoutBoxTitle;
    View layoutDownloadTitle;
    View tvNoContents;
    private Intent mIntent;

    public DownloadManager6() {
    }

    /**
     * Every call clears the pending intent, so only getInstance(Bundle) supplies a new download
     * request.
     */
    public static DownloadManager6 getInstance() {

        if (instance == null) instance = new DownloadManager6();

        // The handler is created once with the first instance and keeps pointing at it.
        instance.mIntent = null;

        if (handler == null) {
            handler = new DownloadProgressHandler(instance);
        }

        return instance;
    }

    public static DownloadManager6 getInstance(Bundle bundle) {

        instance = getInstance();

        if (bundle != null) instance.mIntent = bundle.getParcelable("intent");

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = inflater;
        return inflater.inflate(R.layout.fragment_download, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initList(view);
        startMediaMountReceiver();

        MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
        mainActivity.mainBottomFragment2.setBottomMenu(MainActivity.ID_DOWNLOAD);
    }

    public void onDestroyView() {
        super.onDestroyView();
        saveLastDownloadReqStatus();
        resetData();
        stopMediaMountReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // External storage is turned off whenever it is not available, so the fragment never
        // resumes against absent media.
        if (! ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }

        restoreList();
        startDownloadProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (! ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onBackPressed() {

        MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
        mainActivity.goPrevMenu();
    }

    @Override
    public void onDialog(int dialog, int arg, int command) {

        switch (dialog) {

            case DIALOG_NETWORK_WARNING:	// network alert
                if (command == 1) {
                    startServiceBind();
                }
                break;

            case DIALOG_DOWNLOAD_DELETE_ALL:	// remove all download
                if (command == 1) {
                    setRemoveAllDownload();
                }
                break;

            case DIALOG_DOWNLOAD_CANCEL_ITEM:	// cancel download
                if (command == 1) {
                    try {
                        mService.cancelDownload(arg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case DIALOG_NO_NETWORK:	// no network
                if (command == 1) {

                    if (! Lib.isNetworkAvailable(IMGApplication.context)) {
                        dialogNoNetwork(arg);
                        return;
                    }

                    Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, arg, -1);
                    handler.sendMessageDelayed(msg, 1000);
                }
                break;

            case DIALOG_NOT_MATCHING_LOCATION:	// not matching location
                break;

            case DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD:	// confirm delete active download
                if (command == 1) {

                    // The download may have ended while the dialog was open (its row gone, or another
                    // download running): then the row at arg is no longer the active one.
                    if (mActiveDownload == null || arg >= mListDownloadReq.size()
                            || mListDownloadReq.get(arg).downloadID != mActiveDownload.DOWNLOAD_REQ_DATA.downloadID) break;

                    // 진행 중인 다운로드를 먼저 중지한다.
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                    // arg is a list index here, passed from dialogConfirmDeleteDownload, unlike
                    // DIALOG_CONFIRM_DELETE_ITEM where arg is a download ID.
                    ZoneDownloadReqData downloadReqData = mListDownloadReq.get(arg);

                    // Finished files (result 3) are kept; only partial downloads are deleted.
                    if (downloadReqData.downloadResult != 3) {
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                    }

                    if (StringUtil.equals(mActiveDownload.DOWNLOAD_REQ_DATA.isWbi, "1")) {

                        for (Wbi wbi : mActiveDownload.DOWNLOAD_REQ_DATA.wbiArrayList) {

                            if (StringUtil.isNotBlank(wbi.path)) {
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                            }
                        }
                    }
                    else {

                        if (downloadReqData.downloadResult != 3) {
                            ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                        }
                    }

                    removeDownloadItem(arg);
                    mActiveDownload = null;
                }
                break;

            case DIALOG_CONFIRM_DELETE_ALL:	// confirm delete all download
                if (command == 1) {

                    // 진행 중인 다운로드를 먼저 중지한다.
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                    setRemoveAllDownload();
                    mActiveDownload = null;
                }
                break;

            case DIALOG_CONFIRM_DELETE_ITEM:	// confirm delete
                if (command == 1) {

                    // arg is a download ID; the active item is not deleted directly but goes
                    // through a second confirmation that first stops it.
                    int index = getIndexByDownloadID(arg);
                    // The item finished and left the list while the dialog was open: nothing to delete.
                    if (index < 0) break;
                    ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);

                    if (mActiveDownload == null) {

                        if (StringUtil.equals(downloadReqData.isWbi, "1")) {

                            for (Wbi wbi : downloadReqData.wbiArrayList) {

                                if (StringUtil.isNotBlank(wbi.path)) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                                }
                            }
                        }
                        else {

                            if (StringUtil.isNotBlank(downloadReqData.filePath)) {

                                if (downloadReqData.downloadResult != 3) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(downloadReqData.filePath);
                                }
                            }
                        }

                        removeDownloadItem(index);
                    }
                    else if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == arg) {
                        dialogConfirmDeleteDownload(index);
                    }
                    else {

                        if (StringUtil.equals(downloadReqData.isWbi, "1")) {

                            for (Wbi wbi : downloadReqData.wbiArrayList) {

                                if (StringUtil.isNotBlank(wbi.path)) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                                }
                            }
                        }
                        else {

                            if (StringUtil.isNotBlank(downloadReqData.filePath)) {

                                if (downloadReqData.downloadResult != 3) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(downloadReqData.filePath);
                                }
                            }
                        }

                        removeDownloadItem(index);
                    }
                }
                break;

            case DIALOG_MEDIA_MOUNT_ERROR:	// media mount error
                break;

            case DIALOG_EXIST_ACTIVE_DOWNLOAD:	// exist active download
                break;

            default:
                break;
        }
    }

    @Override
    public void onParseMessage(final int action, final String message) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (action == 1)
                    Lib.toaster(IMGApplication.context, "응답 오류: " + message, Toast.LENGTH_LONG);
                else
                    Lib.toaster(IMGApplication.context, "파싱 오류: " + message, Toast.LENGTH_LONG);
            }
        });
    }

    //--------------------------------------------------------------------------------

    private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {

        @Override
        public void valueChanged(int downloadID, int downloadResult) throws RemoteException {

            // 다운로드 중지 후
            mActiveDownload = null;
            if (! ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
            }


            // Result 2 means the user paused; no next download is chained.
            if (downloadResult == 2) {
                Lib.log("paused download");
                return;
            }

            // After a storage removal the queue is not advanced and the service is stopped
            // instead.
            if (mMediaMountError) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                return;
            }

            int nextDownloadIndex;
            int index = instance.getIndexByDownloadID(downloadID);

            // Result 3 removes the finished item, so the following item shifts into the same index
            // and becomes the next candidate; any other result moves past the current index.
            if (downloadResult == 3) {

                int deleteCount = instance.mDB.deleteDownloadReq(downloadID);
                instance.mDB.deleteWbiDownloadReq(downloadID);

                if (deleteCount > 0) {
                    instance.removeDownloadItem(index);	// 리스트에서 다운로드 항목을 제거한다.
                }

                nextDownloadIndex = index;
            }
            else {
                nextDownloadIndex = index + 1;
            }

            // Past the end of the list (including index -1 when the ID is no longer listed, which
            // yields 0 or 1) the service is stopped; an empty list shows the empty-state text.
            if (nextDownloadIndex > mListDownloadReq.size() - 1) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                if (mListDownloadReq.size() == 0) {
                    instance.tvNoContents.setVisibility(View.VISIBLE);
                }

                return;
            }

            index = -1;

            // The next download is the first item from nextDownloadIndex on whose result is below
            // 3, so finished items (3) and items with result 4 are skipped. If none is found the
            // service is stopped.
            for (int i = nextDownloadIndex; i < mListDownloadReq.size(); i++) {

                if (mListDownloadReq.get(i).downloadResult < 3) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {

                Lib.log("next download index: " + index);

                // A pending manual resume is dropped so it cannot start a second download
                // alongside the queued next one; the one second delay gives the stopped download
                // time to settle.
                handler.removeMessages(MSG_RESUME_DOWNLOAD);
                Message msg = handler.obtainMessage(MSG_NEXT_DOWNLOAD, index, -1);
                handler.sendMessageDelayed(msg, 1000);
            }
            else {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }

        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            if (service == null) {
                return;
            }

            mService = IDownloadService.Stub.asInterface(service);

            if (mService == null) {
                return;
            }

            try {
                mRegistered = mService.registerCallback(mCallback);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }

            // On connect, the service receives and resumes the pending download only when one was
            // chosen before binding; otherwise the callback is just registered.
            if (mActiveDownload == null) {
                return;
            }

            mUpdateProgress = false;

            try {
                mService.setActiveDownload(mActiveDownload);
                mService.resumeDownload();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }

            startNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            if (mService == null) {
                return;
            }

            try {
                mService.unregisterCallback(mCallback);
                mService = null;
                mRegistered = false;
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private void startServiceBind() {

        // Binding happens only when no service is connected and no callback is registered, so
        // repeated resume requests do not bind twice. The service is also started so it outlives
        // the binding.
        if (mService == null && ! mRegistered) {
            IMGApplication.context.startService(new Intent(IMGApplication.context, DownloadService4.class));
            IMGApplication.context.bindService(new Intent(IMGApplication.context, DownloadService4.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindService() {

        // Unbinding and stopping require both a service and a registered callback; the static
        // fields are cleared so the next resume binds anew.
        if (mService != null && mRegistered) {
            IMGApplication.context.unbindService(mConnection);
            IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));
            mService = null;
            mRegistered = false;
        }
    }

    //--------------------------------------------------------------------------------

    public void startDownloadManager() {

        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = (LayoutInflater) IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        startMediaMountReceiver();

        restoreList();
        startDownloadProgress();
    }

    private void startMediaMountReceiver() {

        if (IMGApplication.context == null) return;
        // The receiver is registered only when external storage is in use and only once.
        if (! ConfigurationManager.getUseExtSDCard(IMGApplication.context)) return;

        if (mMediaMountReceiver != null) return;

        IntentFilter intentMediaFilter = new IntentFilter();

        intentMediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentMediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentMediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentMediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentMediaFilter.addDataScheme("file");

        mMediaMountReceiver = new MediaMountReceiver();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            IMGApplication.context.registerReceiver(mMediaMountReceiver, intentMediaFilter, Context.RECEIVER_EXPORTED);
        else
            IMGApplication.context.registerReceiver(mMediaMountReceiver, intentMediaFilter);
    }

    private void stopMediaMountReceiver() {

        if (IMGApplication.context == null) return;

        // Unregistered whatever the setting is now: an ejected card turns the setting off.
        if (mMediaMountReceiver != null) {
            IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
            mMediaMountReceiver = null;
        }
    }

    private void startDownloadProgress() {

        // ignore repeated calls within one second
        if (Math.abs(System.currentTimeMillis() - MainActivity.TEMP_TIME_STAMP) < 1000) {
            return;
        }

        MainActivity.TEMP_TIME_STAMP = System.currentTimeMillis();

        if (mIntent != null) {

            new DataProcessingTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private ArrayList<ZoneDownloadReqData> initData() {

        ArrayList<ZoneDownloadReqData> dataList = null;
        if (mIntent != null)
        {
            dataList = (ArrayList) new IntentDataParser(IMGApplication.context, mIntent, this).parseIntentData();
        }

        return dataList;
    }

    private void initList(View view) {

        layoutBoxTitle = view.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) Objects.requireNonNull(getActivity());
                mainActivity.switchFragment(MainActivity.ID_BOX_SITE, null);
            }
        });

        layoutDownloadTitle = view.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mLayoutProgress = (LinearLayout) view.findViewById(R.id.layout_download);

        // 다운로드가 비어있을 때 표시 (tv_no_contents)
        tvNoContents = view.findViewById(R.id.tv_no_contents);
        tvNoContents.setVisibility(View.GONE);
    }

    private void restoreList() {

        ArrayList<ZoneDownloadReqData> dbList = mDB.getDownloadReqInfo();

        for (ZoneDownloadReqData downloadReqData : dbList) {

            if (StringUtil.equals(downloadReqData.isWbi, "1")) {
                downloadReqData.wbiArrayList = mDB.getWbiDownloadReqInfo(downloadReqData.downloadID);
            }
        }

        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }

        if (mListDownloadReq.size() > 0) {

            for (int i = 0; i < mListDownloadReq.size(); i++) {

                DownloadItemListener listener;

                if (mListListener.size() > i) {
                    listener = mListListener.get(i);
                }
                else {
                    listener = new DownloadItemListener();
                }

                addDownloadItem(mListDownloadReq.get(i), listener, false);
            }

        }
        else if (dbList.size() > 0) {

            for (ZoneDownloadReqData downloadReqData : dbList) {

                DownloadItemListener listener = new DownloadItemListener();
                addDownloadItem(downloadReqData, listener, true);
            }
        }
        else {

            if (mIntent == null) {
                // 다운로드가 비어있을 때 표시
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetData() {

        mDownloadServiceRequest = false;
        mMediaMountError = false;
    }

    private String getFormatRateDouble(double value)
    {
        return String.format(Locale.US, "%.1f", value);
    }
    private String getFormatDate(long seconds)
    {
        Calendar calendar = Calendar.getInstance();
        // The time is in seconds; it is multiplied by 1000 for the calendar. Month is
        // zero-based, hence month + 1.
        calendar.setTimeInMillis(seconds * 1000);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        return String.format("%04d.%02d.%02d", year, month + 1, day);
    }

    private void saveLastDownloadReqStatus() {

        // Walks backwards so removing finished items (result 3) does not shift the indices still
        // to be visited.
        for (int index = mListDownloadReq.size() - 1; index >= 0; index--) {

            if (mListDownloadReq.get(index).downloadResult == 3) {
                removeDownloadItem(index);
            }
        }

        // The tables are cleared and rewritten from the in-memory list, so the stored order
        // matches the on-screen order; the list index is saved as the row position.
        mDB.deleteAllDownloadReq();
        mDB.deleteAllWbiDownloadReq();

        for (int index = 0; index < mListDownloadReq.size(); index++) {

            ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);
            mDB.addDownloadReqInfo(downloadReqData, downloadReqData.downloadID, index, downloadReqData.downloadTime);
            mDB.addWbiDownloadReqInfo(downloadReqData.downloadID, downloadReqData);
        }
    }

    private int getIndexByDownloadID(int downloadID) {

        int index = -1;

        for (int i = 0; i < mListDownloadReq.size(); i++) {

            if (downloadID == mListDownloadReq.get(i).downloadID) {
                index = i;
                break;
            }
        }

        return index;
    }

    private synchronized void addDownloadItem(ZoneDownloadReqData downloadReqData, DownloadItemListener downloadListener, boolean isNewItem) {

        View v = mInflater.inflate(R.layout.row_download6, null);

        TextView tvCourseName = (TextView) v.findViewById(R.id.tv_course_name);
        TextView tvLectureSeqName = (TextView) v.findViewById(R.id.tv_lecture_seq_name);
        ImageView ivPauseResume = (ImageView) v.findViewById(R.id.iv_pause_resume);
        TextView tvProgress = (TextView) v.findViewById(R.id.tv_progress);
        TextView tvRate = (TextView) v.findViewById(R.id.tv_rate);
        ProgressBar pbProgress = (ProgressBar) v.findViewById(R.id.pb_progress);

        pbProgress.setMax(100);

        tvCourseName.setText(downloadReqData.courseName);
        tvLectureSeqName.setText(downloadReqData.lectureName);
        ivPauseResume.setOnClickListener(new DownloadStopResumeListener(downloadReqData.downloadID, ivPauseResume));

        v.setOnLongClickListener(new RemoveItemListener(downloadReqData.downloadID));

        switch (downloadReqData.downloadResult) {

            case 1:
            case 2:
            case 4:

                // The rate is computed before the fileSize check, so with fileSize 0 the division
                // yields NaN or infinity and the int cast gives 0 or Integer.MAX_VALUE; the size
                // text is only set when fileSize is positive. Example: 52,428,800 of 104,857,600
                // bytes gives 50.
                int downloadRate = (int)((downloadReqData.downloadSize / (double)downloadReqData.fileSize) * 100);

                if (downloadReqData.fileSize > 0) {
                    // Sizes are shown in units of 1000 * 1024 bytes, so 104,857,600 bytes prints
                    // as "102.4 MB".
                    tvProgress.setText(getFormatRateDouble(downloadReqData.downloadSize / (1000d * 1024)) + " MB / " + getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024)) + " MB");
                }

                if (downloadReqData.downloadResult == 1) {
                    tvRate.setText(downloadReqData.downloadMsg);
                }
                else {
                    tvRate.setText("[" + downloadReqData.wbiCurrentItem + " / " + downloadReqData.wbiItemSize + "] " + downloadRate + " %");
                }

                pbProgress.setProgress(downloadRate);
                break;

            case 3:
                tvProgress.setText(String.format("%s MB", getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024))));
                tvRate.setVisibility(View.GONE);
                pbProgress.setVisibility(View.GONE);
                // The list index doubles as the DOWNLOAD_REQ_DATA row position, so
                // mListDownloadReq, mListListener and the children of mLayoutProgress must stay in
                // the same order; every add or remove here touches all three at the same index.
                ivPauseResume.setVisibility(View.GONE);
                break;
        }

        if (mActiveDownload != null) {

            if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadReqData.downloadID) {
                ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);
            }
            else {
                ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
            }
        }
        else {
            ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
        }

        if (isNewItem) {
            mListDownloadReq.add(downloadReqData);
            mListListener.add(downloadListener);
        }

        downloadListener.setView(v);

        Message msg = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, v);
        handler.sendMessage(msg);
    }

    private synchronized void removeDownloadItem(int index) {

        int downloadID = mListDownloadReq.get(index).downloadID;
        mListDownloadReq.remove(index);
        mListListener.remove(index);

        if (mLayoutProgress != null) {
            mLayoutProgress.removeViewAt(index);

            int current = mLayoutProgress.getChildCount();

            if (current < 1) {
                // 다운로드가 비어있을 때 표시
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }

        mDB.deleteDownloadReq(downloadID);
    }

    private void progressItemView(View convertView, int index) {

        if (mListDownloadReq.size() > index) {

            ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);

            if (downloadReqData.downloadResult == 3 ||
                downloadReqData.downloadResult == 1) return;

            TextView tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) convertView.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) convertView.findViewById(R.id.pb_progress);

            int downloadRate = (int)((downloadReqData.downloadSize / (double)downloadReqData.fileSize) * 100);

            tvProgress.setText(getFormatRateDouble(downloadReqData.downloadSize / (1000d * 1024)) + " MB / " + getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024)) + " MB");
            tvRate.setText("[" + downloadReqData.wbiCurrentItem + " / " + downloadReqData.wbiItemSize + "] " + downloadRate + " %");
            pbProgress.setProgress(downloadRate);
        }
    }

    private void statusItemView(View convertView, int index) {

        if (mListDownloadReq.size() > index) {

            ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);

            // The storage location is recorded from the current setting unless a media error
            // occurred, so a request is tied to where it was downloading.
            if (! mMediaMountError) {
                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                    downloadReqData.downloadLocation = 2;
                }
                else {
                    downloadReqData.downloadLocation = 1;
                }
            }

            TextView tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) convertView.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
            ImageView ivPauseResume = (ImageView) convertView.findViewById(R.id.iv_pause_resume);

            switch (downloadReqData.downloadResult) {

                case 1:

                    int downloadRate = (int)((downloadReqData.downloadSize / (double)downloadReqData.fileSize) * 100);

                    tvProgress.setText(getFormatRateDouble(downloadReqData.downloadSize / (1000d * 1024)) + " MB / " + getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024)) + " MB");
                    pbProgress.setProgress(downloadRate);
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);		// 다운로드 시작
                    tvRate.setText(downloadReqData.downloadMsg);
                    break;

                case 2:

                    downloadRate = (int)((downloadReqData.downloadSize / (double)downloadReqData.fileSize) * 100);

                    tvProgress.setText(getFormatRateDouble(downloadReqData.downloadSize / (1000d * 1024)) + " MB / " + getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024)) + " MB");
                    tvRate.setText(downloadRate + " %");
                    pbProgress.setProgress(downloadRate);
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);		// 다운로드 시작
                    break;

                case 3:
                    tvProgress.setText(String.format("%s MB", getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024))));
                    tvRate.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.GONE);
                    ivPauseResume.setVisibility(View.GONE);
                    break;

                case 4:
                    ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);		// 다운로드 중지
                    break;
            }
        }
    }

    private void infoItemView(View convertView, int index) {

        if (mListDownloadReq.size() > index) {

            ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);
            ImageView ivPauseResume = (ImageView) convertView.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);

            switch (downloadReqData.downloadResult) {

                case 1:
                case 2:
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);		// 다운로드 시작
                    break;

                case 3:
                    tvProgress.setText(String.format("%s MB", getFormatRateDouble(downloadReqData.fileSize / (1000d * 1024))));
                    break;

                case 4:
                    ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);		// 다운로드 중지
                    break;
            }
        }
    }

    private void startNotification() {

        mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);
        if (! mUseDownloadNotification) return;

        mBlockNotification = false;

        mNotificationManager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = makeDownloadProgressIntent();
        // null when the screen was left (no activity): no notification then
        if (notificationIntent == null) return;

        PendingIntent pendingIntent;
        try {
            pendingIntent = PendingIntent.getActivity(IMGApplication.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
                                                                  getString(R.string.app_name),
                                                                  NotificationManager.IMPORTANCE_HIGH);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }

        androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(IMGApplication.context, getString(R.string.notification_channel_id));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.notification_content_title));
        bigTextStyle.bigText(getString(R.string.notification_content_text));

        builder.setStyle(bigTextStyle);

        builder.setSmallIcon(R.drawable.ic_notification_download)
               .setContentTitle(getString(R.string.notification_content_title))
               .setContentText(getString(R.string.notification_content_text))
               .setContentIntent(pendingIntent)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
        ;

        Notification notification = builder.build();
        // The same ID 4098 is used to post and to cancel, so a new notification replaces the
        // previous one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void releaseNotification() {

        if (! mUseDownloadNotification) return;

        if (mBlockNotification) return;

        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        mUpdateProgress = false;
    }

    private Intent makeDownloadProgressIntent() {

        Intent intent = null;
        FragmentActivity activity = getActivity();

        if (activity == null) return intent;

        Uri.Builder builder = new Uri.Builder();

        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working))
                .query("data=blank");

        try {

            // The built URI is decoded and reparsed as an intent URI, then restricted to this
            // package so the notification opens only this app.
            intent = Intent.parseUri(URLDecoder.decode(builder.build().toString(), "UTF-8"), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, IMGApplication.context.getPackageName());
            intent.setPackage(IMGApplication.context.getPackageName());

        } catch (URISyntaxException | UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        return intent;
    }

    private boolean isUsableSpace() {

        long availableSpace = ContentFileManager.getInstance(IMGApplication.context).getCurrentUsableSpace();

        return (availableSpace >= AVAIL_USABLE_SPACE);
    }

    private void setRemoveAllDownload() {

        // Removing everything is refused while a service request is in flight.
        if (mDownloadServiceRequest) {
            Lib.log("download-service request status");
            return;
        }

        for (ZoneDownloadReqData downloadReqData : mListDownloadReq) {

            if (downloadReqData.downloadResult != 3) {
                ContentFileManager.getInstance(IMGApplication.context).deleteFile(downloadReqData.filePath);
            }
        }

        mDB.deleteAllDownloadReq();
        mDB.deleteAllWbiDownloadReq();
        mListDownloadReq.clear();
        mListListener.clear();

        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }
    }

    /********************************************************************************
     ********************************************************************************/

    private void dialogRemoveAllDownload() {

		Lib.toaster(IMGApplication.context, "remove all download");
    }

    private void dialogNoDownload() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_NO_DOWNLOAD, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoExtSDCard() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_NO_EXT_SDCARD, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogExistActiveDownload() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_EXIST_ACTIVE_DOWNLOAD, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoNetwork(int arg) {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_NO_NETWORK, arg, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogMediaMountError() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_MEDIA_MOUNT_ERROR, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNotMatchingLocation(String storage) {

        if (getActivity() != null) {

            String message = getString(R.string.message_check_storage, storage);
            CustomDialog.getInstance(DIALOG_NOT_MATCHING_LOCATION, 0, message, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteDownload(int index) {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD, index, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteAllDownload() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ALL, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDelete(int downloadID) {

        if (getActivity() == null) return;

        CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ITEM, downloadID, this)
                .show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogUnusableSpace() {

        // The notification end is scheduled before the activity check so it happens even when no
        // dialog can be shown.
        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);

        if (getActivity() != null) {
            if (mMediaMountError) return;
            CustomDialog.getInstance(DIALOG_UNUSABLE_SPACE, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNetworkAlert() {

        if (getActivity() != null) {
            CustomDialog.getInstance(DIALOG_NETWORK_WARNING, this)
                    .show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogDownloadCount(int inputCount, int resultCount) {

        if (getActivity() == null) return;

        String message;

        if (resultCount == 0) {
            message = getString(R.string.message_add_download_0,
                    Integer.toString(inputCount),
                    Integer.toString(inputCount));
        }
        else if (inputCount == resultCount) {

            message = IMGApplication.context.getString(R.string.dialog_already_exist);
        }
        else {
            // registered is the number of newly added items, input count minus duplicates.
            int registered = inputCount - resultCount;
            message = getString(R.string.message_add_download_1,
                    Integer.toString(registered),
                    Integer.toString(inputCount),
                    Integer.toString(resultCount));
        }

        CustomDialog.getInstance(DIALOG_DOWNLOAD_COUNT, -1, message, this)
                .show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /********************************************************************************
     ********************************************************************************/

    private class RemoveItemListener implements View.OnLongClickListener {

        private int downloadID;

        RemoveItemListener(int downloadID) {
            this.downloadID = downloadID;
        }

        @Override
        public boolean onLongClick(View v) {
            dialogConfirmDelete(this.downloadID);
            return true;
        }
    }

    private class DownloadStopResumeListener implements View.OnClickListener {

        private int downloadID;
        private ImageView viewStopResume;

        DownloadStopResumeListener(int downloadID, View view) {
            this.downloadID = downloadID;
            this.viewStopResume = (ImageView) view;
        }

        @Override
        public void onClick(View v) {

            // While the guard is set, further taps are rejected and the guard timer is restarted,
            // so TIME_SERVICE_GUARD (4 s) counts from the last tap. This keeps rapid taps from
            // issuing overlapping stop and resume requests to the service.
            if (mServiceGuard) {
                handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
                handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
                Lib.toaster(IMGApplication.context, R.string.dialog_message_waiting);
                return;
            }

            handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);

            mServiceGuard = true;

            int index = getIndexByDownloadID(this.downloadID);

            if (mActiveDownload != null) {

                if (mService != null) {

                    if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == this.downloadID) {

                        if (mDownloadServiceRequest) {
                            Lib.log("download-service request status");
                            return;
                        }

                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        this.viewStopResume.setImageResource(R.drawable.ic_file_download_black);
                    }
                    else {
                        dialogExistActiveDownload();
                    }
                }

            }
            else {

                if (! Lib.isNetworkAvailable(IMGApplication.context)) {
                    dialogNoNetwork(index);
                    return;
                }

                // A request may only resume on the storage it was started on: location 1 is
                // internal and 2 external, and a mismatch with the current setting shows a dialog
                // instead.
                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {

                    if (mListDownloadReq.get(index).downloadLocation == 1) {
                        String internal = getString(R.string.internal);
                        dialogNotMatchingLocation(internal);
                        return;
                    }
                }
                else {

                    if (mListDownloadReq.get(index).downloadLocation == 2) {
                        String external = getString(R.string.external);
                        dialogNotMatchingLocation(external);
                        return;
                    }
                }

                // Resume is delayed one second and carries the list index, not the download ID, in
                // arg1.
                Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, index, -1);
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }


    private class DownloadItemListener implements IDownloadItemListener {

        private int position;
        private View view;

        public void setView(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void onUpdateProgress(int downloadID, int wbiMaxCount, int wbiIndex, long fileSize, long downloadSize) {

            if (this.view == null) return;

            int index = getIndexByDownloadID(downloadID);

            if (index > -1) {

                ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);

                downloadReqData.fileSize = fileSize;
                downloadReqData.downloadSize = downloadSize;
                downloadReqData.wbiItemSize = wbiMaxCount;
                downloadReqData.wbiCurrentItem = wbiIndex;

                // Progress callbacks are coalesced: only the first update after a redraw schedules
                // MSG_UPDATE_PROGRESS, TIME_UPDATE_PROGRESS (500 ms) later, and the handler clears
                // mUpdateProgress once it redraws. Code that stops a download resets the flag so a
                // pending stale flag cannot suppress the next row's updates.
                if (! mUpdateProgress) {

                    mUpdateProgress = true;
                    Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, index, -1, this.view);
                    handler.sendMessageDelayed(msg, TIME_UPDATE_PROGRESS);
                }
            }
        }

        @Override
        public void onNotifyStatus(int downloadID, int requestCode, int resultCode, String message, int certCode, String certMessage) {

            if (this.view == null) return;

            int index = getIndexByDownloadID(downloadID);

            if (index > -1) {

                ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);
                downloadReqData.downloadStatus = requestCode;
                downloadReqData.downloadResult = resultCode;
                downloadReqData.downloadMsg = message;

                Message msgObj = handler.obtainMessage(MSG_NOTIFY_STATUS, index, requestCode, this.view);

                Bundle bundle = new Bundle();
                bundle.putInt(KEY_MSG_STATUS, requestCode);
                bundle.putString(KEY_MSG_MESSAGE, message);
                bundle.putInt(KEY_CERT_CODE, certCode);
                bundle.putString(KEY_CERT_MESSAGE, certMessage);
                msgObj.setData(bundle);

                handler.sendMessage(msgObj);
            }
        }

        @Override
        public void onGetFileInformation(int downloadID,
                                         int requestCode,
                                         int resultCode,
                                         long fileSize,
                                         long downloadDate,
                                         long reserved3,
                                         long reserved4) {

            if (this.view == null) return;

            int index = getIndexByDownloadID(downloadID);

            if (index > -1) {

                ZoneDownloadReqData downloadReqData = mListDownloadReq.get(index);
                downloadReqData.downloadStatus = requestCode;
                downloadReqData.downloadResult = resultCode;

                if (fileSize > 0) { downloadReqData.fileSize = fileSize; }
                if (downloadDate > 0) { downloadReqData.createTime = downloadDate; }

                Message msg = handler.obtainMessage(MSG_FILE_INFORMATION, index, requestCode, this.view);
                handler.sendMessage(msg);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /********************************************************************************
     ********************************************************************************/

    private static class DownloadProgressHandler extends WeakHandler<DownloadManager6> {

        DownloadProgressHandler(DownloadManager6 instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {

            DownloadManager6 downloadManager = this.getOwner();

            switch (msg.what) {

                case MSG_UPDATE_PROGRESS:
                    downloadManager.progressItemView((View) msg.obj, msg.arg1);
                    mUpdateProgress = false;
                    break;

                case MSG_NOTIFY_STATUS:

                    downloadManager.statusItemView((View) msg.obj, msg.arg1);

                    Bundle bundle = msg.getData();
                    int certCode = bundle.getInt(KEY_CERT_CODE);
                    String certMessage = bundle.getString(KEY_CERT_MESSAGE);

                    // Only cert code 3070 with a non-blank message is shown as a snackbar.
                    if (certCode == 3070 && StringUtil.isNotBlank(certMessage) && IMGApplication.context != null) {
                        Util.snack(downloadManager.getView(), certMessage, 4000);
                    }

                    break;

                case MSG_FILE_INFORMATION:
                    downloadManager.infoItemView((View) msg.obj, msg.arg1);
                    break;

                case MSG_START_DOWNLOAD_PROGRESS:
                    downloadManager.startDownloadProgress();
                    break;

                case MSG_END_NOTIFICATION:
                    if (downloadManager != null) {
                        downloadManager.releaseNotification();
                    }
                    break;

                case MSG_RESUME_DOWNLOAD:

                    if (! downloadManager.isUsableSpace()) {
                        downloadManager.dialogUnusableSpace();
                        return;
                    }

                    // The active download is built from the request and listener at the same
                    // index, which relies on both lists being aligned.
                    mActiveDownload = new ActiveDownload(mListDownloadReq.get(msg.arg1), mListListener.get(msg.arg1));
                    downloadManager.startServiceBind();
                    break;

                case MSG_STOP_DOWNLOAD:

                    if (mService == null) {
                        return;
                    }
                    else {

                        try {
                            mService.stopDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // The notification is cancelled one second later; mBlockNotification is
                        // set after that message is queued, so the cancel in releaseNotification
                        // is skipped while the flag stays true.
                        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
                        downloadManager.unbindService();
                        downloadManager.mBlockNotification = true;
                    }
                    break;

                case MSG_NEXT_DOWNLOAD:

                    if (! downloadManager.isUsableSpace()) {
                        downloadManager.dialogUnusableSpace();
                        return;
                    }

                    mActiveDownload = new ActiveDownload(mListDownloadReq.get(msg.arg1), mListListener.get(msg.arg1));

                    mUpdateProgress = false;

                    if (mService == null) {
                        downloadManager.startServiceBind();
                    }
                    else {

                        try {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        downloadManager.startNotification();
                    }
                    break;

                case MSG_ADD_ROW_VIEW:
                    if (mLayoutProgress != null) {
                        mLayoutProgress.addView((View) msg.obj);
                    }
                    break;

                case MSG_RELEASE_SERVICE_GUARD:
                    downloadManager.mServiceGuard = false;
                    break;
            }
        }
    }

    /********************************************************************************
     ********************************************************************************/

    private class MediaMountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (IMGApplication.context == null) return;

            // MEDIA_SCANNER_FINISHED is not in the registered filter, so this branch is reached
            // only if another registration delivers it.
            if (action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0) {
                Lib.toaster(IMGApplication.context, "media-scan finished");
            }
            else if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {

                mMediaMountError = true;
                dialogMediaMountError();
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
            else if (action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                Lib.toaster(IMGApplication.context, "media mounted");
                mMediaMountError = false;
            }
            else if (action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media unmounted");
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
            else if (action.compareTo(Intent.ACTION_MEDIA_REMOVED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media removed");
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;
            if (IMGApplication.context ==  null) return;
            if (! intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;

            ConnectivityManager conn = (ConnectivityManager)IMGApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;

            if (conn != null) {
                networkInfo = conn.getActiveNetworkInfo();
            }

            if (networkInfo == null) {

                Util.snack(DownloadManager6.this.getView(), R.string.network_error, 2000);
                return;
            }

            if (! networkInfo.isAvailable()) {
                Util.snack(DownloadManager6.this.getView(), R.string.network_error, 2000);
            }
        }
    }

    /********************************************************************************
     ********************************************************************************/

    private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>> {

        private int startIndex = -1;
        private int duplicatedCount = 0;
        private int totalCount = 0;
        private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<ZoneDownloadReqData>();

        @Override
        protected ArrayList<ZoneDownloadReqData> doInBackground(Void... params) {

            ArrayList<ZoneDownloadReqData> dataList = initData();

            if (dataList != null) {

                totalCount = dataList.size();

                for (ZoneDownloadReqData downloadReqData : dataList) {

                    // An input already queued or already downloaded counts as a duplicate and is
                    // not added; dialogDownloadCount receives this count as its second argument.
                    if (mDB.existDownloadReqInfo(downloadReqData) ||
                            mDB.existFileByDownloadReq(downloadReqData)) {

                        duplicatedCount++;
                        continue;
                    }

                    // New rows take the next index after the highest stored one, used both as ID
                    // slot and position.
                    int lastIdx = mDB.getLastIndexDownloadReq() + 1;

                    // startIndex records where the first new item will sit in the list, taken as
                    // the stored count before it is inserted; it stays -1 when every input was a
                    // duplicate, which later blocks auto-start.
                    if (this.startIndex < 0) {
                        this.startIndex = mDB.getDownloadReqInfoCount();
                    }

                    mDB.addDownloadReqInfo(downloadReqData, lastIdx, lastIdx, System.currentTimeMillis());
                    mDB.addWbiDownloadReqInfo(downloadReqData.downloadID, downloadReqData);
                    listNewItem.add(downloadReqData);
                }
            }

            ArrayList<ZoneDownloadReqData> dbList = mDB.getDownloadReqInfo();

            for (ZoneDownloadReqData downloadReqData : dbList) {

                if (StringUtil.equals(downloadReqData.isWbi, "1")) {
                    downloadReqData.wbiArrayList = mDB.getWbiDownloadReqInfo(downloadReqData.downloadID);
                }
            }

            return dbList;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadReqData> dbList) {

            super.onPostExecute(dbList);

            if (dbList == null) {

                if (mLayoutProgress.getChildCount() > 0) {
                    tvNoContents.setVisibility(View.GONE);
                }
                else {
                    // 다운로드가 비어있을 때 표시
                    tvNoContents.setVisibility(View.VISIBLE);
                }

                return;
            }

            tvNoContents.setVisibility(View.GONE);

            for (ZoneDownloadReqData downloadReqData : listNewItem) {

                DownloadItemListener listener = new DownloadItemListener();
                addDownloadItem(downloadReqData, listener, true);
            }

            if (totalCount > 0) {

                dialogDownloadCount(totalCount, duplicatedCount);

                // When the service already has an active download, its listener is rebound to the
                // existing row view so progress keeps drawing on screen instead of a new download
                // being started.
                mActiveDownload = DownloadService4.getActiveDownload();

                if (mActiveDownload != null) {

                    for (int i = 0; i < mListDownloadReq.size(); i++) {

                        ZoneDownloadReqData downloadReqData = mListDownloadReq.get(i);
                        int downloadID = downloadReqData.downloadID;

                        if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {

                            DownloadItemListener newListener = (DownloadItemListener)mActiveDownload.DOWNLOAD_LISTENER;
                            DownloadItemListener oldListener = mListListener.get(i);

                            newListener.setView(oldListener.view);

                            mUpdateProgress = false;
                            break;
                        }
                    }

                }
                else {

                    if (this.startIndex > -1) {	// new download request

                        // Otherwise the first newly added request starts after 300 ms, replacing
                        // any resume already queued.
                        handler.removeMessages(MSG_RESUME_DOWNLOAD);
                        Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, this.startIndex, -1);
                        handler.sendMessageDelayed(msg, 300);
                    }
                }
            }

            // The intent is consumed here so a later resume does not parse and add it again.
            mIntent = null;

            // the screen may have been left while the request was read
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) mainActivity.mainBottomFragment2.setBottomMenu(MainActivity.ID_DOWNLOAD);
        }
    }
}
