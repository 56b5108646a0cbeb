/*
 * Stores the lecture box and the download queue in one SQLite file through a single shared helper.
 * A download is first queued in download_req by addDownloadReqInfo. When it finishes,
 * addFileInfoDetail turns the request into a file_info row, inserting its site, course and
 * bookmarks in one transaction. The box screens read back through queryFiles and the site and
 * course readers, ordered by the seq columns that the update methods rewrite. Subtitles live as
 * JSON text in a column, bookmarks in their own table keyed by file_id, and each public method
 * fetches the database itself.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The app's database: the lecture box (sites, courses and downloaded lecture files with their
 * study progress and bookmarks), the download request queue and the latest play info.
 */
public class ContentsDatabase2 extends SQLiteOpenHelper {

    /**
     * onCreate runs only when this file does not exist yet; raising the version makes
     * SQLiteOpenHelper call onUpgrade instead.
     */
    private static final String DB_NAME = "contents2.db";
    private static final int DB_VERSION = 1;

    /**
     * Column list shared by file_info and download_req, so contentValues(req) can fill either
     * table; a column added here must also be added to contentValues, queryFiles and
     * getDownloadReqInfo.
     */
    private static final String CONTENT_COLUMNS = "site_id TEXT, site_name TEXT, user_id TEXT, p_id TEXT, "
            + "course_id TEXT, course_name TEXT, lecture_id TEXT, lecture_name TEXT, lecture_seq INTEGER, "
            + "file_name TEXT, file_path TEXT, is_cert INTEGER, cert_start_time INTEGER, cert_end_time INTEGER, "
            + "lms_url TEXT, lms_time TEXT, drm_url TEXT, drm_time TEXT, drm_id TEXT, is_drm_auth INTEGER, "
            + "ext_info TEXT, duration_time TEXT, play_cur_time TEXT, study_time TEXT, progress_time TEXT, "
            + "limit_use_time INTEGER, use_limit_message TEXT, subtitles TEXT";

    /**
     * The id is bound as text, but file_id is an INTEGER column in file_info and bookmark, so
     * SQLite converts the argument and "12" finds row 12.
     */
    private static final String FILE_WHERE = "file_id = ?";
    /**
     * Names one lecture by its four ids, in the order lectureKey returns them; used on both
     * download_req and file_info to spot duplicates.
     */
    private static final String LECTURE_WHERE = "site_id = ? AND user_id = ? AND course_id = ? AND lecture_id = ?";

    private static ContentsDatabase2 instance;

    private ContentsDatabase2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** The one helper, made on the first call. */
    public static synchronized ContentsDatabase2 getInstance(Context context) {
        // Synchronized so two threads cannot each build a helper; keeping the application context
        // means no activity is held by the shared instance.
        if (instance == null) {
            instance = new ContentsDatabase2(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // site_info is keyed by site_id alone, so one row serves every user of that site, and
        // addFileInfoDetail's CONFLICT_IGNORE insert leaves an existing site as it is.
        db.execSQL("CREATE TABLE site_info (site_id TEXT PRIMARY KEY, site_name TEXT, site_image_path TEXT, site_seq INTEGER)");
        // The key includes user_id, so the same course downloaded by two users has two rows.
        db.execSQL("CREATE TABLE course_info (site_id TEXT, user_id TEXT, course_id TEXT, course_name TEXT, "
                + "teacher_name TEXT, course_image_path TEXT, is_cert INTEGER, course_seq INTEGER, "
                + "PRIMARY KEY (site_id, user_id, course_id))");
        // file_info adds to the shared columns an autoincrement id, the all-lectures order,
        // progress rate and last play time; AUTOINCREMENT keeps ids of deleted rows from being
        // handed out again.
        db.execSQL("CREATE TABLE file_info (file_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CONTENT_COLUMNS
                + ", lecture_all_seq INTEGER, progress_rate INTEGER, last_time INTEGER)");
        // bookmark has no key: a file's bookmarks are found by file_id, and this table does not
        // refuse two rows at the same start time.
        db.execSQL("CREATE TABLE bookmark (file_id INTEGER, start_time TEXT, title TEXT, flag TEXT)");
        // download_req takes its id from the caller rather than from SQLite, and keeps everything
        // needed to run the download and later build the file row: link values, URLs, bookmarks as
        // JSON and status fields.
        db.execSQL("CREATE TABLE download_req (download_id INTEGER PRIMARY KEY, seq INTEGER, download_time INTEGER, "
                + CONTENT_COLUMNS + ", user_key TEXT, req_version TEXT, etc_info TEXT, course_image_url TEXT, "
                + "course_url TEXT, teacher_name TEXT, course_seq INTEGER, lecture_image_url TEXT, down_url TEXT, "
                + "video_quality TEXT, video_quality_name TEXT, bookmarks TEXT, download_status INTEGER, "
                + "download_result INTEGER, download_location INTEGER, download_msg TEXT, download_size INTEGER, "
                + "file_size INTEGER, create_time INTEGER)");
        // latest_info has no key; addLatestInfo empties it before each insert so it holds one
        // record.
        db.execSQL("CREATE TABLE latest_info (site_id TEXT, user_id TEXT, file_id TEXT, play_title TEXT, mrl TEXT, "
                + "duration_time TEXT, play_cur_time TEXT)");
    }

    /**
     * Called only when DB_VERSION is above the stored version; as written it changes no table, so
     * the schema stays the one onCreate built.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- sites

    public ArrayList<SiteInfoData> getAllSiteInfo() {
        ArrayList<SiteInfoData> list = new ArrayList<>();
        // Rows come in site_seq order, the order updateSiteSeq rewrites; try-with-resources closes
        // the cursor even when reading a row throws.
        try (Cursor c = getReadableDatabase().query("site_info", null, null, null, null, null, "site_seq ASC")) {
            while (c.moveToNext()) {
                SiteInfoData data = new SiteInfoData();
                data.siteID = str(c, "site_id");
                data.siteName = str(c, "site_name");
                data.siteImagePath = str(c, "site_image_path");
                data.siteSeq = num(c, "site_seq");
                list.add(data);
            }
        }
        return list;
    }

    public void updateSiteSeq(SiteInfoData data) {
        ContentValues values = new ContentValues();
        values.put("site_seq", data.siteSeq);
        // Only the order column is written; a site ID with no row updates nothing and raises no
        // error.
        getWritableDatabase().update("site_info", values, "site_id = ?", new String[]{data.siteID});
    }

    public void deleteSiteInfo(String siteID) {
        // Removes the site row only; its course_info and file_info rows stay unless the caller
        // deletes them as well.
        getWritableDatabase().delete("site_info", "site_id = ?", new String[]{siteID});
    }

    // ---------------------------------------------------------------- courses

    /** The courses of a site, or of every site when siteID is blank. */
    public ArrayList<CourseInfoData> getCourseInfoDataBySiteID(String siteID) {
        ArrayList<CourseInfoData> list = new ArrayList<>();
        boolean all = StringUtil.isBlank(siteID);
        // A blank siteID passes a null selection and null arguments, which selects every course of
        // every site.
        try (Cursor c = getReadableDatabase().query("course_info", null, all ? null : "site_id = ?",
                all ? null : new String[]{siteID}, null, null, "course_seq ASC")) {
            while (c.moveToNext()) {
                CourseInfoData data = new CourseInfoData();
                data.siteID = str(c, "site_id");
                data.userID = str(c, "user_id");
                data.courseID = str(c, "course_id");
                data.courseName = str(c, "course_name");
                data.teacherName = str(c, "teacher_name");
                data.courseImagePath = str(c, "course_image_path");
                // is_cert is an integer column; any value above 0 counts as certified, 0 or NULL
                // as not.
                data.isCert = num(c, "is_cert") > 0;
                data.courseSeq = num(c, "course_seq");
                // End and remaining time are not stored in course_info, so they start as empty
                // text rather than null.
                data.endTime = "";
                data.remainTime = "";
                list.add(data);
            }
        }
        return list;
    }

    public void updateCourseInfo(CourseInfoData data) {
        ContentValues values = new ContentValues();
        values.put("course_seq", data.courseSeq);
        // Only course_seq is written; the three ids of data just pick the row, and its other
        // fields are ignored.
        getWritableDatabase().update("course_info", values, "site_id = ? AND user_id = ? AND course_id = ?",
                new String[]{data.siteID, data.userID, data.courseID});
    }

    public void deleteCourseInfo(String siteID, String courseID) {
        // Without a user id, the course row of every user under this site and course is removed.
        getWritableDatabase().delete("course_info", "site_id = ? AND course_id = ?", new String[]{siteID, courseID});
    }

    public void deleteCourseInfo(String siteID, String userID, String courseID) {
        getWritableDatabase().delete("course_info", "site_id = ? AND user_id = ? AND course_id = ?",
                new String[]{siteID, userID, courseID});
    }

    // ---------------------------------------------------------------- lecture files

    /**
     * Records a finished download as a lecture of the box, adding its site and course when they
     * are new. Returns the new file ID.
     */
    public long addFileInfoDetail(ZoneDownloadReqData req) {
        // Site, course, file and bookmarks are written in one transaction: endTransaction in the
        // finally block rolls all of them back unless setTransactionSuccessful was reached.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues site = new ContentValues();
            site.put("site_id", req.siteID);
            site.put("site_name", req.siteName);
            site.put("site_image_path", "");
            // The new site goes after the last one: MAX of an empty table is NULL, which COALESCE
            // makes 0, so the first site gets 0, and with sites at 0 and 3 the next gets 4. The
            // value is computed even for a known site; the ignored insert then drops it.
            site.put("site_seq", DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(site_seq) + 1, 0) FROM site_info", null));
            db.insertWithOnConflict("site_info", null, site, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues course = new ContentValues();
            course.put("site_id", req.siteID);
            course.put("user_id", req.userID);
            course.put("course_id", req.courseID);
            course.put("course_name", req.courseName);
            course.put("teacher_name", req.teacherName);
            course.put("course_image_path", "");
            course.put("is_cert", req.isCert);
            course.put("course_seq", req.courseSeq);
            // An existing course row of this user keeps its name, teacher and order; the request's
            // values for them are dropped.
            db.insertWithOnConflict("course_info", null, course, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues file = contentValues(req);
            // The all-lectures order counts per site: the first file of a site gets 0, and with 0,
            // 1 and 2 present the next gets 3.
            file.put("lecture_all_seq", DatabaseUtils.longForQuery(db,
                    "SELECT COALESCE(MAX(lecture_all_seq) + 1, 0) FROM file_info WHERE site_id = ?", new String[]{req.siteID}));
            // A new file starts with no progress: rate 0, study time "0" replacing the value
            // contentValues copied from the request, and last_time 0 until saveFileLastTime stamps
            // a play.
            file.put("progress_rate", 0);
            file.put("study_time", "0");
            file.put("last_time", 0);
            // insert returns the new rowid, or -1 when the row could not be written; the bookmark
            // loop and the caller receive that value as it is.
            long fileID = db.insert("file_info", null, file);

            // addBookmarkData calls getWritableDatabase, which hands back the helper's cached
            // database, so its inserts run on this thread inside the open transaction and roll
            // back with it.
            for (BookmarkData bookmark : bookmarksFromJson(req.jsonStringBookmark)) {
                addBookmarkData((int) fileID, bookmark);
            }
            db.setTransactionSuccessful();
            return fileID;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The lectures of a site (every course when courseID is blank), ordered by one of the columns
     * LectureFragment sorts by (lecture_id, lecture_name, file_id, lecture_all_seq, lecture_seq),
     * ASC or DESC.
     */
    public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID, String orderColumn, String order) {
        // orderColumn and order are joined into the ORDER BY text, e.g. ("lecture_name", "DESC")
        // gives "lecture_name DESC", so they must be one of the listed columns and ASC or DESC.
        if (StringUtil.isBlank(courseID)) {
            return queryFiles("site_id = ?", new String[]{siteID}, orderColumn + " " + order);
        }
        return queryFiles("site_id = ? AND course_id = ?", new String[]{siteID, courseID}, orderColumn + " " + order);
    }

    public ArrayList<ZoneDownloadData> getFileInfoBySiteID(String siteID) {
        // The all-lectures order is the one addFileInfoDetail assigns and updateFileInfoSeq(data,
        // true) rewrites.
        return queryFiles("site_id = ?", new String[]{siteID}, "lecture_all_seq ASC");
    }

    /** The lectures of a course; a null userID matches every user. */
    public ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteID, String userID, String courseID) {
        // Only null widens the match; an empty userID is bound as "" and finds only rows stored
        // with an empty user.
        if (userID == null) {
            return queryFiles("site_id = ? AND course_id = ?", new String[]{siteID, courseID}, "lecture_seq ASC");
        }
        // lecture_seq is the per-course order that updateFileInfoSeq(data, false) rewrites.
        return queryFiles("site_id = ? AND user_id = ? AND course_id = ?", new String[]{siteID, userID, courseID},
                "lecture_seq ASC");
    }

    /** One lecture file with its bookmarks, or null when there is none. */
    public ZoneDownloadData getFileInfoDetail(String fileID) {
        // file_id is the table's key, so the list holds at most one row; queryFiles loads no
        // bookmarks, so they are added below.
        ArrayList<ZoneDownloadData> list = queryFiles(FILE_WHERE, new String[]{fileID}, null);
        if (list.isEmpty()) {
            return null;
        }
        ZoneDownloadData data = list.get(0);
        // start_time is text; CAST sorts it as a number, so 90 comes before 600, where plain text
        // order would put "600" first.
        try (Cursor c = getReadableDatabase().query("bookmark", null, FILE_WHERE, new String[]{fileID},
                null, null, "CAST(start_time AS INTEGER) ASC")) {
            while (c.moveToNext()) {
                BookmarkData bookmark = new BookmarkData();
                // The index is the bookmark's position in this sorted list, counting from 0.
                bookmark.index = data.arrayListBookmark.size();
                bookmark.startTime = str(c, "start_time");
                bookmark.title = str(c, "title");
                bookmark.flag = str(c, "flag");
                data.arrayListBookmark.add(bookmark);
            }
        }
        return data;
    }

    /** Saves the list position: lecture_all_seq for the all-lectures list, else lecture_seq. */
    public void updateFileInfoSeq(ZoneDownloadData data, boolean allLectures) {
        ContentValues values = new ContentValues();
        // Only one of the two order columns is written, so moving a lecture in one list leaves its
        // place in the other.
        if (allLectures) {
            values.put("lecture_all_seq", data.lectureAllSeq);
        } else {
            values.put("lecture_seq", data.lectureSeq);
        }
        getWritableDatabase().update("file_info", values, FILE_WHERE, new String[]{data.fileID});
    }

    public void deleteFileInfoDetail(ZoneDownloadData data) {
        // Two separate deletes remove the file row and then its bookmarks; no file on storage is
        // deleted here.
        getWritableDatabase().delete("file_info", FILE_WHERE, new String[]{data.fileID});
        getWritableDatabase().delete("bookmark", FILE_WHERE, new String[]{data.fileID});
    }

    /** Saves the study progress of a file; a null progressTime keeps the stored one. */
    public void saveStudyProgress(String fileID, String playCurTime, String studyTime, String progressTime, int progressRate) {
        ContentValues values = new ContentValues();
        // playCurTime and studyTime are written even when null, storing NULL; only progressTime is
        // skipped on null.
        values.put("play_cur_time", playCurTime);
        values.put("study_time", studyTime);
        if (progressTime != null) {
            values.put("progress_time", progressTime);
        }
        values.put("progress_rate", progressRate);
        getWritableDatabase().update("file_info", values, FILE_WHERE, new String[]{fileID});
    }

    /** Records now (epoch ms) as the time the file was last played. */
    public void saveFileLastTime(String fileID) {
        ContentValues values = new ContentValues();
        // Epoch milliseconds from the device clock; a file never played keeps the 0 that
        // addFileInfoDetail stores.
        values.put("last_time", System.currentTimeMillis());
        getWritableDatabase().update("file_info", values, FILE_WHERE, new String[]{fileID});
    }

    /**
     * Inserts without looking for a bookmark at the same time; refusing a second bookmark at the
     * same second is done by BookmarkSimpleList.add before this is called.
     */
    public void addBookmarkData(int fileID, BookmarkData data) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileID);
        values.put("start_time", data.startTime);
        values.put("title", data.title);
        values.put("flag", data.flag);
        getWritableDatabase().insert("bookmark", null, values);
    }

    public void deleteBookmarkData(int fileID, BookmarkData data) {
        // Matches start_time as text, so every bookmark of the file with exactly that text goes,
        // and "90" does not match "090"; title and flag are not compared.
        getWritableDatabase().delete("bookmark", "file_id = ? AND start_time = ?",
                new String[]{Integer.toString(fileID), data.startTime});
    }

    /** Keeps the one latest play record. */
    public void addLatestInfo(ZonePlayerData data) {
        ContentValues values = new ContentValues();
        values.put("site_id", data.siteID);
        values.put("user_id", data.userID);
        values.put("file_id", data.fileID);
        values.put("play_title", data.playTitle);
        values.put("mrl", data.mrl);
        values.put("duration_time", data.durationTime);
        values.put("play_cur_time", data.playCurTime);
        SQLiteDatabase db = getWritableDatabase();
        // Delete then insert, without a transaction: afterwards the table holds this record only,
        // or nothing if the insert fails.
        db.delete("latest_info", null, null);
        db.insert("latest_info", null, values);
    }

    // ---------------------------------------------------------------- download request queue

    /**
     * Queues a request under downloadID with its order and time. The request takes that ID and
     * time too, as the caller goes on using the same object.
     */
    public void addDownloadReqInfo(ZoneDownloadReqData req, int downloadID, int seq, long downloadTime) {
        // Set before contentValues so the object the caller keeps matches the stored row.
        req.downloadID = downloadID;
        req.downloadTime = downloadTime;
        ContentValues values = contentValues(req);
        values.put("download_id", downloadID);
        // seq, not download_id, decides the order getDownloadReqInfo returns.
        values.put("seq", seq);
        values.put("download_time", downloadTime);
        values.put("user_key", req.userKey);
        values.put("req_version", req.reqVersion);
        values.put("etc_info", req.etcInfo);
        values.put("course_image_url", req.courseImageURL);
        values.put("course_url", req.courseURL);
        values.put("teacher_name", req.teacherName);
        values.put("course_seq", req.courseSeq);
        values.put("lecture_image_url", req.lectureImageURL);
        values.put("down_url", req.downURL);
        values.put("video_quality", req.videoQuality);
        values.put("video_quality_name", req.videoQualityName);
        values.put("bookmarks", req.jsonStringBookmark);
        values.put("download_status", req.downloadStatus);
        values.put("download_result", req.downloadResult);
        values.put("download_location", req.downloadLocation);
        values.put("download_msg", req.downloadMsg);
        values.put("download_size", req.downloadSize);
        values.put("file_size", req.fileSize);
        values.put("create_time", req.createTime);
        // CONFLICT_REPLACE: queuing again under an existing downloadID replaces that row instead
        // of failing.
        getWritableDatabase().insertWithOnConflict("download_req", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The queue in its order. */
    public ArrayList<ZoneDownloadReqData> getDownloadReqInfo() {
        ArrayList<ZoneDownloadReqData> list = new ArrayList<>();
        // Sorting by seq lets the queue order differ from the order download ids were handed out.
        try (Cursor c = getReadableDatabase().query("download_req", null, null, null, null, null, "seq ASC")) {
            while (c.moveToNext()) {
                ZoneDownloadReqData req = new ZoneDownloadReqData();
                // Every column addDownloadReqInfo writes is read back, so a request comes out of
                // the queue with the same fields it went in with; NULL numbers come back as 0.
                req.downloadID = num(c, "download_id");
                req.downloadTime = lng(c, "download_time");
                req.siteID = str(c, "site_id");
                req.siteName = str(c, "site_name");
                req.userID = str(c, "user_id");
                req.pID = str(c, "p_id");
                req.courseID = str(c, "course_id");
                req.courseName = str(c, "course_name");
                req.lectureID = str(c, "lecture_id");
                req.lectureName = str(c, "lecture_name");
                req.lectureSeq = num(c, "lecture_seq");
                req.fileName = str(c, "file_name");
                req.filePath = str(c, "file_path");
                req.isCert = num(c, "is_cert");
                req.certStartTime = lng(c, "cert_start_time");
                req.certEndTime = lng(c, "cert_end_time");
                req.lmsURL = str(c, "lms_url");
                req.lmsTime = str(c, "lms_time");
                req.drmURL = str(c, "drm_url");
                req.drmTime = str(c, "drm_time");
                req.drmID = str(c, "drm_id");
                req.isDrmAuth = num(c, "is_drm_auth");
                req.extInfo = str(c, "ext_info");
                req.durationTime = str(c, "duration_time");
                req.playCurTime = str(c, "play_cur_time");
                req.studyTime = str(c, "study_time");
                req.progressTime = str(c, "progress_time");
                req.limitUseTime = num(c, "limit_use_time");
                req.useLimitMessage = str(c, "use_limit_message");
                // Subtitle ids are not stored; subtitlesFromJson numbers them 0, 1, 2 in list
                // order.
                req.arrayListSubtitles = subtitlesFromJson(str(c, "subtitles"));
                req.userKey = str(c, "user_key");
                req.reqVersion = str(c, "req_version");
                req.etcInfo = str(c, "etc_info");
                req.courseImageURL = str(c, "course_image_url");
                req.courseURL = str(c, "course_url");
                req.teacherName = str(c, "teacher_name");
                req.courseSeq = num(c, "course_seq");
                req.lectureImageURL = str(c, "lecture_image_url");
                req.downURL = str(c, "down_url");
                req.videoQuality = str(c, "video_quality");
                req.videoQualityName = str(c, "video_quality_name");
                // Bookmarks stay as raw JSON text here until addFileInfoDetail parses them for the
                // file row.
                req.jsonStringBookmark = str(c, "bookmarks");
                req.downloadStatus = num(c, "download_status");
                req.downloadResult = num(c, "download_result");
                req.downloadLocation = num(c, "download_location");
                req.downloadMsg = str(c, "download_msg");
                req.downloadSize = lng(c, "download_size");
                req.fileSize = lng(c, "file_size");
                req.createTime = lng(c, "create_time");
                list.add(req);
            }
        }
        return list;
    }

    /** True when the same lecture is already queued. */
    public boolean existDownloadReqInfo(ZoneDownloadReqData req) {
        // All four ids must match, so the same lecture queued by another user counts as not
        // queued.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "download_req", LECTURE_WHERE, lectureKey(req)) > 0;
    }

    /** True when the same lecture is already in the box. */
    public boolean existFileByDownloadReq(ZoneDownloadReqData req) {
        // Same four-id test against the box; with existDownloadReqInfo it tells apart a lecture
        // already queued and one already downloaded.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "file_info", LECTURE_WHERE, lectureKey(req)) > 0;
    }

    /** The highest download ID in the queue, 0 when it is empty. */
    public int getLastIndexDownloadReq() {
        // COALESCE turns the NULL of an empty queue into 0; with ids 3 and 7 queued the result is
        // 7.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COALESCE(MAX(download_id), 0) FROM download_req", null);
    }

    public int getDownloadReqInfoCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "download_req");
    }

    /** Returns the number of rows deleted. */
    public int deleteDownloadReq(int downloadID) {
        // Returns 0 when no row has this id.
        return getWritableDatabase().delete("download_req", "download_id = ?", new String[]{Integer.toString(downloadID)});
    }

    public void deleteAllDownloadReq() {
        // Clears the whole queue; lecture files already recorded in file_info stay.
        getWritableDatabase().delete("download_req", null, null);
    }

    // ---------------------------------------------------------------- rows and fields

    private ArrayList<ZoneDownloadData> queryFiles(String where, String[] args, String orderBy) {
        // Shared reader behind every file_info query: where, args and orderBy pass straight to the
        // query, and a null orderBy leaves the row order to SQLite. Bookmarks are not loaded here.
        ArrayList<ZoneDownloadData> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("file_info", null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                ZoneDownloadData data = new ZoneDownloadData();
                // The integer key is read back as decimal text, the form FILE_WHERE binds when the
                // id is passed in again.
                data.fileID = str(c, "file_id");
                data.siteID = str(c, "site_id");
                data.siteName = str(c, "site_name");
                data.userID = str(c, "user_id");
                data.pID = str(c, "p_id");
                data.courseID = str(c, "course_id");
                data.courseName = str(c, "course_name");
                data.lectureID = str(c, "lecture_id");
                data.lectureName = str(c, "lecture_name");
                data.lectureSeq = num(c, "lecture_seq");
                data.lectureAllSeq = num(c, "lecture_all_seq");
                data.fileName = str(c, "file_name");
                data.filePath = str(c, "file_path");
                data.isCert = num(c, "is_cert");
                data.certStartTime = lng(c, "cert_start_time");
                data.certEndTime = lng(c, "cert_end_time");
                data.lmsURL = str(c, "lms_url");
                data.lmsTime = str(c, "lms_time");
                data.drmURL = str(c, "drm_url");
                data.drmTime = str(c, "drm_time");
                data.drmID = str(c, "drm_id");
                data.isDrmAuth = num(c, "is_drm_auth");
                data.extInfo = str(c, "ext_info");
                data.durationTime = str(c, "duration_time");
                data.playCurTime = str(c, "play_cur_time");
                data.studyTime = str(c, "study_time");
                data.progressTime = str(c, "progress_time");
                data.progressRate = num(c, "progress_rate");
                data.lastTime = lng(c, "last_time");
                data.limitUseTime = num(c, "limit_use_time");
                data.useLimitMessage = str(c, "use_limit_message");
                // A blank or unreadable subtitles column yields an empty or partial list, never
                // null.
                data.arrayListSubtitles = subtitlesFromJson(str(c, "subtitles"));
                list.add(data);
            }
        }
        return list;
    }

    /** The columns a queued request and its lecture file share. */
    private static ContentValues contentValues(ZoneDownloadReqData req) {
        // Fills exactly the columns of CONTENT_COLUMNS; file_info and download_req each add their
        // own columns to the returned values afterwards.
        ContentValues values = new ContentValues();
        values.put("site_id", req.siteID);
        values.put("site_name", req.siteName);
        values.put("user_id", req.userID);
        values.put("p_id", req.pID);
        values.put("course_id", req.courseID);
        values.put("course_name", req.courseName);
        values.put("lecture_id", req.lectureID);
        values.put("lecture_name", req.lectureName);
        values.put("lecture_seq", req.lectureSeq);
        values.put("file_name", req.fileName);
        values.put("file_path", req.filePath);
        values.put("is_cert", req.isCert);
        values.put("cert_start_time", req.certStartTime);
        values.put("cert_end_time", req.certEndTime);
        values.put("lms_url", req.lmsURL);
        values.put("lms_time", req.lmsTime);
        values.put("drm_url", req.drmURL);
        values.put("drm_time", req.drmTime);
        values.put("drm_id", req.drmID);
        values.put("is_drm_auth", req.isDrmAuth);
        values.put("ext_info", req.extInfo);
        values.put("duration_time", req.durationTime);
        values.put("play_cur_time", req.playCurTime);
        values.put("study_time", req.studyTime);
        values.put("progress_time", req.progressTime);
        values.put("limit_use_time", req.limitUseTime);
        values.put("use_limit_message", req.useLimitMessage);
        values.put("subtitles", subtitlesToJson(req.arrayListSubtitles));
        return values;
    }

    /**
     * The order must match LECTURE_WHERE: site, user, course, lecture.
     */
    private static String[] lectureKey(ZoneDownloadReqData req) {
        return new String[]{req.siteID, req.userID, req.courseID, req.lectureID};
    }

    private static String subtitlesToJson(ArrayList<SubtitlesData> list) {
        JSONArray array = new JSONArray();
        try {
            for (SubtitlesData data : list) {
                // Each subtitle becomes {"url","path","title","charset"} without its id; a null
                // field is dropped by JSONObject.put, and optString(name, null) on reading turns
                // the missing key back into null.
                array.put(new JSONObject().put("url", data.subtitlesURL).put("path", data.subtitlesPath)
                        .put("title", data.subtitlesTitle).put("charset", data.subtitlesCharSet));
            }
        } catch (JSONException e) {
            // On a JSONException the loop stops and the array built so far is returned.
            e.printStackTrace();
        }
        return array.toString();
    }

    private static ArrayList<SubtitlesData> subtitlesFromJson(String json) {
        ArrayList<SubtitlesData> list = new ArrayList<>();
        try {
            // A null or blank column parses as an empty array; malformed JSON ends the loop and
            // keeps the subtitles read so far.
            JSONArray array = new JSONArray(StringUtil.isBlank(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SubtitlesData data = new SubtitlesData();
                // The id is the position in the stored array.
                data.subtitlesID = i;
                data.subtitlesURL = item.optString("url", null);
                data.subtitlesPath = item.optString("path", null);
                data.subtitlesTitle = item.optString("title", null);
                data.subtitlesCharSet = item.optString("charset", null);
                list.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The bookmarks a download link gave, as IntentDataParser writes them ([{"title","time"}]). */
    private static ArrayList<BookmarkData> bookmarksFromJson(String json) {
        ArrayList<BookmarkData> list = new ArrayList<>();
        try {
            // Same handling as subtitles: blank gives an empty list, malformed JSON keeps the
            // bookmarks read before the error.
            JSONArray array = new JSONArray(StringUtil.isBlank(json) ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                BookmarkData data = new BookmarkData();
                data.index = i;
                // The keys "title" and "time" are the ones BookmarkData.toString writes, so a list
                // printed that way parses back here; flag stays null and is stored as NULL.
                data.title = array.getJSONObject(i).optString("title", null);
                data.startTime = array.getJSONObject(i).optString("time", null);
                list.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead of
     * reading at -1; getString gives null for a NULL value.
     */
    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * getInt returns 0 for a NULL value, so absent numbers read as 0.
     */
    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * Used for epoch times and byte sizes, which may not fit in an int.
     */
    private static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
