package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of DownloadService4. The service runs in the client's process, so asInterface
 * hands back the service's own Stub and ActiveDownload and the listener pass by reference; there is
 * no Proxy, and a binder from another process gives null.
 */
public interface IDownloadService extends IInterface {

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService";

        public Stub() {
            // Registers this Stub under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder living in this process returns its own interface; any other gives
            // null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IDownloadService ? (IDownloadService) iin : null;
        }

        /**
         * The service object itself, since no Proxy stands between.
         */
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Callers still have to catch RemoteException, though the calls are direct.
     */
    boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException;

    boolean unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    int startDownloadData(ZoneDownloadData zoneDownloadData, IDownloadItemListener listener) throws RemoteException;

    void startDownloadReqData(ZoneDownloadReqData zoneDownloadReqData, IDownloadItemListener listener) throws RemoteException;

    void setActiveDownload(ActiveDownload activeDownload) throws RemoteException;

    ActiveDownload getActiveDownload() throws RemoteException;

    void startDownload() throws RemoteException;

    void stopDownload() throws RemoteException;

    void resumeDownload() throws RemoteException;

    boolean cancelAllDownload() throws RemoteException;

    int getDownloadCount() throws RemoteException;

    long getDownloadTotalSize() throws RemoteException;

    boolean cancelDownload(int downloadID) throws RemoteException;
}
