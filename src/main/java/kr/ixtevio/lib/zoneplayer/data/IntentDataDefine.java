package kr.ixtevio.lib.zoneplayer.data;

/**
 * The parameter keys of the links and of the server's JSON, in lower case. IntentDataParser
 * looks every key up through this set, so a key missing here is never read.
 */
public interface IntentDataDefine {

	String[] arrKeyPlaySet = {
			"siteid", "sitename", "userid", "userkey", "pid", "code", "message",
			"mrl", "vodurl", "infourl", "ids", "contents", "playtitle", "vodtitle", "image-url",
			"courseid", "coursename", "courseurl", "courseimageurl", "course-seq", "teachername",
			"lectureid", "lecturename", "lectureimageurl", "lecture-seq", "sortseq",
			"filename", "filetitle", "file-id", "downurl", "video-quality", "video-quality-name",
			"reqversion", "lmsurl", "lmsreqtime", "lmsid", "authurl", "authreqtime",
			"drmauthurl", "drmauthtime", "drmauthid", "isdrmauth",
			"iscert", "cert-start-time", "cert-end-time",
			"subtitlesurl", "subtitlespath", "subtitlescharset", "subtitles-list",
			"duration-time", "totallength", "playcurtime", "studytime", "progresstime",
			"bookmarkoff", "bookmarklist", "extinfo", "etcinfo", "islocalplay",
			"limit-use-time", "use-limit-message"
	};
}
