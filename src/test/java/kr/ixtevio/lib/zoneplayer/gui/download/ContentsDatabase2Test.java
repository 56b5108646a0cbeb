/*
 * Robolectric tests for the ContentsDatabase2 singleton, which holds queued download requests,
 * downloaded files with their site and course rows, study progress and bookmarks. request builds a
 * full ZoneDownloadReqData from a few IDs and is shared with DownloadService4Test. queue mirrors
 * how requests of a link are added: a duplicate check, then an insert under the next key. The
 * first test expects a last request index of 0, so it needs an empty database at its start.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentsDatabase2Test {

    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(IMGApplication.context);

    /**
     * Public and static so that DownloadService4Test builds requests the same way. fileName and
     * filePath come from lectureID: L1 gives "/L1.mp4" and "/files/L1.mp4". Every request uses the
     * user guest.
     */
    public static ZoneDownloadReqData request(String siteID, String courseID, String lectureID, String lectureName, int lectureSeq) {
        ZoneDownloadReqData req = new ZoneDownloadReqData();
        req.siteID = siteID;
        req.siteName = "Site " + siteID;
        req.userID = "guest";
        req.courseID = courseID;
        req.courseName = "Course " + courseID;
        req.lectureID = lectureID;
        req.lectureName = lectureName;
        req.lectureSeq = lectureSeq;
        req.fileName = "/" + lectureID + ".mp4";
        req.filePath = "/files/" + lectureID + ".mp4";
        req.downURL = "http://127.0.0.1:1/download";
        return req;
    }

    /** As DownloadManager6's DataProcessingTask queues the requests of a link. */
    private boolean queue(ZoneDownloadReqData req) {
        // A request is refused if the same lecture is already queued or already stored as a file.
        if (db.existDownloadReqInfo(req) || db.existFileByDownloadReq(req)) {
            return false;
        }
        // The key is one past the highest request index, so on an empty table the first request
        // gets 1 and the second gets 2. The same key is passed twice, and the time is 1000 plus
        // the key.
        int key = db.getLastIndexDownloadReq() + 1;
        db.addDownloadReqInfo(req, key, key, 1000L + key);
        return true;
    }

    @Test
    public void downloadRequestQueuedReadBackFoundAsDuplicateAndDeleted() {
        assertEquals(0, db.getLastIndexDownloadReq());
        ZoneDownloadReqData first = request("59", "C1", "L1", "Lecture 1", 0);
        first.arrayListSubtitles.add(new kr.ixtevio.lib.zoneplayer.data.SubtitlesData());
        first.arrayListSubtitles.get(0).subtitlesURL = "http://127.0.0.1:1/sub/L1.smi";
        assertTrue(queue(first));
        assertTrue(queue(request("59", "C1", "L2", "Lecture 2", 1)));
        // addDownloadReqInfo is expected to write the key into the request object passed to it.
        assertEquals("the caller's object takes the new ID", 1, first.downloadID);

        // A different lectureName does not make the request new; the same site, course and lecture
        // IDs are enough to count as a duplicate.
        assertFalse("same lecture queued again", queue(request("59", "C1", "L1", "again", 0)));
        // L3 goes straight into the file table without being queued, so the next queue call finds
        // it through existFileByDownloadReq.
        db.addFileInfoDetail(request("59", "C1", "L3", "Lecture 3", 2));
        assertFalse("lecture already in the box", queue(request("59", "C1", "L3", "again", 2)));

        // Only the two accepted requests count; both refusals left the table unchanged.
        assertEquals(2, db.getLastIndexDownloadReq());
        assertEquals(2, db.getDownloadReqInfoCount());
        ArrayList<ZoneDownloadReqData> saved = db.getDownloadReqInfo();
        assertEquals("L1", saved.get(0).lectureID);
        assertEquals(2, saved.get(1).downloadID);
        assertEquals("/L1.mp4", saved.get(0).fileName);
        assertEquals("http://127.0.0.1:1/download", saved.get(0).downURL);
        assertEquals("http://127.0.0.1:1/sub/L1.smi", saved.get(0).arrayListSubtitles.get(0).subtitlesURL);

        // Returns the number of rows removed: 1 the first time, then 0 once ID 1 is gone.
        assertEquals(1, db.deleteDownloadReq(1));
        assertEquals(0, db.deleteDownloadReq(1));
        db.deleteAllDownloadReq();
        assertEquals(0, db.getDownloadReqInfoCount());
    }

    @Test
    public void sitesCoursesAndLecturesListedReorderedSortedAndDeleted() {
        // Inserted out of lecture order, with L2 first; the orders expected below depend on this
        // insertion order. Adding a file also creates its site and course rows, which the calls to
        // getAllSiteInfo and getCourseInfoDataBySiteID then read.
        db.addFileInfoDetail(request("59", "C1", "L2", "b", 1));
        db.addFileInfoDetail(request("59", "C1", "L1", "c", 0));
        db.addFileInfoDetail(request("59", "C2", "L3", "a", 0));
        db.addFileInfoDetail(request("60", "C9", "L9", "z", 0));

        ArrayList<SiteInfoData> sites = db.getAllSiteInfo();
        assertEquals("59", sites.get(0).siteID);
        // Swapping the siteSeq values moves site 60 ahead of 59.
        sites.get(0).siteSeq = 1;
        sites.get(1).siteSeq = 0;
        db.updateSiteSeq(sites.get(0));
        db.updateSiteSeq(sites.get(1));
        assertEquals("60", db.getAllSiteInfo().get(0).siteID);

        ArrayList<CourseInfoData> courses = db.getCourseInfoDataBySiteID("59");
        assertEquals(2, courses.size());
        // An empty site ID lists the courses of every site: C1 and C2 of site 59 plus C9 of site
        // 60.
        assertEquals(3, db.getCourseInfoDataBySiteID("").size());
        courses.get(0).courseSeq = 5;
        db.updateCourseInfo(courses.get(0));
        // Raising C1's courseSeq to 5 puts C2 first.
        assertEquals("C2", db.getCourseInfoDataBySiteID("59").get(0).courseID);

        assertEquals(ids("L1", "L2"), lectureIDs(db.getFileInfoByCourseID("59", null, "C1")));
        assertEquals(ids("L1", "L2"), lectureIDs(db.getAllFileInfoDetail("59", "C1", "lecture_seq", "ASC")));
        // lecture_all_seq follows insertion here (L2, L1, L3), while file_id DESC gives the
        // reverse of insertion (L3, L1, L2).
        assertEquals(ids("L2", "L1", "L3"), lectureIDs(db.getAllFileInfoDetail("59", "", "lecture_all_seq", "ASC")));
        assertEquals(ids("L3", "L1", "L2"), lectureIDs(db.getAllFileInfoDetail("59", "", "file_id", "DESC")));

        // LectureFragment's drag in the all-lectures list: L3 to the top.
        ArrayList<ZoneDownloadData> all = db.getAllFileInfoDetail("59", "", "lecture_all_seq", "ASC");
        // Moves the third item to the front and renumbers every row 0, 1, 2. The true flag writes
        // lectureAllSeq but leaves lecture_seq alone, as the course-order check shows.
        all.add(0, all.remove(2));
        for (int i = 0; i < all.size(); i++) {
            all.get(i).lectureAllSeq = i;
            db.updateFileInfoSeq(all.get(i), true);
        }
        assertEquals(ids("L3", "L2", "L1"), lectureIDs(db.getAllFileInfoDetail("59", "", "lecture_all_seq", "ASC")));
        assertEquals("course order untouched", ids("L1", "L2"), lectureIDs(db.getAllFileInfoDetail("59", "C1", "lecture_seq", "ASC")));

        // SiteFragment's delete of a site: its files, courses and the site.
        for (ZoneDownloadData file : db.getFileInfoBySiteID("59")) {
            db.deleteFileInfoDetail(file);
        }
        for (CourseInfoData course : db.getCourseInfoDataBySiteID("59")) {
            db.deleteCourseInfo("59", course.courseID);
        }
        db.deleteSiteInfo("59");
        assertEquals(1, db.getAllSiteInfo().size());
        assertEquals(0, db.getFileInfoBySiteID("59").size());
        // This overload also takes the user ID. Removing site 60's only course leaves its file row
        // in place.
        db.deleteCourseInfo("60", "guest", "C9");
        assertEquals(0, db.getCourseInfoDataBySiteID("").size());
        assertEquals(1, db.getFileInfoBySiteID("60").size());
    }

    @Test
    public void studyProgressLastTimeAndBookmarksSavedAndReadBack() {
        ZoneDownloadReqData req = request("59", "C1", "L1", "Lecture 1", 0);
        req.jsonStringBookmark = "[{\"title\":\"intro\",\"time\":\"10\"}]";
        // addFileInfoDetail returns the new file ID as a number; the calls below take it as a
        // string, or as an int for bookmarks.
        String fileID = Long.toString(db.addFileInfoDetail(req));

        db.saveStudyProgress(fileID, "120", "300", "150", 40);
        // The second save overwrites play time, study time and rate, but its null progress time
        // keeps the stored 150.
        db.saveStudyProgress(fileID, "130", "310", null, 43);
        long before = System.currentTimeMillis();
        db.saveFileLastTime(fileID);

        BookmarkData mark = new BookmarkData();
        mark.title = "Bookmark";
        mark.startTime = "83";
        mark.flag = "1";
        db.addBookmarkData(Integer.parseInt(fileID), mark);
        BookmarkData second = new BookmarkData();
        second.startTime = "200";
        db.addBookmarkData(Integer.parseInt(fileID), second);
        // After this removal, two bookmarks remain: the one from jsonStringBookmark first, then
        // "Bookmark".
        db.deleteBookmarkData(Integer.parseInt(fileID), second);

        ZoneDownloadData file = db.getFileInfoDetail(fileID);
        assertEquals("130", file.playCurTime);
        assertEquals("310", file.studyTime);
        assertEquals("a null progress time keeps the saved one", "150", file.progressTime);
        assertEquals(43, file.progressRate);
        assertTrue(file.lastTime >= before);
        assertEquals(2, file.arrayListBookmark.size());
        assertEquals("10", file.arrayListBookmark.get(0).startTime);
        assertEquals("Bookmark", file.arrayListBookmark.get(1).title);
        assertEquals("83", file.arrayListBookmark.get(1).startTime);

        db.deleteFileInfoDetail(file);
        // Once the file is deleted, getFileInfoDetail returns null rather than an empty object.
        assertNull(db.getFileInfoDetail(fileID));
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(java.util.Arrays.asList(ids));
    }

    private static ArrayList<String> lectureIDs(ArrayList<ZoneDownloadData> files) {
        ArrayList<String> ids = new ArrayList<>();
        for (ZoneDownloadData file : files) {
            ids.add(file.lectureID);
        }
        return ids;
    }
}
