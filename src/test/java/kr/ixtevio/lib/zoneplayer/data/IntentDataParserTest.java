package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.stub.server.CourseSiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links parsed the way the players and DownloadManager6 parse them. */
@RunWith(RobolectricTestRunner.class)
public class IntentDataParserTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty in each one.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Returns the parser's untyped result; each caller casts it to the type that the link's host
	 * should give.
	 */
	private Object parse(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return new IntentDataParser(IMGApplication.context, intent, new IntentDataParserListener() {
			@Override
			public void onParseFail(int code) {
				events.add("fail " + code);
			}

			@Override
			public void onParseMessage(int code, String message) {
				events.add("message " + code + " " + message);
			}
		}).parseIntentData();
	}

	@Test
	public void playLinkGivesPlayerData() {
		ZonePlayerData data = (ZonePlayerData) parse("zoneplayer://play?siteid=59&userid=guest&pid=P1"
				+ "&mrl=http%3A%2F%2F127.0.0.1%3A8080%2Fmedia%2FP1.mp4&playtitle=Lecture%201"
				+ "&lmsurl=http%3A%2F%2F127.0.0.1%3A8080%2Flms&lmsreqtime=30&authurl=http%3A%2F%2F127.0.0.1%3A8080%2Fauth"
				+ "&authreqtime=60&drmauthid=D1&studytime=0&extinfo=abc&bookmarklist=10%2C95");

		// A successful parse reports nothing.
		assertEquals("[]", events.toString());
		assertEquals("59", data.siteID);
		assertEquals("guest", data.userID);
		assertEquals("P1", data.pID);
		assertEquals("http://127.0.0.1:8080/media/P1.mp4", data.mrl);
		assertEquals("Lecture 1", data.playTitle);
		assertEquals("http://127.0.0.1:8080/lms", data.lmsURL);
		assertEquals("30", data.lmsTime);
		assertEquals("http://127.0.0.1:8080/auth", data.authURL);
		assertEquals("60", data.authTime);
		assertEquals("D1", data.drmID);
		assertEquals("abc", data.extInfo);
		assertEquals(2, data.arrayListBookmark.size());
		assertEquals("95", data.arrayListBookmark.get(1).startTime);
	}

	/** Keys match in any case, and vodurl/vodtitle stand in for mrl/playtitle. */
	@Test
	public void playerLinkWithMixedCaseKeysAndVodURL() {
		// Here %3A and %2F are expected to decode while %20 stays as %20 in mrl, so the space
		// remains escaped in the URL.
		ZonePlayerData data = (ZonePlayerData) parse("zoneplayer://player?SiteID=59&UserID=guest"
				+ "&VodURL=http%3A%2F%2F127.0.0.1%3A8080%2Fmedia%2FL%202.mp4&VodTitle=L2"
				+ "&SubtitlesURL=http%3A%2F%2F127.0.0.1%3A8080%2Fsub%2FL2.smi&SubtitlesCharset=UTF-8&playcurtime=95");

		assertEquals("59", data.siteID);
		assertEquals("http://127.0.0.1:8080/media/L%202.mp4", data.mrl);
		assertEquals("L2", data.playTitle);
		// playcurtime is kept as a string. The subtitle URL and charset become the first entry of
		// arrayListSubtitles.
		assertEquals("95", data.playCurTime);
		assertEquals("http://127.0.0.1:8080/sub/L2.smi", data.arrayListSubtitles.get(0).subtitlesURL);
		assertEquals("UTF-8", data.arrayListSubtitles.get(0).subtitlesCharSet);
	}

	/** Without a pid the info URL is still asked; the stand-in server answers that it has no such lecture. */
	@Test
	public void infoLinkWithoutPidAsksTheInfoURL() throws Exception {
		CourseSiteServer server = new CourseSiteServer(0, new File("."));
		server.start();
		try {
			// The info URL comes from getBaseURL, so the test does not depend on a fixed address.
			// Uri.encode escapes that URL so it stays a single infourl value.
			assertNull(parse("zoneplayer://play?infourl=" + Uri.encode(server.getBaseURL() + "/info") + "&siteid=59&userid=guest"));
		} finally {
			// Stopped in finally, so the server goes down even when parse throws or the assertion
			// fails.
			server.stop();
		}
		// The server's answer arrives as a message with code 0, while parse itself returns null.
		assertEquals("[message 0 No lecture ]", events.toString());
	}

	@Test
	public void playLinkMissingFieldsFail() {
		// Each link lacks one thing: first siteid, then userid, then mrl, and the last uses an
		// unknown host. The codes expected below follow the same order: -1005, -1006, -1009,
		// -1002.
		assertNull(parse("zoneplayer://play?userid=guest&mrl=http%3A%2F%2F127.0.0.1%2Fa.mp4"));
		assertNull(parse("zoneplayer://play?siteid=59&mrl=http%3A%2F%2F127.0.0.1%2Fa.mp4"));
		assertNull(parse("zoneplayer://play?siteid=59&userid=guest"));
		assertNull(parse("zoneplayer://other?siteid=59"));
		assertEquals("[fail -1005, fail -1006, fail -1009, fail -1002]", events.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadLinkGivesQueuedItems() throws Exception {
		// Holds three items: a full one, one with only code and message, and one with only
		// sitename and filename. Only the first is expected in the list. The second is reported as
		// "message 0 closed", and the third is dropped with no report.
		String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"contents\":["
				+ "{\"sitename\":\"Test Academy\",\"filename\":\"/media/L1_H.mp4\",\"filetitle\":\"Lecture 1\","
				+ "\"courseid\":\"C1\",\"coursename\":\"Course 1\",\"lectureid\":\"L1\","
				+ "\"downurl\":\"http://127.0.0.1:8080/download\",\"iscert\":\"1\",\"cert-end-time\":\"1900000000\","
				+ "\"duration-time\":\"600\",\"lmsurl\":\"http://127.0.0.1:8080/lms\",\"lmsreqtime\":\"30\","
				+ "\"subtitles-list\":[{\"subtitlesurl\":\"http://127.0.0.1:8080/sub/L1.smi\",\"subtitlescharset\":\"EUC-KR\"}]},"
				+ "{\"code\":\"0\",\"message\":\"closed\"},"
				+ "{\"sitename\":\"Test Academy\",\"filename\":\"/media/L2.mp4\"}]}";
		// NO_WRAP keeps the Base64 on one line, and URLEncoder then escapes its +, / and = so they
		// survive in the query.
		String base64 = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

		ArrayList<ZoneDownloadReqData> list = (ArrayList<ZoneDownloadReqData>)
				parse("zoneplayer://download?data=" + URLEncoder.encode(base64, "UTF-8"));

		assertEquals("[message 0 closed]", events.toString());
		assertEquals(1, list.size());
		ZoneDownloadReqData item = list.get(0);
		assertEquals("59", item.siteID);
		assertEquals("guest", item.userID);
		assertEquals("Test Academy", item.siteName);
		assertEquals("/media/L1_H.mp4", item.fileName);
		assertEquals("Lecture 1", item.lectureName);
		assertEquals("C1", item.courseID);
		assertEquals("L1", item.lectureID);
		assertEquals("http://127.0.0.1:8080/download", item.downURL);
		// iscert and cert-end-time arrive as JSON strings but are read into numeric fields.
		assertEquals(1, item.isCert);
		assertEquals(1900000000L, item.certEndTime);
		assertEquals("600", item.durationTime);
		assertEquals("30", item.lmsTime);
		// Neither quality field appears in the JSON, so the parser supplies these values itself.
		assertEquals("L", item.videoQuality);
		assertEquals("Normal", item.videoQualityName);
		assertEquals("EUC-KR", item.arrayListSubtitles.get(0).subtitlesCharSet);
	}

	/** A percent sign that starts no escape stays as it is, and the space after it too. */
	@Test
	@SuppressWarnings("unchecked")
	public void downloadItemKeepsALonePercent() throws Exception {
		String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"contents\":[{\"sitename\":\"Test Academy\","
				+ "\"filename\":\"/media/L1.mp4\",\"filetitle\":\"Review 50% of 100%\",\"lectureid\":\"L1\"}]}";
		String base64 = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

		ArrayList<ZoneDownloadReqData> list = (ArrayList<ZoneDownloadReqData>)
				parse("zoneplayer://download?data=" + URLEncoder.encode(base64, "UTF-8"));

		assertEquals("Review 50% of 100%", list.get(0).lectureName);
	}

	@Test
	public void downloadPlayLinkGivesPlayerData() throws Exception {
		String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"mrl\":\"file:///sdcard/zone/L1.mp4\","
				+ "\"playtitle\":\"Offline 1\",\"file-id\":\"7\",\"isdrmauth\":1,\"limit-use-time\":90,"
				+ "\"subtitles-list\":[{\"subtitlespath\":\"/sdcard/zone/L1.smi\",\"subtitlescharset\":\"EUC-KR\"}],"
				+ "\"bookmarklist\":[{\"title\":\"intro\",\"time\":\"10\"}]}";

		// Here the whole JSON object is the query, encoded once and without a key.
		ZonePlayerData data = (ZonePlayerData) parse("zoneplayer://download-play?" + URLEncoder.encode(json, "UTF-8"));

		assertEquals("[]", events.toString());
		assertEquals("file:///sdcard/zone/L1.mp4", data.mrl);
		assertEquals("Offline 1", data.playTitle);
		assertEquals("7", data.fileID);
		// isdrmauth and limit-use-time are JSON numbers here, unlike the string values in the
		// download link.
		assertEquals(1, data.isDrmAuth);
		assertEquals(90, data.limitUseTime);
		assertEquals("/sdcard/zone/L1.smi", data.arrayListSubtitles.get(0).subtitlesPath);
		assertEquals("intro", data.arrayListBookmark.get(0).title);
		assertEquals("10", data.arrayListBookmark.get(0).startTime);

		// A body without siteid fails with -1005, the same code as a play link without siteid.
		assertNull(parse("zoneplayer://download-play?" + URLEncoder.encode("{\"userid\":\"u\"}", "UTF-8")));
		assertTrue(events.contains("fail -1005"));

		// no query, and a percent sign left unescaped: the link fails, the app goes on
		assertNull(parse("zoneplayer://download-play"));
		// The percent in 100% is followed by another percent, so it starts no valid escape. Like
		// the link with no query, this is expected to end in -1013 rather than an exception.
		assertNull(parse("zoneplayer://download-play?%7B%22playtitle%22%3A%22100%%22%7D"));
		// The -1005 is left over from the earlier body, since events is not cleared between calls.
		assertEquals("[fail -1005, fail -1013, fail -1013]", events.toString());
	}
}
