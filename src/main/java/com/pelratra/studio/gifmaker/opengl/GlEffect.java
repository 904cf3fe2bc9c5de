package com.pelratra.studio.gifmaker.opengl;

import android.opengl.GLES20;

import com.pelratra.studio.gifmaker.effect.EffectCatalog;
import com.pelratra.studio.gifmaker.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One effect of EffectCatalog as an OpenGL ES 2 fragment shader, drawn over a full-viewport quad
 * from a PixelTexture. setInput may be called on any thread; draw, reset and release must run on
 * the thread that holds the GL context.
 */
public class GlEffect {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * PixelTexture uploads Android ARGB ints as GL_RGBA bytes. On a little-endian machine the
     * bytes of 0xAARRGGBB are BB GG RR AA, so red and blue arrive swapped; .bgra puts them back.
     */
    private static final String FRAGMENT_HEAD =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(uTexture, vTexCoord).bgra;\n"
            + "    vec3 rgb = c.rgb;\n";

    private static final String FRAGMENT_TAIL =
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    /**
     * Quad as a triangle strip: x, y, s, t. Texture row 0 is the top row of the frame, so it is
     * mapped to the top of the viewport.
     */
    private static final float[] QUAD = new float[]{
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    private final int effectId;
    private final PixelTexture texture = new PixelTexture();
    private final FloatBuffer quad;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;

    public GlEffect(int effectId) {
        this.effectId = effectId;
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    public int getEffectId() {
        return effectId;
    }

    /**
     * Keeps a reference to the pixels; they are uploaded by the next draw.
     */
    public void setInput(int[] pixels, int width, int height) {
        texture.setData(pixels, width, height);
    }

    /**
     * The shader statements that turn rgb into the effect's colours.
     */
    private static String effectBody(int effectId) {
        switch (effectId) {
            case EffectCatalog.GRAYSCALE:
                return "    rgb = vec3(dot(rgb, vec3(0.299, 0.587, 0.114)));\n";
            case EffectCatalog.SEPIA:
                return "    rgb = vec3(dot(rgb, vec3(0.393, 0.769, 0.189)),\n"
                        + "               dot(rgb, vec3(0.349, 0.686, 0.168)),\n"
                        + "               dot(rgb, vec3(0.272, 0.534, 0.131)));\n";
            case EffectCatalog.INVERT:
                return "    rgb = vec3(1.0) - rgb;\n";
            case EffectCatalog.WARM:
                return "    rgb = rgb * vec3(1.15, 1.0, 0.8);\n";
            case EffectCatalog.COOL:
                return "    rgb = rgb * vec3(0.8, 1.0, 1.15);\n";
            case EffectCatalog.CONTRAST:
                return "    rgb = (rgb - 0.5) * 1.5 + 0.5;\n";
            case EffectCatalog.POSTERIZE:
                return "    rgb = floor(rgb * 4.0 + 0.5) / 4.0;\n";
            default:
                return "";
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.logError("gl.effect", "shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private void buildProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER,
                FRAGMENT_HEAD + effectBody(effectId) + FRAGMENT_TAIL);
        if (vertex == 0 || fragment == 0) {
            return;
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it links; they are only flagged for deletion here.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.logError("gl.effect", "program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
    }

    /**
     * Draws the input through the effect into the current viewport. Builds the program and
     * uploads new input first when needed.
     */
    public void draw() {
        if (program == 0) {
            buildProgram();
            if (program == 0) return;
        }
        if (!texture.uploaded) {
            texture.upload();
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureIds[0]);
        GLES20.glUniform1i(textureHandle, 0);
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Forgets the GL names after the context was lost, so the next draw builds and uploads anew.
     */
    public void reset() {
        program = 0;
        texture.uploaded = false;
    }

    /**
     * Deletes the program and the textures of the current context.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        texture.release();
    }
}
