/*
 * Keeps an ordered queue of download requests, shows each one as a row in a vertical layout, and
 * steps a bound download service through the queue one item at a time. New requests arrive in an
 * Intent passed through getInstance(Bundle): a background task parses them, writes them to the
 * database, and then schedules the first new item. Service, row and mount callbacks only post
 * messages to one shared handler, which does the UI updates and the start, next and stop steps.
 * Most state is static, shared by the singleton instance, the handler and the service callback, so
 * it outlives a single view. The request list and the listener list are kept index-aligned with
 * the rows in the layout.
 */
package kr.ixtevio.zoneplayer.fragment;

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

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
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
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.widget.CustomDialog;
import kr.ixtevio.zoneplayer.widget.Util;

/**
 * A single fragment instance, reached through getInstance, acts as the download screen, the dialog
 * listener and the parse listener. Its rows are rebuilt from the static lists or the database
 * whenever a view is created.
 */
public class DownloadManager6 extends Fragment implements IActivityListener, BaseInterface, BaseDialogListener,
        IntentDataParserListener, IntentDataDefine, DownloadInterface {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); } // the fragment's activity

    /**
     * Message codes for DownloadProgressHandler. Senders set arg1 to a list index where one is
     * needed (update, status, info, resume, next) and obj to the row view where one is needed.
     */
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

    /**
     * One fixed notification ID, so each notify replaces the same entry and cancel removes it.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 8000;
    /**
     * Delay in milliseconds before a queued progress redraw runs. Together with mUpdateProgress it
     * limits row redraws to about one per 500 ms.
     */
    private static final int TIME_UPDATE_PROGRESS = 500;
    /**
     * How long, in milliseconds, the pause/resume buttons stay locked after a tap.
     */
    private static final int TIME_SERVICE_GUARD = 4000;

    /**
     * 1024 * 1024 * 500 = 524,288,000 bytes (500 MiB). This fits in an int, so the int product
     * does not overflow before it is widened to long.
     */
    private static final long AVAIL_USABLE_SPACE = 1024 * 1024 * 500;

    /**
     * Bundle keys used to pass status and cert data from onNotifyStatus to the MSG_NOTIFY_STATUS
     * branch.
     */
    private static final String KEY_MSG_STATUS = "status";
    private static final String KEY_MSG_MESSAGE = "message";
    private static final String KEY_CERT_CODE = "cert-code";
    private static final String KEY_CERT_MESSAGE = "cert-message";

    private static final String DLG_TAG = "download-dialog";

    /**
     * The download now handed to the service, or null when none is. The resume and next messages
     * set it, the service callback clears it, and rows use it to pick the pause icon.
     */
    public static ActiveDownload mActiveDownload;
    /**
     * The bound service interface. It is null until onServiceConnected runs and again after an
     * unbind or a disconnect.
     */
    private static IDownloadService mService;

    /**
     * The queue in display order. Entry i pairs with mListListener entry i and with the child view
     * at position i in mLayoutProgress. Every add and remove path changes all of them at the same
     * index.
     */
    private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<>();
    private static ArrayList<DownloadItemListener> mListListener = new ArrayList<>();

    /**
     * True once the callback has been registered with the service. startServiceBind skips binding
     * while it is set, and unbindService only unbinds when it is set.
     */
    private static boolean mRegistered;
    /**
     * Throttle flag for progress redraws. It is set when a delayed MSG_UPDATE_PROGRESS is queued
     * and cleared when that message runs, so further progress callbacks only update the data.
     */
    private static boolean mUpdateProgress;
    /**
     * Set by eject, unmount and remove broadcasts and cleared by mount or resetData. While it is
     * set, valueChanged stops the queue instead of advancing, and statusItemView keeps each item's
     * recorded location.
     */
    private static boolean mMediaMountError;

    /**
     * Created once, bound to the first instance. Every UI change and service step is funnelled
     * through it.
     */
    private static Handler handler;
    private static LinearLayout mLayoutProgress;

    private ContentsDatabase2 mDB;
    private LayoutInflater mInflater;
    private MediaMountReceiver mMediaMountReceiver;

    /**
     * Singleton returned by getInstance. The static callback and the handler reach the database
     * and the lists through it.
     */
    private static DownloadManager6 instance;
    /**
     * Intent holding pending new requests. It is processed by DataProcessingTask and cleared at
     * the end of onPostExecute, unless an update alert stops that method first.
     */
    private Intent mIntent;

    /**
     * Debounce lock for the row buttons, set on a tap and cleared by the delayed
     * MSG_RELEASE_SERVICE_GUARD.
     */
    private boolean mServiceGuard = false;
    private boolean mDownloadServiceRequest;

    /**
     * Copy of the notification setting, read in startNotification. releaseNotification does
     * nothing unless it was true.
     */
    private boolean mUseDownloadNotification;
    /**
     * Set after MSG_END_NOTIFICATION has released the notification, so later releases are skipped
     * until startNotification clears it again.
     */
    private boolean mBlockNotification;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder != null) {
                // The service only gets a download after binding succeeds. If mActiveDownload was
                // already chosen (by MSG_RESUME_DOWNLOAD or MSG_NEXT_DOWNLOAD), it is handed over
                // and resumed right here.
                mService = IDownloadService.Stub.asInterface(iBinder);
                if (mService != null) {
                    try {
                        mRegistered = mService.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (mActiveDownload != null) {
                        // Clearing the throttle lets the first progress callback of the resumed
                        // download schedule a redraw.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Unregisters and clears the binding, so the next startServiceBind binds again.
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mService = null;
                mRegistered = false;
            }
        }
    };

    /**
     * Called by the service when a download ends or stops. As an AIDL stub it runs on a binder
     * thread, so every queue step is posted to the handler. It clears mActiveDownload, then either
     * stops or posts MSG_NEXT_DOWNLOAD for the next unfinished item.
     */
    private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, int downloadStatus) throws RemoteException {
            mActiveDownload = null;
            ContentFileManager cFileManager = ContentFileManager.getInstance(IMGApplication.context);

            // If the external card is gone, the storage setting falls back to internal before the
            // next download is chosen.
            if (!cFileManager.availExtSDCard()) {
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                cFileManager.setUseExtSDCard(false);
            }

            // paused
            if (downloadStatus == 2) {
                Lib.log("paused download");
                return;
            }

            // After a mount error the queue is stopped rather than advanced, because the storage
            // path is no longer valid.
            if (mMediaMountError) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                return;
            }

            // Finds the item's position before any removal. The value is -1 if the ID has left the
            // list.
            int index = instance.getIndexByDownloadID(downloadID);

            // finished
            if (downloadStatus == 3) {
                int deletedRow = instance.mDB.deleteDownloadReq(downloadID);

                // A finished item is removed, so index now points at the item that followed it.
                // Otherwise index is incremented to step past the current item. Example: IDs [7,
                // 9, 11] and ID 9 finished: 9 is removed, index stays 1, which is now ID 11.
                if (deletedRow > 0) {
                    instance.removeDownloadItem(index);
                }
            } else {
                index++;
            }

            if (index > mListDownloadReq.size() - 1) {
                /**
                 * 더 이상 다운로드할 항목이 없다면
                 */
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            } else {
                // 완료되지 않은 다음 항목을 찾는다.
                for (int i = index; i < mListDownloadReq.size(); i++) {
                    if (mListDownloadReq.get(i).downloadResult < 3) {
                        index = i;
                        break;
                    }

                    if (i == mListDownloadReq.size() - 1) {
                        index =-1;
                    }
                }

                if (index > -1) {
                    Lib.log("next download index: " + index);
                    // Drops any pending resume so it cannot start a different item. The next item
                    // starts after one second.
                    handler.removeMessages(MSG_RESUME_DOWNLOAD);

                    Message msg = handler.obtainMessage(MSG_NEXT_DOWNLOAD, index, -1);
                    handler.sendMessageDelayed(msg, 1000);
                } else {
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                }
            }
        }
    };

    /**
     * Creates the instance and the handler the first time they are needed. Each call resets
     * mIntent, so a caller that has new requests must use getInstance(Bundle).
     */
    public static DownloadManager6 getInstance() {
        if (instance == null) {
            instance = new DownloadManager6();
        }

        instance.mIntent = null;

        if (handler == null) {
            handler = new DownloadProgressHandler(instance);
        }

        return instance;
    }

    /**
     * Reads the Parcelable Intent stored under "intent". startDownloadProgress consumes it later.
     */
    public static DownloadManager6 getInstance(Bundle arguments) {
        instance = getInstance();

        if (arguments != null) {
            instance.mIntent = arguments.getParcelable("intent");
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent. Its root layout parameters are therefore not
        // applied from a container.
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = inflater;

        return inflater.inflate(R.layout.fragment_download, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows are restored before the receiver starts, so mount events find mLayoutProgress
        // already set.
        initList(view);
        startMediaMountReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Order matters: finished items are pruned and the queue is persisted before the flags are
        // reset and the receiver is removed.
        saveLastDownloadReqStatus();
        resetData();
        stopMediaMountReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        ContentFileManager cFileManager = ContentFileManager.getInstance(IMGApplication.context);

        // Falls back to internal storage when the card is missing, then processes any pending
        // request Intent.
        if (!cFileManager.availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            cFileManager.setUseExtSDCard(false);
        }

        startDownloadProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        ContentFileManager cFileManager = ContentFileManager.getInstance(IMGApplication.context);

        if (!cFileManager.availExtSDCard()) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            cFileManager.setUseExtSDCard(false);
        }
    }

    @Override
    public void onParseFail(int errorCode) {
        // Parse callbacks may come from the background parse in DataProcessingTask, so the toast
        // is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(IMGApplication.context, "파싱 오류 " + errorCode, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onParseMessage(final int errorCode, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(IMGApplication.context, "파싱 오류 " + errorCode + " / " + message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Dialog results. which == 1 is the confirming choice. The meaning of status depends on the
     * dialog: for 29 and 27 it is a download ID, while for 33 it is a list index.
     */
    @Override
    public void onDialog(int dialogType, int status, int which) {
        switch (dialogType) {
            case 1:

                // Dialog 1 is opened by dialogNetworkAlert. Confirming starts and binds the
                // service.
                if (which == 1) {
                    startServiceBind();
                }

                break;

            case 33:

                // Dialog 33 is the retry shown when there is no network. Its status is a list
                // index, so the resume message carries it as arg1. If the network is still down,
                // the same dialog is shown again.
                if (which == 1) {

                    if (!Lib.isNetworkAvailable(IMGApplication.context)) {
                        dialogNoNetwork(status);
                    } else {

                        Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, status, -1);
                        handler.sendMessageDelayed(msg, 1000);
                    }
                }

                break;

            case 14:

                if (which == 1) {
                    try {
                        // Cancels through the service using status as the download ID. mService
                        // must be bound at this point.
                        mService.cancelDownload(status);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case 8:

                // Dialog 8 is the update alert from dialogUpdateAlert. Confirming opens the store;
                // declining finishes the activity.
                if (which == 1) {
                    updateStore();
                } else {
                    getLifecycleActivity().finish();
                }

                break;

            case 13:

                if (which == 1) {
                    setRemoveAllDownload();
                }

                break;

            case 29:

                if (which == 1) {
                    int index = getIndexByDownloadID(status);
                    // -1: the item finished and left the list while the dialog was open.
                    if (index < 0) break;

                    ZoneDownloadReqData reqData = mListDownloadReq.get(index);
                    ActiveDownload actDown = mActiveDownload;

                    // Deleting the active item needs a second confirmation (dialog 27, given the
                    // download ID). A queued item is removed at once.
                    if (actDown != null) {

                        /**
                         * 삭제하려고 하는 항목이 현재 다운로드 중인 작업과 일치하면
                         * 재확인 팝업을 띄운다.
                         */
                        if (actDown.DOWNLOAD_REQ_DATA.downloadID == status) {
                            dialogConfirmDeleteDownload(status);
                        } else {

                            /**
                             * 대기 중인 다운로드 작업은 삭제한다.
                             */
                            if (StringUtil.isNotBlank(reqData.filePath) && reqData.downloadResult != 3) {
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(reqData.filePath);
                            }

                            removeDownloadItem(index);
                        }
                    } else {
                        if (StringUtil.isNotBlank(reqData.filePath) && reqData.downloadResult != 3) {
                            ContentFileManager.getInstance(IMGApplication.context).deleteFile(reqData.filePath);
                        }

                        removeDownloadItem(index);
                    }
                }

                break;

            case 28:

                if (which == 1) {
                    // Stops the active download before the list and files are removed. The stop is
                    // only queued, and setRemoveAllDownload runs at once.
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                    setRemoveAllDownload();

                    mActiveDownload = null;
                }

                break;

            case 27:

                // status is the download ID from dialogConfirmDeleteDownload. The download is
                // stopped before its partial file is deleted.
                if (which == 1) {
                    int index = getIndexByDownloadID(status);
                    // -1: the item finished and left the list while the dialog was open.
                    if (index < 0) break;

                    // The stop is posted before the partial file is deleted and the row is
                    // removed.
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                    if (mListDownloadReq.get(index).downloadResult != 3) {
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(mListDownloadReq.get(index).filePath);
                    }

                    removeDownloadItem(index);

                    mActiveDownload = null;
                }

                break;

            default:
                break;
        }
    }

    /**
     * 다운로드 목록 전체와 완료되지 않은 파일을 삭제한다.
     */

    private void setRemoveAllDownload() {

        /**
         * 다운로드 진행 중에는 전체 삭제를 금지한다.
         */
        if (mDownloadServiceRequest) {
            Lib.log("download-service request status");
            return;
        }

        for (ZoneDownloadReqData reqData : mListDownloadReq) {
            if (reqData.downloadResult != 3) {
                ContentFileManager.getInstance(IMGApplication.context).deleteFile(reqData.filePath);
            }
        }

        mDB.deleteAllDownloadReq();

        mListDownloadReq.clear();
        mListListener.clear();

        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }
    }

    private void dialogRemoveAllDownload() {
        // Only shows a toast; it opens no dialog.
        Lib.toaster(IMGApplication.context, "remove all download");
    }

    private void dialogNoDownload() {
        // Each dialog helper checks that the activity exists, because showing a dialog needs its
        // fragment manager.
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(23, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    /**
     * 외부 메모리가 장착되지 않은 상태일 때
     * 팝업을 띄운다.
     */
    private void dialogNoExtSDCard() {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(25, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    private void dialogExistActiveDownload() {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(32, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    /**
     * <h1>dialogNoNetwork</h1>
     * <p>
     * 네트워크가 끊긴 경우 재다운로드 팝업을 띄운다.
     *
     * @param status : for index
     */

    private void dialogNoNetwork(int status) {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(33, status, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    /**
     * <h1>dialogMediaMountError</h1>
     * <p>
     * The Media-Mount or Unmount error.
     */

    private void dialogMediaMountError() {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(34, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    private void dialogNotMatchingLocation(String pipelineStr) {
        if (getLifecycleActivity() != null) {
            // The message is filled in with the storage name that the item was downloaded to.
            CustomDialog dlg = CustomDialog.getInstance(35, 0, getString(R.string.message_check_storage, pipelineStr), DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    private void dialogConfirmDeleteDownload(int downloadID) {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(27, downloadID, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    /**
     * 내 데이터 화면에서 다운로드 받은 전체 데이터 삭제 시
     */

    private void dialogConfirmDeleteAllDownload() {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(28, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    /**
     * Dialog 29 receives the download ID, not the list index, so that onDialog can look up the
     * current position after the list may have shifted.
     */
    private void dialogConfirmDelete(int selectedID) {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(29, selectedID, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    @Override
    public void onBackPressed() {
        ((MainActivity) getLifecycleActivity()).finishApplicationProcess();
    }

    @Override
    public void onFABListener(int id) {
    }

    @Override
    public void onFAMListener(boolean isOpened) {
    }

    private void resetData() {
        // Both flags are static and outlive the view, so they are reset when the view is
        // destroyed.
        mDownloadServiceRequest = false;
        mMediaMountError = false;
    }

    private void updateStore() {
        if(this.getLifecycleActivity() == null){
            return;
        }
        this.getLifecycleActivity().finish();
        // Opens the store page by appending the package name to the store URL resource.
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store)
                + this.getLifecycleActivity().getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    private void startServiceBind() {

        // Binds only when there is no service and no registered callback. The service is both
        // started and bound, and unbindService stops it explicitly.
        if (mService == null) {
            if (!mRegistered) {

                Intent startIntent = new Intent(IMGApplication.context, DownloadService4.class);
                IMGApplication.context.startService(startIntent);

                Intent bindIntent = new Intent(IMGApplication.context, DownloadService4.class);
                IMGApplication.context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void unbindService() {
        if (mService != null) {
            if (mRegistered) {
                // Unbinds, then stops the started service. This ends the service that
                // startServiceBind started.
                IMGApplication.context.unbindService(mConnection);
                IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));

                mService = null;
                mRegistered = false;
            }
        }
    }

    /**
     * Entry point that needs no view. It sets up the database and an inflater from the application
     * context, restores the rows and processes any pending Intent.
     */
    public void startDownloadManager() {
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = (LayoutInflater) IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        startMediaMountReceiver();

        restoreList();
        startDownloadProgress();
    }

    private void startMediaMountReceiver() {
        if (IMGApplication.context == null) {
            return;
        }

        // Listens only while external storage is in use, and never registers twice.
        if (!ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
            return;
        }

        if(mMediaMountReceiver != null){
            return;
        }

        /**
         * Dynamic broadcast receive: Media-Mount/Unmount
         */

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so without this data scheme the filter would match
        // none of them.
        filter.addDataScheme("file");

        mMediaMountReceiver = new MediaMountReceiver();
        IMGApplication.context.registerReceiver(mMediaMountReceiver, filter);
    }

    private void stopMediaMountReceiver() {
        if (IMGApplication.context == null) {
            return;
        }

        // Uses the same setting check as startMediaMountReceiver before unregistering.
        if (!ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
            return;
        }

        if (mMediaMountReceiver != null) {
            IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
            mMediaMountReceiver = null;
        }
    }

    private void startDownloadProgress() {
        // Runs only when a request Intent is pending. Parsing and database work happen on the
        // thread pool, and the rows are added in onPostExecute.
        if (mIntent != null) {

            new DataProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private ArrayList<ZoneDownloadReqData> initData() {
        ArrayList<ZoneDownloadReqData> list = null;

        // Returns null when there is no Intent. Otherwise it returns the parser's result cast to a
        // request list.
        if (mIntent != null) {
            IntentDataParser dataParser = new IntentDataParser(IMGApplication.context, mIntent, this);
            list = (ArrayList<ZoneDownloadReqData>) dataParser.parseIntentData();
        }

        return list;
    }

    /**
     * <h1>initList</h1>
     * <p> 기본 초기값 셋팅
     * 다운로드 작업 추가 담기
     */
    private void initList(View view) {

        /**
         * mLayoutProgress: LinearLayout container
         */
        mLayoutProgress = view.findViewById(R.id.layout_download);
        restoreList();
    }

    /**
     * Clears every row view first. If memory is empty and the database has saved rows, it rebuilds
     * from the database and fills the lists. Otherwise it redraws the in-memory list, reusing each
     * listener at the same index. The listener then gets the new row view, so live callbacks
     * update the visible row.
     */
    private void restoreList() {

        ArrayList<ZoneDownloadReqData> savedDownloadReqList = mDB.getDownloadReqInfo();

        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }

        if (mListDownloadReq.size() == 0 && savedDownloadReqList.size() > 0) {

            /**
             * 다운로드 목록을 화면에 보여주도록 한다.
             */
            for (ZoneDownloadReqData reqData : savedDownloadReqList) {
                DownloadItemListener downloadItemListener = new DownloadItemListener();
                addDownloadItem(reqData, downloadItemListener, true);
            }
        } else {

            /**
             * 기존 목록을 다시 그리고, 있던 Listener 는 재사용한다.
             */
            for (int i = 0; i < mListDownloadReq.size(); i++) {
                // storeData is false, so the redraw does not add the items to the lists a second
                // time.
                addDownloadItem(mListDownloadReq.get(i), mListListener.size() > i ? mListListener.get(i) : new DownloadItemListener(), false);
            }
        }
    }

    private String getFormatRateDouble(double downloadRate) {
        // Locale.US keeps a dot as the decimal separator. Example: 1,572,864 bytes / 1,048,576 =
        // 1.5, which gives "1.5".
        return String.format(Locale.US, "%.1f", downloadRate);
    }

    private String getFormatDate(long presentCreate) {
        Calendar cal = Calendar.getInstance();
        // The argument is in seconds, and Calendar needs milliseconds. Calendar.MONTH is
        // zero-based, so 1 is added. The result is formatted as year.month.day.
        cal.setTimeInMillis(presentCreate * 1000);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        return String.format("%04d.%02d.%02d", year, month + 1, date);
    }

    private boolean existDownloadReq() {

        ArrayList<ZoneDownloadReqData> downloadReqList = mDB.getDownloadReqInfo();

        // True only when the database returns a non-null, non-empty request list.
        return downloadReqList != null && downloadReqList.size() > 0;
    }

    private void saveLastDownloadReqStatus() {

        /**
         * 추출된 다운로드 정보를 확인
         * 1. 완료가 되었다면 삭제
         * 2. 나머지는 현재 순서대로 다시 저장
         */

        for (int i = mListDownloadReq.size() - 1; i >= 0; i--) {
            ZoneDownloadReqData reqData = mListDownloadReq.get(i);

            /**
             * 완료된 항목이라면 제거한다.
             */

            if (reqData.downloadResult == 3) {
                removeDownloadItem(i);
            }
        }

        /**
         * 기존 저장 리스트도 제거한다.
         */
        mDB.deleteAllDownloadReq();

        ZoneDownloadReqData reqData;

        for (int i = 0; i < mListDownloadReq.size(); i++) {
            reqData = mListDownloadReq.get(i);
            mDB.addDownloadReqInfo(reqData, reqData.downloadID, i, reqData.downloadTime);
        }
    }

    private int getIndexByDownloadID(int downloadID) {
        int result = -1;

        // Linear search returning the first matching position, or -1. Callbacks and dialogs use it
        // because positions shift when rows are removed.
        for (int i = 0; i < mListDownloadReq.size(); i++) {
            if (downloadID == mListDownloadReq.get(i).downloadID) {
                result = i;
                break;
            }
        }

        return result;
    }
    /**
     * Builds one row. The click and long-click handlers hold the download ID, not the position.
     * The listener gets the row view, and the view is attached through the handler, so rows join
     * the layout in call order. Synchronized on the instance, together with removeDownloadItem.
     */
    private synchronized void addDownloadItem(ZoneDownloadReqData reqData, DownloadItemListener listener, boolean storeData) {

        View addView = mInflater.inflate(R.layout.row_download6, null);
        TextView courseNameView = addView.findViewById(R.id.tv_course_name);
        TextView lectureNameView = addView.findViewById(R.id.tv_lecture_seq_name);

        ImageView pauseResumeView = addView.findViewById(R.id.iv_pause_resume);
        TextView progressView = addView.findViewById(R.id.tv_progress);
        TextView rateView = addView.findViewById(R.id.tv_rate);

        ProgressBar progressBar = addView.findViewById(R.id.pb_progress);
        progressBar.setMax(100);

        courseNameView.setText(reqData.courseName);
        lectureNameView.setText(reqData.lectureName);

        pauseResumeView.setOnClickListener(new DownloadStopResumeListener(reqData.downloadID, pauseResumeView));
        addView.setOnLongClickListener(new RemoveItemListener(reqData.downloadID));

        switch (reqData.downloadResult) {
            case 1:
            case 2:
            case 4:

                // Example: 3,145,728 of 10,485,760 bytes gives 30.0, shown as "3.0 MB / 10.0 MB"
                // and 30 %. The size text is only set when fileSize is positive.
                double download_percent = (reqData.downloadSize / (double) reqData.fileSize) * 100;

                int downloading_percent = (int) download_percent;

                if (reqData.fileSize > 0) {
                    progressView.setText(getFormatRateDouble(reqData.downloadSize / (1024 * 1024d)) + " MB / "
                            + getFormatRateDouble(reqData.fileSize / (1024 * 1024d)) + " MB");
                }

                // Result 1 shows the service's message instead of a percentage.
                if(reqData.downloadResult == 1){
                    rateView.setText(reqData.downloadMsg);
                }else{
                    rateView.setText(downloading_percent + " %");
                }
                progressBar.setProgress(downloading_percent);
                break;
            // Result 3 rows show only the total size, and the rate text, progress bar and button
            // are hidden.
            case 3:
                progressView.setText(String.format("%s MB", getFormatRateDouble(reqData.fileSize / (1024 * 1024d))));
                rateView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                pauseResumeView.setVisibility(View.GONE);

                break;
            default:
        }

        // Only the row of the download now handed to the service shows the pause icon.
        if (mActiveDownload != null) {
            if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == reqData.downloadID) {
                pauseResumeView.setImageResource(R.drawable.ic_pause_circle_outline);
            } else {
                pauseResumeView.setImageResource(R.drawable.ic_file_download);
            }

        } else {
            pauseResumeView.setImageResource(R.drawable.ic_file_download);
        }

        // Both lists are appended together, so the index pairing holds.
        if (storeData) {
            mListDownloadReq.add(reqData);
            mListListener.add(listener);
        }

        listener.setView(addView);
        Message msg = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, addView);
        handler.sendMessage(msg);
    }

    /**
     * Does nothing without an activity. Otherwise it removes the same index from both lists,
     * queues the removal of the view at that index, and deletes the database row by ID.
     */
    private synchronized void removeDownloadItem(int index) {

        if (getLifecycleActivity() == null) {
            return;
        }

        ZoneDownloadReqData reqData = mListDownloadReq.get(index);
        int deleteVal = reqData.downloadID;

        mListDownloadReq.remove(index);
        mListListener.remove(index);

        if (mLayoutProgress != null) {
            // removeViewAt relies on the row order matching the list order. It goes through the
            // handler like the other row changes, since valueChanged calls this off the main thread.
            final LinearLayout layout = mLayoutProgress;
            handler.post(() -> layout.removeViewAt(index));
        }

        /**
         * Delete row (DB)
         */
        mDB.deleteDownloadReq(deleteVal);
    }

    private void progressItemView(View view, int position) {

        // Positions beyond the list are ignored, because the row may have been removed after the
        // message was queued.
        if (mListDownloadReq.size() > position) {

            ZoneDownloadReqData reqData = mListDownloadReq.get(position);

            // Results 3 and 1 already show their final text, so progress does not overwrite it.
            if (reqData.downloadResult == 3 || reqData.downloadResult == 1) {
                return;
            }

            TextView progressView = view.findViewById(R.id.tv_progress);
            TextView rateView = view.findViewById(R.id.tv_rate);
            ProgressBar progressBar = view.findViewById(R.id.pb_progress);

            // The values are read when the message runs, so a throttled redraw shows the latest
            // size the callback stored.
            double download_percent = (reqData.downloadSize / (double) reqData.fileSize) * 100;

            int downloading_percent = (int) download_percent;

            progressView.setText(getFormatRateDouble(reqData.downloadSize / (1024 * 1024D)) + " MB / "
                    + getFormatRateDouble(reqData.fileSize / (1024 * 1024D)) + " MB");
            rateView.setText(downloading_percent + " %");
            progressBar.setProgress(downloading_percent);
        }
    }

    private void statusItemView(View view, int position) {

        if (mListDownloadReq.size() > position) {

            ZoneDownloadReqData reqData = mListDownloadReq.get(position);

            // Records where the file is being written: 2 when external storage is in use and 1
            // otherwise. DownloadStopResumeListener later compares this value with the current
            // setting. It is not updated after a mount error, because that handler has already
            // changed the setting.
            if (!mMediaMountError) {

                /**
                 * 다운로드 경로 상태(내부, 외부)를 기록한다.
                 */

                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                    reqData.downloadLocation = 2;
                } else {
                    reqData.downloadLocation = 1;
                }
            }

            TextView progressView = view.findViewById(R.id.tv_progress);
            TextView rateView = view.findViewById(R.id.tv_rate);

            ProgressBar progressBar = view.findViewById(R.id.pb_progress);
            ImageView pauseResumeView = view.findViewById(R.id.iv_pause_resume);

            switch (reqData.downloadResult) {
                case 1:

                    double download_percent_ERROR = (reqData.downloadSize / (double) reqData.fileSize) * 100;
                    int downloading_percent_ERROR = (int) download_percent_ERROR;
                    progressView.setText(getFormatRateDouble(reqData.downloadSize / (1024 * 1024D)) + " MB / "
                            + getFormatRateDouble(reqData.fileSize / (1024 * 1024D)) + " MB");
                    progressBar.setProgress(downloading_percent_ERROR);
                    pauseResumeView.setImageResource(R.drawable.ic_file_download);
                    // Result 1 keeps the partial progress and shows the service message in place
                    // of the percentage.
                    rateView.setText(reqData.downloadMsg);
                    break;

                case 2:
                    double download_percent = (reqData.downloadSize / (double) reqData.fileSize) * 100;
                    int downloading_percent = (int) download_percent;
                    progressView.setText(getFormatRateDouble(reqData.downloadSize / (1024 * 1024D)) + " MB / "
                            + getFormatRateDouble(reqData.fileSize / (1024 * 1024D)) + " MB");
                    rateView.setText(downloading_percent + " %");
                    progressBar.setProgress(downloading_percent);
                    pauseResumeView.setImageResource(R.drawable.ic_file_download);
                    break;
                case 3:
                    progressView.setText(String.format("%s MB", getFormatRateDouble(reqData.fileSize / (1024 * 1024d))));
                    rateView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    pauseResumeView.setVisibility(View.GONE);
                    break;

                case 4:
                    pauseResumeView.setImageResource(R.drawable.ic_pause_circle_outline);
                    break;

                default:
            }
        }
    }

    private void infoItemView(View view, int position) {

        // Updates only the icon, or the size for result 3. Size and time have already been stored
        // by onGetFileInformation.
        if (mListDownloadReq.size() > position) {

            ZoneDownloadReqData reqData = mListDownloadReq.get(position);

            ImageView pauseResumeView = view.findViewById(R.id.iv_pause_resume);
            TextView progressView = view.findViewById(R.id.tv_progress);

            switch (reqData.downloadResult) {
                case 1:
                case 2:
                    pauseResumeView.setImageResource(R.drawable.ic_file_download);

                    break;
                case 3:
                    progressView.setText(String.format("%s MB", getFormatRateDouble(reqData.fileSize / (1024 * 1024d))));

                    break;
                case 4:
                    pauseResumeView.setImageResource(R.drawable.ic_pause_circle_outline);

                    break;

                default:
            }
        }
    }

    private void startNotification() {
        // The setting is read again each time, and release depends on it.
        mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);
        if (!mUseDownloadNotification) {
            return;
        }

        // Clearing the block lets the next end message cancel this notification.
        mBlockNotification = false;

        Intent intent = makeDownloadProgressIntent();
        PendingIntent pendingIntent;

        try {
            // FLAG_IMMUTABLE is needed because newer Android versions require a PendingIntent to
            // state its mutability. If creating it throws, no notification is shown.
            pendingIntent = PendingIntent.getActivity(IMGApplication.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMGApplication.context, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_content_text))
                .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(getString(R.string.notification_content_title));
        style.bigText(getString(R.string.notification_content_text));
        builder.setContentText(getString(R.string.notification_content_text));
        builder.setStyle(style);

        NotificationManager manager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            // Channels exist from Android O onward. Creating one again with the same ID does not
            // duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            Notification notification = builder.build();
            manager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
        }
    }

    private void releaseNotification() {
        if (!mUseDownloadNotification) {
            return;
        }

        if (mBlockNotification) {
            return;
        }

        if (IMGApplication.context != null) {
            NotificationManager manager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DOWNLOAD_NOTIFICATION_ID);
        }

        // Also clears the progress throttle, so a later download can schedule redraws.
        mUpdateProgress = false;
    }

    private Intent makeDownloadProgressIntent() {
        if (getLifecycleActivity() == null) {
            return null;
        }

        Intent intent = null;
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder
                .scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working))
                .query("data=blank");

        try {
            String encodeUrl = URLDecoder.decode(uriBuilder.build().toString(), "UTF-8");
            intent = Intent.parseUri(encodeUrl, Intent.URI_INTENT_SCHEME);

            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", IMGApplication.context.getPackageName());
            intent.setPackage(IMGApplication.context.getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return intent;
    }

    private boolean isUsableSpace() {
        ContentFileManager cManager = ContentFileManager.getInstance(IMGApplication.context);
        long usableSpace = cManager.getCurrentUsableSpace();

        // Requires at least 500 MiB free on the current storage before any download starts.
        return usableSpace >= AVAIL_USABLE_SPACE;
    }

    private void dialogUnusableSpace() {
        // The notification is ended either way. The space dialog is skipped after a mount error,
        // because that error already has its own dialog.
        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);

        if (getLifecycleActivity() != null) {
            if(mMediaMountError) return;

            CustomDialog dlg = CustomDialog.getInstance(31, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    private void dialogNetworkAlert() {
        if (getLifecycleActivity() != null) {
            CustomDialog dlg = CustomDialog.getInstance(1, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);
        }
    }

    private void dialogDownloadCount(int insertCount, int alreadyDown) {
        if (getLifecycleActivity() != null) {
            String str;

            // insertCount is the number of parsed requests, and alreadyDown is the number skipped
            // as duplicates. Example: 5 and 2 give "3 of 5 added, 2 existing"; 5 and 5 give the
            // "already exists" text.
            if (alreadyDown == 0) {

                str = getString(R.string.message_add_download_0, Integer.toString(insertCount), Integer.toString(insertCount));

            } else if(insertCount == alreadyDown) {

                str = IMGApplication.context.getString(R.string.dialog_already_exist);
            } else {
                str = getString(R.string.message_add_download_1, Integer.toString(insertCount - alreadyDown),
                        Integer.toString(insertCount), Integer.toString(alreadyDown));
            }

            CustomDialog dlg = CustomDialog.getInstance(30, -1, str, DownloadManager6.this);
            dlg.show(getLifecycleActivity().getSupportFragmentManager(), DLG_TAG);

        }
    }

    private void dialogUpdateAlert() {
        // Returns if the fragment is not attached, since it has no fragment manager to show the
        // dialog.
        if (!isAdded()) {
            return;
        }
        PlayerDialog dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private static class DownloadProgressHandler extends WeakHandler<DownloadManager6> {
        DownloadProgressHandler(DownloadManager6 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message message) {
            DownloadManager6 owner = getOwner();

            switch (message.what) {
                // Redraws the row, then clears the throttle so the next progress callback can
                // queue another redraw. Example: callbacks every 50 ms give about one redraw per
                // 500 ms.
                case MSG_UPDATE_PROGRESS:
                    /**
                     * 500 MILLISECOND
                     */
                    owner.progressItemView((View) message.obj, message.arg1);
                    mUpdateProgress = false;
                    break;

                case MSG_NOTIFY_STATUS:

                    /**
                     * Service notification information.
                     */
                    owner.statusItemView((View) message.obj, message.arg1);

                    Bundle bundle = message.getData();
                    int certCode = bundle.getInt(KEY_CERT_CODE);
                    String certMessage = bundle.getString(KEY_CERT_MESSAGE);

                    // 인증 실패 코드
                    if (certCode == 3070 && StringUtil.isNotBlank(certMessage)) {
                        if (IMGApplication.context != null) {
                           Util.snack(owner.getView(), certMessage, 4000);
                        }
                    }
                    break;

                case MSG_FILE_INFORMATION:
                    owner.infoItemView((View) message.obj, message.arg1);
                    break;

                case MSG_START_DOWNLOAD_PROGRESS:
                    owner.startDownloadProgress();
                    break;

                case MSG_END_NOTIFICATION:
                    if (owner != null) {
                        owner.releaseNotification();
                    }

                    // Blocks further releases until startNotification runs again, so repeated end
                    // messages cancel only once.
                    owner.mBlockNotification = true;
                    break;

                case MSG_RESUME_DOWNLOAD:

                    // Checks free space first. Otherwise it builds the active download from the
                    // paired list entries at arg1 and binds. onServiceConnected then hands the
                    // download to the service and resumes it.
                    if (!owner.isUsableSpace()) {
                        owner.dialogUnusableSpace();
                        return;
                    }

                    mActiveDownload = new ActiveDownload(mListDownloadReq.get(message.arg1), mListListener.get(message.arg1));
                    owner.startServiceBind();

                    break;

                case MSG_STOP_DOWNLOAD:

                    // Acts only while bound: it stops the download, ends the notification after a
                    // second, and unbinds and stops the service.
                    if (mService != null) {
                        try {
                            mService.stopDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
                        owner.unbindService();
                    }

                    break;

                case MSG_NEXT_DOWNLOAD:

                    if (!owner.isUsableSpace()) {
                        owner.dialogUnusableSpace();
                        return;
                    }

                    // If the service is bound, it is reused directly; otherwise it is bound first,
                    // and onServiceConnected resumes the download.
                    mActiveDownload = new ActiveDownload(mListDownloadReq.get(message.arg1), mListListener.get(message.arg1));
                    mUpdateProgress = false;

                    if (mService != null) {
                        try {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        owner.startNotification();
                    } else {
                        owner.startServiceBind();
                    }

                    break;

                case MSG_ADD_ROW_VIEW:
                    // Rows attach here in the order they were queued, which keeps child indexes
                    // equal to list indexes.
                    if (mLayoutProgress != null) {
                        mLayoutProgress.addView((View) message.obj);
                    }

                    break;

                case MSG_RELEASE_SERVICE_GUARD:
                    owner.mServiceGuard = false;
                    break;

                default:
            }
        }
    }

    private class MediaMountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (IMGApplication.context != null) {
                if (action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0) {
                    Lib.toaster(IMGApplication.context, "media-scan finished");
                } else if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
                    mMediaMountError = true;
                    dialogMediaMountError();

                    ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                    ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                    handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                } else if (action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                    Lib.toaster(IMGApplication.context, "media mounted");

                    // Mounting only clears the error flag; it does not restart the queue.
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
    }

    /**
     * Parses the pending Intent off the main thread and inserts only requests not already known by
     * request data or by file. It then adds their rows on the main thread and may start the first
     * new one.
     */
    private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>> {
        /**
         * Count of database rows before the first insertion, which is also that item's list index.
         * It stays -1 when every request is a duplicate.
         */
        private int startIndex = -1;
        /**
         * Number of parsed requests skipped as duplicates.
         */
        private int collision = 0;
        private int newDownloadReq = 0;

        private ArrayList<ZoneDownloadReqData> newDownloadReqList = new ArrayList<>();

        @Override
        protected ArrayList<ZoneDownloadReqData> doInBackground(Void... voids) {

            /**
             * 1. 파싱
             * 2. DB 삽입
             * 3. 화면에 보여줄 아이템 선정(기존 + 추가된 수량)
             */

            ArrayList<ZoneDownloadReqData> intentDownloadReqList = initData();

            if (intentDownloadReqList != null) {
                newDownloadReq = intentDownloadReqList.size();

                int dbLastKey;

                for (ZoneDownloadReqData intentData : intentDownloadReqList) {

                    // Each new row uses the last database key + 1 for both its ID and its order,
                    // and stores the current time in milliseconds.
                    if (!mDB.existDownloadReqInfo(intentData) && !mDB.existFileByDownloadReq(intentData)) {

                        dbLastKey = mDB.getLastIndexDownloadReq();

                        /**
                         * 새 리스트를 추가하기 시작하는 위치를 가져온다.
                         */
                        if (startIndex < 0) {
                            // Example: with 4 rows already stored, the first new item gets
                            // startIndex 4.
                            startIndex = mDB.getDownloadReqInfoCount();
                        }

                        mDB.addDownloadReqInfo(intentData, dbLastKey + 1, dbLastKey + 1, System.currentTimeMillis());

                        newDownloadReqList.add(intentData);
                    } else {
                        collision += 1;
                    }
                }
            }

            // Returns every stored request. onPostExecute only checks this for null; the rows come
            // from newDownloadReqList.
            return mDB.getDownloadReqInfo();
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadReqData> reqData) {
            super.onPostExecute(reqData);

            if (reqData == null) {
                return;
            }

            String version = "";

            for (ZoneDownloadReqData data : newDownloadReqList) {
                version = data.reqVersion;

                // If any new item asks for a newer app version, the update dialog is shown and
                // processing stops. Items after it are not added, and mIntent is left set.
                if (StringUtil.isNotBlank(version)) {
                    if (Lib.isLowerReqVersion(getContext(), version)) {
                        dialogUpdateAlert();
                        return;
                    }
                }

                DownloadItemListener downloadItemListener = new DownloadItemListener();
                addDownloadItem(data, downloadItemListener, true);
            }

            if (newDownloadReq > 0) {

                // Example: 3 parsed requests with 1 duplicate give "2 of 3 added, 1 existing".
                dialogDownloadCount(newDownloadReq, collision);

                // When the service already has a download, its listener is pointed at the current
                // row for that ID, so progress reaches the visible view.
                mActiveDownload = DownloadService4.getActiveDownload();

                if(mActiveDownload != null){
                    for(int i=0;i<mListDownloadReq.size();i++){

                        int downID = mListDownloadReq.get(i).downloadID;
                        if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downID) {
                            ((DownloadItemListener)mActiveDownload.DOWNLOAD_LISTENER).setView(mListListener.get(i).view);
                            mUpdateProgress = false;

                            break;
                        }
                    }

                }else{

                    // If mobile data is not allowed and Wi-Fi is off, a toast is shown and nothing
                    // starts. mIntent is not cleared on this path.
                    if (!ConfigurationManager.getAllowDataNetwork(getContext())) {
                        if (!Lib.isWifi(getContext())) {

                            /**
                             * 데이터가 없는 환경에서 다운로드를 시작할 수 없음.
                             */
                            mActiveDownload = null;
                            Lib.toaster(getContext(), R.string.toast_no_data_no_wifi);
                            return;
                        }
                    }

                    if (startIndex > -1) {
                        // Replaces any pending resume with one for the first new item, after 300
                        // ms.
                        handler.removeMessages(MSG_RESUME_DOWNLOAD);
                        Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
                        handler.sendMessageDelayed(msg, 300);
                    }
                }

            }

            // Clearing the Intent stops onResume from processing the same requests again.
            mIntent = null;
        }
    }

    private class TestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void vVal) {
            super.onPostExecute(vVal);

            // Adds eight fixed sample rows with IDs 0 to 7. storeData is false, so the rows are
            // shown but are not added to the lists.
            for (int i = 0; i < 8; i++) {
                ZoneDownloadReqData reqData = new ZoneDownloadReqData();
                DownloadItemListener downloadItemListener = new DownloadItemListener();

                reqData.downloadID = i;

                reqData.siteID = "59";
                reqData.siteName = "샘플학원";

                reqData.userID = "guest";

                reqData.videoQuality = "HD";
                reqData.durationTime = "3621";

                reqData.fileName = "/media/SAMPLE/PRIVATE/LEC/2016/L161105020/L161105020_46_H.mp4";

                reqData.isCert = 1;

                reqData.courseID = "abcd";
                reqData.courseName = "패키지 A";

                reqData.lectureID = "000" + i;
                reqData.lectureName = "홍길동 선생님 " + i;

                addDownloadItem(reqData, downloadItemListener, false);
            }
        }
    }

    /**
     * Receives service callbacks for one download. It stores the new values in the request at the
     * position found by download ID, then posts a redraw of its row view. Callbacks are ignored
     * until a view is set.
     */
    private class DownloadItemListener implements IDownloadItemListener {
        private View view;
        private int position;

        DownloadItemListener() {
        }

        /**
         * Unlike setView(View), this overload also records a position, which the callbacks do not
         * read.
         */
        public void setView(int position, View view) {
            this.position = position;
            this.view = view;
        }

        public void setView (View view) {
            this.view = view;
        }

        @Override
        public void onUpdateProgress(int downloadID, long fileSize, long progress) throws RemoteException {
            if (view == null) {
                return;
            }

            /**
             * 화면 위치 대신 다운로드 아이디로 항목을 검색한다.
             */
            int idx = getIndexByDownloadID(downloadID);

            if (idx > -1) {
                ZoneDownloadReqData reqData = mListDownloadReq.get(idx);
                reqData.fileSize = fileSize;
                reqData.downloadSize = progress;

                // The values are always stored, but at most one delayed redraw is pending at a
                // time.
                if (!mUpdateProgress) {
                    mUpdateProgress = true;
                    Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, idx, -1, view);
                    handler.sendMessageDelayed(msg, TIME_UPDATE_PROGRESS);
                }
            }
        }

        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String message, int certCode, String certMessage)
                throws RemoteException {
            if (view == null) {
                return;
            }

            int idx = getIndexByDownloadID(downloadID);
            if (idx > -1) {

                ZoneDownloadReqData reqData = mListDownloadReq.get(idx);
                // The request is updated before the message is posted, so statusItemView reads the
                // new values.
                reqData.downloadStatus = downloadStatus;
                reqData.downloadResult = downloadResult;
                reqData.downloadMsg = message;

                Message msg = handler.obtainMessage(MSG_NOTIFY_STATUS, idx, downloadStatus, view);
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_MSG_STATUS, downloadStatus);
                bundle.putString(KEY_MSG_MESSAGE, message);

                /**
                 * 컨텐츠보안 인증 실패 에러 코드 및 에러 메시지
                 */
                bundle.putInt(KEY_CERT_CODE, certCode);
                bundle.putString(KEY_CERT_MESSAGE, certMessage);

                msg.setData(bundle);
                handler.sendMessage(msg);

            }
        }

        /**
         * @param downloadID    - 다운로드 아이디
         * @param downloadStatus - 다운로드 상태
         * @param downloadResult - 다운로드 결과
         * @param fileSize      - 파일 사이즈
         * @param createTime    - 다운로드 생성 시각
         * @param reserved1     - 미사용
         * @param reserved2     - 미사용
         * @throws RemoteException 리모트 에러 메시지
         */

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long reserved1, long reserved2) throws RemoteException {
            if (view == null) {
                return;
            }

            int idx = getIndexByDownloadID(downloadID);

            if (idx > -1) {
                ZoneDownloadReqData reqData = mListDownloadReq.get(idx);

                reqData.downloadStatus = downloadStatus;
                reqData.downloadResult = downloadResult;

                // Non-positive sizes and times are ignored, so earlier known values are kept.
                if (fileSize > 0) {
                    reqData.fileSize = fileSize;
                }

                if (createTime > 0) {
                    reqData.createTime = createTime;
                }

                Message msg = handler.obtainMessage(MSG_FILE_INFORMATION, idx, downloadStatus, view);
                handler.sendMessage(msg);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private class DownloadStopResumeListener implements View.OnClickListener {
        private ImageView viewStopResume;
        private int downloadID;

        DownloadStopResumeListener(int downloadID, View v) {
            this.downloadID = downloadID;
            this.viewStopResume = (ImageView) v;
        }

        @Override
        public void onClick(View view) {

            // A tap while locked restarts the 4-second release. Example: taps at 0 s and 3 s keep
            // the buttons locked until 7 s.
            if (mServiceGuard) {
                handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
                handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);

                Lib.toaster(IMGApplication.context, R.string.snack_wait_a_minute);

                return;
            }

            /**
             * 연속 요청을 막기 위해 일정 시간 동안 잠근다.
             */

            handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
            mServiceGuard = true;

            int idx = getIndexByDownloadID(downloadID);

            // With an active download, tapping its own row stops it, and tapping another row shows
            // the busy dialog. If the service is not bound, nothing else happens.
            if (mActiveDownload != null) {
                if (mService != null) {
                    if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {

                        if (mDownloadServiceRequest) {
                            Lib.log("download-service request status");
                            return;
                        }

                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        viewStopResume.setImageResource(R.drawable.ic_file_download);
                    } else {

                        /**
                         * 다른 항목의 다운로드가 이미 시작된 상태임.
                         */
                        dialogExistActiveDownload();
                    }
                }
            } else {

                /**
                 * 별도의 다운로드가 진행되지 않는 상태
                 */

                if (!Lib.isNetworkAvailable(IMGApplication.context)) {
                    dialogNoNetwork(idx);
                    return;
                }

                /**
                 * 리스트 다운로드 실행 버튼을 누를 때 저장위치 체크한다.
                 */
                if(ConfigurationManager.getUseExtSDCard(IMGApplication.context)){
                    if(mListDownloadReq.get(idx).downloadLocation == 1){
                        dialogNotMatchingLocation(getString(R.string.internal));
                        return;
                    }
                }else{
                    if(mListDownloadReq.get(idx).downloadLocation == 2){
                        dialogNotMatchingLocation(getString(R.string.external));
                        return;
                    }
                }

                Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, idx, -1);
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    private class RemoveItemListener implements View.OnLongClickListener {
        private int selectedID;

        RemoveItemListener(int selectedID) {
            this.selectedID = selectedID;
        }

        @Override
        public boolean onLongClick(View view) {

            // Opens delete confirmation dialog 29 with the download ID. Returning true consumes
            // the long press, so no click follows it.
            dialogConfirmDelete(this.selectedID);

            return true;
        }
    }

}
