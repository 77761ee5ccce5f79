/*
 * Configures an AVC encoder for surface input at the given size and bitrate, 30 fps, and one
 * keyframe interval of 1 second. The encoder reads from its own new input surface, or from the one
 * passed in. drainEncoder moves encoded output into the shared MuxerWrapper: the format-change
 * event registers this track, and data buffers are written only once the muxer has started. The
 * expected order is frames drawn into the input surface, drainEncoder(false) called regularly, one
 * drainEncoder(true), then releaseEncoder, which reports to the muxer.
 */
package com.alraro.argear.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input surface: the one given, else its own.
 */
public class VideoEncoder {

    private static final String TAG = "VideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * The keyframe interval is counted in seconds.
     */
    private static final int IFRAME_INTERVAL = 1;

    private MediaCodec encoder;
    private final Surface inputSurface;
    private final MuxerWrapper muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the output format arrives and the track is added.
     */
    private int trackIndex = -1;

    public VideoEncoder(int width, int height, int bitRate, MuxerWrapper muxer, Surface surface) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        this.muxer = muxer;
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // Both input-surface calls must come after configure and before start.
        // MediaCodec.setInputSurface accepts only a surface from
        // MediaCodec.createPersistentInputSurface.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (surface == null) {
            inputSurface = encoder.createInputSurface();
        } else {
            encoder.setInputSurface(surface);
            inputSurface = surface;
        }
        encoder.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Writes what the encoder has to the muxer and returns the bytes written. With endOfStream
     * the input is ended first and the loop runs until the end of stream comes out.
     */
    public int drainEncoder(boolean endOfStream) {
        // Each dequeue waits up to 10 ms.
        final int TIMEOUT_USEC = 10000;
        int encodedBytes = 0;
        if (endOfStream) {
            // Surface input ends through signalEndOfInputStream instead of an end-of-stream input
            // buffer.
            encoder.signalEndOfInputStream();
        }
        while (true) {
            int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // Without end of stream, no ready output ends the drain. While ending, the loop keeps
            // waiting for the end-of-stream buffer.
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change after the muxer has started throws.
                if (muxer.started) {
                    throw new RuntimeException("format changed twice");
                }
                trackIndex = muxer.addTrack(encoder.getOutputFormat(), false);
            } else if (status >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(status);
                // Codec config data is already in the track format, so its size is zeroed and it
                // is not written.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                // Samples that arrive before every track is added, so before the muxer starts, are
                // dropped, but their buffers are still released.
                if (bufferInfo.size != 0 && muxer.started) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    // Counts every byte handed to the muxer, including bytes MuxerWrapper drops
                    // while paused.
                    encodedBytes += bufferInfo.size;
                    muxer.writeSampleData(trackIndex, data, bufferInfo, false);
                }
                // Buffers go back to the codec whether or not they were written, or the codec
                // would run out of output buffers.
                encoder.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else {
                Log.w(TAG, "unexpected result from dequeueOutputBuffer: " + status);
            }
        }
        return encodedBytes;
    }

    public void releaseEncoder() {
        // Nulling encoder makes repeat calls do nothing, so onEncoderReleased counts each encoder
        // only once.
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
            muxer.onEncoderReleased();
        }
    }
}
