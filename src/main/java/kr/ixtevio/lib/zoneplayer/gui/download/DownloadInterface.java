package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Common type of the download parts (IntentDataParser, DownloadManager6). Its implementors use
 * literal status codes, so it declares nothing.
 */
public interface DownloadInterface {
}
