package kr.ixtevio.lib.zoneplayer.data;

/**
 * One chapter entry of a video; startTime in seconds, as text.
 */
public class IndexData {

	public String startTime;
}
