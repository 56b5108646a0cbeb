/*
 * Carries one lecture's play parameters as public fields with no logic of its own; callers fill
 * and read them directly. Most values stay text, even numeric ones such as times and the DRM
 * flag's neighbours. ContentsDatabase2.addLatestInfo reads the site, user, file ID, title, mrl,
 * duration and current time from it.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * What a player needs to play one lecture, parsed from a link (IntentDataParser) or built from a
 * downloaded file. Times are seconds, as text.
 */
public class ZonePlayerData {

	public String siteID;
	public String userID;
	public String pID;
	public String mrl;
	public String playTitle;
	public String imageURL;
	public String courseID;
	public String courseName;
	public String lectureID;
	public String lectureName;
	public String reqVersion;

	public String lmsURL;
	public String lmsTime;
	public String lmsID;
	public String authURL;
	public String authTime;
	public String drmURL;
	public String drmTime;
	public String drmID;
	public int isDrmAuth;

	public String durationTime;
	public String playCurTime;
	public String studyTime;
	public String progressTime;

	public String bookmarkOff;
	public String rateOff;
	public String extInfo;
	public String isLocalPlay;
	public String fileID;
	public String tcd;

	public int limitUseTime;
	public String useLimitMessage;

	public int videoWidth;
	public int videoHeight;
	public int subtitlesIndex;
	public float mNormalTime;
	public float mRateTime;

	/**
	 * The three lists start empty rather than null, so readers can iterate them at once; entries
	 * are appended in place.
	 */
	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<BookmarkData>();
	public ArrayList<IndexData> arrayListIndex = new ArrayList<IndexData>();
}
