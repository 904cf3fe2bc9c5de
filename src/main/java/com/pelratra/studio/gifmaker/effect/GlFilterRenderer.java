package com.pelratra.studio.gifmaker.effect;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.pelratra.studio.gifmaker.opengl.GlEffect;
import com.pelratra.studio.gifmaker.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders frames through a GlEffect off screen, into an EGL pbuffer of the given size, and reads
 * them back as Bitmaps. The EGL context is made current on the thread that builds the renderer,
 * so every call must come from that thread.
 */
public class GlFilterRenderer {

    private final int width;
    private final int height;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private boolean ready;
    private GlEffect filter;
    private ByteBuffer readBuffer;
    private int[] argb;
    private Bitmap output;

    public GlFilterRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        ready = setUp();
        if (!ready) {
            Logger.logWarningTagged("gl.filter", "no GL context, frames are not filtered");
        }
    }

    private boolean setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return false;
        }
        int[] configAttributes = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0)
                || count[0] == 0) {
            return false;
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            return false;
        }
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return false;
        }
        // A context that answers no GL version has no renderer behind it and draws nothing.
        return GLES20.glGetString(GLES20.GL_VERSION) != null;
    }

    public void setFilter(GlEffect filter) {
        this.filter = filter;
    }

    /**
     * Draws the filter's input through its shader and reads the result back.
     *
     * @return the filtered frame (one Bitmap reused by every call), or null when there is no GL
     * context to draw with
     */
    public Bitmap render() {
        if (!ready || filter == null) return null;
        EGL14.eglMakeCurrent(display, surface, surface, context);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw();
        if (readBuffer == null) {
            readBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            argb = new int[width * height];
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        readBuffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        // GL rows run bottom-up: image row y is GL row height - 1 - y. Bytes are R, G, B, A.
        for (int y = 0; y < height; y++) {
            int src = (height - 1 - y) * width * 4;
            int dst = y * width;
            for (int x = 0; x < width; x++, src += 4) {
                argb[dst + x] = ((readBuffer.get(src + 3) & 0xFF) << 24)
                        | ((readBuffer.get(src) & 0xFF) << 16)
                        | ((readBuffer.get(src + 1) & 0xFF) << 8)
                        | (readBuffer.get(src + 2) & 0xFF);
            }
        }
        output.setPixels(argb, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Frees the filter's GL objects, the pbuffer and the context, and the output bitmap.
     */
    public void release() {
        if (context != null && !context.equals(EGL14.EGL_NO_CONTEXT)) {
            if (ready && filter != null) {
                EGL14.eglMakeCurrent(display, surface, surface, context);
                filter.release();
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (surface != null && !surface.equals(EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(display, surface);
            }
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        surface = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
        ready = false;
        if (output != null && !output.isRecycled()) {
            output.recycle();
        }
        output = null;
    }
}
