/*
 * Downloads one queued lecture at a time on a worker thread and reports how it ended. A bound
 * client stores the item with setActiveDownload and then calls resumeDownload. That starts a
 * DownloadTask, which first joins the task before it, so each task runs only after the previous
 * one has ended. The task streams the URL into the item's file, sends progress to the item's
 * listener, and checks the certificate when one is required. It then fetches subtitles, records
 * the lecture, clears the static active item and reports the result. stopDownload and
 * cancelDownload only raise flags that the copy loop checks after each read.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Downloads the active queued item from its URL into the chosen storage, one item at a time,
 * continuing a partial file with a Range request. It reports progress and status to the item's
 * listener and the end of the item (1 error, 2 paused, 3 finished) to the registered callbacks,
 * and records a finished file as a lecture of the box.
 */
public class DownloadService4 extends Service {

    /**
     * Result codes sent to the listener and the callbacks; 4 is only reported as the status while
     * bytes are flowing.
     */
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_PAUSED = 2;
    private static final int RESULT_COMPLETE = 3;
    private static final int RESULT_DOWNLOADING = 4;

    /** Told with the certificate error: the content's certification failed. */
    private static final int CERT_FAIL_CODE = 3070;

    /**
     * Volatile because binder threads set it while the task thread reads and clears it.
     */
    private static volatile ActiveDownload sActiveDownload;
    /** The running or last download; static, so a new service instance waits for one still closing. */
    private static DownloadTask sTask;

    /**
     * The task thread iterates this list while binder threads add and remove callbacks, which this
     * list type allows without a lock.
     */
    private final CopyOnWriteArrayList<IDownloadServiceCallback> mCallbacks = new CopyOnWriteArrayList<>();

    /** The item set to download and not yet ended, or null. */
    public static ActiveDownload getActiveDownload() {
        return sActiveDownload;
    }

    /**
     * The synchronized methods lock this stub, so start, pause and cancel never interleave with
     * one another.
     */
    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
        @Override
        public boolean registerCallback(IDownloadServiceCallback callback) {
            if (callback == null) {
                return false;
            }
            // A callback registered twice is kept once, so it is told once per ended item.
            mCallbacks.addIfAbsent(callback);
            return true;
        }

        @Override
        public void unregisterCallback(IDownloadServiceCallback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void setActiveDownload(ActiveDownload activeDownload) {
            // Starts nothing; only the next resumeDownload uses it, and a task already running
            // keeps its own item.
            sActiveDownload = activeDownload;
        }

        @Override
        public synchronized void resumeDownload() {
            if (sActiveDownload == null) {
                return;
            }
            // Each resume makes a new thread and hands it the old task to join. After a pause, the
            // old thread may still be closing its file, so the new one waits for it before it
            // reads the file length.
            sTask = new DownloadTask(sActiveDownload, sTask);
            sTask.start();
        }

        @Override
        public synchronized void stopDownload() {
            if (sTask != null) {
                // The flag is read only in the copy loop after each read, so the thread stops
                // after at most one more read, which can block up to the 30 s read timeout.
                sTask.paused = true;
            }
        }

        @Override
        public synchronized void cancelDownload(int downloadID) {
            // Only a running task with this ID is affected. Both flags are set because the loop
            // checks only paused; cancelled makes run() delete the partial file afterwards.
            if (sTask != null && sTask.active.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                sTask.cancelled = true;
                sTask.paused = true;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Pauses the running download so its partial file stays for a later resume.
            mBinder.stopDownload();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private class DownloadTask extends Thread {
        final ActiveDownload active;
        /**
         * Cleared after the join so the finished thread is no longer referenced.
         */
        Thread previous;
        /**
         * Volatile because the binder threads write these flags and the task thread reads them.
         */
        volatile boolean paused;
        volatile boolean cancelled;

        DownloadTask(ActiveDownload active, Thread previous) {
            this.active = active;
            this.previous = previous;
        }

        @Override
        public void run() {
            ZoneDownloadReqData req = active.DOWNLOAD_REQ_DATA;
            IDownloadItemListener listener = active.DOWNLOAD_LISTENER;
            int result;
            String message = "";
            int certCode = 0;
            String certMessage = "";
            try {
                // A paused download of the same file may still be closing.
                if (previous != null) {
                    // Waits until the old thread has fully ended, including its file close and its
                    // final report.
                    previous.join();
                    previous = null;
                }
                result = download(req, listener);
                // When isCert > 0, a finished file without a local certificate is deleted. It is
                // then reported as an error with code 3070, and the same text goes in both message
                // fields.
                if (result == RESULT_COMPLETE && req.isCert > 0
                        && new LibZoneDRM(DownloadService4.this).getLocalCertificate(req.filePath) == null) {
                    ContentFileManager.getInstance(DownloadService4.this).deleteFile(req.filePath);
                    result = RESULT_ERROR;
                    certCode = CERT_FAIL_CODE;
                    message = certMessage = getString(R.string.download_cert_fail);
                }
                // Subtitles and the database record are only made for a file that is still
                // complete after the certificate check.
                if (result == RESULT_COMPLETE) {
                    downloadSubtitles(req);
                    ContentsDatabase2.getInstance(DownloadService4.this).addFileInfoDetail(req);
                }
            } catch (IOException | InterruptedException e) {
                // This also covers listener RemoteExceptions, which download() wraps in
                // IOException, and an interrupted join.
                result = RESULT_ERROR;
                message = getString(R.string.download_fail);
            }
            if (cancelled) {
                // A cancelled item loses its file whatever the result, even when it completed.
                ContentFileManager.getInstance(DownloadService4.this).deleteFile(req.filePath);
            }
            // The field is cleared only if the client has not already set another item.
            if (sActiveDownload == active) {
                sActiveDownload = null;
            }
            try {
                // Status and result carry the same code. If the listener throws, the callbacks are
                // not told.
                listener.onNotifyStatus(req.downloadID, result, result, message, certCode, certMessage);
                for (IDownloadServiceCallback callback : mCallbacks) {
                    callback.valueChanged(req.downloadID, result);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /** Fetches the subtitle files beside the lecture, as its local play reads them; one that fails has no path. */
        private void downloadSubtitles(ZoneDownloadReqData req) {
            for (int i = 0; i < req.arrayListSubtitles.size(); i++) {
                SubtitlesData subtitles = req.arrayListSubtitles.get(i);
                if (StringUtil.isBlank(subtitles.subtitlesURL)) {
                    continue;
                }
                // The suffix is the list index, counting skipped entries: a path "/x/lec.mp4" with
                // the second subtitle gives "/x/lec.mp4.sub1".
                File file = new File(req.filePath + ".sub" + i);
                if (new SubtitlesFileManager(DownloadService4.this).getSubtitlesFile(subtitles.subtitlesURL, file) == 0) {
                    subtitles.subtitlesPath = file.getPath();
                }
            }
        }

        /** Returns RESULT_COMPLETE or RESULT_PAUSED. */
        private int download(ZoneDownloadReqData req, IDownloadItemListener listener) throws IOException {
            // A blank path is built as folder/siteID/courseID/last part of fileName. For example,
            // "s1", "c9" and "/v/lec01.mp4" give folder/s1/c9/lec01.mp4. The path is stored in
            // req, so a later resume finds the same file.
            if (StringUtil.isBlank(req.filePath)) {
                String folder = ContentFileManager.getInstance(DownloadService4.this).getCurrentPath();
                req.filePath = new File(folder, req.siteID + "/" + req.courseID + "/" + new File(req.fileName).getName()).getPath();
            }
            File file = new File(req.filePath);
            file.getParentFile().mkdirs();
            // A missing file has length 0, so a new download sends no Range header.
            long done = file.length();

            // Slashes stay unencoded while other characters are escaped: downURL "D" and fileName
            // "v/a b.mp4" give "D/v/a%20b.mp4".
            String url = req.downURL + (req.fileName.startsWith("/") ? "" : "/") + Uri.encode(req.fileName, "/");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            try {
                int code = connection.getResponseCode();
                // A 200 answer means the server sent the whole file, so done is reset and the file
                // is overwritten. A 206 continues the partial file, and any other code is an
                // error.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 206 length counts only the remaining bytes: 4,000,000 on disk plus 6,000,000
                // remaining gives a total of 10,000,000.
                long total = done + connection.getContentLengthLong();
                listener.onGetFileInformation(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, total,
                        System.currentTimeMillis() / 1000, 0, 0);
                listener.onNotifyStatus(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, "", 0, "");

                // The stream appends only when continuing a partial file; otherwise the file is
                // rewritten from the start.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // The buffer just read is dropped, so the file holds only written bytes
                        // and the next Range starts from there. The streams close and the
                        // connection disconnects on the way out.
                        if (paused) {
                            return RESULT_PAUSED;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        listener.onUpdateProgress(req.downloadID, total, done);
                    }
                }
                // A stream that ends early is an error, and the partial file is kept for the next
                // resume unless the item was cancelled.
                if (done != total) {
                    throw new IOException("short download");
                }
                return RESULT_COMPLETE;
            } catch (RemoteException e) {
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
        }
    }
}
