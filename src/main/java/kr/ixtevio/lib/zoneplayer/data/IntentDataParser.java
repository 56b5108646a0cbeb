/*
 * Turns the data URI of an incoming Android intent into playback data, download request lists or
 * remove-item lists, and picks the parser by the URI host. Play requests are read either from a
 * server reply fetched from an info URL or straight from the query string. Download requests come
 * from a Base64-encoded JSON query, which may be expanded through a server call. Every lookup goes
 * through paramKeyMap, which maps each known lower-case key to the spelling last seen in a query
 * or JSON object, so sources may use any letter case. Failures go to the optional listener as
 * negative codes, and isParseFinish records that a play-path failure or message was already
 * reported so no fallback parse runs.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one intent and one listener. paramKeyMap and isParseFinish persist between
 * calls, so an earlier parse on the same instance can shape a later one.
 */
public class IntentDataParser implements IntentDataDefine, DownloadInterface {

	private Context context;
	/**
	 * Null when the one-argument constructor is used; parseIntentData then reports -1001 and
	 * parseRemoveItem returns null.
	 */
	private Intent intent;
	
	/**
	 * Maps each known lower-case key to its actual spelling. Values start as placeholders and are
	 * rewritten by setParamKeyQueryString and setParamKeyJSONObject. The map is shared by every
	 * method, so a spelling learned from one source stays until another source overwrites it.
	 */
	private HashMap<String, String> paramKeyMap;
	
	/**
	 * Optional. Every callback is guarded by a null check, so with no listener nothing is reported
	 * and isParseFinish is never set.
	 */
	private IntentDataParserListener listener;
	
	/**
	 * Set to true once a play-path parse has reported a failure or message; parsePlayData then
	 * skips the query-string fallback. Nothing in the class resets it.
	 */
	private boolean isParseFinish;
	
	public IntentDataParser(Context context) {
		
		this.context = context;
		
		initParamKey();
	}
	
	/**
	 * Both constructors build the key map, so paramKeyMap is never null after construction.
	 */
	public IntentDataParser(Context context, Intent intent) {
		
		this.context = context;
		this.intent = intent;
		
		initParamKey();
	}
	
	public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
		this(context, intent);
		
		this.listener = listener;
	}
	
	/**
	 * Checks whether the intent's media URL points to a local source (localhost or file).
	 */
	public boolean parseLocalVODURL() {
		
		Uri uri = intent.getData();
		
		if(uri != null) {
			// Reads the key spellings already in paramKeyMap. Query spellings are only mapped by
			// parseIntentData, so before that call these lookups use the initial placeholders.
			String vodURL = uri.getQueryParameter(paramKeyMap.get("mrl"));
			if(StringUtil.isBlank(vodURL))
				vodURL = uri.getQueryParameter(paramKeyMap.get("vodurl"));
			
			if(StringUtil.isNotBlank(vodURL) 
					&& (StringUtil.startsWith(vodURL, "http://localhost") 
							|| StringUtil.startsWith(vodURL, "file://")))
				return true;
			else
				return false;
		}
		
		return false;
	}
	
	/**
	 * The return type varies: ZonePlayerData for the play, player and download-play hosts, and an
	 * ArrayList of ZoneDownloadReqData for download. It returns null for an unknown host (after
	 * -1002), a missing intent (after -1001) or a null context, so callers must check the type.
	 */
	public Object parseIntentData() {
		
		if(context == null)
			return null;
		
		Uri uri = getUriFromIntent();
		
		// Query key spellings are mapped before branching, because every parser looks keys up
		// through paramKeyMap.
		setParamKeyQueryString(Lib.getQueryParameterNames(uri));
		
		// An intent with no data gives a null URI here, which returns null without any listener
		// call.
		if(uri != null) {
			if(StringUtil.equals(uri.getHost(), "play")) {
				return parsePlayData(uri);
			}
			else if(StringUtil.equals(uri.getHost(), "player")) {
				return parsePlayData(uri);
			}	
			else if(StringUtil.equals(uri.getHost(), "download")) {
				return parseDownloadData(uri);
			}
			else if(StringUtil.equals(uri.getHost(), "download-play")) {
				return parseDownloadPlayData(uri);
			}
			else {
				if(listener != null)
					listener.onParseFail(-1002);
			}
		}
		
		return null;
	}
	
	/**
	 * Requests the next contents from the info URL.
	 */
	public ZonePlayerData parseRequestContents(final String infoURL, final String siteID, final String userID, final String pID, final String extInfo) {
		
		// Works like parsePlayDataByInfoURL, but it has no DRM fields and makes no listener call
		// for a missing reply or missing media.
		ZonePlayerData data = new ZonePlayerData();
		String reqInfoURL = null; 
		
		if(StringUtil.isNotBlank(infoURL) && StringUtil.isNotBlank(extInfo)) {
			String strQueryToken = "?";
			if(StringUtil.contains(infoURL, "?"))
				strQueryToken = "&";
			
			try {
				reqInfoURL = infoURL + strQueryToken + "SiteID=" + siteID + "&UserID=" + userID + "&PID=" + pID 
						+ "&ext-info=" 
						+ URLEncoder.encode(extInfo, "UTF-8")
						+ "&device-info=" + Lib.getAndroidID(context)
						+ "&type=next";
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// No try block surrounds this call, so anything httpGet throws reaches the caller.
		final String result = new NetworkManager(context).httpGet(reqInfoURL);
		
		// A blank reply, or one that is not JSON, returns null silently.
		if(StringUtil.isBlank(result))
			return null;
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		}
		catch (JSONException e) {
			return null;
		}

		try {
			String code = null;
			String message = null;
			
			// Re-maps keys to the reply's own spellings before any lookup; these overwrite
			// spellings taken from the intent query.
			setParamKeyJSONObject(jsonObject.keys());
			
			if(jsonObject.has(paramKeyMap.get("code")))
				code = jsonObject.getString(paramKeyMap.get("code"));
			// Code '0' means the server declined. Its message, or the toast_no_service text when
			// absent, goes to onParseMessage(0, ...) and nothing is returned. Any other code, or
			// no code at all, lets parsing go on.
			if(StringUtil.equals("0", code)) {
				
				if(jsonObject.has(paramKeyMap.get("message")))
					message = jsonObject.getString(paramKeyMap.get("message"));
				else
					message = context.getString(R.string.toast_no_service);
				
				if(listener != null){
					isParseFinish = true;
					listener.onParseMessage(0, message);
				}
				
				return null;
				
			}
			
			if(jsonObject.has(paramKeyMap.get("siteid")))
				data.siteID = jsonObject.getString(paramKeyMap.get("siteid"));
			
			if(jsonObject.has(paramKeyMap.get("userid")))
				data.userID = jsonObject.getString(paramKeyMap.get("userid"));
			
			if(jsonObject.has(paramKeyMap.get("pid")))
				data.pID = jsonObject.getString(paramKeyMap.get("pid"));
			
			// Media is the one mandatory field here. mrl is used in place of vodurl, and with
			// neither the method returns null.
			if(jsonObject.has(paramKeyMap.get("mrl")))
				data.mrl = jsonObject.getString(paramKeyMap.get("mrl"));
			else if(jsonObject.has(paramKeyMap.get("vodurl")))
				data.mrl = jsonObject.getString(paramKeyMap.get("vodurl"));
			else
				return null;
			
			// Optional string fields default to empty strings, so callers need no null checks on
			// them.
			if(jsonObject.has(paramKeyMap.get("image-url")))
				data.imageURL = jsonObject.getString(paramKeyMap.get("image-url"));
			else
				data.imageURL = "";
			
			if(jsonObject.has(paramKeyMap.get("courseid")))
				data.courseID = jsonObject.getString(paramKeyMap.get("courseid"));
			else
				data.courseID = "";
			
			if(jsonObject.has(paramKeyMap.get("coursename")))
				data.courseName = jsonObject.getString(paramKeyMap.get("coursename"));
			else
				data.courseName = ""; 
			
			if(jsonObject.has(paramKeyMap.get("lectureid")))
				data.lectureID = jsonObject.getString(paramKeyMap.get("lectureid"));
			else
				data.lectureID = ""; 
			
			if(jsonObject.has(paramKeyMap.get("lecturename")))
				data.lectureName = jsonObject.getString(paramKeyMap.get("lecturename"));
			else
				data.lectureName = ""; 
			
			if(jsonObject.has(paramKeyMap.get("reqversion")))
				data.reqVersion = jsonObject.getString(paramKeyMap.get("reqversion"));
			else
				data.reqVersion = "";
			
			if(jsonObject.has(paramKeyMap.get("lmsurl")))
				data.lmsURL = jsonObject.getString(paramKeyMap.get("lmsurl"));
			else
				data.lmsURL = ""; 
			
			if(jsonObject.has(paramKeyMap.get("lmsreqtime")))
				data.lmsTime = jsonObject.getString(paramKeyMap.get("lmsreqtime"));
			else
				data.lmsTime = ""; 
			
			if(jsonObject.has(paramKeyMap.get("authurl")))
				data.authURL = jsonObject.getString(paramKeyMap.get("authurl"));
			else
				data.authURL = ""; 
			
			if(jsonObject.has(paramKeyMap.get("authreqtime")))
				data.authTime = jsonObject.getString(paramKeyMap.get("authreqtime"));
			else
				data.authTime = ""; 
			
			if(jsonObject.has(paramKeyMap.get("playtitle")))
				data.playTitle = jsonObject.getString(paramKeyMap.get("playtitle"));
			else if(jsonObject.has(paramKeyMap.get("vodtitle")))
				data.playTitle = jsonObject.getString(paramKeyMap.get("vodtitle"));
			else
				data.playTitle = ""; 
			
			// Exactly one SubtitlesData is added, even when neither subtitle key is present.
			SubtitlesData subtitles = new SubtitlesData();
			
			if(jsonObject.has(paramKeyMap.get("subtitlesurl")))
				subtitles.subtitlesURL = jsonObject.getString(paramKeyMap.get("subtitlesurl"));
			
			if(jsonObject.has(paramKeyMap.get("subtitlescharset")))
				subtitles.subtitlesCharSet = jsonObject.getString(paramKeyMap.get("subtitlescharset"));
			
			data.arrayListSubtitles.add(subtitles);
			
			if(jsonObject.has(paramKeyMap.get("duration-time")))
				data.durationTime = jsonObject.getString(paramKeyMap.get("duration-time"));
			else
				data.durationTime = "";
			
			if(jsonObject.has(paramKeyMap.get("playcurtime")))
				data.playCurTime = jsonObject.getString(paramKeyMap.get("playcurtime"));
			else
				data.playCurTime = "";
			
			if(jsonObject.has(paramKeyMap.get("studytime")))
				data.studyTime = jsonObject.getString(paramKeyMap.get("studytime"));
			else
				data.studyTime = "";
			
			if(jsonObject.has(paramKeyMap.get("progresstime")))
				data.progressTime = jsonObject.getString(paramKeyMap.get("progresstime"));
			else
				data.progressTime = "";
			
			if(jsonObject.has(paramKeyMap.get("bookmarkoff")))
				data.bookmarkOff = jsonObject.getString(paramKeyMap.get("bookmarkoff"));
			else
				data.bookmarkOff = ""; 
			
			// bookmarklist here is a comma-separated list of start times, split by
			// parseBookmarkList.
			if(jsonObject.has(paramKeyMap.get("bookmarklist")))
				data.arrayListBookmark = parseBookmarkList(jsonObject.getString(paramKeyMap.get("bookmarklist")));
			
			if(jsonObject.has(paramKeyMap.get("extinfo")))
				data.extInfo = jsonObject.getString(paramKeyMap.get("extinfo"));
			else
				data.extInfo = "";
		}
		catch (JSONException e) {
			
			// Any getString failure returns null and discards the fields already set.
			e.printStackTrace();
			
			return null;
			
		}
		
		return data;
		
	}
	
	/**
	 * Reads a Base64 JSON query that lists items to remove. Each contents entry becomes a
	 * RemoveItem carrying the shared siteid, userid and callbackurl. Keys are matched literally in
	 * lower case, not through paramKeyMap.
	 */
	public ArrayList<RemoveItem> parseRemoveItem() {
		
		ArrayList<RemoveItem> removeItemList = new ArrayList<RemoveItem>();
		
		// The empty list is built first but discarded when there is no intent, no URI or no
		// decodable query; those cases return null.
		if(intent == null)
			return null;
		
		Uri uri = intent.getData();
		if(uri == null)
			return null;
		
		String queryString = getDecodedQueryFromUri(uri);
		if(queryString == null)
			return null;
		
		try {
			JSONObject jsonData = new JSONObject(queryString);
			
			String siteId = jsonData.has("siteid") ? jsonData.getString("siteid") : null; 
			String userId = jsonData.has("userid") ? jsonData.getString("userid") : null;
			String callbackURL = jsonData.has("callbackurl") ? jsonData.getString("callbackurl") : null;
			
			// Without a contents array the result is an empty list, not null.
			JSONArray jsonContents = jsonData.has("contents") ? jsonData.getJSONArray("contents") : null;
			
			if(jsonContents != null) {
				for(int j = 0; j < jsonContents.length(); j++) {
					JSONObject jsonRemoveItem = jsonContents.getJSONObject(j);
					
					// Missing per-item fields become empty strings, while missing top-level fields
					// stay null.
					String courseID = jsonRemoveItem.has("courseid") ? jsonRemoveItem.getString("courseid") : "";
					String lectureID = jsonRemoveItem.has("lectureid") ? jsonRemoveItem.getString("lectureid") : "";
					String extInfo = jsonRemoveItem.has("extinfo") ? jsonRemoveItem.getString("extinfo") : "";
					
					removeItemList.add(new RemoveItem(siteId, userId, callbackURL, courseID, lectureID, extInfo));
				}
			}
		}
		catch (JSONException e) {
			// A JSON error returns the items collected before it, so a bad entry truncates the
			// list rather than emptying it.
			e.printStackTrace();
		}
		
		return removeItemList;
		
	}
	
	/**
	 * Reports -1001 only when the intent itself is missing.
	 */
	private Uri getUriFromIntent() {
		
		if(intent == null) {
			if(listener != null)
				listener.onParseFail(-1001);
			return null;
		}
		return intent.getData();
	}
	
	/**
	 * Tries the info-URL reply first and parses the query string only when that gave nothing and
	 * no failure was reported. Example: a URI without infourl returns null from the first step
	 * without setting the flag, so the query string is parsed. With a listener, a reply with code
	 * '0' sets the flag, so no fallback runs.
	 */
	private ZonePlayerData parsePlayData(Uri uri) {
		if(uri == null)
			return null;
		
		ZonePlayerData data = parsePlayDataByInfoURL(uri);
		
		if(data == null && !isParseFinish)
			data = parsePlayDataByQueryString(uri);
		
		return data;
	}
	
	private ZonePlayerData parsePlayDataByInfoURL(Uri uri) {
		
		if(uri == null)
			return null;
		
		ZonePlayerData data = new ZonePlayerData();
		
		// A blank infourl returns null with no listener call and no flag, and this is what lets
		// parsePlayData fall back.
		String reqInfoURL = uri.getQueryParameter(paramKeyMap.get("infourl"));
		
		if(StringUtil.isBlank(reqInfoURL)) {
		    return null;
		}
		
		// siteid and userid are mandatory (-1005 and -1006). pid may be absent; it becomes an
		// empty string, which getRequestInfoURL accepts.
		data.siteID = uri.getQueryParameter(paramKeyMap.get("siteid"));
		if(StringUtil.isBlank(data.siteID)) {
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1005);
			}
			return null;
		}
		
		data.userID = uri.getQueryParameter(paramKeyMap.get("userid"));
		if(StringUtil.isBlank(data.userID)) {
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1006);
			}
			return null;
		}
		
		data.pID = uri.getQueryParameter(paramKeyMap.get("pid"));
		if(StringUtil.isBlank(data.pID))
			data.pID = "";
		
		// requestInfoURL returns an exception's message in place of a reply. A null or blank
		// result gives onParseFail(-1003), while non-blank text that is not JSON goes to
		// onParseMessage(-1003, text) below.
		String result = requestInfoURL(getRequestInfoURL(reqInfoURL, data.siteID, data.userID, data.pID));
		if(StringUtil.isBlank(result)) 
		{
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1003);
			}
			
			return null;
		}

		JSONObject jsonObject = null;
		try 
		{
			jsonObject = new JSONObject(result);
		}
		catch (JSONException e) {
			if(listener != null) {
				isParseFinish = true;
				listener.onParseMessage(-1003, result);
			}
			
			return null;
		}
		
		
		try {
			
			String code = null;
			String message = null;
			
			// Reply key spellings overwrite those learned from the query.
			setParamKeyJSONObject(jsonObject.keys());
			
			if(jsonObject.has(paramKeyMap.get("code")))
				code = jsonObject.getString(paramKeyMap.get("code"));
			if(StringUtil.equals("0", code)) {
				if(jsonObject.has(paramKeyMap.get("message")))
					message = jsonObject.getString(paramKeyMap.get("message"));
				else
					message = context.getString(R.string.toast_no_service);
				
				if(listener != null) {
					isParseFinish = true;
					listener.onParseMessage(0, message);
				}
				
				return null;
				
			}
			
			// When present, reply values replace the siteid, userid and pid taken from the query.
			if(jsonObject.has(paramKeyMap.get("siteid")))
				data.siteID = jsonObject.getString(paramKeyMap.get("siteid"));
			
			if(jsonObject.has(paramKeyMap.get("userid")))
				data.userID = jsonObject.getString(paramKeyMap.get("userid"));
			
			if(jsonObject.has(paramKeyMap.get("pid")))
				data.pID = jsonObject.getString(paramKeyMap.get("pid"));
			
			// Unlike parseRequestContents, a reply without mrl or vodurl is reported as -1009.
			if(jsonObject.has(paramKeyMap.get("mrl")))
				data.mrl = jsonObject.getString(paramKeyMap.get("mrl"));
			else if(jsonObject.has(paramKeyMap.get("vodurl"))) {
				data.mrl = jsonObject.getString(paramKeyMap.get("vodurl"));
			}
			else {
				
				if(listener != null) {
					isParseFinish = true;
					listener.onParseFail(-1009);
				}
				
				return null;
			}
			
			if(jsonObject.has(paramKeyMap.get("image-url")))
				data.imageURL = jsonObject.getString(paramKeyMap.get("image-url"));
			else
				data.imageURL = ""; 
			
			if(jsonObject.has(paramKeyMap.get("courseid")))
				data.courseID = jsonObject.getString(paramKeyMap.get("courseid"));
			else
				data.courseID = ""; 
			
			if(jsonObject.has(paramKeyMap.get("coursename")))
				data.courseName = jsonObject.getString(paramKeyMap.get("coursename"));
			else
				data.courseName = ""; 
			
			if(jsonObject.has(paramKeyMap.get("lectureid")))
				data.lectureID = jsonObject.getString(paramKeyMap.get("lectureid"));
			else
				data.lectureID = ""; 
			
			if(jsonObject.has(paramKeyMap.get("lecturename")))
				data.lectureName = jsonObject.getString(paramKeyMap.get("lecturename"));
			else
				data.lectureName = ""; 
			
			if(jsonObject.has(paramKeyMap.get("reqversion")))
				data.reqVersion = jsonObject.getString(paramKeyMap.get("reqversion"));
			else
				data.reqVersion = "";
			
			if(jsonObject.has(paramKeyMap.get("lmsurl")))
				data.lmsURL = jsonObject.getString(paramKeyMap.get("lmsurl"));
			else
				data.lmsURL = "";
			
			if(jsonObject.has(paramKeyMap.get("lmsreqtime")))
				data.lmsTime = jsonObject.getString(paramKeyMap.get("lmsreqtime"));
			else
				data.lmsTime = "";
			
			if(jsonObject.has(paramKeyMap.get("authurl")))
				data.authURL = jsonObject.getString(paramKeyMap.get("authurl"));
			else
				data.authURL = "";
			
			if(jsonObject.has(paramKeyMap.get("authreqtime")))
				data.authTime = jsonObject.getString(paramKeyMap.get("authreqtime"));
			else
				data.authTime = "";
			
			// DRM fields are read on this path and the query path, but not in
			// parseRequestContents.
			if(jsonObject.has(paramKeyMap.get("drmauthurl")))
				data.drmURL = jsonObject.getString(paramKeyMap.get("drmauthurl"));
			else
				data.drmURL = "";
			
			if(jsonObject.has(paramKeyMap.get("drmauthtime")))
				data.drmTime = jsonObject.getString(paramKeyMap.get("drmauthtime"));
			else
				data.drmTime = "";
			
			if(jsonObject.has(paramKeyMap.get("drmauthid")))
				data.drmID = jsonObject.getString(paramKeyMap.get("drmauthid"));
			else
				data.drmID = "";
			
			if(jsonObject.has(paramKeyMap.get("playtitle")))
				data.playTitle = jsonObject.getString(paramKeyMap.get("playtitle"));
			else if(jsonObject.has(paramKeyMap.get("vodtitle"))) 
				data.playTitle = jsonObject.getString(paramKeyMap.get("vodtitle"));
			else
				data.playTitle = ""; 
			
			SubtitlesData subtitles = new SubtitlesData();
			
			if(jsonObject.has(paramKeyMap.get("subtitlesurl")))
				subtitles.subtitlesURL = jsonObject.getString(paramKeyMap.get("subtitlesurl"));
			
			if(jsonObject.has(paramKeyMap.get("subtitlescharset")))
				subtitles.subtitlesCharSet = jsonObject.getString(paramKeyMap.get("subtitlescharset"));
			
			data.arrayListSubtitles.add(subtitles);
			
			if(jsonObject.has(paramKeyMap.get("duration-time")))
				data.durationTime = jsonObject.getString(paramKeyMap.get("duration-time"));
			else
				data.durationTime = "";
			
			if(jsonObject.has(paramKeyMap.get("playcurtime")))
				data.playCurTime = jsonObject.getString(paramKeyMap.get("playcurtime"));
			else
				data.playCurTime = "";
			
			if(jsonObject.has(paramKeyMap.get("studytime")))
				data.studyTime = jsonObject.getString(paramKeyMap.get("studytime"));
			else
				data.studyTime = "";
			
			if(jsonObject.has(paramKeyMap.get("progresstime")))
				data.progressTime = jsonObject.getString(paramKeyMap.get("progresstime"));
			else
				data.progressTime = ""; 
			
			if(jsonObject.has(paramKeyMap.get("bookmarkoff")))
				data.bookmarkOff = jsonObject.getString(paramKeyMap.get("bookmarkoff"));
			else
				data.bookmarkOff = "";
			
			if(jsonObject.has(paramKeyMap.get("bookmarklist")))
				data.arrayListBookmark = parseBookmarkList(jsonObject.getString(paramKeyMap.get("bookmarklist")));
			
			if(jsonObject.has(paramKeyMap.get("extinfo")))
				data.extInfo = jsonObject.getString(paramKeyMap.get("extinfo"));
			else
				data.extInfo = "";
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			// A field that fails getString is reported as -1003, and the partial data is dropped.
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1003);
			}
			
			return null;
			
		}
		
		return data;
	}
	
	/**
	 * Builds ZonePlayerData straight from the URI query after rewriting character references.
	 * Fields absent from the query stay null, whereas the JSON paths default them to empty
	 * strings.
	 */
	private ZonePlayerData parsePlayDataByQueryString(Uri uri) {
		
		if(uri == null)
			return null;
		
		ZonePlayerData data = new ZonePlayerData();
		
		String queryString = uri.toString();
		
		// replace fullwidth-ampersand character references with '-'
		Pattern p = Pattern.compile("＆#....;", Pattern.DOTALL);
		// DOTALL lets each '.' match any character, including a line break. The pattern needs
		// exactly four characters between '#' and ';', so '＆#abcd;' becomes '-'.
		Matcher m = p.matcher(queryString);
		queryString = m.replaceAll("-");
		
		if(StringUtil.isBlank(queryString))
			return null;
		
		// Re-parsed so that the query parameters are read from the rewritten text.
		uri = Uri.parse(queryString);
		
		// siteid and userid are mandatory on this path too (-1005 and -1006).
		data.siteID = uri.getQueryParameter(paramKeyMap.get("siteid"));
		if(StringUtil.isBlank(data.siteID)) {
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1005);
			}
			
			return null;
		}
		
		data.userID = uri.getQueryParameter(paramKeyMap.get("userid"));
		if(StringUtil.isBlank(data.userID)) {
			if(listener != null) {
				isParseFinish = true;
				listener.onParseFail(-1006);
			}
			
			return null;
		}
		
		data.pID = uri.getQueryParameter(paramKeyMap.get("pid"));
		if(StringUtil.isBlank(data.pID))
			data.pID = "";
		
		// mrl is used as given. Only a vodurl fallback has its spaces replaced, e.g. 'a b.mp4'
		// becomes 'a%20b.mp4'. With neither key, -1009 is reported.
		data.mrl = uri.getQueryParameter(paramKeyMap.get("mrl"));
		if(StringUtil.isBlank(data.mrl)) {
			data.mrl = uri.getQueryParameter(paramKeyMap.get("vodurl"));
			if(StringUtil.isBlank(data.mrl)) {
				if(listener != null) {
					isParseFinish = true;
					listener.onParseFail(-1009);
				}
				return null;
			}
			
			data.mrl = data.mrl.replaceAll(" ", "%20");
		}
		
		data.imageURL = uri.getQueryParameter(paramKeyMap.get("image-url"));
		
		data.courseID = uri.getQueryParameter(paramKeyMap.get("courseid"));
		
		data.courseName = uri.getQueryParameter(paramKeyMap.get("coursename"));
		
		data.lectureID = uri.getQueryParameter(paramKeyMap.get("lectureid"));
		
		data.lectureName = uri.getQueryParameter(paramKeyMap.get("lecturename"));
		
		data.reqVersion = uri.getQueryParameter(paramKeyMap.get("reqversion"));
		
		data.lmsURL = uri.getQueryParameter(paramKeyMap.get("lmsurl"));
		
		data.lmsTime = uri.getQueryParameter(paramKeyMap.get("lmsreqtime"));
		
		data.authURL = uri.getQueryParameter(paramKeyMap.get("authurl"));
		
		data.authTime = uri.getQueryParameter(paramKeyMap.get("authreqtime"));
		
		data.playTitle = uri.getQueryParameter(paramKeyMap.get("playtitle"));
		if(StringUtil.isBlank(data.playTitle))
			data.playTitle =  uri.getQueryParameter(paramKeyMap.get("vodtitle"));
		
		// One SubtitlesData is always added; subtitlespath is read only here and in the
		// download-play JSON.
		SubtitlesData subtitles = new SubtitlesData();
		
		subtitles.subtitlesURL = uri.getQueryParameter(paramKeyMap.get("subtitlesurl"));
		subtitles.subtitlesPath = uri.getQueryParameter(paramKeyMap.get("subtitlespath"));
		subtitles.subtitlesCharSet = uri.getQueryParameter(paramKeyMap.get("subtitlescharset"));
		
		data.arrayListSubtitles.add(subtitles);
		
		data.durationTime = uri.getQueryParameter(paramKeyMap.get("duration-time"));
		
		data.playCurTime = uri.getQueryParameter(paramKeyMap.get("playcurtime"));
		
		data.studyTime = uri.getQueryParameter(paramKeyMap.get("studytime"));
		
		data.progressTime = uri.getQueryParameter(paramKeyMap.get("progresstime"));
		
		data.extInfo = uri.getQueryParameter(paramKeyMap.get("extinfo"));
		
		data.bookmarkOff = uri.getQueryParameter(paramKeyMap.get("bookmarkoff"));
		
		data.arrayListBookmark = parseBookmarkList(uri.getQueryParameter(paramKeyMap.get("bookmarklist")));
		
		// islocalplay and lmsid are read only on this path, and file-id only here and in
		// download-play.
		data.isLocalPlay = uri.getQueryParameter(paramKeyMap.get("islocalplay"));
		
		data.fileID = uri.getQueryParameter(paramKeyMap.get("file-id"));
		
		data.lmsID = uri.getQueryParameter(paramKeyMap.get("lmsid"));
		
		data.drmURL = uri.getQueryParameter(paramKeyMap.get("drmauthurl"));
		
		data.drmTime = uri.getQueryParameter(paramKeyMap.get("drmauthtime"));
		
		data.drmID = uri.getQueryParameter(paramKeyMap.get("drmauthid"));
		
		return data;
	}

	/**
	 * Each comma-separated item becomes a bookmark whose index is its position and whose startTime
	 * is the trimmed text. Example: '10, 20,30' gives (0,'10'), (1,'20'), (2,'30'). Blank input
	 * gives an empty list. String.split drops trailing empty entries, so '10,20,' gives two items,
	 * while '10,,20' keeps an empty middle one.
	 */
	private ArrayList<BookmarkData> parseBookmarkList(String strBookmarkList) {
		
		ArrayList<BookmarkData> arrayListBookmarkData = new ArrayList<BookmarkData>();
		
		if(StringUtil.isBlank(strBookmarkList))
			return arrayListBookmarkData;
		
		String[] strBookmarkArray = strBookmarkList.split(",");
		
		for(int i = 0; i < strBookmarkArray.length; i++) {
			
			BookmarkData bookmarkData = new BookmarkData();
			
			bookmarkData.index = i;
			bookmarkData.startTime = strBookmarkArray[i].trim();
			
			arrayListBookmarkData.add(bookmarkData);
			
		}
		
		return arrayListBookmarkData;
		
	}
	
	/**
	 * Takes the 'data' parameter if present, otherwise the whole query, and returns its
	 * Base64-decoded text or null. getQuery returns the query already URL-decoded.
	 */
	private String getDecodedQueryFromUri(Uri uri) {
		
		if(uri == null)
			return null;
		
		String queryString = uri.getQueryParameter("data");
		if(queryString == null)
			queryString = uri.getQuery();
		
		if(queryString == null)
			return null;
		
		String decodedString = null;
		try {
			// '+' may have been turned into spaces by URL decoding
			queryString = StringUtil.replaceChars(queryString, " ", "+");
			// The decoded bytes become a String in the platform default charset.
			decodedString = new String(Base64.decode(queryString, Base64.NO_WRAP));
		}
		catch(Exception e) {
			
			// On failure, a trailing '=' is removed and decoding is retried once; a second failure
			// returns null.
			Lib.log("remove end with '=': " + queryString);
			
			if(StringUtil.endsWith(queryString, "="))
				queryString = StringUtil.removeEnd(queryString, "=");
			
			try {
				decodedString = new String(Base64.decode(queryString, Base64.NO_WRAP));
			}
			catch(Exception ex) {
				Lib.log("zone-download data uri query base64 decode fail: " + queryString);
				
				return null;
			}
		}
		
		return decodedString;
	}
	
	/**
	 * With a non-blank infourl, the ids array is sent to the server and the returned contents
	 * array is used; otherwise the inline contents array is used. Each element goes through
	 * parseDownloadReqData, and null results are skipped.
	 */
	private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri) {
		
		if(uri == null)
			return null;
		
		String queryString = getDecodedQueryFromUri(uri);
		if(queryString == null) {
			return null;
		}
			
		ArrayList<ZoneDownloadReqData> arrayListZoneDownloadReqData = new ArrayList<ZoneDownloadReqData>();
		
		JSONObject jsonObject = null;
		JSONArray jsonidArray = null;
		
		try 
		{
			jsonObject = new JSONObject(queryString);
			setParamKeyJSONObject(jsonObject.keys());
			
			// A missing siteid or userid returns null, whereas a later JSON error returns the list
			// built so far.
			if(!jsonObject.has(paramKeyMap.get("siteid")))
				return null;
			
			String siteid = jsonObject.getString(paramKeyMap.get("siteid"));
			
			if(!jsonObject.has(paramKeyMap.get("userid")))
				return null;
			
			String userid = jsonObject.getString(paramKeyMap.get("userid"));
			
			String infoURL = null;
			if(jsonObject.has(paramKeyMap.get("infourl"))) 
				infoURL = jsonObject.getString(paramKeyMap.get("infourl"));
				
		    // An infourl without ids leaves jsonidArray null, so the result is an empty list.
		    if(StringUtil.isNotBlank(infoURL)) 
		    {
				if(jsonObject.has(paramKeyMap.get("ids"))) {
					jsonidArray = jsonObject.getJSONArray(paramKeyMap.get("ids"));
					
					jsonidArray = requestInfoURL4JSONArray(siteid, userid, infoURL, jsonidArray);
				}
		    }
		    else 
		    {
		    	if(jsonObject.has(paramKeyMap.get("contents"))) {
		    		jsonidArray = jsonObject.getJSONArray(paramKeyMap.get("contents"));
		    	}
		    }
			
			if(jsonidArray != null) {
				for(int j = 0; j < jsonidArray.length(); j++) {
					
					ZoneDownloadReqData data = parseDownloadReqData(siteid, userid, jsonidArray.getJSONObject(j));
					if(data != null)
						arrayListZoneDownloadReqData.add(data);
					
				}
			}
		}
		catch (JSONException e) {
			
			// Only logged, so entries added before the error are kept.
			Lib.log("DownloadItem JSONObject Parsing Error");
			
		}
		
		return arrayListZoneDownloadReqData;
	}

	private JSONArray requestInfoURL4JSONArray(String siteid, 
									String userid, 
									String infoURL, 
									JSONArray jsonIDSArray) {
		
		// Returns the contents array from the server's Base64-encoded JSON reply. It returns null
		// when the ids are null, or when the reply can't be decoded, isn't JSON or has no
		// contents.
		JSONArray jsonContents = null;
		
		if(jsonIDSArray != null) {
			
			String infoURLString = getInfoURLString4Download(siteid, userid, infoURL, jsonIDSArray);
			
			String result = requestInfoURLDownload(infoURLString);
			
			String base64DecodeResult = null;
			
			try {
				// requestInfoURLDownload may return an exception message instead of a body; that
				// text goes through the same decoding.
				base64DecodeResult = new String(Base64.decode(result, Base64.DEFAULT));
			}
			catch(Exception e) 
			{
				Lib.log("info url response: " + result);
				
				return null;
			}
			
			try 
			{
				JSONObject jsonObject = new JSONObject(base64DecodeResult);
				
				if(jsonObject.has("contents")) {
					jsonContents = jsonObject.getJSONArray("contents");
				}
				
			} 
			catch (JSONException e) 
			{
				Lib.log("info url base64 decoded response: " + base64DecodeResult);
			}
			
		}
		
		return jsonContents;
	}
	
	private String getInfoURLString4Download(String siteID, 
							String userID, 
							String infoURL, 
							JSONArray jsonIDSArray) {
		
		String infoURLString = null;
		
		if(StringUtil.isNotBlank(infoURL) 
					&& StringUtil.isNotBlank(siteID)
						&& StringUtil.isNotBlank(userID)
							&& jsonIDSArray != null) {
			
			String queryToken = "?";
			if(infoURL.contains("?"))
				queryToken = "&";
			
			JSONObject jsonObject = new JSONObject();
			
			try {
				
				jsonObject.put("siteid", siteID);
				jsonObject.put("userid", userID);
				jsonObject.put("apptype", "AndroidPhone");
				jsonObject.put("ids", jsonIDSArray);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			try {
				
				// NO_WRAP keeps the encoded text on a single line so it can sit in a URL.
				String base64EncodedStr = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP);
				
				infoURLString = infoURL + queryToken + base64EncodedStr;
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return infoURLString;
	}
	
	private String requestInfoURLDownload(final String reqInfoURL) {
		
		String result = null;
		
		try {
			// Any exception's message is returned in place of a body, so callers can't tell error
			// text from a reply by type.
			result = new String(new NetworkManager(context).httpGetBytes(reqInfoURL));
		} 
		catch (Exception e) {
			result = e.getMessage();
		}
		
		return result;
	}
	
	private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, JSONObject jsonObject) {
		
		// Returns null for a code '0' entry (after onParseMessage) or when sitename, filename, or
		// both filetitle and lecturename are missing. A JSONException from any getString ends
		// parsing but still returns the data filled so far.
		if(jsonObject == null)
			return null;
		
		// Re-maps keys to this entry's spellings; because the map is shared, this also affects
		// lookups for later entries.
		setParamKeyJSONObject(jsonObject.keys());
		ZoneDownloadReqData data = new ZoneDownloadReqData();
		
		try {
			
			String message = null;
			String code = null;
			
			if(jsonObject.has(paramKeyMap.get("code")))
				code = jsonObject.getString(paramKeyMap.get("code"));
			if(StringUtil.equals("0", code)) {
				if(jsonObject.has(paramKeyMap.get("message")))
					message = jsonObject.getString(paramKeyMap.get("message"));
				else
					message = context.getString(R.string.toast_no_service);
				
				// Unlike the play paths, this message does not set isParseFinish.
				if(listener != null)
					listener.onParseMessage(0, message);
				
				return null;
			}
			
			data.siteID = siteID;
			data.userID = userID;
			
			// The entry is re-serialized and URL-decoded as a whole. A '%' not followed by two hex
			// digits is first escaped as '%25' so URLDecoder doesn't reject it: '50% off' becomes
			// '50%25 off' and decodes back to '50% off', while '%41' decodes to 'A'. URLDecoder
			// also turns every '+' into a space.
			String strDecodedData = jsonObject.toString();
			String strReplacedData = strDecodedData.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			
			JSONObject jsonObjectData = null;
			try {
				jsonObjectData = new JSONObject(URLDecoder.decode(strReplacedData, "UTF-8"));
			} 
			catch (UnsupportedEncodingException e) {
				Lib.log("UnsupportedEncodingException: " + strDecodedData);
			}
			
			// Stays null only when decoding raised UnsupportedEncodingException.
			if(jsonObjectData == null)
				return null;
			
			setParamKeyJSONObject(jsonObjectData.keys());
			
			if(jsonObjectData.has(paramKeyMap.get("reqversion")))
				data.reqVersion = jsonObjectData.getString(paramKeyMap.get("reqversion"));
			
			if(jsonObjectData.has(paramKeyMap.get("sitename")))
				data.siteName = jsonObjectData.getString(paramKeyMap.get("sitename"));
			else
				return null;
			
			if(jsonObjectData.has(paramKeyMap.get("filename")))
				data.fileName = jsonObjectData.getString(paramKeyMap.get("filename"));
			else
				return null;
			
			// When absent, quality defaults to 'L' and its name to the normal-quality resource
			// string.
			if(jsonObjectData.has(paramKeyMap.get("video-quality")))
				data.videoQuality = jsonObjectData.getString(paramKeyMap.get("video-quality"));
			else
				data.videoQuality = "L";
			
			if(jsonObjectData.has(paramKeyMap.get("video-quality-name")))
				data.videoQualityName = jsonObjectData.getString(paramKeyMap.get("video-quality-name"));
			else
				data.videoQualityName = context.getResources().getString(R.string.normal);
			
			// filetitle is taken first for lectureName, but a non-blank lecturename further down
			// replaces it. Example: filetitle 'A' with lecturename 'B' gives 'B'; with an empty
			// lecturename it stays 'A'.
			if(jsonObjectData.has(paramKeyMap.get("filetitle")))
				data.lectureName = jsonObjectData.getString(paramKeyMap.get("filetitle"));
			else if(jsonObjectData.has(paramKeyMap.get("lecturename")))
				data.lectureName = jsonObjectData.getString(paramKeyMap.get("lecturename"));
			else
				return null;
			
			// iscert must fit in a byte. A non-numeric value becomes 0, while a missing key leaves
			// the field's default.
			if(jsonObjectData.has(paramKeyMap.get("iscert"))) {
				try {
					data.isCert = Byte.parseByte(jsonObjectData.getString(paramKeyMap.get("iscert")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
					data.isCert = 0;
				}
			}
			
			// Certificate times are parsed as long; a bad value is logged and the field is left
			// unchanged.
			try {
				if(jsonObjectData.has(paramKeyMap.get("cert-start-time")))
					data.certStartTime = Long.parseLong(jsonObjectData.getString(paramKeyMap.get("cert-start-time")));
			} catch (NumberFormatException | JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(jsonObjectData.has(paramKeyMap.get("cert-end-time")))
					data.certEndTime = Long.parseLong(jsonObjectData.getString(paramKeyMap.get("cert-end-time")));
			} catch (NumberFormatException | JSONException e) {
				e.printStackTrace();
			}
			
			// duration-time is used in place of totallength when both are present.
			if(jsonObjectData.has(paramKeyMap.get("duration-time")))
				data.durationTime = jsonObjectData.getString(paramKeyMap.get("duration-time"));
			else if(jsonObjectData.has(paramKeyMap.get("totallength")))
				data.durationTime = jsonObjectData.getString(paramKeyMap.get("totallength"));
			else
				data.durationTime = "";
			
			if(jsonObjectData.has(paramKeyMap.get("userkey")))
				data.userKey = jsonObjectData.getString(paramKeyMap.get("userkey"));
			else
				data.userKey = "";
			
			if(jsonObjectData.has(paramKeyMap.get("etcinfo")))
				data.etcInfo = jsonObjectData.getString(paramKeyMap.get("etcinfo"));
			else
				data.etcInfo = "";
			
			if(jsonObjectData.has(paramKeyMap.get("extinfo")))
				data.extInfo = jsonObjectData.getString(paramKeyMap.get("extinfo"));
			else
				data.extInfo = "";
			
			if(jsonObjectData.has(paramKeyMap.get("pid")))
				data.pID = jsonObjectData.getString(paramKeyMap.get("pid"));
			else
				data.pID = "";
			
			if(jsonObjectData.has(paramKeyMap.get("courseid")))
				data.courseID = jsonObjectData.getString(paramKeyMap.get("courseid"));
			else
				data.courseID = ""; 
			
			
			if(jsonObjectData.has(paramKeyMap.get("coursename")))
				data.courseName = jsonObjectData.getString(paramKeyMap.get("coursename"));
			else
				data.courseName = "";
			
			if(jsonObjectData.has(paramKeyMap.get("courseimageurl")))
				data.courseImageURL = jsonObjectData.getString(paramKeyMap.get("courseimageurl"));
			else
				data.courseImageURL = "";
			
			if(jsonObjectData.has(paramKeyMap.get("teachername")))
				data.teacherName = jsonObjectData.getString(paramKeyMap.get("teachername"));
			else
				data.teacherName= "";
			
			if(jsonObjectData.has(paramKeyMap.get("lectureid")))
				data.lectureID = jsonObjectData.getString(paramKeyMap.get("lectureid"));
			else
				data.lectureID = "";
			
			// Only a non-blank value replaces the filetitle taken earlier.
			if(jsonObjectData.has(paramKeyMap.get("lecturename"))) {
				if(StringUtil.isNotBlank(jsonObjectData.getString(paramKeyMap.get("lecturename"))))
					data.lectureName = jsonObjectData.getString(paramKeyMap.get("lecturename"));
			}
			
			if(jsonObjectData.has(paramKeyMap.get("lectureimageurl")))
				data.lectureImageURL = jsonObjectData.getString(paramKeyMap.get("lectureimageurl"));
			else
				data.lectureImageURL = "";
			
			// Bad values leave the sequence fields unchanged; lecture-seq is used in place of
			// sortseq.
			if(jsonObjectData.has(paramKeyMap.get("course-seq"))) {
				try {
					data.courseSeq = Integer.parseInt(jsonObjectData.getString(paramKeyMap.get("course-seq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(jsonObjectData.has(paramKeyMap.get("lecture-seq"))) {
				try {
					data.lectureSeq = Integer.parseInt(jsonObjectData.getString(paramKeyMap.get("lecture-seq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			else if(jsonObjectData.has(paramKeyMap.get("sortseq"))) {
				try {
					data.lectureSeq = Integer.parseInt(jsonObjectData.getString(paramKeyMap.get("sortseq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(jsonObjectData.has(paramKeyMap.get("subtitles-list"))) {
				
				// The whole array is kept as JSON text and also unpacked. Elements that aren't
				// JSON objects are skipped, and each unpacked entry gets subtitlesID 0.
				data.jsonStringSubtitles = jsonObjectData.getJSONArray("subtitles-list").toString();
				
				JSONArray jsonArraySubtitles = jsonObjectData.getJSONArray("subtitles-list");
				
				for(int j = 0; j < jsonArraySubtitles.length(); j++) {
					
					Object jsonObjectSubtitles = jsonArraySubtitles.get(j);
					
					if(jsonObjectSubtitles instanceof JSONObject) {
						SubtitlesData subtitlesData = new SubtitlesData();
						
						// Re-mapping with a subtitle entry's keys changes paramKeyMap for the
						// lookups on jsonObjectData that follow.
						setParamKeyJSONObject(((JSONObject) jsonObjectSubtitles).keys());
						subtitlesData.subtitlesID = 0;
						if(((JSONObject) jsonObjectSubtitles).has(paramKeyMap.get("subtitlesurl")))
							subtitlesData.subtitlesURL = ((JSONObject) jsonObjectSubtitles).getString(paramKeyMap.get("subtitlesurl"));
						if(((JSONObject) jsonObjectSubtitles).has(paramKeyMap.get("subtitlescharset")))
							subtitlesData.subtitlesCharSet = ((JSONObject) jsonObjectSubtitles).getString(paramKeyMap.get("subtitlescharset"));
						
						data.arrayListSubtitles.add(subtitlesData);
					}
				}
				
			}
			else if(jsonObjectData.has(paramKeyMap.get("subtitlesurl"))) {
				
				// A single subtitlesurl yields one entry and empty JSON text.
				SubtitlesData subtitlesData = new SubtitlesData();
				
				subtitlesData.subtitlesURL = jsonObjectData.getString(paramKeyMap.get("subtitlesurl"));
				
				if(jsonObjectData.has(paramKeyMap.get("subtitlescharset")))
					subtitlesData.subtitlesCharSet = jsonObjectData.getString(paramKeyMap.get("subtitlescharset"));
				
				data.arrayListSubtitles.add(subtitlesData);
				
				data.jsonStringSubtitles = "";
			}
			else
				data.jsonStringSubtitles = "";
			
			// isdrmauth must fit in a byte; a missing or non-numeric value gives 0.
			if(jsonObjectData.has(paramKeyMap.get("isdrmauth"))) {
				try {
					data.isDrmAuth = Byte.parseByte(jsonObjectData.getString(paramKeyMap.get("isdrmauth")));
				}
				catch (NumberFormatException | JSONException e) {
					data.isDrmAuth = 0;
				}
			}
			else
				data.isDrmAuth = 0;
			
			if(jsonObjectData.has(paramKeyMap.get("drmauthurl")))
				data.drmURL = jsonObjectData.getString(paramKeyMap.get("drmauthurl"));
			else
				data.drmURL = "";
			
			if(jsonObjectData.has(paramKeyMap.get("drmauthtime")))
				data.drmTime = jsonObjectData.getString(paramKeyMap.get("drmauthtime"));
			else
				data.drmTime = "";
			
			if(jsonObjectData.has(paramKeyMap.get("drmauthid")))
				data.drmID = jsonObjectData.getString(paramKeyMap.get("drmauthid"));
			else
				data.drmID = "";
			
			if(jsonObjectData.has(paramKeyMap.get("lmsurl")))
				data.lmsURL = jsonObjectData.getString(paramKeyMap.get("lmsurl"));
			else
				data.lmsURL = "";
			
			if(jsonObjectData.has(paramKeyMap.get("lmsreqtime")))
				data.lmsTime = jsonObjectData.getString(paramKeyMap.get("lmsreqtime"));
			else
				data.lmsTime = "";
			
			if(jsonObjectData.has(paramKeyMap.get("playcurtime")))
				data.playCurTime = jsonObjectData.getString(paramKeyMap.get("playcurtime"));
			else
				data.playCurTime = "";
			
			if(jsonObjectData.has(paramKeyMap.get("studytime")))
				data.studyTime = jsonObjectData.getString(paramKeyMap.get("studytime"));
			else
				data.studyTime = "";
			
			if(jsonObjectData.has(paramKeyMap.get("progresstime"))) {
				data.progressTime = jsonObjectData.getString(paramKeyMap.get("progresstime"));
			}
			else
				data.progressTime = ""; 
			
			if(jsonObjectData.has(paramKeyMap.get("bookmarklist")))
				data.jsonStringBookmark = parseBookmarkList(jsonObjectData.getString(paramKeyMap.get("bookmarklist"))).toString();
			else
				data.jsonStringBookmark = "";
			
			if(jsonObjectData.has(paramKeyMap.get("downurl")))
				data.downURL = jsonObjectData.getString(paramKeyMap.get("downurl"));
			else
				data.downURL = "";
			
			if(jsonObjectData.has(paramKeyMap.get("courseurl")))
				data.courseURL = jsonObjectData.getString(paramKeyMap.get("courseurl"));
			else
				data.courseURL = "";
			
			if(jsonObjectData.has(paramKeyMap.get("limit-use-time"))) {
				try {
					// A bad limit-use-time is logged and the field is left unchanged.
					data.limitUseTime = Integer.parseInt(jsonObjectData.getString(paramKeyMap.get("limit-use-time")));
				} catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(jsonObjectData.has(paramKeyMap.get("use-limit-message")))
				data.useLimitMessage = jsonObjectData.getString(paramKeyMap.get("use-limit-message"));
			else
				data.useLimitMessage = "";
			
			return data;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only after a JSONException; returns the partially filled data, not null.
		return data;
		
	}
	
	private ZonePlayerData parseDownloadPlayData(Uri uri) {
	
		// The whole URL-decoded query is one JSON object describing a downloaded item to play. mrl
		// and playtitle are mandatory, with no vodurl or vodtitle fallback, and callbacks here
		// don't set isParseFinish.
		if(uri == null)
			return null;
		
		ZonePlayerData data = new ZonePlayerData();
		
		JSONObject jsonObject = null;
		
		String result = null;
		try {
			// getEncodedQuery keeps the raw text so URLDecoder decodes it exactly once. A failure,
			// such as a URI without a query, reports -1013.
			result = URLDecoder.decode(uri.getEncodedQuery(), "UTF-8");
		} catch (Exception e) {
			if(listener != null)
				listener.onParseFail(-1013);
			return null;
		}
		
		try {
			jsonObject = new JSONObject(result);
		}
		catch (JSONException e) {
			// Text that isn't JSON is passed to onParseMessage(-1004) as the message.
			if(listener != null)
				listener.onParseMessage(-1004, result);
			return null;
		}
		
		try 
		{
			String code = null;
			String message = null;
			
			setParamKeyJSONObject(jsonObject.keys());
			
			if(jsonObject.has(paramKeyMap.get("code")))
				code = jsonObject.getString(paramKeyMap.get("code"));
			if(StringUtil.equals("0", code)) {
				if(jsonObject.has(paramKeyMap.get("message")))
					message = jsonObject.getString(paramKeyMap.get("message"));
				else
					message = context.getString(R.string.toast_no_service);
				
				if(listener != null)
					listener.onParseMessage(0, message);
				
				return null;
			}
			
			// A missing siteid, userid, mrl or playtitle reports -1005, -1006, -1009 or -1010
			// respectively.
			if(jsonObject.has(paramKeyMap.get("siteid")))
				data.siteID = jsonObject.getString(paramKeyMap.get("siteid"));
			else {
				if(listener != null)
					listener.onParseFail(-1005);
				return null;
			}
			
			if(jsonObject.has(paramKeyMap.get("userid")))
				data.userID = jsonObject.getString(paramKeyMap.get("userid"));
			else {
				if(listener != null)
					listener.onParseFail(-1006);
				return null;
			}
			
			if(jsonObject.has(paramKeyMap.get("mrl")))
				data.mrl = jsonObject.getString(paramKeyMap.get("mrl"));
			else {
				if(listener != null)
					listener.onParseFail(-1009);
				return null;
			}
			
			if(jsonObject.has(paramKeyMap.get("playtitle")))
				data.playTitle = jsonObject.getString(paramKeyMap.get("playtitle"));
			else {
				if(listener != null)
					listener.onParseFail(-1010);
				return null;
			}
			
			if(jsonObject.has(paramKeyMap.get("file-id")))
				data.fileID = jsonObject.getString(paramKeyMap.get("file-id"));
			else
				data.fileID = null;
			
			if(jsonObject.has(paramKeyMap.get("subtitles-list"))) {
				
				// Subtitle entries use literal lower-case keys and take their array position as
				// subtitlesID. An element that isn't an object throws and fails the whole parse
				// with -1002.
				JSONArray jsonArraySubtitles = jsonObject.getJSONArray("subtitles-list");
				
				for(int i = 0; i < jsonArraySubtitles.length(); i++) {
					
					JSONObject jsonObjectSubtitles = jsonArraySubtitles.getJSONObject(i);
					
					SubtitlesData subtitlesData = new SubtitlesData();
					
					subtitlesData.subtitlesID = i;
					if(jsonObjectSubtitles.has("subtitlesurl"))
						subtitlesData.subtitlesURL = jsonObjectSubtitles.getString("subtitlesurl");
					if(jsonObjectSubtitles.has("subtitlespath"))
						subtitlesData.subtitlesPath = jsonObjectSubtitles.getString("subtitlespath");
					if(jsonObjectSubtitles.has("subtitlescharset"))
						subtitlesData.subtitlesCharSet = jsonObjectSubtitles.getString("subtitlescharset");
					
					data.arrayListSubtitles.add(subtitlesData);
				}
				
			}
			
			if(jsonObject.has(paramKeyMap.get("lmsurl")))
				data.lmsURL = jsonObject.getString(paramKeyMap.get("lmsurl"));
			else {
				data.lmsURL = "";
			}
			
			if(jsonObject.has(paramKeyMap.get("lmsreqtime")))
				data.lmsTime = jsonObject.getString(paramKeyMap.get("lmsreqtime"));
			else {
				// lmsreqtime, authreqtime and playcurtime default to null here, while the other
				// optional strings default to empty.
				data.lmsTime = null;
			}
			
			if(jsonObject.has(paramKeyMap.get("authurl")))
				data.authURL = jsonObject.getString(paramKeyMap.get("authurl"));
			else {
				data.authURL = "";
			}
			
			if(jsonObject.has(paramKeyMap.get("authreqtime")))
				data.authTime = jsonObject.getString(paramKeyMap.get("authreqtime"));
			else {
				data.authTime = null;
			}
			
			if(jsonObject.has(paramKeyMap.get("playcurtime")))
				data.playCurTime = jsonObject.getString(paramKeyMap.get("playcurtime"));
			else {
				data.playCurTime = null;
			}
			
			if(jsonObject.has(paramKeyMap.get("progresstime")))
				data.progressTime = jsonObject.getString(paramKeyMap.get("progresstime"));
			else
				data.progressTime = "";
			
			if(jsonObject.has(paramKeyMap.get("studytime")))
				data.studyTime = jsonObject.getString(paramKeyMap.get("studytime"));
			else
				data.studyTime = "";
			
			if(jsonObject.has(paramKeyMap.get("bookmarklist"))) {
				try {
					
					// bookmarklist here is a JSON array text of objects with title and time, not
					// the comma list used elsewhere. A parse error is only logged, and the
					// bookmarks added before it are kept.
					JSONArray jsonBookmarkArray = new JSONArray(jsonObject.getString(paramKeyMap.get("bookmarklist")));
					
					for(int j = 0; j < jsonBookmarkArray.length(); j++) {
						
						JSONObject jsonBookmark = jsonBookmarkArray.getJSONObject(j);
						
						BookmarkData bookmarkData = new BookmarkData();
						
						bookmarkData.index = j;
						
						if(jsonBookmark.has("title"))
							bookmarkData.title = jsonBookmark.getString("title");
						
						if(jsonBookmark.has("time"))
							bookmarkData.startTime = jsonBookmark.getString("time");
						
						data.arrayListBookmark.add(bookmarkData);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			if(jsonObject.has(paramKeyMap.get("extinfo")))
				data.extInfo = jsonObject.getString(paramKeyMap.get("extinfo"));
			else
				data.extInfo = "";
			
			if(jsonObject.has(paramKeyMap.get("drmauthurl")))
				data.drmURL = jsonObject.getString(paramKeyMap.get("drmauthurl"));
			else
				data.drmURL = "";
			
			if(jsonObject.has(paramKeyMap.get("drmauthtime")))
				data.drmTime = jsonObject.getString(paramKeyMap.get("drmauthtime"));
			else
				data.drmTime = "";
			
			if(jsonObject.has(paramKeyMap.get("drmauthid")))
				data.drmID = jsonObject.getString(paramKeyMap.get("drmauthid"));
			else
				data.drmID = "";
			
			if(jsonObject.has(paramKeyMap.get("isdrmauth")))
				data.isDrmAuth = jsonObject.getInt(paramKeyMap.get("isdrmauth"));
			else
				data.isDrmAuth = 0;
			
			if(jsonObject.has(paramKeyMap.get("pid")))
				data.pID = jsonObject.getString(paramKeyMap.get("pid"));
			else
				data.pID = "";
			
			if(jsonObject.has(paramKeyMap.get("limit-use-time"))) {
				try {
					// A non-numeric value makes getInt throw JSONException, which the outer
					// handler turns into -1002.
					data.limitUseTime = jsonObject.getInt(paramKeyMap.get("limit-use-time"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			if(jsonObject.has(paramKeyMap.get("use-limit-message")))
				data.useLimitMessage = jsonObject.getString(paramKeyMap.get("use-limit-message"));
			else
				data.useLimitMessage = "";
			
			return data;
		}
		catch (JSONException e) {
			e.printStackTrace();
			
			// Any failing getString or array access reports -1002 and returns null.
			if(listener != null)
				listener.onParseFail(-1002);
			
			return null;
		}
	}
	
	private String requestInfoURL(final String reqInfoURL) {
		String result = null;
		
		try {
			// An exception's message is returned in place of a body, and parsePlayDataByInfoURL
			// treats that text as the reply.
			result = new NetworkManager(context).httpGet(reqInfoURL);
		} 
		catch (Exception e) {
			result = e.getMessage();
		}
		
		return result;
	}
	
	private String getRequestInfoURL(final String infoURL, final String siteID, final String userID, final String pID) {
		
		String reqInfoURL = null;
		
		if(StringUtil.isNotBlank(infoURL) 
				&& StringUtil.isNotBlank(siteID)
					&& StringUtil.isNotBlank(userID)
						&& pID != null) {
			String queryToken = "?";
			if(infoURL.contains("?"))
				queryToken = "&";
			reqInfoURL = infoURL + queryToken + "SiteID=" + siteID + "&UserID=" + userID + "&PID=" + pID + "&AppType=AndroidPhone&deviceinfo=" + Lib.getAndroidID(context);
		}
		
		return reqInfoURL;
	}
	
	private void initParamKey() {
		
		// Every key from arrKeyPlaySet starts with a non-null value. This is how the setParamKey
		// methods tell known keys (non-null get) from unknown ones (null).
		paramKeyMap = new HashMap<String, String>();
		
		for(final String key : arrKeyPlaySet)
			paramKeyMap.put(key, "");
		
	}
	
	// maps each known lower-case key to the spelling actually used in the query
	private void setParamKeyQueryString(Set<String> queryParam) {
		
		// Unknown keys are ignored. Example: query key 'SiteID' lower-cases to the known 'siteid',
		// so the map now holds 'siteid' to 'SiteID' and lookups ask the URI for 'SiteID'. When two
		// spellings of one key appear, the last one iterated wins.
		if(queryParam != null) {
			
			Iterator<String> iterator = queryParam.iterator();
			
			while ( iterator.hasNext() ) {
				
				String key = iterator.next();
				
				if(paramKeyMap.get(StringUtil.lowerCase(key)) != null)
					paramKeyMap.put(StringUtil.lowerCase(key), key);
			}
		}
		
	}
	
	// maps each known lower-case key to the spelling actually used in the JSON object
	private void setParamKeyJSONObject(Iterator<String> iterator) {
		
		// Applies the same rule to JSON keys, consuming the iterator.
		if(iterator != null) {
			while ( iterator.hasNext() ) {
				
				String key = iterator.next();
				
				if(paramKeyMap.get(StringUtil.lowerCase(key)) != null)
					paramKeyMap.put(StringUtil.lowerCase(key), key);
			}
		}
		
	}
	
}
