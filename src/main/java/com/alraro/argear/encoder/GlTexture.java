package com.alraro.argear.encoder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A texture's target and size; with allocate, its own RGBA storage of that size.
 */
public class GlTexture {

    public enum TextureTarget {
        TEXTURE_2D(GLES20.GL_TEXTURE_2D),
        TEXTURE_EXTERNAL(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        final int glTarget;

        TextureTarget(int glTarget) {
            this.glTarget = glTarget;
        }
    }

    final TextureTarget target;
    final int width;
    final int height;
    int textureId;

    public GlTexture(TextureTarget target, int width, int height, boolean allocate) {
        this.target = target;
        this.width = width;
        this.height = height;
        if (allocate) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(target.glTarget, textureId);
            GLES20.glTexImage2D(target.glTarget, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(target.glTarget, 0);
        }
    }
}
