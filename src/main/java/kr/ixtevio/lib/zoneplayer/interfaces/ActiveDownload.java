package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * The item handed to the download service: the queued request and the listener of its row.
 */
public class ActiveDownload {

    public final ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public final IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData reqData, IDownloadItemListener listener) {
        DOWNLOAD_REQ_DATA = reqData;
        DOWNLOAD_LISTENER = listener;
    }
}
