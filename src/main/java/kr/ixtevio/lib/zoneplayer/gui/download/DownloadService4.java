package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.ThumbnailFileManager;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Foreground, bound service that runs one download at a time. The request sits in the static
 * mActiveDownload and is started through the binder. Progress and results go back through the
 * request's own listener and the registered callbacks.
 */
public class DownloadService4 extends Service implements BaseInterface, IntentDataDefine, DownloadInterface
{

	/**
	 * Static, like the two fields below, so the callback list, the current request and the running
	 * task are shared by every instance of this service in the process. RemoteCallbackList drops a
	 * callback by itself when the client's process dies.
	 */
	private static RemoteCallbackList<IDownloadServiceCallback> mCallbacks	= new RemoteCallbackList<>();
	private static ActiveDownload mActiveDownload;
	/**
	 * The running DownloadAsyncTask or ResumeAsyncTask. It is kept only so stopDownloadTask can
	 * cancel it.
	 */
	private static AsyncTask mDownloadTask;

	private LibZoneDRM mDRM;

	/**
	 * Cleared by stop and set by each task's onPreExecute. It is volatile because the worker
	 * thread polls it in every read loop and before each step, so a stop from the main thread is
	 * seen within one buffer read.
	 */
	private static volatile boolean mApproveDownload;
	private Toast mToast;
	
	/**
	 * Connect timeout in milliseconds (15 s) for every connection opened here.
	 */
	private final int TIME_OUT_CONNECTION = 15000;
	/**
	 * Bytes per read. Each read also sends one progress callback, so a 10 MB file gives about
	 * 10,240 callbacks.
	 */
	private final int SIZE_BUFFER_TEMP = 1024;
	
	/**
	 * Headers sent on the certificate-server requests. The names must match what that server
	 * reads.
	 */
	private final String HEADER_CLIENT_ID = "Client-Id";
	private final String HEADER_USER_ID = "User-Id";
	private final String HEADER_USER_PW = "User-Pw";
	private final String HEADER_USER_KEY = "User-Key";
	private final String HEADER_FILE_NAME = "Filename";
	private final String HEADER_ETC_INFO = "Etcinfo";
	private final String HEADER_DEVICE_INFO = "Device-Info";
	private final String HEADER_APPLICATION = "Application";
	private final String HEADER_AUTH_VERSION = "Auth-Version";

	/**
	 * Handler message codes. START runs DownloadAsyncTask, RESUME runs ResumeAsyncTask, and
	 * CALLBACK_SEND fires the completion request.
	 */
	private static final int MSG_DOWNLOAD_START = 1;
	private static final int MSG_DOWNLOAD_STOP = 2;
	private static final int MSG_DOWNLOAD_RESUME = 3;
	private static final int MSG_DOWNLOAD_CALLBACK_SEND = 4;

	private final Handler mHandler;
	private Handler mToastHandler;
	
	/**
	 * Bundle keys that carry the completion callback arguments from the worker thread to the
	 * handler.
	 */
	private static final String KEY_CALLBACK_URL = "key-callback-url";
	private static final String KEY_CALLBACK_SITE_ID = "key-callback-site-id";
	private static final String KEY_CALLBACK_USER_ID = "key-callback-user-id";
	private static final String KEY_CALLBACK_EXT_INFO = "key-callback-ext-info";

	/**
	 * Both handlers are created in the constructor, so they bind to the looper of the thread that
	 * creates the service. That is the main thread for a service the system creates, so handler
	 * messages and toasts run there.
	 */
	public DownloadService4() {
		mHandler = new DownloadServiceHandler(this);
		mToastHandler = new Handler();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The DRM library takes a context, so it is created here and not in the constructor, where
		// the service has no base context yet.
		mDRM = new LibZoneDRM(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start command promotes the service with the same NOTIFICATION_ID, so repeated
		// starts replace one notification rather than adding more.
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 a notification must name an existing channel, so the channel is created
			// before the builder uses its id.
			createNotificationChannel();
			notification = new NotificationCompat.Builder(this, getString(R.string.service_channel_id))
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_notification_download)
					.setContentTitle(getString(R.string.notification_service_title))
					.setContentText(getString(R.string.notification_service_text))
					.setPriority(4)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
		} else {
			// Below API 26 there are no channels, and a bare Notification with high priority is
			// passed to startForeground.
			notification = new Notification();
			notification.priority = Notification.PRIORITY_HIGH;
		}
		startForeground(NOTIFICATION_ID, notification);
		// Lets the system recreate the service after a kill. The static request and task start out
		// null in the new process.
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Notification
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		// Creating a channel that already exists with this id leaves its importance as it is, so
		// this can run on every start command.
		String name = getString(R.string.app_name);

		NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the foreground state and removes its notification.
		stopForeground(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The same stub is returned to every client, so all clients share one download.
		return mBinder;
	}

	public static ActiveDownload getActiveDownload()
	{
		return mActiveDownload;
	}

	private final IDownloadService.Stub mBinder = new IDownloadService.Stub()
	{

		@Override
		public boolean registerCallback(IDownloadServiceCallback callback)
		{
			return mCallbacks != null && mCallbacks.register(callback);
		}

		@Override
		public boolean unregisterCallback(IDownloadServiceCallback callback)
		{
			return mCallbacks != null && mCallbacks.unregister(callback);
		}

		@Override
		public int startDownloadData(ZoneDownloadData zoneDownloadData, IDownloadItemListener listener)
		{
			// Returns -1 without starting anything. A download is driven by setActiveDownload
			// followed by startDownload.
			return -1;
		}

		@Override
		public void startDownloadReqData(ZoneDownloadReqData zoneDownloadReqData,
										 IDownloadItemListener listener) {
		}

		@Override
		public void setActiveDownload(ActiveDownload activeDownload)
		{
			// Must be called before startDownload. The task runs with whatever mActiveDownload
			// holds when the handler message is handled.
			mActiveDownload = activeDownload;
		}
		
		@Override
		public ActiveDownload getActiveDownload()
		{
			return mActiveDownload;
		}

		@Override
		public void startDownload()
		{
			// Ignored while a task holds approval. Removing any pending message and delaying 200
			// ms collapses several quick calls into one task. Both start and resume run
			// ResumeAsyncTask, which continues from what is already on disk.
			if(!mApproveDownload)
			{
				mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
				mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
			}
		}

		@Override
		public void stopDownload()
		{
			// Posted without delay. stopDownloadTask clears the approval flag on the handler
			// thread.
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_STOP);
		}

		@Override
		public void resumeDownload()
		{
			if(!mApproveDownload)
			{
				mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
				mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
			}
		}

		@Override
		public boolean cancelAllDownload() throws RemoteException
		{
			// Returns true without touching the current download.
			return true;
		}
		
		@Override
		@Deprecated
		public int getDownloadCount() throws RemoteException
		{
			return -1;
		}
		
		@Override
		@Deprecated
		public long getDownloadTotalSize() throws RemoteException
		{
			return -1;
		}

		@Override
		@Deprecated
		public boolean cancelDownload(int downloadID) throws RemoteException
		{
			return false;
		}
	};

	/**
	 * Runs once per task, from onPostExecute or from onCancelled, on the main thread; AsyncTask
	 * calls only one of the two. It reports the final id and result to every callback. Then it
	 * clears the approval flag and the current request so the next startDownload is accepted. A
	 * callback whose process died throws RemoteException, which is logged and skipped.
	 */
	private synchronized void castTaskComplete()
	{
		int n = mCallbacks.beginBroadcast();
		for ( int i = 0; i < n; i++ )
		{
			try
			{
				// Null when no request was set. Every callback is then skipped, but the state
				// below is still reset.
				if(mActiveDownload != null)
					mCallbacks.getBroadcastItem( i ).valueChanged(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult);
			}
			catch ( RemoteException ex )
			{
				ex.printStackTrace();
			}
		}
		mApproveDownload = false;
		mActiveDownload = null;
		mCallbacks.finishBroadcast();
	}


	private synchronized void startDownloadTask()
	{
		// Uses THREAD_POOL_EXECUTOR rather than the default serial executor, so this task is not
		// queued behind other AsyncTasks in the process.
		mDownloadTask = new DownloadAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
	}
	
	private void stopDownloadTask()
	{
		// Cleared before cancel so the read loops stop at their next chunk and the tasks skip
		// their error notice. cancel(true) also interrupts the worker, which ends any Thread.sleep
		// early with a logged InterruptedException.
		mApproveDownload = false;
		if(mDownloadTask != null)
		{
			mDownloadTask.cancel(true);
		}

		// Leaves the foreground and removes the notification. The service itself keeps running and
		// stays bound.
		stopForeground(true);
	}
	
	private void resumeDownloadTask()
	{
		mDownloadTask = new ResumeAsyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
	}
	
	/**
	 * Task for a fresh download, and isCert picks the path. A value of 1 fetches a certificate and
	 * then downloads the whole file from the fixed certificate URL. A value of 2 makes a local
	 * certificate and encodes a temporary file into .mp4. Any other value downloads the file as it
	 * is, resuming with Range.
	 */
	private class DownloadAsyncTask extends AsyncTask<ActiveDownload, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the main thread before doInBackground. Every step of the work returns early
			// while this is false, so it must be set here first.
			mApproveDownload = true;
		}

		@Override
		protected Void doInBackground(ActiveDownload... activeDownloads)
		{
			ActiveDownload activeDownload = activeDownloads[0];
			// A null request (setActiveDownload never called) ends the task at once. onPostExecute
			// still runs castTaskComplete.
			if(activeDownload == null)
				return null;
			int result = -1;
			if(activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1)
			{
				//인증 다운로드
				try
				{
					activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
					activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, 1, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, -1, null);
				}
				catch ( RemoteException ex )
				{
					ex.printStackTrace();
				}
				// A result of 0 means success, and 2007 means sendCertInfo(false) has already run.
				// Any other value is a failure that ends the task below, with the fields
				// downloadCertificate filled in.
				int code = downloadCertificate(activeDownloads[0]);
				if(code == 0)
				{ 
					//인증패스
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, null);
					}
					catch ( RemoteException ex )
					{
						ex.printStackTrace();
					}
				}
				else
				{
					// 2007 is not treated as a failure. The listener gets certificateMsg and the
					// download continues below.
					if(code == 2007)
					{
						try
						{
							activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, activeDownloads[0].DOWNLOAD_REQ_DATA.certificateMsg);
						}
						catch ( RemoteException ex )
						{
							ex.printStackTrace();
						}
					}
					else
					{
						try
						{
							activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, activeDownloads[0].DOWNLOAD_REQ_DATA.certificateMsg);
						}
						catch ( RemoteException ex )
						{
							ex.printStackTrace();
						}
					
						return null;
					}
				
				}
				// This download is not resumable. getRedirectContentData rewrites the whole file
				// each time.
				result = getRedirectContentData("http://api.drm-server.example/service/certificate_dn/", activeDownloads[0]);
			}
			else if(activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 2)
			{
				try
				{
					Thread.sleep(300);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				}
				// 인증서로 mp4 만들기
				String dir = ContentFileManager.getInstance(getApplicationContext()).getFullDirString(activeDownloads[0].DOWNLOAD_REQ_DATA.siteID,
						activeDownloads[0].DOWNLOAD_REQ_DATA.userID,
						activeDownloads[0].DOWNLOAD_REQ_DATA.courseID);
				String fileNameTemp = ContentFileManager.getInstance(getApplicationContext())
						.getFileNameString(activeDownloads[0].DOWNLOAD_REQ_DATA.lectureID, activeDownloads[0].DOWNLOAD_REQ_DATA.fileName, activeDownloads[0].DOWNLOAD_REQ_DATA.videoQuality, false);
				// The temporary and final files share one base name and differ only in extension,
				// ".tmp" and ".mp4".
				String chilePath = fileNameTemp + ".tmp";
				String mp4Path = fileNameTemp + ".mp4";

				// makeCertificate saves under SAVE_CERT_FOLDER + "/zcertificate" + dir + "/" +
				// mp4Path. localCertPath below must rebuild exactly that path for encorderToFile
				// to find it.
				int certCode = makeCertificate(activeDownloads[0], dir, mp4Path);
				if(certCode != 0)
				{
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, certCode, activeDownloads[0].DOWNLOAD_REQ_DATA.certificateMsg);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
					return null;
				}
				try
				{
					activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, certCode, null);
				}
				catch ( RemoteException e ) {
					e.printStackTrace();
				}

				activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
				// Seconds since the epoch, not milliseconds.
				activeDownloads[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
				if(activeDownloads[0].DOWNLOAD_LISTENER != null)
				{
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onGetFileInformation(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult,
								-1, activeDownloads[0].DOWNLOAD_REQ_DATA.createTime,
								-1, -1);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}

				File tmpFile = ContentFileManager.getInstance(DownloadService4.this).makeFile(ContentFileManager.getInstance(DownloadService4.this).makeDirs(dir), chilePath, true);

				// Item number -1 marks a single file, so progress is reported as 1 of 1.
				result = getContentDataRandomAccessTempFile(activeDownloads[0], -1, null, tmpFile);
				if(result == 0)
				{
					String localCertPath = LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate"+ dir + "/" + mp4Path;
					String inFile = dir +"/"+chilePath;
					String outFile = dir +"/"+mp4Path;

					// result becomes the encoder's return value, so a non-zero code skips the
					// database and callback steps below. The temporary file is deleted after the
					// encoder runs, whatever it returns.
					result = mDRM.encorderToFile(localCertPath, inFile, outFile);

					activeDownloads[0].DOWNLOAD_REQ_DATA.filePath = dir +"/"+mp4Path;
					ContentFileManager.getInstance(DownloadService4.this).deleteFile(tmpFile.getPath());
				}
			}
			else
			{
				// 인증서없이 다운로드
				try
				{
					Thread.sleep(300);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				}
				activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
				activeDownloads[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
				if(activeDownloads[0].DOWNLOAD_LISTENER != null)
				{
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onGetFileInformation(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult,
								-1, activeDownloads[0].DOWNLOAD_REQ_DATA.createTime,
								-1, -1);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}
				result = getContentDataRandomAccessFile(activeDownloads[0]);
			}
			// Subtitles and the course image are best effort. Their failures do not change result.
			if(result == 0) {
				getSubtitlesData(activeDownloads[0]);
				getCourseImageFile(activeDownloads[0]);

				//DB저장
				ContentsDatabase2 instance = ContentsDatabase2.getInstance(getApplicationContext());
				// Looked up by the final filePath. An existing row is updated in place and keeps
				// its index as fileID; otherwise a new row is added.
				int index = instance.getFileIndexByFilePath(activeDownloads[0].DOWNLOAD_REQ_DATA.filePath);
				int dbResult;
				if(index < 0) {
					dbResult = instance.addFileInfo(activeDownloads[0].DOWNLOAD_REQ_DATA);
					activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = dbResult;
					activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
				}
				else {
					dbResult = instance.updateFileInfo(index, activeDownloads[0].DOWNLOAD_REQ_DATA);
					activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = index;
					activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
				}

				if(dbResult < 0) {
					// On a failed save, the status fields keep the values from the download step.
					Lib.toaster(getApplicationContext(), result + " :데이터베이스 저장에 실패하였습니다. 고객센터에 문의바랍니다.");
				}
				else {
					//콘텐츠 데이터 수집 완료
					activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
				}
				try
				{
					activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, result, null);
				} catch ( RemoteException e ) {
					e.printStackTrace();
				}

				// The completion callback is posted to mHandler, which starts its own thread for
				// the request, so the worker does not wait on it.
				if(StringUtil.isNotBlank(activeDownloads[0].DOWNLOAD_REQ_DATA.downURL)) {
					Message msg = mHandler.obtainMessage( MSG_DOWNLOAD_CALLBACK_SEND );
					Bundle bundle = new Bundle();
					bundle.putString(KEY_CALLBACK_URL, activeDownloads[0].DOWNLOAD_REQ_DATA.downURL);
					bundle.putString(KEY_CALLBACK_SITE_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.siteID);
					bundle.putString(KEY_CALLBACK_USER_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.userID);
					bundle.putString(KEY_CALLBACK_EXT_INFO, activeDownloads[0].DOWNLOAD_REQ_DATA.extInfo);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}
			else
			{
				if(mApproveDownload) //사용자가 정지를 누른 경우 아래를 처리 하지 않는다.
				{
					//다운로드 오류 코드
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, result, null);
					} catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			castTaskComplete();
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// After cancel(true), onCancelled runs instead of onPostExecute, so this is the only
			// completion path for a stopped task. The result is set before the callbacks read it.
			mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			castTaskComplete();
		}
	}

	/**
	 * Fetches and stores the certificate for this request through LibZoneDRM and returns the
	 * library's code. For any code other than 0 and 2007 it fills downloadStatus, downloadResult,
	 * certificateCode and downloadMsg.
	 */
	private int downloadCertificate(ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		// Must be set first. It is the save target passed to saveCertificate below and the path
		// the database lookup uses later.
		activeDownload.DOWNLOAD_REQ_DATA.filePath = ContentFileManager.getInstance(getApplicationContext()).parseCertificateFileName(
				activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID,
				activeDownload.DOWNLOAD_REQ_DATA.lectureID,
				activeDownload.DOWNLOAD_REQ_DATA.fileName,
				activeDownload.DOWNLOAD_REQ_DATA.videoQuality, true);

		// Format is android/{sdk}/{package}/{versionCode}/{model}. It stays null if the package
		// lookup fails, and null is passed on.
		String appInfo = null;
		try
		{
			appInfo = "android/"+ Build.VERSION.SDK_INT+"/"+getPackageName()+"/"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"+ Lib.getModelName();
		} catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}


		int code = mDRM.saveCertificate(activeDownload.DOWNLOAD_REQ_DATA.siteID, activeDownload.DOWNLOAD_REQ_DATA.userID, "", activeDownload.DOWNLOAD_REQ_DATA.userKey, activeDownload.DOWNLOAD_REQ_DATA.etcInfo, Lib.getDeviceUUID(getApplicationContext()), appInfo, activeDownload.DOWNLOAD_REQ_DATA.fileName, activeDownload.DOWNLOAD_REQ_DATA.filePath);

		switch ( code )
		{
		case 0:
			//정상인증
			sendCertInfo(activeDownload, true);
			break;
		case 2007:
			sendCertInfo(activeDownload, false);
			break;
		case 3060:
			//미인증 기기
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.certificateCode = code;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "미인증 기기: ("+code+")";
			break;
		case 3070:
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.certificateCode = code;
			// Only this code copies the library's error text into certificateMsg, which the caller
			// passes to the listener.
			activeDownload.DOWNLOAD_REQ_DATA.certificateMsg = mDRM.lastErrorMessage();
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "센터오류: ("+code+")";
			break;
		default:
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.certificateCode = code;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: ("+code+")";
			break;
		}
		return code;
	}


	/**
	 * Has the DRM library build a certificate for dir + "/" + fileName and writes its text under
	 * SAVE_CERT_FOLDER. Returns 0 on success, or -1 on a blank result, a write failure or a stop.
	 */
	private int makeCertificate(ActiveDownload activeDownload, String dir, String fileName)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		String str = mDRM.makeCertificate(activeDownload.DOWNLOAD_REQ_DATA.siteID, activeDownload.DOWNLOAD_REQ_DATA.userID, dir +"/"+fileName);
		int r = -1;
		// A blank string from the library leaves r at -1 and falls through to the error fields
		// below.
		if(StringUtil.isNotBlank(str)) {
			String folder = LibZoneDRM.SAVE_CERT_FOLDER+"/zcertificate"+ dir;
			File dirFile = ContentFileManager.getInstance(this).makeDirs( folder );

			FileOutputStream fos = null;
			try {
				File file = ContentFileManager.getInstance(this).makeFile(dirFile, fileName, true);
				fos = new FileOutputStream(file, false);
				// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
				fos.write(str.getBytes());
				fos.flush();
				fos.close();
				r = 0;
			} catch (IOException e) {
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			} finally {
				if(fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		// Checked again after writing, so a stop during the write wins over a successful write.
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}


		if(r != 0)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.certificateCode = r;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: ("+r+")";
		}else {
			sendCertInfo(activeDownload, true);
		}
		return r;
	}

	/**
	 * Reports certificate progress to the listener. isDownload true sets status 2 for the path
	 * that goes on to download. false sets status 3 and clears isCert, so a later resume of the
	 * same request takes ResumeAsyncTask's plain branch instead of fetching a certificate again.
	 */
	private void sendCertInfo(ActiveDownload activeDownload, boolean isDownload){
		if(activeDownload != null) {

			if(isDownload){
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

				try
				{
					activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
							-1, -1,
							-1, -1);
				}
				catch ( RemoteException e ) {
					e.printStackTrace();
				}
			}
			else{

				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
				activeDownload.DOWNLOAD_REQ_DATA.isCert = 0;
				activeDownload.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;

				if(activeDownload.DOWNLOAD_LISTENER != null) {
					try
					{
						activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
								-1, activeDownload.DOWNLOAD_REQ_DATA.createTime,
								-1, -1);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}

			}
		}
	}
	
	/**
	 * Whole-file download without resume, because the target is opened with append false. It
	 * succeeds only when the byte count equals Content-Length, so a response without that header
	 * (length -1) always ends in the error branch.
	 */
	private int getDirectContentsData(ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}
		URL url;
		HttpURLConnection connection;
		try
		{
			// fileName must hold a full URL here.
			url = new URL(activeDownload.DOWNLOAD_REQ_DATA.fileName);
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return -1;
		}
		
		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-1 : " + url.toString();
			return -1;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-2 : " + e.getMessage();
			return -1;
		}
		
		long contentsLength = getContentsLength(connection);
		activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength;

		activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
		activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
		try
		{
			activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
				contentsLength, -1,
				-1, -1);
		}
		catch ( RemoteException e ) {
			e.printStackTrace();
		}
		
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] buffer = new byte[SIZE_BUFFER_TEMP];
		long totalSize = 0;
		int readSize = 0;
		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);

		try
		{
			File file = ContentFileManager.getInstance(this).makeFile(dirFile,
					activeDownload.DOWNLOAD_REQ_DATA.lectureID,
					ContentFileManager.getInstance(this).parseFileName(activeDownload.DOWNLOAD_REQ_DATA.fileName, false),
					activeDownload.DOWNLOAD_REQ_DATA.videoQuality, true);
			// Set before any byte is read, so filePath names the file even when the download fails
			// partway.
			activeDownload.DOWNLOAD_REQ_DATA.filePath = file.getPath();
			fileOutputStream = new FileOutputStream(file, false);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, SIZE_BUFFER_TEMP);
			while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
					mApproveDownload)
			{
				if(!mApproveDownload)
				{
					Thread.interrupted();
					break;
				}
				bufferedOutputStream.write(buffer, 0, readSize);
				totalSize += readSize;
				
				try
				{
					activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID, 
							1, 1, contentsLength, totalSize);
				}
				catch ( RemoteException e ) {
					e.printStackTrace();
				}
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
		}
		finally
		{
			if(bufferedOutputStream != null)
			{
				try
				{
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
			}
			if(fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
			}
		}

		if(!mApproveDownload) // 중지인 경우
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		// Stop is checked before the length comparison, so a stopped download reports the stop
		// values and not a network error.
		if(contentsLength != totalSize) //다운로드 시에러
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-3 : " + url.toString();
			return -1;
		}

		return 0;
	}
	
	
	/**
	 * Sends the certificate headers and returns the URL the connection ends at after following
	 * redirects. Returns null on a stop, a bad URL or a status of 400 or more.
	 */
	private String getRealContentsURL(String baseURL, ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return null;
		}
		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(baseURL+activeDownload.DOWNLOAD_REQ_DATA.fileName);
			connection = (HttpURLConnection) url.openConnection();
			
		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return null;
		}
		
		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-4 : " + url.toString();
			return null;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty(HEADER_CLIENT_ID, activeDownload.DOWNLOAD_REQ_DATA.siteID);
			connection.setRequestProperty(HEADER_USER_ID, activeDownload.DOWNLOAD_REQ_DATA.userID);
			String pw = "";
			connection.setRequestProperty(HEADER_USER_PW, pw);
			connection.setRequestProperty(HEADER_FILE_NAME, activeDownload.DOWNLOAD_REQ_DATA.fileName);

			connection.setRequestProperty(HEADER_USER_KEY, activeDownload.DOWNLOAD_REQ_DATA.userKey);
			connection.setRequestProperty(HEADER_ETC_INFO, activeDownload.DOWNLOAD_REQ_DATA.etcInfo);

			connection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
			try
			{
				connection.setRequestProperty(HEADER_APPLICATION, "android/"+Build.VERSION.SDK_INT+"/"+getPackageName()+"/"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"+Lib.getModelName());
			} catch ( Resources.NotFoundException | PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}

			connection.setRequestProperty(HEADER_AUTH_VERSION, "1");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-5 : " + url.toString();
			return null;
		}
		int responseCode = 0;
		try
		{
			// This call sends the request. getURL after it reflects any redirect that was
			// followed.
			responseCode = connection.getResponseCode();
		} catch ( IOException e )
		{
			e.printStackTrace();
		}
		if(responseCode < 400)
			return connection.getURL().toString();
		return null;
	}
	
	/**
	 * Returns Content-Length as a long. It is -1 when the connection is null or the header is
	 * missing, blank or not a number.
	 */
	private long getContentsLength(HttpURLConnection connection)
	{
		long contentsLength = -1;
		if(connection != null)
		{
			String lengthStr = connection.getHeaderField("Content-Length");
			if(StringUtil.isNotBlank(lengthStr))
			{
				try
				{
					contentsLength = Long.parseLong(lengthStr);
				}
				catch ( NumberFormatException e )
				{
					contentsLength = -1;
				}
			}
		}
		return contentsLength;
	}

	private long getContentsLength2(HttpsURLConnection connection)
	{
		long contentsLength = -1;
		if(connection != null)
		{
			String lengthStr = connection.getHeaderField("content-length");
			if(StringUtil.isNotBlank(lengthStr))
			{
				try
				{
					contentsLength = Long.parseLong(lengthStr);
				}
				catch ( NumberFormatException e )
				{
					contentsLength = -1;
				}
			}
		}
		return contentsLength;
	}

	/**
	 * Resumable certificate-server download, used by ResumeAsyncTask. It appends to the file
	 * already on disk and asks the server only for the bytes after it.
	 */
	private int getDRMContentDataRandomAccessFile(String baseURL, ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);
		File file = ContentFileManager.getInstance(this).makeFile(dirFile,
				activeDownload.DOWNLOAD_REQ_DATA.lectureID,
				ContentFileManager.getInstance(this).parseFileName(activeDownload.DOWNLOAD_REQ_DATA.fileName, true),
				activeDownload.DOWNLOAD_REQ_DATA.videoQuality, false);
		if(file == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}
		RandomAccessFile raf = null;
		long totalSize = 0; //현재 파일의 크기
		try
		{
			raf = new RandomAccessFile(file, "rw");
			// Bytes already on disk. RandomAccessFile "rw" creates the file when it is missing, so
			// a first run starts at 0.
			totalSize = raf.length();
			raf.seek(totalSize);
		} catch ( IOException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}

		if(!mApproveDownload) // 중지인 경우
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		String strURL = baseURL+activeDownload.DOWNLOAD_REQ_DATA.fileName;
		// fileName is appended to the base URL unencoded, so spaces are escaped before the URL is
		// built.
		strURL = strURL.replaceAll(" ", "%20");
		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(strURL);
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return -1;
		}

		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-6 : " + url.toString();
			return -1;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty(HEADER_CLIENT_ID, activeDownload.DOWNLOAD_REQ_DATA.siteID);
			connection.setRequestProperty(HEADER_USER_ID, activeDownload.DOWNLOAD_REQ_DATA.userID);
			String pw = "";
			connection.setRequestProperty(HEADER_USER_PW, pw);
			connection.setRequestProperty(HEADER_FILE_NAME, activeDownload.DOWNLOAD_REQ_DATA.fileName);

			connection.setRequestProperty(HEADER_USER_KEY, activeDownload.DOWNLOAD_REQ_DATA.userKey);
			connection.setRequestProperty(HEADER_ETC_INFO, activeDownload.DOWNLOAD_REQ_DATA.etcInfo);

			connection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));

			//"appInfo": "{os-name}/{os-version}/{app-name}/{app-version}/{device-model-name}"
			try
			{
				connection.setRequestProperty(HEADER_APPLICATION, "android/"+Build.VERSION.SDK_INT+"/"+getPackageName()+"/"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"+Lib.getModelName());
			} catch ( Resources.NotFoundException | PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}

			connection.setRequestProperty(HEADER_AUTH_VERSION, "1");
			// Open-ended range from the current length. For example, 1,048,576 bytes on disk sends
			// "bytes=1048576-".
			connection.setRequestProperty("Range", "bytes="+String.valueOf(totalSize)+"-");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-7 : " + e.getMessage();
			return -1;
		}

		long contentsLength = getContentsLength(connection);

		// The response length covers only the remaining bytes, so the full size is that length
		// plus what is on disk. For example, 1,048,576 bytes on disk plus Content-Length 524,288
		// gives fileSize 1,572,864. The listener still receives only the remaining length.
		activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength + totalSize;
		activeDownload.DOWNLOAD_REQ_DATA.totalSize = contentsLength + totalSize;
		activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
		activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

		try
		{
			activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
					contentsLength, -1,
					-1, -1);
		}
		catch ( RemoteException e ) {
			e.printStackTrace();
		}

		// With no positive length nothing is read, and only the file on disk is checked below.
		if(contentsLength>0){
			BufferedInputStream bufferedInputStream = null;
			byte[] buffer = new byte[SIZE_BUFFER_TEMP];
			int readSize = 0;

			try
			{
				bufferedInputStream = new BufferedInputStream(connection.getInputStream());

				while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
						mApproveDownload)
				{
					raf.write(buffer, 0, readSize);
					totalSize += readSize;

					try
					{
						activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
								1, 1, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}
			} catch ( IOException e )
			{
				try
				{
					raf.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-8 : " + url.toString();
				return -1;
			}

			try
			{
				raf.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}

			// A stop mid-read also ends here with the error values. The tasks skip their error
			// notice while the approval flag is clear.
			if(totalSize != activeDownload.DOWNLOAD_REQ_DATA.fileSize) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
				return -1;
			}
		}
		else{
			try
			{
				raf.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}

			if((activeDownload.DOWNLOAD_REQ_DATA.fileSize+1) != totalSize) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-9 : " + url.toString();
				return -1;
			}
			else{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";

			}
		}
		return 0;
	}

	/**
	 * Resumable HTTPS download into the given file. A non-blank path overrides fileName as the
	 * URL. currentItem is the 1-based item number for progress, or -1 for a single file.
	 */
	private int getContentDataRandomAccessTempFile(ActiveDownload activeDownload, int currentItem, String path, File tmpFile)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		if(tmpFile == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}
		RandomAccessFile raf = null;
		long totalSize = 0; //현재 파일의 크기
		try
		{
			raf = new RandomAccessFile(tmpFile, "rw");
			totalSize = raf.length();
			raf.seek(totalSize);
		} catch ( IOException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}

		if(!mApproveDownload) // 중지인 경우
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		// Delegates every check to the platform's default verifier.
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(final String hostname, final SSLSession session) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		};

		URL url;
		HttpsURLConnection connection;
		try
		{
			if(StringUtil.isNotBlank(path))
				url = new URL(path);
			else
				url = new URL(activeDownload.DOWNLOAD_REQ_DATA.fileName);
			// The cast fails for a non-HTTPS URL. The ClassCastException is caught below and
			// reported as a bad address.
			connection = (HttpsURLConnection) url.openConnection();
			connection.setHostnameVerifier(hostnameVerifier);
		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return -1;
		}

		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-10 : " + url.toString();
			return -1;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Range", "bytes="+String.valueOf(totalSize)+"-");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-11 : " + url.toString();
			return -1;
		}
		int responseCode = 0;
		try {
			// This call sends the request. An IOException leaves responseCode at 0, which only
			// shows up in the message below.
			responseCode = connection.getResponseCode();
			Lib.log("code:"+responseCode);
		} catch (IOException e) {
			e.printStackTrace();
		}


		// The int length is widened to long. It is -1 when the server sends none or the value does
		// not fit in an int.
		long contentsLength = connection.getContentLength(); // 현재 가져와야할 컨텐츠의 길이, 이미 다운로드 된 부분의 길이는 상관 없음.

		activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength + totalSize;
		activeDownload.DOWNLOAD_REQ_DATA.totalSize = contentsLength + totalSize;
		activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
		activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

		try
		{
			activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
					activeDownload.DOWNLOAD_REQ_DATA.fileSize, -1,
					-1, -1);
		}
		catch ( RemoteException e ) {
			e.printStackTrace();
		}

		if(contentsLength>0){
			BufferedInputStream bufferedInputStream = null;
			byte[] buffer = new byte[SIZE_BUFFER_TEMP];
			int readSize = 0;

			try
			{
				bufferedInputStream = new BufferedInputStream(connection.getInputStream());

				while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
						mApproveDownload)
				{


					raf.write(buffer, 0, readSize);
					totalSize += readSize;

					try
					{
						// With an item list, the listener gets the item count and this item's
						// number, for example item 2 of 3.
						if(activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList != null && activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size() >0) {
							activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
									activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size(), currentItem, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
						}
						else {
							activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
									1, 1, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
						}
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}
			} catch ( IOException e )
			{
				try
				{
					raf.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-12 : " + url.toString();
				return -1;
			}

			try
			{
				raf.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}

			if(totalSize != activeDownload.DOWNLOAD_REQ_DATA.fileSize) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
				return -1;
			}
		}
		else{
			try
			{
				raf.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}

			// With no body read, success needs totalSize == fileSize, which holds only when
			// Content-Length was 0. A length of -1 makes fileSize one less than totalSize, so the
			// check fails.
			if(totalSize != (activeDownload.DOWNLOAD_REQ_DATA.fileSize)) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-13 : Resp Code : "+responseCode+" Content Length :"+contentsLength+" File Size : " +totalSize + " "+url.toString();

				return -1;
			}
			else{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
				// On success the response details are stored in downloadMsg rather than cleared.
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "Resp Code : "+responseCode+" Content Length :"+contentsLength+" File Size : " +totalSize;

			}
		}
		return 0;
	}



	/**
	 * Resumable plain download to the path from makeFile, used by DownloadAsyncTask for requests
	 * without a certificate. filePath is set before the network step.
	 */
	private int getContentDataRandomAccessFile(ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);
		File file = ContentFileManager.getInstance(this).makeFile(dirFile,
				activeDownload.DOWNLOAD_REQ_DATA.lectureID,
				ContentFileManager.getInstance(this).parseFileName(activeDownload.DOWNLOAD_REQ_DATA.fileName, false),
				activeDownload.DOWNLOAD_REQ_DATA.videoQuality, false);

		if(file == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}
		activeDownload.DOWNLOAD_REQ_DATA.filePath = file.getPath();
		RandomAccessFile raf = null;
		long totalSize = 0; //현재 파일의 크기
		try
		{
			raf = new RandomAccessFile(file, "rw");
			totalSize = raf.length();
			raf.seek(totalSize);
		} catch ( IOException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
			return -1;
		}

		if(!mApproveDownload) // 중지인 경우
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(activeDownload.DOWNLOAD_REQ_DATA.fileName);
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return -1;
		}

		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-14 : " + url.toString();
			return -1;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Range", "bytes="+String.valueOf(totalSize)+"-");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-15 : " + e.getMessage();
			return -1;
		}

		long contentsLength = getContentsLength(connection);

		activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength + totalSize;
		activeDownload.DOWNLOAD_REQ_DATA.totalSize = activeDownload.DOWNLOAD_REQ_DATA.fileSize;
		activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
		activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

		try
		{
			activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
					contentsLength, -1,
					-1, -1);
		}
		catch ( RemoteException e ) {
			e.printStackTrace();
		}

		if(contentsLength > 0) {
			BufferedInputStream bufferedInputStream = null;
			byte[] buffer = new byte[SIZE_BUFFER_TEMP];
			int readSize = 0;

			try {
				bufferedInputStream = new BufferedInputStream(connection.getInputStream());

				while ((readSize = bufferedInputStream.read(buffer, 0, SIZE_BUFFER_TEMP)) != -1 &&
						mApproveDownload) {
					raf.write(buffer, 0, readSize);
					totalSize += readSize;

					try {
						activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
								1, 1, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			catch (IOException e) {
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-16 : " + url.toString();
				return -1;
			}

			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (totalSize != activeDownload.DOWNLOAD_REQ_DATA.fileSize) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
				return -1;
			}
		}
		else{
			try
			{
				raf.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}

			if(totalSize != (activeDownload.DOWNLOAD_REQ_DATA.fileSize)) //다운로드 시에러
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-17 : " + url.toString();
				return -1;
			}
			else{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";
			}
		}
		return 0;
	}

	/**
	 * Resumable download of each wbi item into its own file, or of the single fileName when the
	 * list is empty. Returns 0 when every item completes, or -1 on the first failure or a stop.
	 * Items already finished keep their files and paths.
	 */
	private int getContentDataRandomAccessFile2(ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);

		if(activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList != null && activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size() >0){

			for(int i = activeDownload.DOWNLOAD_REQ_DATA.wbiCurrentItem; i<activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
				Wbi wbi = activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);

				try
				{
					// Pauses 600 ms before each item. An interrupt from cancel(true) only ends the
					// pause early.
					Thread.sleep(600);
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}

				File file = null;
				try {
					file = ContentFileManager.getInstance(this).makeFileFullPath(dirFile, activeDownload.DOWNLOAD_REQ_DATA.lectureID, wbi.id, (activeDownload.DOWNLOAD_REQ_DATA.isCert==1), false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(file == null)
				{
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
					return -1;
				}
				wbi.path = file.getPath();
				RandomAccessFile raf = null;
				long totalSize = 0; //현재 파일의 크기
				try
				{
					raf = new RandomAccessFile(file, "rw");
					totalSize = raf.length();
					raf.seek(totalSize);
				} catch ( IOException e )
				{
					e.printStackTrace();
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
					return -1;
				}

				if(!mApproveDownload) // 중지인 경우
				{
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;

					return -1;
				}

				URL url;
				HttpURLConnection connection;
				try {
					url = new URL(wbi.url);
					connection = (HttpURLConnection) url.openConnection();
				}
				catch (Exception e) {
					e.printStackTrace();
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
					return -1;
				}

				if(connection == null)
				{
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-18 : " + url.toString();
					return -1;
				}
				try
				{
					connection.setConnectTimeout(TIME_OUT_CONNECTION);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Range", "bytes="+totalSize+"-");
				} catch ( ProtocolException e )
				{
					e.printStackTrace();
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-19 : " + url.toString();
					return -1;
				}

				long contentsLength = getContentsLength(connection);

				activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength + totalSize;
				activeDownload.DOWNLOAD_REQ_DATA.totalSize = activeDownload.DOWNLOAD_REQ_DATA.fileSize;
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

				try
				{
					activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
							contentsLength, -1,
							-1, -1);
				}
				catch ( RemoteException e ) {
					e.printStackTrace();
				}

				if(contentsLength > 0) {
					BufferedInputStream bufferedInputStream = null;
					byte[] buffer = new byte[SIZE_BUFFER_TEMP];
					int readSize = 0;

					try {
						bufferedInputStream = new BufferedInputStream(connection.getInputStream());

						while ((readSize = bufferedInputStream.read(buffer, 0, SIZE_BUFFER_TEMP)) != -1 &&
								mApproveDownload) {
							raf.write(buffer, 0, readSize);
							totalSize += readSize;

							try {
								activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
										activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size(), i, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					catch (IOException e) {
						try {
							raf.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						e.printStackTrace();
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-20 : " + url.toString();
						return -1;
					}

					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (totalSize != activeDownload.DOWNLOAD_REQ_DATA.fileSize) //다운로드 시에러
					{
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
						return -1;
					}
				}
				else{
					try
					{
						raf.close();
					} catch ( IOException e )
					{
						e.printStackTrace();
					}

					if(totalSize != (activeDownload.DOWNLOAD_REQ_DATA.fileSize)) //다운로드 시에러
					{
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-21 : " + url.toString();
						return -1;
					}
					else{
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";
					}
				}

			}
			return 0;
		}
		else {

			File file = ContentFileManager.getInstance(this).makeFile(dirFile,
					activeDownload.DOWNLOAD_REQ_DATA.lectureID,
					ContentFileManager.getInstance(this).parseFileName(activeDownload.DOWNLOAD_REQ_DATA.fileName, false),
					activeDownload.DOWNLOAD_REQ_DATA.videoQuality, false);

			if (file == null) {
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
				return -1;
			}
			activeDownload.DOWNLOAD_REQ_DATA.filePath = file.getPath();
			RandomAccessFile raf = null;
			long totalSize = 0; //현재 파일의 크기
			try {
				raf = new RandomAccessFile(file, "rw");
				totalSize = raf.length();
				raf.seek(totalSize);
			} catch (IOException e) {
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
				activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
				return -1;
			}

			if (!mApproveDownload) // 중지인 경우
			{
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				// A stop here sets the stop values and falls through to the final -1.
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			} else {


				URL url;
				HttpURLConnection connection;
				try {
					url = new URL(activeDownload.DOWNLOAD_REQ_DATA.fileName);
					connection = (HttpURLConnection) url.openConnection();
				} catch (Exception e) {
					e.printStackTrace();
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
					return -1;
				}

				if (connection == null) {
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-22 : " + url.toString();
					return -1;
				}
				try {
					connection.setConnectTimeout(TIME_OUT_CONNECTION);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Range", "bytes=" + String.valueOf(totalSize) + "-");
				} catch (ProtocolException e) {
					e.printStackTrace();
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
					activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-23 : " + e.getMessage();
					return -1;
				}

				long contentsLength = getContentsLength(connection);

				activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength + totalSize;
				activeDownload.DOWNLOAD_REQ_DATA.totalSize = activeDownload.DOWNLOAD_REQ_DATA.fileSize;
				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

				try {
					activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
							contentsLength, -1,
							-1, -1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (contentsLength > 0) {
					BufferedInputStream bufferedInputStream = null;
					byte[] buffer = new byte[SIZE_BUFFER_TEMP];
					int readSize = 0;

					try {
						bufferedInputStream = new BufferedInputStream(connection.getInputStream());

						while ((readSize = bufferedInputStream.read(buffer, 0, SIZE_BUFFER_TEMP)) != -1 &&
								mApproveDownload) {
							raf.write(buffer, 0, readSize);
							totalSize += readSize;

							try {
								activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID,
										1, 1, activeDownload.DOWNLOAD_REQ_DATA.fileSize, totalSize);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						try {
							raf.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						e.printStackTrace();
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-24 : " + url.toString();
						return -1;
					}

					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}



					if (totalSize != activeDownload.DOWNLOAD_REQ_DATA.fileSize) //다운로드 시에러
					{
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
						return -1;
					}
				}
				else {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (totalSize != (activeDownload.DOWNLOAD_REQ_DATA.fileSize)) //다운로드 시에러
					{
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-25 : " + url.toString();
						return -1;
					} else {
						activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
						activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
						activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";
					}
				}
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Used by ResumeAsyncTask for isCert 2 and for plain requests, and every item becomes its own
	 * .mp4 under dir. With isCert 2, each item is first saved as .tmp and then encoded with a
	 * certificate made for that item. Returns 0 when all items finish, or -1 on the first failure.
	 */
	private int getContentDataRandomAccessFile3(ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		String dir = ContentFileManager.getInstance(getApplicationContext()).getFullDirString(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);
		if(activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList != null && activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size() >0){

			// wbiCurrentItem은 리스너가 받은 1부터의 항목 번호(i + 1): 받다 멈춘 항목부터 이어받는다
			for(int i = Math.max(0, activeDownload.DOWNLOAD_REQ_DATA.wbiCurrentItem - 1); i<activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
				Wbi wbi = activeDownload.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);

				try
				{
					Thread.sleep(600);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				}

				String fileNameTemp = ContentFileManager.getInstance(getApplicationContext())
									.getFileNameString(activeDownload.DOWNLOAD_REQ_DATA.lectureID, wbi.id, null, true);

				String chilePath = fileNameTemp + ".tmp";
				String mp4Path = fileNameTemp + ".mp4";

				File dirFile = ContentFileManager.getInstance(this).makeDirs(dir);
				if(activeDownload.DOWNLOAD_REQ_DATA.isCert == 2) {
					// 인증서로 mp4 만들기
					int certCode = makeCertificate(activeDownload, dir, mp4Path);
					if (certCode != 0) {
						try {
							activeDownload.DOWNLOAD_LISTENER.onNotifyStatus(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult, activeDownload.DOWNLOAD_REQ_DATA.downloadMsg, certCode, activeDownload.DOWNLOAD_REQ_DATA.certificateMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return -1;
					}
					try {
						activeDownload.DOWNLOAD_LISTENER.onNotifyStatus(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownload.DOWNLOAD_REQ_DATA.downloadMsg, certCode, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
					activeDownload.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
					if (activeDownload.DOWNLOAD_LISTENER != null) {
						try {
							activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
									-1, activeDownload.DOWNLOAD_REQ_DATA.createTime,
									-1, -1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					File tmpFile = ContentFileManager.getInstance(this).makeFile(dirFile, chilePath, true);

					// i + 1 is the 1-based item number the listener sees in progress.
					int retCode = getContentDataRandomAccessTempFile(activeDownload, i + 1, wbi.url, tmpFile);
					if (retCode != 0)
						return -1;


					String localCertPath = LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + dir + "/" + mp4Path;
					String inFile = dir + "/" + chilePath;
					String outFile = dir + "/" + mp4Path;

					// A non-zero encoder code returns before the delete below, so the .tmp file
					// stays on disk.
					int code = mDRM.encorderToFile(localCertPath, inFile, outFile);
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (code != 0)
						return -1;

					activeDownload.DOWNLOAD_REQ_DATA.filePath = dir + "/" + mp4Path;
					// After the loop, filePath names the last item's file. Each item's own path is
					// kept in wbi.path.
					wbi.path = activeDownload.DOWNLOAD_REQ_DATA.filePath;
					ContentFileManager.getInstance(this).deleteFile(tmpFile.getPath());
				}
				else{
					activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
					activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
					activeDownload.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
					if (activeDownload.DOWNLOAD_LISTENER != null) {
						try {
							activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
									-1, activeDownload.DOWNLOAD_REQ_DATA.createTime,
									-1, -1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// Without a certificate the body is written straight to the .mp4 name, so a
					// stopped item resumes from the partial .mp4.
					File tmpFile = ContentFileManager.getInstance(this).makeFile(dirFile, mp4Path, true);
					int retCode = getContentDataRandomAccessTempFile(activeDownload, i + 1, wbi.url, tmpFile);
					if (retCode != 0)
						return -1;

					activeDownload.DOWNLOAD_REQ_DATA.filePath = dir + "/" + mp4Path;
					wbi.path = activeDownload.DOWNLOAD_REQ_DATA.filePath;
				}

			}
		}
		else {
			if(activeDownload.DOWNLOAD_REQ_DATA.isCert == 2){

				String fileTemp = ContentFileManager.getInstance(getApplicationContext())
						.getFileNameString(activeDownload.DOWNLOAD_REQ_DATA.lectureID, activeDownload.DOWNLOAD_REQ_DATA.fileName, activeDownload.DOWNLOAD_REQ_DATA.videoQuality, false);
				String chilePath = fileTemp + ".tmp";
				String mp4Path = fileTemp + ".mp4";

				int certCode = makeCertificate(activeDownload, dir, mp4Path);
				if(certCode !=0){
					try {
						activeDownload.DOWNLOAD_LISTENER.onNotifyStatus(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult, activeDownload.DOWNLOAD_REQ_DATA.downloadMsg, certCode, activeDownload.DOWNLOAD_REQ_DATA.certificateMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return -1;
				}
				try {
					activeDownload.DOWNLOAD_LISTENER.onNotifyStatus(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownload.DOWNLOAD_REQ_DATA.downloadMsg, certCode, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
				activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
				activeDownload.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
				if(activeDownload.DOWNLOAD_LISTENER != null)
				{
					try
					{
						activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
								-1, activeDownload.DOWNLOAD_REQ_DATA.createTime,
								-1, -1);
					}
					catch ( RemoteException e ) {
						e.printStackTrace();
					}
				}

				File folder = ContentFileManager.getInstance(this).makeDirs(dir);
				File tmpFile = ContentFileManager.getInstance(this).makeFile(folder, chilePath, true);

				int retCode = getContentDataRandomAccessTempFile(activeDownload, - 1,null, tmpFile);
				if(retCode != 0) {
					return -1;
				}

				String localCertPath = LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate"+ dir + "/" + mp4Path;
				String inFile = dir +"/"+chilePath;
				String outFile = dir +"/"+mp4Path;

				int code = mDRM.encorderToFile(localCertPath, inFile, outFile);

				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(code != 0)
					return -1;


				activeDownload.DOWNLOAD_REQ_DATA.filePath = dir +"/"+mp4Path;
				ContentFileManager.getInstance(this).deleteFile(tmpFile.getPath());
			}
			else{
				String fileName = ContentFileManager.getInstance(getApplicationContext())
						.getFileNameString(activeDownload.DOWNLOAD_REQ_DATA.lectureID, activeDownload.DOWNLOAD_REQ_DATA.fileName, activeDownload.DOWNLOAD_REQ_DATA.videoQuality, false);
				fileName += ".mp4";
				File folder = ContentFileManager.getInstance(this).makeDirs(dir);
				File tmpFile = ContentFileManager.getInstance(this).makeFile(folder, fileName, true);
				// 받는 중에 목록에서 지우면(DownloadManager6) 이 경로의 파일을 지운다
				activeDownload.DOWNLOAD_REQ_DATA.filePath = dir + "/" + fileName;
				int retCode = getContentDataRandomAccessTempFile(activeDownload, - 1,null, tmpFile);
				if(retCode != 0) {
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Whole-file certificate-server download, not resumable: the file is rewritten from byte 0
	 * each time. filePath is not changed here and keeps the value downloadCertificate set. Success
	 * needs the byte count to equal Content-Length.
	 */
	private int getRedirectContentData(String baseURL, ActiveDownload activeDownload)
	{
		if(!mApproveDownload)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}
		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(baseURL+activeDownload.DOWNLOAD_REQ_DATA.fileName);
			connection = (HttpURLConnection) url.openConnection();

		} catch (Exception e) {
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
			return -1;
		}


		if(connection == null)
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-26 : " + url.toString();
			return -1;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty(HEADER_CLIENT_ID, activeDownload.DOWNLOAD_REQ_DATA.siteID);
			connection.setRequestProperty(HEADER_USER_ID, activeDownload.DOWNLOAD_REQ_DATA.userID);
			String pw = "";
			connection.setRequestProperty(HEADER_USER_PW, pw);
			connection.setRequestProperty(HEADER_FILE_NAME, activeDownload.DOWNLOAD_REQ_DATA.fileName);

			connection.setRequestProperty(HEADER_USER_KEY, activeDownload.DOWNLOAD_REQ_DATA.userKey);
			connection.setRequestProperty(HEADER_ETC_INFO, activeDownload.DOWNLOAD_REQ_DATA.etcInfo);

			connection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
			try
			{
				connection.setRequestProperty(HEADER_APPLICATION, "android/"+Build.VERSION.SDK_INT+"/"+getPackageName()+"/"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"+Lib.getModelName());
			} catch ( Resources.NotFoundException| PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}

			connection.setRequestProperty(HEADER_AUTH_VERSION, "1");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-27 : " + e.getMessage();
			return -1;
		}

		long contentsLength = getContentsLength(connection);
		activeDownload.DOWNLOAD_REQ_DATA.fileSize = contentsLength;

		activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
		activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;

		try
		{
			activeDownload.DOWNLOAD_LISTENER.onGetFileInformation(activeDownload.DOWNLOAD_REQ_DATA.downloadID, activeDownload.DOWNLOAD_REQ_DATA.downloadStatus, activeDownload.DOWNLOAD_REQ_DATA.downloadResult,
					contentsLength, -1,
					-1, -1);
		}
		catch ( RemoteException e ) {
			e.printStackTrace();
		}

		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] buffer = new byte[SIZE_BUFFER_TEMP];
		long totalSize = 0;
		int readSize = 0;
		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
				activeDownload.DOWNLOAD_REQ_DATA.userID,
				activeDownload.DOWNLOAD_REQ_DATA.courseID);
		try
		{
			File file = ContentFileManager.getInstance(this).makeFile(dirFile,
					activeDownload.DOWNLOAD_REQ_DATA.lectureID,
					ContentFileManager.getInstance(this).parseFileName(activeDownload.DOWNLOAD_REQ_DATA.fileName, true),
					activeDownload.DOWNLOAD_REQ_DATA.videoQuality, true);
			fileOutputStream = new FileOutputStream(file, false);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, SIZE_BUFFER_TEMP);
			while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
					mApproveDownload)
			{
				bufferedOutputStream.write(buffer, 0, readSize);
				totalSize += readSize;

				try
				{
					activeDownload.DOWNLOAD_LISTENER.onUpdateProgress(activeDownload.DOWNLOAD_REQ_DATA.downloadID, 
							1, 1, contentsLength, totalSize);
				}
				catch ( RemoteException e ) {
					e.printStackTrace();
				}
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
		}
		finally
		{
			if(bufferedOutputStream != null)
			{
				try
				{
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
			}
			if(fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				} catch ( IOException e1 )
				{
					e1.printStackTrace();
				}
			}
		}

		if(!mApproveDownload) // 중지인 경우
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			return -1;
		}

		if(contentsLength != totalSize) //다운로드 시에러
		{
			activeDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
			activeDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
			activeDownload.DOWNLOAD_REQ_DATA.downloadMsg = "2023-28 : " + url.toString();
			return -1;
		}
		return 0;
	}

	/**
	 * 자막정보를 받는다.
	 * @param activeDownload
	 */
	private void getSubtitlesData(ActiveDownload activeDownload){
		if(!mApproveDownload)
		{
			return;
		}
		
		// arrayListSubtitles must not be null; an empty list does nothing.
		for(int i=0; i<activeDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.size(); i++)
		{
			URL url;
			HttpURLConnection connection;
			try
			{
				url = new URL(activeDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesURL);
				connection = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			if(connection == null)
			{
				continue;
			}
			try
			{
				connection.setConnectTimeout(TIME_OUT_CONNECTION);
				connection.setRequestMethod("GET");
			} catch ( ProtocolException e )
			{
				e.printStackTrace();
				continue;
			}
			
			// getContentLength connects. A missing length skips this subtitle, which stays in the
			// list without a local path.
			if(connection.getContentLength() < 0)
				continue;
			
			FileOutputStream fileOutputStream = null;
			BufferedOutputStream bufferedOutputStream = null;
			byte[] buffer = new byte[SIZE_BUFFER_TEMP];
			int readSize = 0;
			
			File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
					activeDownload.DOWNLOAD_REQ_DATA.userID,
					activeDownload.DOWNLOAD_REQ_DATA.courseID);
			File file;
			try
			{
				// The local name is the URL's last path segment. isInsideDirectory rejects a
				// segment that resolves outside dirFile, such as "..".
				file = new File(dirFile, Uri.parse(activeDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesURL).getLastPathSegment());
				if(!isInsideDirectory(dirFile, file))
				{
					throw new IOException("Invalid file name: " + file.getPath());
				}
				activeDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesPath = file.getPath();
				fileOutputStream = new FileOutputStream(file, false);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
				bufferedOutputStream = new BufferedOutputStream(fileOutputStream, SIZE_BUFFER_TEMP);
				while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
						mApproveDownload)
				{
					if(!mApproveDownload)
					{
						Thread.interrupted();
						break;
					}
					bufferedOutputStream.write(buffer, 0, readSize);
				}
			} catch ( IOException e )
			{
				e.printStackTrace();
				activeDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.remove(i);
				// 삭제된 항목 자리에 다음 항목이 오므로 같은 인덱스를 다시 처리한다.
				i--;
				continue;
			}
			try
			{
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
				fileOutputStream.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	private void getCourseImageFile(ActiveDownload activeDownload){

		// A blank URL means there is no course image, and that is not an error.
		if(StringUtil.isBlank(activeDownload.DOWNLOAD_REQ_DATA.courseImageURL)){
			return;
		}

		if(!mApproveDownload)
		{
			return;
		}

		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(activeDownload.DOWNLOAD_REQ_DATA.courseImageURL);
			connection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if(connection == null)
		{
			return;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			return;
		}

		if(connection.getContentLength() < 0)
			return;

		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] buffer = new byte[SIZE_BUFFER_TEMP];
		int readSize = 0;

		File dirFile = ContentFileManager.getInstance(this).makeSubDirectory(activeDownload.DOWNLOAD_REQ_DATA.siteID,
																			activeDownload.DOWNLOAD_REQ_DATA.userID,
																			activeDownload.DOWNLOAD_REQ_DATA.courseID);
		File file;
		try
		{
			file = new File(dirFile, Uri.parse(activeDownload.DOWNLOAD_REQ_DATA.courseImageURL).getLastPathSegment());
			if(!isInsideDirectory(dirFile, file))
			{
				throw new IOException("Invalid file name: " + file.getPath());
			}
			// Set before the body is read, so it stays set even if the read fails.
			activeDownload.DOWNLOAD_REQ_DATA.courseImagePath = file.getPath();
			fileOutputStream = new FileOutputStream(file, false);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, SIZE_BUFFER_TEMP);
			while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1 &&
					mApproveDownload)
			{
				if(!mApproveDownload)
				{
					Thread.interrupted();
					break;
				}
				bufferedOutputStream.write(buffer, 0, readSize);
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally {
			try
			{
				if(bufferedOutputStream != null) {
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
				if(fileOutputStream != null)
					fileOutputStream.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * 썸네일 파일을 생성한다.
	 * @param serverURL
	 * @param activeDownload
	 */
	private void getThumbnailFile(String serverURL, ActiveDownload activeDownload){
		
		// Fetches serverURL + fileName with the certificate headers. The thumbnail file is keyed
		// by the final URL after any redirect.
		URL url;
		HttpURLConnection connection;
		try
		{
			url = new URL(serverURL+activeDownload.DOWNLOAD_REQ_DATA.fileName);
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		if(connection == null)
		{
			return;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			connection.setConnectTimeout(TIME_OUT_CONNECTION);
			connection.setRequestMethod("GET");
			connection.setRequestProperty(HEADER_CLIENT_ID, activeDownload.DOWNLOAD_REQ_DATA.siteID);
			connection.setRequestProperty(HEADER_USER_ID, activeDownload.DOWNLOAD_REQ_DATA.userID);
			String pw = "";
			connection.setRequestProperty(HEADER_USER_PW, pw);
			connection.setRequestProperty(HEADER_FILE_NAME, activeDownload.DOWNLOAD_REQ_DATA.fileName);

			connection.setRequestProperty(HEADER_USER_KEY, activeDownload.DOWNLOAD_REQ_DATA.userKey);
			connection.setRequestProperty(HEADER_ETC_INFO, activeDownload.DOWNLOAD_REQ_DATA.etcInfo);

			connection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
			try
			{
				connection.setRequestProperty(HEADER_APPLICATION, "android/"+Build.VERSION.SDK_INT+"/"+getPackageName()+"/"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"+Lib.getModelName());
			} catch ( Resources.NotFoundException | PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}

			connection.setRequestProperty(HEADER_AUTH_VERSION, "1");
		} catch ( ProtocolException e )
		{
			e.printStackTrace();
			return;
		}
		
		if(connection.getContentLength() < 0)
			return;
		
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		byte[] buffer = new byte[SIZE_BUFFER_TEMP];
		int readSize = 0;
		
		// getContentLength above has already connected, so getURL gives the redirect target.
		File file = ThumbnailFileManager.createThumbnailFile(getApplicationContext(), activeDownload.DOWNLOAD_REQ_DATA.siteID, connection.getURL().toString());
		try
		{
			fileOutputStream = new FileOutputStream(file, false);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, SIZE_BUFFER_TEMP);
			while(( readSize = bufferedInputStream.read( buffer, 0, SIZE_BUFFER_TEMP) ) != -1)
			{
				bufferedOutputStream.write(buffer, 0, readSize);
			}
		} catch ( IOException e )
		{
			e.printStackTrace();
			// A failed read removes the partial file so a truncated thumbnail is not kept.
			ThumbnailFileManager.deleteThumbnailFile(file);
		}
		finally
		{
			try
			{
				if(bufferedOutputStream != null) {
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
				if(fileOutputStream != null)
					fileOutputStream.close();
			} catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Task behind startDownload and resumeDownload. Every branch appends to what is already on
	 * disk. isCert 1 uses the Range-based certificate download, and all other values go through
	 * getContentDataRandomAccessFile3.
	 */
	private class ResumeAsyncTask extends AsyncTask<ActiveDownload, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mApproveDownload = true;
		}

		@Override
		protected Void doInBackground(ActiveDownload... activeDownloads)
		{
			ActiveDownload activeDownload = activeDownloads[0];
			if(activeDownload == null)
				return null;
			
			int result = -1;
			if(activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1)
			{
				//인증 다운로드
				try
				{
					activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
					activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, 1, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, 0, null);
				} catch ( RemoteException e) {
					e.printStackTrace();
				}
				int code = downloadCertificate(activeDownloads[0]);
				if(code == 0)
				{
					//인증패스
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, null);
					}
					catch ( RemoteException e) {
						e.printStackTrace();
					}
				}
				else
				{
					if(code == 2007)
					{
						try
						{
							activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, null);
						}
						catch ( RemoteException e) {
							e.printStackTrace();
						}

					}
					else
					{
						try
						{
							activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, code, activeDownloads[0].DOWNLOAD_REQ_DATA.certificateMsg);
						}
						catch ( RemoteException e) {
							e.printStackTrace();
						}

						return null;
					}

				}

				result = getDRMContentDataRandomAccessFile("http://api.drm-server.example/service/certificate_dn/", activeDownloads[0]);
			}
			else if(activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 2)
			{
				try
				{
					Thread.sleep(300);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				}
				result = getContentDataRandomAccessFile3(activeDownloads[0]);
			}
			else
			{
				// 인증서없이 다운로드
				try
				{
					Thread.sleep(300);
				} catch ( InterruptedException e) {
					e.printStackTrace();
				}
				result = getContentDataRandomAccessFile3(activeDownloads[0]);
			}
			if(result == 0) {
				getSubtitlesData(activeDownloads[0]);
				getCourseImageFile(activeDownloads[0]);

				//콘텐츠 데이터 수집 완료
				activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
				// The listener hears of completion before the database row below is written.
				try
				{
					activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, "콘텐츠 저장 완료", result, null);
				} catch ( RemoteException e) {
					e.printStackTrace();
				}

				//DB저장
				ContentsDatabase2 instance = ContentsDatabase2.getInstance(getApplicationContext());
				// Multi-item requests are matched by site, user, course and lecture, since
				// filePath only names the last item. Single files are matched by filePath.
				if(activeDownloads[0].DOWNLOAD_REQ_DATA.wbiArrayList != null && activeDownloads[0].DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0){

					int fIndex = instance.getFileIndex(
							activeDownloads[0].DOWNLOAD_REQ_DATA.siteID,
							activeDownloads[0].DOWNLOAD_REQ_DATA.userID,
							activeDownloads[0].DOWNLOAD_REQ_DATA.courseID,
							activeDownloads[0].DOWNLOAD_REQ_DATA.lectureID);
					if(fIndex < 0) {
						int addResult = instance.addFileInfo(activeDownloads[0].DOWNLOAD_REQ_DATA);
						activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = addResult;
						activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
					}
					else {
						instance.updateFileInfo(fIndex, activeDownloads[0].DOWNLOAD_REQ_DATA);
						activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = fIndex;
						activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
					}
				}
				else{
					int index = instance.getFileIndexByFilePath(activeDownloads[0].DOWNLOAD_REQ_DATA.filePath);
					if(index < 0) {
						int addResult = instance.addFileInfo(activeDownloads[0].DOWNLOAD_REQ_DATA);
						activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = addResult;
						activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
					}
					else {
						instance.updateFileInfo(index, activeDownloads[0].DOWNLOAD_REQ_DATA);
						activeDownloads[0].DOWNLOAD_REQ_DATA.fileID = index;
						activeDownloads[0].DOWNLOAD_REQ_DATA.lmsID = instance.getLMSIDofCurrentFileID();
					}
				}

				if(StringUtil.isNotBlank(activeDownloads[0].DOWNLOAD_REQ_DATA.downURL)) {
					Message msg = mHandler.obtainMessage( MSG_DOWNLOAD_CALLBACK_SEND );
					Bundle bundle = new Bundle();
					bundle.putString(KEY_CALLBACK_URL, activeDownloads[0].DOWNLOAD_REQ_DATA.downURL);
					bundle.putString(KEY_CALLBACK_SITE_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.siteID);
					bundle.putString(KEY_CALLBACK_USER_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.userID);
					bundle.putString(KEY_CALLBACK_EXT_INFO, activeDownloads[0].DOWNLOAD_REQ_DATA.extInfo);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}
			else
			{
				if(mApproveDownload) //사용자가 정지를 누른 경우 아래를 처리 하지 않는다.
				{
					//다운로드 오류 코드
					try
					{
						activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadID, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg, result, null);
					} catch ( RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			castTaskComplete();
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
			castTaskComplete();
		}
	}
	
	/**
	 * True when file lies under dir after ".", ".." and symlinks are resolved. The trailing
	 * separator makes a sibling with the same prefix fail: with dir "/data/sub", "/data/sub2/x"
	 * does not match "/data/sub/". A null dir means the process's working directory. A
	 * canonicalization IOException reaches the caller, which handles it like a rejected name.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		File base = (dir != null) ? dir : new File("");
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns "yyyyMMddHH" in local time, ten digits.
	 */
	private String getFormatDateTime(){
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);    //월은 0부터 시작
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		return String.format("%04d%02d%02d%02d", year, month+1, day, hour);
	}
	/**
	 * Runs on a new thread because this is called from the main-thread handler, and network calls
	 * there throw NetworkOnMainThreadException. ext-info is URL-encoded here, and a blank value is
	 * sent as an empty string. The response body is only logged.
	 */
	private void sendDownloadCallback(String url, String siteID, String userID, String extInfo){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String , String> map = new HashMap<>();
				map.put("site-id", siteID);
				map.put("user-id", userID);
				try {
					map.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo)?extInfo:"", "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				map.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
				map.put("device-model", Lib.getModelName());
				map.put("device-os", "Android");
				map.put("os-version", Lib.getOsName());
				map.put("app-version", Lib.getAppVersionName(getApplicationContext()));

				OkHttpResponse response = null;

				if(Build.VERSION.SDK_INT <= 22)
					response = HttpUrlUtil.with().get2(url, null, map);
				else
					response = HttpUtil.with().get2(url, null, map);

				if(response != null) {
					if(response.getHttpResponseBody() != null){
						String result = new String(response.getHttpResponseBody());
						if(StringUtil.isNotBlank(result)){
							Lib.log("download ok");
						}
						else{
							Lib.log("download");
						}
					}
				}
			}
		}).start();

	}
	/**
	 * Returns null unless both url and extInfo are non-blank. Uses "&" when url already has a
	 * query and "?" otherwise. The values are joined as given.
	 */
	private String makeDownURL(String url, String siteID, String userID, String extInfo) {

		if(StringUtil.isNotBlank(url) && StringUtil.isNotBlank(extInfo)) {
			String ret = url;
			if(StringUtil.contains(url, "?")) {
				ret+="&";
			} else {
				ret+="?";
			}
			ret += "site-id="+siteID+"&user-id="+userID+"&ext-info="+extInfo+
					"&device-id="+ Lib.getDeviceUUID(getApplicationContext());
			return ret;
		}
		return null;
	}

	/**
	 * getOwner() can return null once the service is gone, and the message is then dropped.
	 */
	private static class DownloadServiceHandler extends WeakHandler<DownloadService4> {

		public DownloadServiceHandler(DownloadService4 service) {
			super(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			DownloadService4 downloadService = getOwner();
			if ( downloadService == null )
			{
				return;
			}
			switch ( msg.what )
			{
			case MSG_DOWNLOAD_START:
			{
				downloadService.startDownloadTask();
				break;
			}
			case MSG_DOWNLOAD_STOP:
			{
				downloadService.stopDownloadTask();
				break;
			}
			case MSG_DOWNLOAD_RESUME:
			{
				downloadService.resumeDownloadTask();
				break;
			}
			case MSG_DOWNLOAD_CALLBACK_SEND:
			{
				Bundle b = msg.getData();
				downloadService.sendDownloadCallback(b.getString(KEY_CALLBACK_URL), b.getString(KEY_CALLBACK_SITE_ID), b.getString(KEY_CALLBACK_USER_ID), b.getString(KEY_CALLBACK_EXT_INFO));
				break;
			}
			default:
				break;
			}
		}}

	
	/**
	 * Posts to mToastHandler so the toast is made on that thread even when called from a worker.
	 * An earlier toast is cancelled first, so messages replace each other instead of queuing.
	 */
	private void toast( final String msg)
	{
		mToastHandler.post( new Runnable() {

			@Override
			public void run()
			{
				if(mToast != null)
				{
					mToast.cancel();
					mToast = null;
				}
				mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
				mToast.show();
			}
		} );
	}

}
