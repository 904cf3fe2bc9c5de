package com.pelratra.studio.gifmaker.download;

import android.content.Context;

import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.File;

/**
 * Downloads a video link into AppUtils' video folder. The callback gets the file's path, or null
 * when what comes back is not a video (neither a video Content-Type nor a known video header).
 */
public class VideoDownloadTask extends FileDownloadTask {
    private String url;

    public VideoDownloadTask(Context context, String url, DownloadCallback callback) {
        super(context, callback);
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = new File(AppUtils.getVideoFolder(), "video_" + AppUtils.getTimestampName());
        try {
            String contentType = download(url.trim(), file);
            if (contentType == null) {
                return null;
            }
            String extension = getVideoExtension(readHeader(file, 12));
            if (extension == null && contentType.startsWith("video/")) {
                extension = "mp4";
            }
            if (extension == null) {
                file.delete();
                return null;
            }
            File video = new File(file.getPath() + "." + extension);
            return file.renameTo(video) ? video.getAbsolutePath() : null;
        } catch (Exception e) {
            Logger.logVerboseWithThrowable("Video download failed: " + url, e);
            file.delete();
            return null;
        }
    }

    /**
     * File extension for the container that the first bytes of a file show, or null when they
     * show no video.
     */
    private static String getVideoExtension(byte[] header) {
        if (hasText(header, 4, "ftyp") || hasText(header, 4, "moov") || hasText(header, 4, "mdat")) {
            return "mp4";
        }
        if (header.length >= 4 && (header[0] & 0xFF) == 0x1A && (header[1] & 0xFF) == 0x45
                && (header[2] & 0xFF) == 0xDF && (header[3] & 0xFF) == 0xA3) {
            return "webm";
        }
        if (hasText(header, 0, "FLV")) {
            return "flv";
        }
        if (hasText(header, 0, "RIFF") && hasText(header, 8, "AVI ")) {
            return "avi";
        }
        if (header.length >= 4 && header[0] == 0 && header[1] == 0 && header[2] == 1
                && ((header[3] & 0xFF) == 0xBA || (header[3] & 0xFF) == 0xB3)) {
            return "mpg";
        }
        return null;
    }
}
