package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Per-item reports of the download service. Sizes are bytes; status and result are 1 error,
 * 2 paused, 3 finished, 4 downloading; certCode 3070 is a failed content certification.
 */
public interface IDownloadItemListener extends IInterface {

    void onUpdateProgress(int downloadID, long fileSize, long progress) throws RemoteException;

    void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String message, int certCode,
                        String certMessage) throws RemoteException;

    void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime,
                              long reserved1, long reserved2) throws RemoteException;
}
