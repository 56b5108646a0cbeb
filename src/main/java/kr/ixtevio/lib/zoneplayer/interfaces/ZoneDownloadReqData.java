/*
 * Holds one queued download as plain public fields. The download service reads the request part
 * (site, course, file name, URL, certificate flag, subtitles, ID) and writes back the local file
 * path and subtitle paths.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * One queued download: what the download link asked for, and the state of its download.
 * Sizes are bytes.
 */
public class ZoneDownloadReqData {

	public String siteID;
	public String siteName;
	public String userID;
	public String userKey;
	public String pID;
	public String reqVersion;
	public String etcInfo;
	public String extInfo;

	public String courseID;
	public String courseName;
	public String courseImageURL;
	public String courseURL;
	public String teacherName;
	public int courseSeq;
	public String lectureID;
	public String lectureName;
	public String lectureImageURL;
	public int lectureSeq;

	/**
	 * Appended to downURL to form the request URL; its last path part names the local file.
	 */
	public String fileName;
	public String downURL;
	public String videoQuality;
	public String videoQualityName;
	public String durationTime;

	/**
	 * A value above 0 makes a finished download keep its file only if a local certificate exists.
	 */
	public int isCert;
	public long certStartTime;
	public long certEndTime;

	public int isDrmAuth;
	public String drmURL;
	public String drmTime;
	public String drmID;
	public String lmsURL;
	public String lmsTime;
	public String playCurTime;
	public String studyTime;
	public String progressTime;
	public String jsonStringBookmark;
	public String jsonStringSubtitles;
	/**
	 * After a completed download, each subtitle that was fetched gets its local path set.
	 */
	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();

	public int limitUseTime;
	public String useLimitMessage;

	/**
	 * Identifies the item to cancelDownload and in every listener and callback report.
	 */
	public int downloadID;
	public int downloadStatus;
	public int downloadResult;
	public int downloadLocation;
	public String downloadMsg;
	public long downloadSize;
	public long fileSize;
	public long downloadTime;
	public long createTime;
	/**
	 * Blank until the service builds it; once set, its current length decides where a resumed
	 * download continues.
	 */
	public String filePath;
}
