package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told by the download service when an item ends: downloadStatus 1 error, 2 paused, 3 finished.
 */
public interface IDownloadServiceCallback extends IInterface {

    void valueChanged(int downloadID, int downloadStatus) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
