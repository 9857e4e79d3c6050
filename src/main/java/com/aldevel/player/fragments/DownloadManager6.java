package com.aldevel.player.fragments;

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

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.Util;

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

public class DownloadManager6 extends Fragment implements IBackPressedListener, BaseInterface, BaseDialogListener,
        IntentDataParserListener, IntentDataDefine, DownloadInterface {

    private final static int TIME_UPDATE_PROGRESS = 500;

    private final static int TIME_SERVICE_GUARD = 4000;

    private final static String KEY_CERT_CODE = "cert-code";

    private final static String KEY_CERT_MESSAGE = "cert-message";

    public static ActiveDownload mActiveDownload;

    private ContentsDatabase2 mDB;

    private static boolean mRegistered;

    private static boolean mUpdateProgress;

    private static boolean mMediaMountError;

    private static LinearLayout mLayoutProgress;

    private boolean mDownloadServiceRequest;

    private boolean mUseDownloadNotification;

    private static Handler handler;

    private Intent mIntent;

    private LayoutInflater mInflater;

    private static NotificationManager mNotificationManager;

    private boolean mBlockNotification;

    private NetworkStateReceiver mNetworkStateReceiver;

    private boolean mServiceGuard = false;

    private static IDownloadService mService;

    private static final String KEY_MSG_STATUS = "status";

    private static final String KEY_MSG_MESSAGE = "message";

    private MediaMountReceiver mMediaMountReceiver;

    private static final int MSG_UPDATE_PROGRESS = 1;

    private static final int MSG_NOTIFY_STATUS = 2;

    private static final int MSG_FILE_INFORMATION = 3;

    private static final int MSG_START_DOWNLOAD_PROGRESS = 4;

    private static final int MSG_END_NOTIFICATION = 5;

    private static final int MSG_RESUME_DOWNLOAD = 6;

    private static final int MSG_STOP_DOWNLOAD = 7;

    private static final int MSG_NEXT_DOWNLOAD = 8;

    private static final int MSG_ADD_ROW_VIEW = 9;

    private static final int MSG_RELEASE_SERVICE_GUARD = 10;

    private static final long AVAIL_USABLE_SPACE = 524288000L; // 500MB

    private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<>();

    private static ArrayList<DownloadItemListener> mListListener = new ArrayList<>();

    /*SINGLETON PATTERN*/
    private static DownloadManager6 instance;

    /**
     * The fragment is a process-wide singleton. Each call clears mIntent, so an intent restored in
     * getInstance(Bundle) is assigned only after this reset.
     */
    public static DownloadManager6 getInstance() {
        if (instance == null) {
            instance = new DownloadManager6();
        }
        // The intent is cleared on every lookup, so a pending intent is processed only if it is
        // set after getInstance().
        instance.mIntent = null;
        // The handler is static and created once. It holds the first instance weakly, so later
        // instances must be the same object for messages to reach them.
        if (handler == null) {
            handler = new DownloadProgressHandler(instance);
        }
        return instance;
    }
    public static DownloadManager6 getInstance(Bundle savedInstanceState) {
        instance = getInstance();
        if (savedInstanceState != null) {
            instance.mIntent = savedInstanceState.getParcelable("intent");
        }
        return instance;
    }

    private static class DownloadProgressHandler extends WeakHandler<DownloadManager6> {

        DownloadProgressHandler(DownloadManager6 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadManager6 downloadManager = getOwner();
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    downloadManager.progressItemView((View) msg.obj, msg.arg1);
                    // The flag is cleared only after drawing, which lets the next progress
                    // callback schedule another redraw.
                    mUpdateProgress = false;
                    break;

                case MSG_NOTIFY_STATUS:
                    downloadManager.statusItemView((View) msg.obj, msg.arg1);

                    Bundle bundle = msg.getData();
                    int certCode = bundle.getInt(KEY_CERT_CODE);
                    String certMsg = bundle.getString(KEY_CERT_MESSAGE);
                    // Certificate code 3070 with a non-blank message is the only status that is
                    // shown to the user as a snackbar.
                    if ((certCode == 3070) && StringUtil.isNotBlank(certMsg)) {
                        if (IMGApplication.context != null) {
                            Util.snack(downloadManager.getView(), certMsg, 4000);
                        }
                    }

                    break;

                case MSG_FILE_INFORMATION:
                    downloadManager.infoItemView((View) msg.obj, msg.arg1);
                    break;

                case MSG_ADD_ROW_VIEW:
                    if (mLayoutProgress != null) {
                        mLayoutProgress.addView((View) msg.obj);
                    }
                    break;

                case MSG_END_NOTIFICATION:
                    if (downloadManager != null) {
                        downloadManager.releaseNotification();
                    }
                    break;

                case MSG_START_DOWNLOAD_PROGRESS:
                    downloadManager.startDownloadProgress();
                    break;

                case MSG_RESUME_DOWNLOAD:
                    // The space check runs before the service is bound. With less than
                    // AVAIL_USABLE_SPACE (524288000 bytes, shown as 500MB) free, nothing starts
                    // and a dialog is shown instead.
                    if (!downloadManager.isUsableSpace()) {
                        downloadManager.dialogUnusableSpace();
                        return;
                    }

                    // arg1 is a list index, not a download ID. mListDownloadReq and mListListener
                    // must stay parallel, meaning the same index gives the matching request and
                    // listener.
                    mActiveDownload = new ActiveDownload(
                            mListDownloadReq.get(msg.arg1),
                            mListListener.get(msg.arg1));
                    downloadManager.startServiceBind();

                    break;

                case MSG_STOP_DOWNLOAD:
                    if (mService != null) {
                        try {
                            mService.stopDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // The notification is cancelled one second after the stop, so the service
                        // has time to finish first. Setting mBlockNotification afterwards means
                        // releaseNotification returns early unless startNotification has reset the
                        // flag.
                        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
                        downloadManager.unbindService();
                        downloadManager.mBlockNotification = true;
                    }
                    break;

                case MSG_NEXT_DOWNLOAD:
                    if (!downloadManager.isUsableSpace()) {
                        downloadManager.dialogUnusableSpace();
                        return;
                    }

                    mActiveDownload = new ActiveDownload(
                            mListDownloadReq.get(msg.arg1),
                            mListListener.get(msg.arg1));
                    mUpdateProgress = false;
                    // If the service is still bound, the next item is handed to it directly.
                    // Otherwise a new bind is started, and onServiceConnected resumes
                    // mActiveDownload.
                    if (mService != null) {
                        try {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        downloadManager.startNotification();
                    } else {
                        downloadManager.startServiceBind();
                    }

                    break;

                case MSG_RELEASE_SERVICE_GUARD:
                    downloadManager.mServiceGuard = false;
                    break;
            }
        }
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

        ((MainActivity) Objects.requireNonNull(getActivity())).mainBottomFragment2.setBottomMenu(MainActivity.ID_DOWNLOAD);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        saveLastDownloadReqStatus();
        resetData();
        stopMediaMountReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }

        restoreList();
        startDownloadProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onBackPressed() {
        ((MainActivity) Objects.requireNonNull(getActivity())).goPrevMenu();
    }

    @Override
    public void onDialog(int dialogType, int dialogId, int result) {
        switch (dialogType) {
            case DIALOG_NETWORK_WARNING:
                if (result == 1) {
                    startServiceBind();
                }
                break;

            case DIALOG_DOWNLOAD_DELETE_ALL:
                if (result == 1) {
                    setRemoveAllDownload();
                }
                break;

            case DIALOG_DOWNLOAD_CANCEL_ITEM:
                if (result == 1) {
                    try {
                        mService.cancelDownload(dialogId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case DIALOG_NO_NETWORK: // for retry and connect download manager
                if (result == 1) {
                    if (Lib.isNetworkAvailable(IMGApplication.context)) {
                        Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, dialogId, -1);
                        handler.sendMessageDelayed(message,1000);
                    } else {
                        dialogNoNetwork(dialogId);
                    }
                }
                break;

            case DIALOG_CONFIRM_DELETE_ALL:
                if (result == 1) {
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                    setRemoveAllDownload();

                    mActiveDownload = null;
                }
                break;

            case DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD:
                if (result == 1) {
                    // The download may have ended while the dialog was open (its row gone, or another
                    // download running): then the row at dialogId is no longer the active one.
                    if (mActiveDownload == null || dialogId >= mListDownloadReq.size()
                            || mListDownloadReq.get(dialogId).downloadID != mActiveDownload.DOWNLOAD_REQ_DATA.downloadID) break;

                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                    // dialogId here is a list index, taken from
                    // dialogConfirmDeleteDownload(index).
                    ZoneDownloadReqData data = mListDownloadReq.get(dialogId);
                    // Finished files (result 3) are kept, and only a partial file is deleted.
                    if (data.downloadResult != 3) {
                        // 활성 컨텐츠의 물리적 컨텐츠는 삭제
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                    }

                    if (StringUtil.equals(mActiveDownload.DOWNLOAD_REQ_DATA.isWbi, "1")) {
                        for (Wbi wbi : mActiveDownload.DOWNLOAD_REQ_DATA.wbiArrayList) {
                            if (StringUtil.isNotBlank(wbi.path)) {
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                            }
                        }
                    } else {
                        if (data.downloadResult != 3) {
                            ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                        }
                    }

                    removeDownloadItem(dialogId);
                    mActiveDownload = null;
                }
                break;

            case DIALOG_CONFIRM_DELETE_ITEM:
                if (result == 1) {
                    // dialogId here is a download ID, from RemoveItemListener, so it is mapped to
                    // an index.
                    int index = getIndexByDownloadID(dialogId);
                    // The item finished and left the list while the dialog was open: nothing to delete.
                    if (index < 0) break;
                    ZoneDownloadReqData data = mListDownloadReq.get(index);

                    if (mActiveDownload != null) {
                        // Deleting the active download needs a second confirmation (27), which
                        // also stops the service.
                        if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == dialogId) {
                            dialogConfirmDeleteDownload(index);
                        } else {
                            if (StringUtil.equals(data.isWbi, "1")) {
                                for (Wbi wbi : data.wbiArrayList) {
                                    if (StringUtil.isNotBlank(wbi.path)) {
                                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                                    }
                                }
                            } else {
                                if (StringUtil.isNotBlank(data.filePath)) {
                                    if (data.downloadResult != 3) {
                                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
                                    }
                                }
                            }

                            removeDownloadItem(index);
                        }
                    } else {
                        if (StringUtil.equals(data.isWbi, "1")) {
                            for (Wbi wbi : data.wbiArrayList) {
                                if (StringUtil.isNotBlank(wbi.path)) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                                }
                            }
                        } else {
                            if (StringUtil.isNotBlank(data.filePath)) {
                                if (data.downloadResult != 3) {
                                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
                                }
                            }
                        }
                        removeDownloadItem(index);
                    }
                }
                break;
        }
    }

    @Override
    public void onParseMessage(final int type, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    Lib.toaster(IMGApplication.context, "응답 오류: " + message, Toast.LENGTH_LONG);
                } else {
                    Lib.toaster(IMGApplication.context, "파싱 오류: " + message, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                mService = IDownloadService.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        mRegistered = mService.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // If a download was queued while the service was unbound, it is started as
                    // soon as the connection arrives.
                    if (mActiveDownload != null) {
                        mUpdateProgress = false;
                        try {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        startNotification();
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                    mService = null;
                    mRegistered = false;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, int downloadStatus) throws RemoteException {
            // The service reports that the active download has ended in every case, including a
            // pause, so the active slot is cleared before any branch. The next item is then
            // assigned through MSG_NEXT_DOWNLOAD.
            mActiveDownload = null;
            if (!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()) {
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
            }

            if (downloadStatus == 2) {
                Lib.log("paused download");
                return;
            }

            // After a media eject, unmount or removal, the queue is not advanced; the service is
            // stopped instead.
            if (mMediaMountError) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                return;
            }

            // The callback object is static and reaches the fragment through the singleton. It
            // assumes getInstance() has run, because the lookup uses the shared static request
            // list.
            int index = instance.getIndexByDownloadID(downloadID);
            if (downloadStatus == 3) {
                int updates = instance.mDB.deleteDownloadReq(downloadID);
                instance.mDB.deleteWbiDownloadReq(downloadID);
                if (updates > 0) {
                    // 리스트에서 완료된 항목 삭제
                    instance.removeDownloadItem(index);
                }
            } else {
                // Any status other than completed (3) leaves the item in the list, so the search
                // for the next runnable item starts one past it. A completed item was removed
                // above, so the same index already points at its successor.
                index++;
            }

            // 다음 다운로드 체크
            if (index > (mListDownloadReq.size() - 1)) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                if (mListDownloadReq.size() == 0) {
                    instance.tvNoContents.setVisibility(View.VISIBLE);
                }

                // 완료
                return;
            }
            int i = index;
            int nextIndex = -1;
            // This takes the first item at or after index whose downloadResult is below 3.
            // Completed items (3) and status 4 are skipped. For example, with results [3,4,1] and
            // index 0, nextIndex is 2.
            for ( ; i < mListDownloadReq.size(); i++) {
                int result = mListDownloadReq.get(i).downloadResult;
                if (result < 3) {
                    nextIndex = i;
                    break;
                }
            }

            if (nextIndex > -1) {
                Lib.log("next download index: " + nextIndex);
                // A pending resume is dropped so that a user's resume and the automatic next step
                // do not both start a download.
                handler.removeMessages(MSG_RESUME_DOWNLOAD);
                Message message = handler.obtainMessage(MSG_NEXT_DOWNLOAD, nextIndex, -1);
                handler.sendMessageDelayed(message, 1000);
            } else {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
        }
    };

    private void startServiceBind() {
        // Both checks prevent a second bind while a connection or callback registration already
        // exists.
        if (mService == null && !mRegistered) {
            IMGApplication.context.startService(new Intent(IMGApplication.context, DownloadService4.class));
            IMGApplication.context.bindService(new Intent(IMGApplication.context, DownloadService4.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindService() {
        // The service is unbound and stopped only if its callback registration succeeded. A bound
        // service that failed to register stays bound.
        if (mService != null && mRegistered) {
            IMGApplication.context.unbindService(mConnection);
            IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));
            mService = null;
            mRegistered = false;
        }
    }

    public void startDownloadManager() {
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = (LayoutInflater) IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        startMediaMountReceiver();
        restoreList();
        startDownloadProgress();
    }

    /**
     * The receiver is registered only when external storage is in use, and only once.
     */
    private void startMediaMountReceiver() {
        if (IMGApplication.context == null) return;

        if (!ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
            return;
        }

        if (mMediaMountReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file URIs. Without the data scheme this filter would match none
        // of them.
        filter.addDataScheme("file");

        mMediaMountReceiver = new MediaMountReceiver();
        IMGApplication.context.registerReceiver(mMediaMountReceiver, filter);
    }

    /**
     * Unregisters whatever the setting is now, since an ejected card turns the setting off.
     */
    private void stopMediaMountReceiver() {
        if (IMGApplication.context == null) return;

        if (mMediaMountReceiver != null) {
            IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
            mMediaMountReceiver = null;
        }
    }

    /**
     * Calls within 1000 ms of the shared MainActivity timestamp are ignored, because onResume and
     * startDownloadManager can both fire for a single navigation.
     */
    private void startDownloadProgress() {
        if (Math.abs(System.currentTimeMillis() - MainActivity.TEMP_TIME_STAMP) < 1000) {
            return;
        }
        MainActivity.TEMP_TIME_STAMP = System.currentTimeMillis();

        // The intent is parsed only when one was delivered. DataProcessingTask clears it when
        // finished, so the same request is not added twice.
        if (mIntent != null) {
            // intent data parsing
            new DataProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private ArrayList<ZoneDownloadReqData> initData() {
        ArrayList<ZoneDownloadReqData> list = null;

        IntentDataParser parser;

        if (mIntent != null) {
            parser = new IntentDataParser(IMGApplication.context, mIntent, DownloadManager6.this);
            list = (ArrayList) parser.parseIntentData();
        }

        return list;
    }

    View layoutBoxTitle, layoutDownloadTitle, tvNoContents;

    private void initList(View v) {

        layoutBoxTitle = v.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(MainActivity.ID_BOX_SITE, null);
            }
        });

        layoutDownloadTitle = v.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mLayoutProgress = (LinearLayout) v.findViewById(R.id.layout_download);

        tvNoContents = v.findViewById(R.id.tv_no_contents);
        tvNoContents.setVisibility(View.GONE);
    }

    private void restoreList() {
        ArrayList<ZoneDownloadReqData> list = mDB.getDownloadReqInfo();
        for (ZoneDownloadReqData data : list) {
            if (StringUtil.equals(data.isWbi, "1")) {
                data.wbiArrayList = mDB.getWbiDownloadReqInfo(data.downloadID);
            }
        }

        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }

        // When the in-memory list already holds items, it takes precedence over the database and
        // only the rows are rebuilt. Items missing a listener get a new one.
        if (mListDownloadReq.size() > 0) {
            for (int i = 0; i < mListDownloadReq.size(); i++) {
                addDownloadItem(mListDownloadReq.get(i), mListListener.size() > i ? mListListener.get(i) : new DownloadItemListener(), false);
            }
        } else {
            // The database rows are used only when the in-memory list is empty. With neither
            // stored rows nor an incoming intent, the empty message is shown.
            if (list.size() > 0) {
                for (ZoneDownloadReqData data : list) {
                    addDownloadItem(data, new DownloadItemListener(), true);
                }
            } else if (mIntent == null) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetData() {

        mDownloadServiceRequest = false;
        mMediaMountError = false;
    }

    private String getFormatRateDouble(double number) {
        // This always uses one decimal with a dot, whatever the device locale.
        return String.format(Locale.US, "%.1f", number);
    }

    private String getFormatDate(long date) {
        String ymd = "";
        Calendar calendar = Calendar.getInstance();
        // date is in seconds and is converted to milliseconds, for example 86400 gives the second
        // day after the epoch in local time.
        calendar.setTimeInMillis(date * 1000);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        ymd = String.format("%04d.%02d.%02d", year, month, day);

        return ymd;
    }

    private void saveLastDownloadReqStatus() {
        // remove completed download items
        for (int i = 0; i < mListDownloadReq.size(); i++) {
            if (mListDownloadReq.get(i).downloadResult == 3) {
                removeDownloadItem(i);
                i--;
            }
        }

        // The table is rewritten from the list, so the stored order follows the list order.
        mDB.deleteAllDownloadReq();
        mDB.deleteAllWbiDownloadReq();

        // 完了したアイテム以外をDBに保存
        for (int i = 0; i < mListDownloadReq.size(); i++) {
            ZoneDownloadReqData data = mListDownloadReq.get(i);

            // app-data
            mDB.addDownloadReqInfo(data, data.downloadID, i, data.downloadTime);

            // wbi-data
            mDB.addWbiDownloadReqInfo(data.downloadID, data);
        }
    }

    private int getIndexByDownloadID(int downloadID) {
        for (int i = 0; i < mListDownloadReq.size(); i++) {
            if (downloadID == mListDownloadReq.get(i).downloadID) {
                return i;
            }
        }
        return -1;
    }

    private void addDownloadItem(ZoneDownloadReqData data, DownloadItemListener listener, boolean add) {
        synchronized (this) {
            View row = mInflater.inflate(R.layout.row_download6, null);
            TextView tvCourse = (TextView) row.findViewById(R.id.tv_course_name);
            TextView tvLectureSeq = (TextView) row.findViewById(R.id.tv_lecture_seq_name);
            ImageView ivStopResume = (ImageView) row.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = (TextView) row.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) row.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) row.findViewById(R.id.pb_progress);
            pbProgress.setMax(100);

            tvCourse.setText(data.courseName);
            tvLectureSeq.setText(data.lectureName);

            ivStopResume.setOnClickListener(new DownloadStopResumeListener(data.downloadID, ivStopResume));
            row.setOnLongClickListener(new RemoveItemListener(data.downloadID));

            switch (data.downloadResult) {
                case 3:
                    // Sizes are divided by 1024000, for example 2048000 bytes shows as "2.0 MB".
                    tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize / 1024000.0d)));
                    tvRate.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.GONE);
                    ivStopResume.setVisibility(View.GONE);
                    break;

                case 1:
                case 2:
                case 4:
                    // This is the percentage of fileSize. With fileSize 0 it becomes NaN and casts
                    // to 0, which is why the size text is guarded while the percent is not.
                    int percent = (int) ((data.downloadSize / (double) data.fileSize) * 100);
                    if (data.fileSize > 0) {
                        tvProgress.setText(getFormatRateDouble(data.downloadSize / 1024000.0d) + " MB / " + getFormatRateDouble(data.fileSize / 1024000.0d) + " MB");
                    }

                    if (data.downloadResult == 1) {
                        tvRate.setText(data.downloadMsg);
                    } else {
                        tvRate.setText("[" + data.wbiCurrentItem + " / " + data.wbiItemSize + "] " + percent + " %");
                    }
                    pbProgress.setProgress(percent);

                    break;
            }

            if (mActiveDownload != null) {
                if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == data.downloadID) {
                    ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline);
                } else {
                    ivStopResume.setImageResource(R.drawable.ic_file_download_black);
                }
            } else {
                ivStopResume.setImageResource(R.drawable.ic_file_download_black);
            }

            // When restoring rows for items already in the list, pass false so the list is not
            // appended to twice.
            if (add) {
                mListDownloadReq.add(data);
                mListListener.add(listener);
            }

            listener.setView(row);

            // Rows are attached through the handler, so addDownloadItem can run off the main
            // thread while views are still added on it.
            Message message = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, row);
            handler.sendMessage(message);
        }
    }

    private synchronized void removeDownloadItem(int index) {
        int downloadID = mListDownloadReq.get(index).downloadID;

        mListDownloadReq.remove(index);
        mListListener.remove(index);

        if (mLayoutProgress != null) {
            // The child view index must match the list index, which relies on rows being added in
            // list order.
            mLayoutProgress.removeViewAt(index);
            if (mLayoutProgress.getChildCount() < 1) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }

        // This deletes the stored request by its ID, after the entry has already been removed from
        // the list.
        mDB.deleteDownloadReq(downloadID);
    }

    private void progressItemView(View row, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            if (data.downloadResult != 3
                    && data.downloadResult != 1) {

                TextView tvProgress = (TextView) row.findViewById(R.id.tv_progress);
                TextView tvRate = (TextView) row.findViewById(R.id.tv_rate);
                ProgressBar pbProgress = (ProgressBar) row.findViewById(R.id.pb_progress);

                int percent = (int) ((data.downloadSize / (double) data.fileSize) * 100);

                tvProgress.setText(getFormatRateDouble(data.downloadSize / 1024000.0d) + " MB"
                        + " / " + getFormatRateDouble(data.fileSize / 1024000.0d) + " MB");
                tvRate.setText("[" + data.wbiCurrentItem + " / " + data.wbiItemSize + "] " + percent + " %");

                pbProgress.setProgress(percent);
            }
        }
    }

    private void statusItemView(View row, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            // After a media error the item's recorded location is left unchanged, so it is not
            // moved to internal storage.
            if (!mMediaMountError) {
                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                    data.downloadLocation = 2;
                } else {
                    data.downloadLocation = 1;
                }
            }

            TextView tvProgress = (TextView) row.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) row.findViewById(R.id.tv_rate);

            ProgressBar pbProgress = (ProgressBar) row.findViewById(R.id.pb_progress);
            ImageView ivStopResume = (ImageView) row.findViewById(R.id.iv_pause_resume);

            switch (data.downloadResult) {
                case 3:
                    tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize / 1024000.0d)));
                    tvRate.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.GONE);
                    ivStopResume.setVisibility(View.GONE);
                    break;

                case 2:
                    int percent = (int) ((data.downloadSize / (double) data.fileSize) * 100);

                    tvProgress.setText(getFormatRateDouble(data.downloadSize / 1024000.0d) + " MB"
                            + " / " + getFormatRateDouble(data.fileSize / 1024000.0d) + " MB");

                    tvRate.setText(percent + " %");
                    pbProgress.setProgress(percent);
                    ivStopResume.setImageResource(R.drawable.ic_file_download_black);

                    break;

                case 1:
                    tvProgress.setText(getFormatRateDouble(data.downloadSize / 1024000.0d) + " MB"
                            + " / " + getFormatRateDouble(data.fileSize / 1024000.0d) + " MB");
                    pbProgress.setProgress((int) ((data.downloadSize / (double) data.fileSize) * 100));
                    ivStopResume.setImageResource(R.drawable.ic_file_download_black);
                    tvRate.setText(data.downloadMsg);

                    break;

                case 4:
                    ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline);
                    break;
            }
        }
    }

    private void infoItemView(View row, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            ImageView ivStopResume = (ImageView) row.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = (TextView) row.findViewById(R.id.tv_progress);

            switch (data.downloadResult) {
                case 3:
                    tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize / 1024000.0d)));
                    break;

                case 1:
                case 2:
                    ivStopResume.setImageResource(R.drawable.ic_file_download_black);
                    break;

                case 4:
                    ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline);
                    break;
            }

        }
    }

    private class RemoveItemListener implements View.OnLongClickListener {

        private int downloadID;

        RemoveItemListener(int downloadID) {
            this.downloadID = downloadID;
        }

        @Override
        public boolean onLongClick(View v) {
            dialogConfirmDelete(downloadID);

            return true;
        }
    }

    private class DownloadStopResumeListener implements View.OnClickListener {

        private int downloadID;

        private ImageView viewStopResume;

        DownloadStopResumeListener(int downloadID, View viewStopResume) {
            this.downloadID = downloadID;
            this.viewStopResume = (ImageView) viewStopResume;
        }

        @Override
        public void onClick(View v) {
            // A click during the 4000 ms guard only extends the guard and shows a waiting message.
            // This throttles rapid bind and stop requests.
            if (mServiceGuard) {
                handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
                handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);

                Lib.toaster(IMGApplication.context, R.string.dialog_message_waiting);
                return;
            }

            handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
            mServiceGuard = true;

            int index = getIndexByDownloadID(downloadID);
            if (mActiveDownload != null) {
                if (mService != null) {
                    if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                        if (mDownloadServiceRequest) {
                            Lib.log("download-service request status");
                            return;
                        }

                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        viewStopResume.setImageResource(R.drawable.ic_file_download_black);
                    } else {
                        // dialog-exist active download
                        dialogExistActiveDownload();
                    }
                }
            } else {
                // resume download
                if (Lib.isNetworkAvailable(IMGApplication.context)) {
                    // Resuming is refused if the item was saved to the other storage location.
                    // Location 1 is internal and 2 is external.
                    if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                        if (mListDownloadReq.get(index).downloadLocation == 1) {
                            dialogNotMatchingLocation(getString(R.string.internal));
                            return;
                        }
                    } else {
                        if (mListDownloadReq.get(index).downloadLocation == 2) {
                            dialogNotMatchingLocation(getString(R.string.external));
                            return;
                        }
                    }

                    // The resume is delayed one second, by message rather than a direct call.
                    Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, index, -1);
                    handler.sendMessageDelayed(message, 1000);

                } else {
                    // show dialog network-error
                    dialogNoNetwork(index);
                }
            }
        }
    }

    private class DownloadItemListener implements IDownloadItemListener {

        private View view;

        private int position;

        public void setView(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public void setView(View view) {
            this.view = view;
        }

        // IDownloadItemListener --------------------------------------------------------------
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onUpdateProgress(int downloadID, int wbiItemSize, int wbiCurrentItem, long fileSize, long downloadSize) {

            // The listener has no row until setView is called, and updates that arrive before then
            // are dropped.
            if (view == null) return;

            int index = getIndexByDownloadID(downloadID);
            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                data.fileSize = fileSize;
                data.downloadSize = downloadSize;
                data.wbiItemSize = wbiItemSize;
                data.wbiCurrentItem = wbiCurrentItem;

                // Progress callbacks are coalesced. Only one MSG_UPDATE_PROGRESS is queued at a
                // time, and the handler clears the flag after drawing, so the row is redrawn at
                // most about every 500 ms.
                if (!mUpdateProgress) {
                    mUpdateProgress = true;
                    Message message = handler.obtainMessage(MSG_UPDATE_PROGRESS, index, -1, view);
                    handler.sendMessageDelayed(message, TIME_UPDATE_PROGRESS);
                }
            }

        }

        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg, int certCode, String certMsg) {
            if (view == null) return;

            int index = getIndexByDownloadID(downloadID);
            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                data.downloadStatus = downloadStatus;
                data.downloadResult = downloadResult;
                data.downloadMsg = downloadMsg;

                // arg1 is the list index at the time the message is posted. If an item is removed
                // before the message runs, the index may point at a different row. The handlers
                // only guard against an index beyond the list size.
                Message message = handler.obtainMessage(MSG_NOTIFY_STATUS, index, downloadStatus, view);
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_MSG_STATUS, downloadStatus);
                bundle.putString(KEY_MSG_MESSAGE, downloadMsg);

                bundle.putInt(KEY_CERT_CODE, certCode);
                bundle.putString(KEY_CERT_MESSAGE, certMsg);

                message.setData(bundle);
                handler.sendMessage(message);

            }
        }

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long fileType, long duration) {
            if (view == null) return;

            int index = getIndexByDownloadID(downloadID);
            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                data.downloadStatus = downloadStatus;
                data.downloadResult = downloadResult;
                // Non-positive sizes or times do not overwrite values already known.
                if (fileSize > 0) {
                    data.fileSize = fileSize;
                }
                if (createTime > 0) {
                    data.createTime = createTime;
                }

                Message message = handler.obtainMessage(MSG_FILE_INFORMATION, index, downloadStatus, view);
                handler.sendMessage(message);
            }

        }
    }

    private void startNotification() {
        mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);
        if (!mUseDownloadNotification) {
            return;
        }

        mBlockNotification = false;

        mNotificationManager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = makeDownloadProgressIntent();
        // If the intent is null (the screen was left) or building it fails, no notification is posted.
        if (intent == null) return;
        PendingIntent pendingIntent;
        try {
            pendingIntent = PendingIntent.getActivity(IMGApplication.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // From API 26 a channel is required before posting. Creating an existing channel again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMGApplication.context, getString(R.string.notification_channel_id));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.notification_content_title));
        bigTextStyle.bigText(getString(R.string.notification_content_text));

        builder.setStyle(bigTextStyle);

        builder.setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(getString(R.string.notification_content_title))
                .setContentText(getString(R.string.notification_content_text))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = builder.build();
        // The same ID is used in releaseNotification so the two calls address one notification.
        final int PROGRESS_NOTIFY_ID = 0x00001002;
        mNotificationManager.notify(PROGRESS_NOTIFY_ID, notification);
    }

    private void releaseNotification() {
        if (!mUseDownloadNotification) return;
        if (mBlockNotification) return;

        if (mNotificationManager != null) {
            final int PROGRESS_NOTIFY_ID = 0x00001002;
            mNotificationManager.cancel(PROGRESS_NOTIFY_ID);
        }

        mUpdateProgress = false;
    }

    private Intent makeDownloadProgressIntent() {
        FragmentActivity activity = getActivity();
        if (activity == null) return null;

        Intent intent = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working))
                .query("data=blank");

        try {
            // The built URI is URL-decoded before parsing, and the package is fixed to this app so
            // only it handles the intent.
            intent = Intent.parseUri(URLDecoder.decode(builder.build().toString(), "UTF-8"), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", IMGApplication.context.getPackageName());
            intent.setPackage(IMGApplication.context.getPackageName());
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return intent;
    }

    private boolean isUsableSpace() {
        long avail = ContentFileManager.getInstance(IMGApplication.context).getCurrentUsableSpace();
        // The minimum is 524288000 bytes, which is 500 × 1024 × 1024.
        return avail >= AVAIL_USABLE_SPACE;
    }

    private void setRemoveAllDownload() {
        // Removal is refused while a service request is marked pending.
        if (mDownloadServiceRequest) {
            Lib.log("download-service request status");
            return;
        }

        // Partial files are deleted, while completed files (result 3) stay on disk.
        for (ZoneDownloadReqData data : mListDownloadReq) {
            if (data.downloadResult != 3) {
                ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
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

    private class MediaMountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (IMGApplication.context == null) return;

            if (action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0) {
                Lib.toaster(IMGApplication.context, "media-scan finished");
            } else if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
                // Ejecting the card stops the download and switches future downloads to internal
                // storage.
                mMediaMountError = true;
                dialogMediaMountError();

                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);

                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

            } else if (action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                Lib.toaster(IMGApplication.context, "media mounted");
                mMediaMountError = false;
            } else if (action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media unmounted");

                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

            } else if (action.compareTo(Intent.ACTION_MEDIA_REMOVED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media removed");

                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
        }
    }

    //region Dialogue

    private void dialogRemoveAllDownload() {
        Lib.toaster(IMGApplication.context, "remove all download");
    }

    private void dialogNoDownload() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_NO_DOWNLOAD, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoExtSDCard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_NO_EXT_SDCARD, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogExistActiveDownload() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_EXIST_ACTIVE_DOWNLOAD, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoNetwork(int dialogId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_NO_NETWORK, dialogId, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogMediaMountError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_MEDIA_MOUNT_ERROR, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNotMatchingLocation(String location) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_NOT_MATCHING_LOCATION, 0, getString(R.string.message_check_storage, location), this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteDownload(int position) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD, position, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteAllDownload() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ALL, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDelete(int position) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CustomDialog dialog = CustomDialog.getInstance(DIALOG_CONFIRM_DELETE_ITEM, position, this);
        dialog.show(activity.getSupportFragmentManager(), "download-dialog");
    }

    private void dialogUnusableSpace() {
        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (mMediaMountError) return;
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_UNUSABLE_SPACE, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNetworkAlert() {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            CustomDialog dialog = CustomDialog.getInstance(DIALOG_NETWORK_WARNING, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogDownloadCount(int total, int count) {

        String message = "";
        FragmentActivity activity = getActivity();
        if (activity != null) {

            // count is the number of duplicates. With none, all items are new. When all are
            // duplicates, only the "already exists" message is shown.
            if (count == 0) {
                message = getString(R.string.message_add_download_0, Integer.toString(total), Integer.toString(total));
            } else if (total == count) {
                message = IMGApplication.context.getString(R.string.dialog_already_exist);
            } else {
                message = getString(R.string.message_add_download_1, Integer.toString((total - count)), Integer.toString(total), Integer.toString(count));
            }

            CustomDialog dialog = CustomDialog.getInstance(DIALOG_DOWNLOAD_COUNT, -1, message, this);
            dialog.show(activity.getSupportFragmentManager(), "download-dialog");
        }
    }
    //endregion

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent != null) {
                action = intent.getAction();
                if (IMGApplication.context == null) {
                    return;
                }
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager manager = (ConnectivityManager) IMGApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = null;
                    if (manager != null) {
                        networkInfo = manager.getActiveNetworkInfo();
                    }
                    if (networkInfo == null) {
                        Util.snack(getView(), R.string.network_error, 2000);
                    } else {
                        if (!networkInfo.isAvailable()) {
                            Util.snack(getView(), R.string.network_error, 2000);
                        }
                    }
                }
            }
        }
    }

    private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>> {

        private int startIndex = -1;
        private int duplicatedCount = 0;
        private int totalCount = 0;
        private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<>();

        @Override
        protected ArrayList<ZoneDownloadReqData> doInBackground(Void... params) {
            ArrayList<ZoneDownloadReqData> listDownloadReq = initData();

            // add download
            if (listDownloadReq != null) {
                totalCount = listDownloadReq.size();
                for (ZoneDownloadReqData item : listDownloadReq) {
                    // An item counts as a duplicate if its request is already stored or its file
                    // already exists. Duplicates are counted but not added.
                    if (mDB.existDownloadReqInfo(item) || mDB.existFileByDownloadReq(item)) {
                        duplicatedCount++;

                    } else {
                        int last = mDB.getLastIndexDownloadReq();
                        // startIndex is the number of stored requests before the first new one is
                        // added. Because the list follows database order, this is the list index
                        // of the first new item.
                        if (startIndex < 0) {
                            startIndex = mDB.getDownloadReqInfoCount();
                        }

                        // The new item's ID and its position are both one past the highest stored
                        // index.
                        mDB.addDownloadReqInfo(item, last + 1, last + 1, System.currentTimeMillis());
                        mDB.addWbiDownloadReqInfo(item.downloadID, item);

                        listNewItem.add(item);
                    }
                }
            }

            ArrayList<ZoneDownloadReqData> results = mDB.getDownloadReqInfo();
            for (ZoneDownloadReqData data : results) {
                if (StringUtil.equals(data.isWbi, "1")) {
                    data.wbiArrayList = mDB.getWbiDownloadReqInfo(data.downloadID);
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadReqData> result) {
            super.onPostExecute(result);

            // doInBackground always returns the stored list, so a null result is handled here only
            // as a precaution.
            if (result == null) {
                if (mLayoutProgress.getChildCount() > 0) {
                    tvNoContents.setVisibility(View.GONE);
                } else {
                    tvNoContents.setVisibility(View.VISIBLE);
                }
                return;
            } else {
                tvNoContents.setVisibility(View.GONE);
            }

            for (ZoneDownloadReqData data : listNewItem) {
                DownloadItemListener listener = new DownloadItemListener();
                addDownloadItem(data, listener, true);
            }

            if (totalCount > 0) {
                dialogDownloadCount(totalCount, duplicatedCount);

                // If the service already has an active download, its listener is pointed at this
                // item's new row rather than starting another download.
                mActiveDownload = DownloadService4.getActiveDownload();
                if (mActiveDownload != null) {
                    for (int i = 0; i < mListDownloadReq.size(); i++) {
                        int downloadID = mListDownloadReq.get(i).downloadID;
                        if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                            ((DownloadItemListener) mActiveDownload.DOWNLOAD_LISTENER).setView(mListListener.get(i).view);
                            mUpdateProgress = false;
                            break;
                        }
                    }
                } else if (startIndex > -1) {
                    // new download
                    handler.removeMessages(MSG_RESUME_DOWNLOAD);
                    Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
                    // Auto-start is used only for newly added items when nothing is active, with a
                    // short delay so the rows are added first.
                    handler.sendMessageDelayed(message, 300);
                }
            }

            mIntent = null;

            // the screen may have been left while the request was read
            if (getActivity() != null) ((MainActivity) getActivity()).mainBottomFragment2.setBottomMenu(MainActivity.ID_DOWNLOAD);
        }

    }

}
