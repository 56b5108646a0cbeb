/*
 * Callback that reports the integer result of a download check.
 */
package kr.ixtevio.zoneplayer;

public interface IDownloadCheckListener {
    public abstract void onCheck(int result);
}
