package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for download callbacks. The Stub and Proxy must agree on the transaction codes
 * and the argument order, because the parcel carries no field names.
 */
public interface IDownloadItemListener extends IInterface {

    abstract class Stub extends Binder implements IDownloadItemListener {
        /**
         * The descriptor is written first by the proxy and checked by enforceInterface.
         */
        private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener";
        static final int TRANSACTION_onGetFileInformation = 3;
        static final int TRANSACTION_onNotifyStatus = 2;
        static final int TRANSACTION_onUpdateProgress = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, which avoids
         * marshalling. Otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IDownloadItemListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IDownloadItemListener)) {
                return new Proxy(obj);
            }
            return (IDownloadItemListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the arguments in exactly the order the Proxy wrote them. Reordering the
         * reads on one side only shifts every value that follows.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onUpdateProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads three ints and then two longs, matching onUpdateProgress's parameter
                    // order.
                    onUpdateProgress(data.readInt(), data.readInt(), data.readInt(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onNotifyStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // The strings sit between ints, in positions four and six, exactly as
                    // onNotifyStatus writes them.
                    onNotifyStatus(data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onGetFileInformation:
                    data.enforceInterface(DESCRIPTOR);
                    onGetFileInformation(data.readInt(), data.readInt(), data.readInt(), data.readLong(), data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                // This is the binder interface-query code. It replies with the descriptor and
                // skips enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * May be set only once: a second non-null call throws, and null is rejected by returning
         * false. The Proxy uses it only when transact returns false.
         */
        public static boolean setDefaultImpl(IDownloadItemListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IDownloadItemListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IDownloadItemListener {
            public static IDownloadItemListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onUpdateProgress(int downloadID, int downloadStatus, int downloadLocation, long receivedByte, long totalByte) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadID);
                    _data.writeInt(downloadStatus);
                    _data.writeInt(downloadLocation);
                    _data.writeLong(receivedByte);
                    _data.writeLong(totalByte);
                    // A false result from transact with a default implementation set falls through
                    // to the local default. Otherwise any exception the remote side recorded in
                    // the reply is rethrown here.
                    if (this.mRemote.transact(Stub.TRANSACTION_onUpdateProgress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onUpdateProgress(downloadID, downloadStatus, downloadLocation, receivedByte, totalByte);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onNotifyStatus(int downloadID, int downloadStatus, int downloadLocation, String downloadMsg, int result, String filePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadID);
                    _data.writeInt(downloadStatus);
                    _data.writeInt(downloadLocation);
                    _data.writeString(downloadMsg);
                    _data.writeInt(result);
                    _data.writeString(filePath);
                    if (this.mRemote.transact(Stub.TRANSACTION_onNotifyStatus, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onNotifyStatus(downloadID, downloadStatus, downloadLocation, downloadMsg, result, filePath);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onGetFileInformation(int siteSeq, int courseSeq, int lectureAllSeq, long fileSize, long totalTime, long reserved1, long reserved2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(siteSeq);
                    _data.writeInt(courseSeq);
                    _data.writeInt(lectureAllSeq);
                    _data.writeLong(fileSize);
                    _data.writeLong(totalTime);
                    _data.writeLong(reserved1);
                    _data.writeLong(reserved2);
                    if (this.mRemote.transact(Stub.TRANSACTION_onGetFileInformation, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onGetFileInformation(siteSeq, courseSeq, lectureAllSeq, fileSize, totalTime, reserved1, reserved2);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements IDownloadItemListener {
        public IBinder asBinder() {
            return null;
        }

        public void onUpdateProgress(int downloadID, int downloadStatus, int downloadLocation, long receivedByte, long totalByte) throws RemoteException {
        }

        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadLocation, String downloadMsg, int result, String filePath) throws RemoteException {
        }

        public void onGetFileInformation(int siteSeq, int courseSeq, int lectureAllSeq, long fileSize, long totalTime, long reserved1, long reserved2) throws RemoteException {
        }
    }

    void onGetFileInformation(int siteSeq, int courseSeq, int lectureAllSeq, long fileSize, long totalTime, long reserved1, long reserved2) throws RemoteException;

    void onNotifyStatus(int downloadID, int downloadStatus, int downloadLocation, String downloadMsg, int result, String filePath) throws RemoteException;

    void onUpdateProgress(int downloadID, int downloadStatus, int downloadLocation, long receivedByte, long totalByte) throws RemoteException;
}
