package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The control interface of the download service (DownloadService4), AIDL style. The service runs
 * in the app's own process, so its binder is handed over as it is and ActiveDownload needs no
 * parcelling.
 */
public interface IDownloadService extends IInterface {

    boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException;

    void unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    /** Makes this item the one that resumeDownload() starts. */
    void setActiveDownload(ActiveDownload activeDownload) throws RemoteException;

    /** Starts, or continues from its partial file, the active item. */
    void resumeDownload() throws RemoteException;

    /** Pauses the running download, keeping its partial file. */
    void stopDownload() throws RemoteException;

    /** Stops the download with this ID if it runs and deletes its partial file. */
    void cancelDownload(int downloadID) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder of this process, or null. */
        public static IDownloadService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDownloadService ? (IDownloadService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
