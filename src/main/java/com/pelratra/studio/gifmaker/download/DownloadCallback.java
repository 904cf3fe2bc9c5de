package com.pelratra.studio.gifmaker.download;

/**
 * Told on the main thread when a download task ends.
 */
public interface DownloadCallback {
    /**
     * @param filePath the downloaded file, or null when the link gave no usable file
     */
    void onFileReady(String filePath);
}
