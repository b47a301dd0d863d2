package com.talnelix;

/**
 * Status is 1 started, 2 error or 3 complete; progress is in percent. Both arrive on the download's
 * thread.
 */
public interface FileDownloaderListener
{
    void onDownloadStatusChange(int status, FileDownloader downloader);

    void onProgressUpdate(int percent, FileDownloader downloader);
}
