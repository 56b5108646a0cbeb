package kr.ixtevio.lib.zoneplayer.data;

/**
 * One course of the lecture box: ids, names, certificate state and validity, image and order.
 */
public class CourseInfoData {

	public String siteID;
	public String userID;
	public String courseID;
	public String courseName;
	public String teacherName;
	public String courseImagePath;
	public int courseImageResID;
	public boolean isCert;
	public String endTime;
	public String remainTime;
	public int intRemainTime;
	public int courseSeq;
}
