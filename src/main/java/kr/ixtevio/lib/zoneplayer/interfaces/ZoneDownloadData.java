package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * One downloaded lecture file of the lecture box, with what is needed to play it again.
 * Times are seconds, as text; certificate times are epoch seconds.
 */
public class ZoneDownloadData {

	public String fileID;
	public String siteID;
	public String siteName;
	public String userID;
	public String pID;
	public String courseID;
	public String courseName;
	public String lectureID;
	public String lectureName;
	public int lectureAllSeq;
	public int lectureSeq;
	public String fileName;
	public String filePath;

	public int isCert;
	public long certStartTime;
	public long certEndTime;

	public String lmsURL;
	public String lmsTime;
	public String drmURL;
	public String drmTime;
	public String drmID;
	public int isDrmAuth;
	public String extInfo;

	public String durationTime;
	public String playCurTime;
	public String studyTime;
	public String progressTime;
	public long lastTime;
	public int progressRate;

	public int limitUseTime;
	public String useLimitMessage;

	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<BookmarkData>();
}
