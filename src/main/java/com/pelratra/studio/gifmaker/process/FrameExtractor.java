package com.pelratra.studio.gifmaker.process;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Video work done by the ffmpeg program, which is found by its name on the PATH and run as a
 * Process: the frames of a video range as JPEG files, one frame as a Bitmap, and a GIF as an
 * H.264 mp4. Every method blocks, so it must run on a worker thread.
 */
public class FrameExtractor {

    private static final String FFMPEG = "ffmpeg";

    /**
     * Writes the frames of startMs..endMs into AppUtils.tempFolder, named with
     * AppUtils.frameNameFormat. The frame budget is the one FrameLoader uses: one frame per
     * AppUtils.frameIntervalMs of the range, at most AppUtils.maxFrames. The frame rate spreads
     * the budget over the range, so a 1000 ms range at 50 gives 20 frames at 20 fps, 50 ms apart.
     *
     * @param delayOut delayOut[0] receives the delay between frames in ms
     * @param listener told the running count of frames written
     * @return the frame paths in order, or null on failure
     */
    public static ArrayList<String> extractFrames(Context context, String videoPath, int startMs, int endMs,
                                                  int[] delayOut, EncodeProgressListener listener) {
        int span = endMs - startMs;
        int budget = Math.min(span / AppUtils.frameIntervalMs, AppUtils.maxFrames);
        if (budget <= 0) return null;

        // clearTempFolder creates only the last folder level, so the parents are made here.
        File folder = new File(AppUtils.clearTempFolder());
        folder.mkdirs();

        List<String> command = Arrays.asList(FFMPEG, "-nostdin", "-y", "-v", "error",
                "-ss", toSeconds(startMs), "-t", toSeconds(span), "-i", videoPath,
                "-vf", "fps=" + budget * 1000 + "/" + span, "-frames:v", String.valueOf(budget),
                "-q:v", "2", "-start_number", "0",
                "-progress", "pipe:1", "-nostats",
                new File(folder, AppUtils.frameNameFormat).getAbsolutePath());
        if (runWithProgress(command, listener) != 0) return null;

        ArrayList<String> frames = new ArrayList<String>();
        for (int i = 0; i < budget; i++) {
            File frame = new File(folder, String.format(Locale.US, AppUtils.frameNameFormat, i));
            if (!frame.exists()) break;
            frames.add(frame.getAbsolutePath());
        }
        if (frames.isEmpty()) return null;
        delayOut[0] = span / budget;
        return frames;
    }

    /**
     * Decodes the frame at timeMs. ffmpeg sends it as PNG through a pipe, so no file is left.
     *
     * @param listener told 1 once the frame is decoded; may be null
     * @return the frame, or null if there is none at that time or ffmpeg fails
     */
    public static Bitmap extractFrame(Context context, String videoPath, long timeMs,
                                      EncodeProgressListener listener) {
        Process process = null;
        InputStream output = null;
        try {
            process = new ProcessBuilder(FFMPEG, "-nostdin", "-v", "error",
                    "-ss", toSeconds(timeMs), "-i", videoPath,
                    "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "pipe:1").start();
            process.getOutputStream().close();
            output = process.getInputStream();
            Bitmap frame = BitmapFactory.decodeStream(output);
            StreamUtils.closeInput(output);
            String errors = StreamUtils.readString(process.getErrorStream());
            process.waitFor();
            if (frame == null) {
                Logger.logVerboseTagged("ffmpeg", "no frame at " + timeMs + " ms: " + errors);
            } else if (listener != null) {
                listener.onProgress(1);
            }
            return frame;
        } catch (IOException e) {
            Logger.logVerboseWithThrowable("ffmpeg failed", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            StreamUtils.closeInput(output);
            if (!StreamUtils.isProcessFinished(process)) {
                StreamUtils.destroyProcess(process);
            }
        }
    }

    /**
     * Writes an mp4 (H.264, yuv420p) with the GIF's frames and their own delays. An odd width or
     * height gets one black pixel row or column, because yuv420p needs even sizes.
     *
     * @param listener told the running count of frames written
     * @return true if the mp4 was written; a failed one is deleted
     */
    public static boolean encodeToVideo(Context context, String gifPath, String mp4Path,
                                        EncodeProgressListener listener) {
        List<String> command = Arrays.asList(FFMPEG, "-nostdin", "-y", "-v", "error",
                "-i", gifPath, "-an",
                "-vf", "pad=ceil(iw/2)*2:ceil(ih/2)*2", "-fps_mode", "passthrough",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
                "-progress", "pipe:1", "-nostats", "-f", "mp4", mp4Path);
        if (runWithProgress(command, listener) == 0) return true;
        new File(mp4Path).delete();
        return false;
    }

    /**
     * Runs ffmpeg with "-progress pipe:1" and reports each new "frame=" count it prints.
     *
     * @return the exit code, or -1 if ffmpeg could not be run
     */
    private static int runWithProgress(List<String> command, EncodeProgressListener listener) {
        Process process = null;
        InputStream output = null;
        try {
            // Errors are merged into the progress lines; at "-v error" they are few.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            output = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(output));
            StringBuilder errors = new StringBuilder();
            int reported = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("frame=")) {
                    int frames = Integer.parseInt(line.substring(6).trim());
                    if (frames > reported && listener != null) {
                        listener.onProgress(frames);
                    }
                    reported = Math.max(reported, frames);
                } else if (!line.matches("[a-z0-9_]+=.*")) {
                    errors.append(line).append('\n');
                }
            }
            int exit = process.waitFor();
            if (exit != 0) {
                Logger.logVerboseTagged("ffmpeg", command + " exited " + exit + ": " + errors);
            }
            return exit;
        } catch (IOException e) {
            Logger.logVerboseWithThrowable("ffmpeg failed", e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            StreamUtils.closeInput(output);
            if (!StreamUtils.isProcessFinished(process)) {
                StreamUtils.destroyProcess(process);
            }
        }
    }

    private static String toSeconds(long millis) {
        return String.format(Locale.US, "%.3f", millis / 1000.0);
    }
}
