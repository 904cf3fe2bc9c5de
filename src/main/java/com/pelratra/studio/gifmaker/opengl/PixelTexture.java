/*
 * Holds an int pixel array with its size and turns it into a GL 2D texture on demand. setData
 * stores the array and clears uploaded; upload deletes any earlier texture names, generates two
 * new ones, fills the first from the pixels and sets uploaded; release deletes both names and
 * drops the pixels. upload and release make GLES20 calls, so they need a current GL context on the
 * calling thread.
 */
package com.pelratra.studio.gifmaker.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * An OpenGL texture uploaded from raw pixel data.
 */
public class PixelTexture {

    private int width;
    private int height;
    /**
     * Kept by reference, so changes the caller makes to the array before upload show up in the
     * texture.
     */
    private int[] pixels;

    public int[] textureIds = new int[2];
    /**
     * setData clears it and upload sets it.
     */
    public boolean uploaded = false;

    public int getWidth() {
        return width;
    }

    public void setData(int[] pixelData, int width, int height){
        this.pixels = pixelData;
        this.width = width;
        this.height = height;
        uploaded = false;
    }

    public int getHeight() {
        return height;
    }

    public void upload() {
        if(pixels != null) {
            // -1 marks a name already freed by release; any other stored value is deleted before
            // new names are generated.
            if(textureIds[0] != -1) {
                GLES20.glDeleteTextures(1, new int[] {textureIds[0]}, 0);
            }

            if(textureIds[1] != -1) {
                GLES20.glDeleteTextures(1, new int[] {textureIds[1]}, 0);
            }

            // Two names are generated on each upload, but only the first is bound and filled
            // below.
            GLES20.glGenTextures(2, textureIds, 0);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

            // Direct buffer of four bytes per int, e.g. a 2x2 image of 4 ints takes 16 bytes; each
            // int's bytes are read by GL as the R, G, B, A components in memory order.
            IntBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4)
                    .order(ByteOrder.nativeOrder()).asIntBuffer().put(pixels);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

            // The put above left the position at the end, so it is rewound to 0 before GL reads
            // the data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ((Buffer) buffer).position(0));
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

            // Unbinding keeps later texture calls from changing this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        uploaded = true;
    }

    public void release() {
        // Both names are deleted and the pixels dropped, so upload does nothing until setData is
        // called again. The names are marked freed, so that upload does not delete them again.
        GLES20.glDeleteTextures(2, textureIds, 0);
        textureIds[0] = textureIds[1] = -1;
        pixels = null;
    }
}
