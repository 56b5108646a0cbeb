/*
 * Holds the six identifiers of a downloaded lecture that the site asks to remove; the constructor
 * sets them all at once, in the order site, user, callback URL, course, lecture, extra info.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * A downloaded lecture that the site asks to remove.
 */
public class RemoveItem {

	public String siteID;
	public String userID;
	public String callbackURL;
	public String courseID;
	public String lectureID;
	public String extInfo;

	public RemoveItem(String siteID, String userID, String callbackURL, String courseID, String lectureID, String extInfo) {
		this.siteID = siteID;
		this.userID = userID;
		this.callbackURL = callbackURL;
		this.courseID = courseID;
		this.lectureID = lectureID;
		this.extInfo = extInfo;
	}
}
