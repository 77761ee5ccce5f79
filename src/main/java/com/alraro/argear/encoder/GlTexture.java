package com.alraro.argear.encoder;

import android.opengl.GLES20;

/**
 * The target and size of the texture that TextureRenderer draws into the output.
 */
public class GlTexture {

    /**
     * Only 2D exists, which matches the renderer's sampler2D shader.
     */
    public enum TextureTarget {
        TEXTURE_2D(GLES20.GL_TEXTURE_2D);

        final int glTarget;

        TextureTarget(int glTarget) {
            this.glTarget = glTarget;
        }
    }

    final TextureTarget target;
    /**
     * Width and height set the viewport that drawFrame draws into.
     */
    final int width;
    final int height;

    /**
     * The texture is the caller's; nothing is allocated here.
     */
    public GlTexture(TextureTarget target, int width, int height, boolean allocate) {
        this.target = target;
        this.width = width;
        this.height = height;
    }
}
