/*
 * Stand-in for the device's video encoder input surface: Robolectric's MediaCodec shadow lacks
 * the native createInputSurface and signalEndOfInputStream. The surface is one over a
 * SurfaceTexture, and the end of the input stream is an empty input buffer flagged as such.
 */
package com.alraro.stubs.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowEncoderInputSurface extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Real MediaCodec takes no input buffer here; this waits 100 ms for one.
        int index = codec.dequeueInputBuffer(100000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
