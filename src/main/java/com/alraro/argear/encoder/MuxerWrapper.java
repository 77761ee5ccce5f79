package com.alraro.argear.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shares one MediaMuxer between the video and audio encoders: it starts once every expected track
 * is added, and stops once every encoder has released.
 */
public class MuxerWrapper {

    public interface MuxerListener {
        void onMuxerFinished();
    }

    /**
     * Encoders hold lock while they drain into a started muxer.
     */
    public final Object lock = new Object();
    /**
     * Set by addTrack under the monitor but read by encoders without it, so it is volatile.
     */
    public volatile boolean started = false;

    private final MediaMuxer muxer;
    private final int trackCount;
    private final MuxerListener listener;
    /**
     * Both counters are guarded by this object's monitor.
     */
    private int addedTracks = 0;
    private int releasedEncoders = 0;
    private volatile boolean paused = false;

    /**
     * trackCount is both the number of tracks to add before starting and the number of encoder
     * releases before stopping.
     */
    public MuxerWrapper(String path, int format, int trackCount, MuxerListener listener) throws IOException {
        this.muxer = new MediaMuxer(path, format);
        this.trackCount = trackCount;
        this.listener = listener;
    }

    /**
     * The index comes back even before the start. All tracks must be added before the start, as
     * MediaMuxer takes none afterwards.
     */
    public synchronized int addTrack(MediaFormat format, boolean audio) {
        int track = muxer.addTrack(format);
        if (++addedTracks == trackCount) {
            muxer.start();
            started = true;
        }
        return track;
    }

    /**
     * Samples are dropped while paused.
     */
    public void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info, boolean audio) {
        // Samples that arrive before the start are dropped as well.
        if (started && !paused) {
            muxer.writeSampleData(track, data, info);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void onEncoderReleased() {
        // Only the last release stops and releases the muxer; a muxer that never started is only
        // released.
        if (++releasedEncoders < trackCount) {
            return;
        }
        if (started) {
            muxer.stop();
            started = false;
        }
        muxer.release();
        if (listener != null) {
            listener.onMuxerFinished();
        }
    }
}
