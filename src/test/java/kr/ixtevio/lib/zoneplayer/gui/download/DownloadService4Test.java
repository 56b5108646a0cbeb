/*
 * Robolectric tests that start DownloadService4, bind to it through the IDownloadService stub, and
 * download from a local CourseSiteServer. The server serves two 300 KiB random files and a
 * subtitle file from a temporary folder. Each item is queued in ContentsDatabase2, handed to the
 * service as an ActiveDownload with a Row listener, and resumed. The test then waits on ends for
 * "downloadID:status". The statuses checked are 3 when done, 2 after a pause and 1 on failure. A
 * finished item is expected in the file table together with its site and course rows.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.stub.server.CourseSiteServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the service through IDownloadService as DownloadManager6 does. */
@RunWith(RobolectricTestRunner.class)
public class DownloadService4Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CourseSiteServer server;
    private IDownloadService service;
    /**
     * Read after each download to check what the service stored.
     */
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(IMGApplication.context);
    /** valueChanged calls, as "downloadID:status". */
    private final LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<>();

    /**
     * Callbacks may come from the service's own threads, so they go into a blocking queue that
     * download polls.
     */
    private final IDownloadServiceCallback callback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, int downloadStatus) {
            ends.add(downloadID + ":" + downloadStatus);
        }
    };

    /** The row listener: keeps the progress and the last status. */
    private class Row implements IDownloadItemListener {
        final ArrayList<Long> progress = new ArrayList<>();
        long fileSize;
        int result;
        int certCode;
        String message;
        String certMessage;
        /**
         * When set, the first progress callback stops the download, so the pause comes after some
         * bytes are written but before the end.
         */
        boolean pauseAtFirstProgress;

        @Override
        public void onUpdateProgress(int downloadID, long fileSize, long progress) throws android.os.RemoteException {
            this.fileSize = fileSize;
            this.progress.add(progress);
            if (pauseAtFirstProgress) {
                pauseAtFirstProgress = false;
                service.stopDownload();
            }
        }

        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String message, int certCode,
                                   String certMessage) {
            this.result = downloadResult;
            this.message = message;
            this.certCode = certCode;
            this.certMessage = certMessage;
        }

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize,
                                         long createTime, long reserved1, long reserved2) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The fixed seed makes the served bytes the same on every run; the comparisons read the
        // files back from the folder either way.
        Random random = new Random(7);
        for (String name : new String[]{"L1.mp4", "L2.mp4"}) {
            byte[] media = new byte[300 * 1024];
            random.nextBytes(media);
            Files.write(folder.getRoot().toPath().resolve(name), media);
        }
        Files.write(folder.getRoot().toPath().resolve("L1.smi"), "<SAMI></SAMI>".getBytes("UTF-8"));
        server = new CourseSiteServer(0, folder.getRoot());
        server.start();

        Intent intent = new Intent(IMGApplication.context, DownloadService4.class);
        // create and startCommand(0, 1) put the service in its started state before onBind returns
        // the binder the test wraps.
        IBinder binder = Robolectric.buildService(DownloadService4.class, intent).create().startCommand(0, 1).get().onBind(intent);
        service = IDownloadService.Stub.asInterface(binder);
        // Without a registered callback, ends would receive nothing and every download would time
        // out.
        assertTrue(service.registerCallback(callback));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ZoneDownloadReqData queue(String lectureID, int isCert) {
        ZoneDownloadReqData req = ContentsDatabase2Test.request("59", "C1", lectureID, "Lecture " + lectureID, 0);
        // With a null filePath the service chooses where to write; the tests then read the chosen
        // path from this same request object.
        req.filePath = null;
        req.downURL = server.getBaseURL() + "/download";
        req.isCert = isCert;
        int key = db.getLastIndexDownloadReq() + 1;
        // The current time is used here, unlike the fixed 1000 plus key in ContentsDatabase2Test.
        db.addDownloadReqInfo(req, key, key, System.currentTimeMillis());
        return req;
    }

    /** MSG_RESUME_DOWNLOAD / MSG_NEXT_DOWNLOAD: hand the item over and resume; waits for its end. */
    private String download(ZoneDownloadReqData req, Row row) throws Exception {
        ActiveDownload active = new ActiveDownload(req, row);
        service.setActiveDownload(active);
        // The service is expected to keep the very object handed to it, reachable through the
        // static getActiveDownload.
        assertSame(active, DownloadService4.getActiveDownload());
        service.resumeDownload();
        // poll returns null after 20 seconds, which fails the equality check instead of hanging
        // the test.
        return ends.poll(20, TimeUnit.SECONDS);
    }

    private byte[] served(String name) throws Exception {
        return Files.readAllBytes(folder.getRoot().toPath().resolve(name));
    }

    @Test
    public void twoQueuedItemsDownloadOneAfterTheOtherAndLandInTheBox() throws Exception {
        ZoneDownloadReqData first = queue("L1", 0);
        ZoneDownloadReqData second = queue("L2", 0);
        SubtitlesData subtitles = new SubtitlesData();
        subtitles.subtitlesURL = server.getBaseURL() + "/sub/L1.smi";
        first.arrayListSubtitles.add(subtitles);
        Row firstRow = new Row();
        Row secondRow = new Row();

        assertEquals(first.downloadID + ":3", download(first, firstRow));
        // After completion the service clears the active item, so the next one can be set.
        assertNull(DownloadService4.getActiveDownload());
        assertEquals(second.downloadID + ":3", download(second, secondRow));

        // 300 × 1024 = 307200 bytes, the size of each served file. More than one progress report,
        // with the last equal to that size, shows the file arrived in pieces.
        assertEquals(300 * 1024, firstRow.fileSize);
        assertTrue(firstRow.progress.size() > 1);
        assertEquals(Long.valueOf(300 * 1024), firstRow.progress.get(firstRow.progress.size() - 1));
        assertEquals(3, secondRow.result);
        // With no filePath given, the file lands under ContentFileManager's internal path.
        assertTrue(first.filePath.startsWith(ContentFileManager.getInstance(IMGApplication.context).mIntSDCardPath));
        assertArrayEquals(served("L2.mp4"), Files.readAllBytes(new File(second.filePath).toPath()));

        ArrayList<ZoneDownloadData> lectures = db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC");
        assertEquals(2, lectures.size());
        assertEquals(first.filePath, lectures.get(0).filePath);
        assertEquals("L2", lectures.get(1).lectureID);
        // The subtitle is downloaded too, and its local path is saved on the lecture; L1 sorts
        // first by lecture_id.
        String subtitlesPath = lectures.get(0).arrayListSubtitles.get(0).subtitlesPath;
        assertArrayEquals(served("L1.smi"), Files.readAllBytes(new File(subtitlesPath).toPath()));
        assertEquals("59", db.getAllSiteInfo().get(0).siteID);
        assertEquals("C1", db.getCourseInfoDataBySiteID("59").get(0).courseID);
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeContinuesIt() throws Exception {
        ZoneDownloadReqData req = queue("L1", 0);
        Row row = new Row();
        row.pauseAtFirstProgress = true;

        // Status 2 ends the first run, leaving the partial file on disk and no file row.
        assertEquals(req.downloadID + ":2", download(req, row));
        assertEquals(2, row.result);
        long partial = new File(req.filePath).length();
        assertTrue(partial > 0 && partial < 300 * 1024);
        assertFalse(db.existFileByDownloadReq(req));

        row.progress.clear();
        assertEquals(req.downloadID + ":3", download(req, row));
        // Even the first report of the second run exceeds the partial length, so the service
        // picked up from there instead of starting from zero.
        assertTrue("continued after the partial file", row.progress.get(0) > partial);
        assertArrayEquals(served("L1.mp4"), Files.readAllBytes(new File(req.filePath).toPath()));
        assertTrue(db.existFileByDownloadReq(req));
    }

    @Test
    public void certifiedItemEndsWithTheCertificationErrorAndAMissingFileWithAnError() throws Exception {
        ZoneDownloadReqData certified = queue("L1", 1);
        Row row = new Row();
        // With isCert 1 the item ends with status 1, cert code 3070 and a non-empty cert message,
        // and leaves neither a file nor a file row.
        assertEquals(certified.downloadID + ":1", download(certified, row));
        assertEquals(1, row.result);
        assertEquals(3070, row.certCode);
        assertFalse(row.certMessage.isEmpty());
        assertFalse(new File(certified.filePath).exists());
        assertFalse(db.existFileByDownloadReq(certified));

        // The folder has no L9.mp4, so this request also ends with status 1, but with cert code 0
        // and a plain error message.
        ZoneDownloadReqData missing = queue("L9", 0);
        Row missingRow = new Row();
        assertEquals(missing.downloadID + ":1", download(missing, missingRow));
        assertEquals(0, missingRow.certCode);
        assertFalse(missingRow.message.isEmpty());
    }
}
