/*
 * Shaders are compiled and linked once in init, which needs a current GL context. drawFrame sets
 * the viewport to the GlTexture's size and clears it to black. It then draws the source texture
 * over a full-clip-space quad, sampling the crop coordinates. Note that the constructor's matrix
 * feeds uMVPMatrix, while drawFrame's transform feeds uTexMatrix. If an overlay bitmap was set,
 * the same program draws it again over the whole quad with identity matrices and alpha blending.
 */
package com.alraro.argear.encoder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture, cropped to the viewport rect (0..1 texture coordinates) and turned by the
 * vertex matrix, over the whole output, with an optional overlay bitmap blended on top.
 */
public class TextureRenderer {

    /**
     * Positions go through uMVPMatrix, and texture coordinates through uTexMatrix, keeping only
     * xy.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Samples a sampler2D only, so every texture drawn with it must be bound to GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * A 4x4 identity matrix, used for both matrices of the overlay pass.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] FULL_QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};

    private final GlTexture texture;
    private final float[] mvpMatrix;
    private final FloatBuffer vertices = floats(FULL_QUAD);
    private final FloatBuffer cropCoords;
    /**
     * Pairs the top-left vertex (-1, 1) with texture (0, 0), which is the bitmap's first row once
     * GLUtils.texImage2D has uploaded it.
     */
    private final FloatBuffer fullCoords = floats(new float[]{0, 1, 1, 1, 0, 0, 1, 0});

    private int program;
    private int overlayTexture;
    private Bitmap overlayBitmap;

    public TextureRenderer(GlTexture texture, float[] texMatrix, RectF viewport) {
        this.texture = texture;
        this.mvpMatrix = texMatrix;
        // Follows FULL_QUAD's vertex order. For a viewport of (0.1, 0.2, 0.9, 0.8), the
        // bottom-left vertex samples (0.1, 0.2) and the top-right samples (0.9, 0.8).
        this.cropCoords = floats(new float[]{
                viewport.left, viewport.top, viewport.right, viewport.top,
                viewport.left, viewport.bottom, viewport.right, viewport.bottom});
    }

    /**
     * Must run on the thread whose GL context is current; program stays 0 until this has run.
     */
    public void init() {
        program = createProgram(FRAGMENT_SHADER_2D);
    }

    /**
     * Each call creates a new GL texture in the current context and uploads the bitmap at mip
     * level 0 with linear filtering.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        overlayTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The viewport uses the GlTexture's width and height, not the surface's size.
     */
    public void drawFrame(int textureId, float[] transform) {
        GLES20.glViewport(0, 0, texture.width, texture.height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(program, texture.target.glTarget, textureId, mvpMatrix, transform, cropCoords);
        // Blending is enabled only for the overlay pass and disabled afterwards, so the source
        // draw of the next frame is never blended.
        if (overlayBitmap != null) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            draw(program, GLES20.GL_TEXTURE_2D, overlayTexture, IDENTITY, IDENTITY, fullCoords);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Looks up uniform and attribute locations on every draw. It unbinds the texture and program
     * afterwards, so no GL state leaks between the two passes.
     */
    private void draw(int program, int target, int textureId, float[] mvp, float[] texMatrix, FloatBuffer coords) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 8 bytes is two floats, matching the x,y pairs in the buffers.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 8, coords);
        // Four vertices as a triangle strip form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * The EGL context may already be gone, so only references are dropped.
     */
    public void release(boolean doEglCleanup) {
        program = 0;
        overlayTexture = 0;
        overlayBitmap = null;
    }

    /**
     * Throws with the link log if linking fails; compile already throws on a shader compile error.
     */
    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link error: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("compile error: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floats(float[] values) {
        // glVertexAttribPointer reads from a direct buffer in native byte order, at 4 bytes per
        // float. Resetting the position to 0 makes GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
