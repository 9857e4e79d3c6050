package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The service's end-of-download callback. Client and service share one process, so the service
 * calls the registered Stub directly (RemoteCallbackList keeps it by its binder).
 */
public interface IDownloadServiceCallback extends IInterface {

    abstract class Stub extends Binder implements IDownloadServiceCallback {
        private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * RemoteCallbackList keys on this binder, so register and unregister must pass the same
         * Stub.
         */
        public IBinder asBinder() {
            return this;
        }
    }

    /** downloadResult: 3 done, 2 stopped, 1 error */
    void valueChanged(int downloadID, int downloadResult) throws RemoteException;
}
