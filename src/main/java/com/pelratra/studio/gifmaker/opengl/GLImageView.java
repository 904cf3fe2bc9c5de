package com.pelratra.studio.gifmaker.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelratra.studio.gifmaker.effect.EffectCatalog;
import com.pelratra.studio.gifmaker.util.EventBus;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows one frame of ARGB pixels through the shader of the current effect, fitted and centred in
 * the view as MaskManager fits its overlay. It renders only when a new frame or effect arrives.
 */
public class GLImageView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private final Object lock = new Object();
    private int effectId = EffectCatalog.NONE;
    private GlEffect effect;
    // Own copy of the frame: the caller's buffer is reused for the next frame.
    private int[] pixels;
    private int frameWidth;
    private int frameHeight;
    private boolean frameChanged;
    private int viewWidth;
    private int viewHeight;

    public GLImageView(Context context) {
        super(context);
        init();
    }

    public GLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Copies the frame and asks for a redraw. A null frame (an index out of range) leaves the
     * current picture.
     */
    public void updateFrame(int[] argbPixels, int width, int height) {
        if (argbPixels == null || width <= 0 || height <= 0) return;
        synchronized (lock) {
            if (pixels == null || pixels.length != width * height) {
                pixels = new int[width * height];
            }
            System.arraycopy(argbPixels, 0, pixels, 0, width * height);
            frameWidth = width;
            frameHeight = height;
            frameChanged = true;
        }
        requestRender();
    }

    public int getEffect() {
        synchronized (lock) {
            return effectId;
        }
    }

    public void setEffect(int effectId) {
        synchronized (lock) {
            this.effectId = effectId;
        }
        requestRender();
        EventBus.getInstance().notifyEffectChanged(effectId);
    }

    /**
     * Drops the frame and frees the effect's GL objects on the GL thread.
     */
    public void release() {
        synchronized (lock) {
            pixels = null;
            frameChanged = false;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (effect != null) {
                        effect.release();
                        effect = null;
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the old names.
        synchronized (lock) {
            if (effect != null) {
                effect.reset();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0.145f, 0.145f, 0.145f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (lock) {
            if (pixels == null) return;
            if (effect == null || effect.getEffectId() != effectId) {
                if (effect != null) effect.release();
                effect = new GlEffect(effectId);
                frameChanged = true;
            }
            if (frameChanged) {
                effect.setInput(pixels, frameWidth, frameHeight);
                frameChanged = false;
            }
            float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
            int w = Math.round(frameWidth * scale);
            int h = Math.round(frameHeight * scale);
            GLES20.glViewport((viewWidth - w) / 2, (viewHeight - h) / 2, w, h);
            // Transparent pixels show the clear colour.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            effect.draw();
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
