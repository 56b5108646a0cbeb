package kr.ixtevio.lib.zoneplayer.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bookmark of a lecture: its place in the list, title and start time (seconds, as text).
 */
public class BookmarkData {

	public int index;
	public String title;
	public String startTime;
	public String flag;

	/** The bookmark as a JSON object {"title","time"}, so that a list of them prints as a JSON array. */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("time", startTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
