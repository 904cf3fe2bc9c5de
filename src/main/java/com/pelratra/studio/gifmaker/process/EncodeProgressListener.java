package com.pelratra.studio.gifmaker.process;

/**
 * Progress of a FrameExtractor job, reported on the worker thread that runs it.
 */
public interface EncodeProgressListener {
    /**
     * @param progress number of frames written so far
     */
    void onProgress(int progress);
}
