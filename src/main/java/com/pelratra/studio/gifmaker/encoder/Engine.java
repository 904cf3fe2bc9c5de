package com.pelratra.studio.gifmaker.encoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the full-size ARGB pixels of each frame in a cache file, and reads them back with the
 * adjustment of the crop view applied: a mirror about the centre, then a clockwise rotation by
 * quarter turns, then a crop in the pixels of that transformed image.
 */
public class Engine {
    /**
     * Writes the first length ints of pixels to the file at path, four big-endian bytes each.
     *
     * @return true when the whole frame was written
     */
    public static boolean write(String path, int length, int[] pixels) {
        byte[] bytes = new byte[length * 4];
        for (int i = 0, j = 0; i < length; i++, j += 4) {
            int pixel = pixels[i];
            bytes[j] = (byte) (pixel >>> 24);
            bytes[j + 1] = (byte) (pixel >>> 16);
            bytes[j + 2] = (byte) (pixel >>> 8);
            bytes[j + 3] = (byte) pixel;
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(path);
            stream.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // The data is already written or the write has failed.
                }
            }
        }
    }

    /**
     * Reads the srcWidth x srcHeight frame at path into out, transformed as the crop view shows it.
     * The image is first scaled about its centre by scaleX and scaleY (1 keeps it, -1 mirrors
     * it), then turned clockwise by rotate quarter turns, so a quarter turn of a 40x30 frame gives
     * a 30x40 image. The part [left, right) x [top, bottom) of that image goes to out, row by row
     * with a stride of right - left. When applyMask is true, every pixel whose entry in mask (one
     * per source pixel, in untransformed positions) is 0 becomes fully transparent.
     */
    public static void cropFlipRotate(String path, int srcWidth, int srcHeight, int rotate,
                                      int scaleY, int scaleX, int left, int top, int right,
                                      int bottom, int[] out, int[] mask, boolean applyMask) {
        int[] source = new int[srcWidth * srcHeight];
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] bytes = new byte[source.length * 4];
            stream.readFully(bytes);
            for (int i = 0, j = 0; i < source.length; i++, j += 4) {
                source[i] = (bytes[j] << 24) | ((bytes[j + 1] & 0xFF) << 16)
                        | ((bytes[j + 2] & 0xFF) << 8) | (bytes[j + 3] & 0xFF);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Everything needed has been read.
                }
            }
        }

        int turns = ((rotate % 4) + 4) % 4;
        int outWidth = right - left;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // (u, v) is the point of the mirrored image that the turn moves to (x, y).
                int u, v;
                switch (turns) {
                    case 1:
                        u = y;
                        v = srcHeight - 1 - x;
                        break;
                    case 2:
                        u = srcWidth - 1 - x;
                        v = srcHeight - 1 - y;
                        break;
                    case 3:
                        u = srcWidth - 1 - y;
                        v = x;
                        break;
                    default:
                        u = x;
                        v = y;
                        break;
                }
                int sx = scaleX < 0 ? srcWidth - 1 - u : u;
                int sy = scaleY < 0 ? srcHeight - 1 - v : v;
                int index = sy * srcWidth + sx;
                out[(y - top) * outWidth + (x - left)] =
                        applyMask && mask[index] == 0 ? 0 : source[index];
            }
        }
    }
}
