package kr.ixtevio.lib.zoneplayer.data;

/**
 * One site (course provider) of the lecture box.
 */
public class SiteInfoData {

	public String siteID;
	public String siteName;
	public String siteImagePath;
	public int siteSeq;
}
