package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * The download the service is working on. Both fields are the caller's own objects, not copies:
 * the service writes progress and results into the queued request.
 */
public class ActiveDownload {
    /**
     * Both fields are final; to change either, pass a new object to setActiveDownload.
     */
    public final ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public final IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData downloadReqData, IDownloadItemListener downloadListener) {
        DOWNLOAD_REQ_DATA = downloadReqData;
        DOWNLOAD_LISTENER = downloadListener;
    }
}
