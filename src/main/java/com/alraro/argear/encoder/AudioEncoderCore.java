/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone and encodes it as AAC-LC at 128 kbps
 * with MediaCodec, handing encoded samples to a MuxerWrapper. startRecording launches a worker
 * thread that alternates between draining encoder output and feeding one microphone read into the
 * encoder, until another thread sets stopRequested through stopRecording. setPaused records the
 * last input timestamp as a pause point, and sendAudioToEncoder later shifts timestamps back so
 * the paused span is cut out. The track index comes from the encoder's output format change, and
 * samples are written only once the muxer reports started.
 */
package com.alraro.argear.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Captures microphone PCM with AudioRecord and encodes it to AAC on its own thread, writing
 * samples to the shared MuxerWrapper. All timestamps are System.nanoTime() values.
 */
public class AudioEncoderCore {

    /**
     * Base time subtracted from every input timestamp, set by startRecording, so presentation
     * times count from the start of recording.
     */
    long startTimeNs;

    private AudioRecord audioRecord;
    private MediaCodec encoder;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat format;
    private MuxerWrapper muxer;
    private long encodedBytes;

    /**
     * Nanosecond timestamp of the latest queued buffer, after any pause shift; setPaused stores it
     * as the pause point.
     */
    private long lastPtsNs;

    /**
     * Pause points are added on the caller's thread through setPaused and read on the worker
     * thread, hence the synchronized list; resumeTimes is only touched on the worker thread.
     */
    private List<Long> pauseTimes = Collections.synchronizedList(new ArrayList<Long>());
    private List<Long> resumeTimes = new ArrayList<Long>();

    private int trackIndex;
    /**
     * paused stops both feeding and draining in the worker loop; pauseMarked stays true from a
     * pause until the first buffer queued after resuming.
     */
    private volatile boolean paused, pauseMarked;

    /**
     * Written from other threads and polled by the worker thread on every loop iteration, hence
     * volatile.
     */
    volatile boolean eosRequested = false;
    volatile boolean stopRequested = false;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public AudioEncoderCore(MuxerWrapper muxer) throws IOException {

        final int FREQ = 44100;
        bufferInfo = new MediaCodec.BufferInfo();
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, FREQ);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        int minBufferSize = AudioRecord.getMinBufferSize(FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is 10240 bytes unless the platform minimum is larger, in which case the
        // minimum is rounded up past the next 1024 multiple and doubled; a minimum of 15000 gives
        // (14 + 1) * 1024 * 2 = 30720.
        int buffsize = 10240;
        if (10240 < minBufferSize) {
            buffsize = (minBufferSize / 1024 + 1) * 1024 * 2;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize);

        this.muxer = muxer;
        trackIndex = -1;
        stopRequested = false;
        encodedBytes = 0;
        paused = false;
        pauseMarked = false;

        pauseTimes.clear();
        resumeTimes.clear();
    }


    /**
     * Queues at most one read of up to 1024 bytes, waiting with no timeout for a free input
     * buffer, and does nothing while paused; any exception is logged and swallowed so the worker
     * loop keeps running.
     */
    private void sendAudioToEncoder(boolean endOfStream) {
        // get input buffer index
        try {
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            if (!paused) {
                final int inputBufferIndex = encoder.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    long pts = System.nanoTime();
                    // First buffer after a resume: records the real resume time and places this
                    // buffer 50 ns after the last pause point, so the timeline continues without
                    // the gap.
                    if (pauseMarked && !pauseTimes.isEmpty()) {
                        pauseMarked = false;
                        resumeTimes.add(pts);
                        pts = pauseTimes.get(pauseTimes.size() - 1) + 50;
                    } else if (!pauseMarked && !resumeTimes.isEmpty()) {
                        // Later buffers keep the same offset: paused at 5,000,000,000 ns and
                        // resumed at 8,000,000,000 ns, a read at 8,200,000,000 gets 5,000,000,000
                        // + 200,000,000 = 5,200,000,000.
                        pts = pauseTimes.get(pauseTimes.size() - 1) + pts - resumeTimes.get(resumeTimes.size() - 1);
                    }

                    // Returns the number of bytes read or a negative error code; 1024 bytes is 512
                    // mono 16-bit samples.
                    int readBytes = audioRecord.read(inputBuffer, 1024);   // read audio data from internal mic
                    pts = pts - ((readBytes / 44100) / 1000 / 1000 / 1000);

                    // A read error queues the buffer empty, so it goes back to the codec and EOS
                    // still reaches it.
                    if (readBytes < 0) {
                        Log.e("AudioEncoderCore", "Audio read error");
                        readBytes = 0;
                    }
                    // Kept before the start-time offset so pause points share the nanoTime scale
                    // of pauseTimes and resumeTimes.
                    lastPtsNs = pts;

                    // MediaCodec takes presentation times in microseconds, here relative to
                    // startTimeNs.
                    pts = (pts - startTimeNs) / 1000;
                    // After this flag the encoder emits an output buffer marked end of stream,
                    // which drainEncoder(true) waits for.
                    if (endOfStream) {
                        Log.i("AudioEncoderCore", "EOS received in sendAudioToEncoder");
                        encoder.queueInputBuffer(inputBufferIndex, 0, readBytes, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        encoder.queueInputBuffer(inputBufferIndex, 0, readBytes, pts, 0);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("AudioEncoderCore", "_offerAudioEncoder exception : " + t.toString());
            t.printStackTrace();
        }
    }

    /**
     * Does nothing when audioRecord is null; each thread iteration may send EOS, drains, handles
     * stop, then feeds one more buffer.
     */
    public void startRecording(long startTimeNs) {
        if (audioRecord != null) {
            this.startTimeNs = startTimeNs;
            encodedBytes = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    audioRecord.startRecording();
                    while (true) {
                        // Snapshot so sending EOS, draining and clearing the flag all use the same
                        // value even if another thread sets it mid-iteration.
                        boolean eosSent = eosRequested;

                        if (eosSent || stopRequested) {
                            Log.i("AudioEncoderCore", "Audio loop caught audioEosRequested / fullStopReceived " + eosSent + " " + stopRequested);
                            sendAudioToEncoder(true);
                        }

                        if (stopRequested) {
                            Log.i("AudioEncoderCore", "Stopping AudioRecord");
                            audioRecord.stop();
                        }

                        if (!paused) {
                            int encodedBytes = 0;
                            if (muxer.started) {
                                // Holding muxer.lock once the muxer has started serializes these
                                // writes with the video drain, which takes the same lock.
                                synchronized (muxer.lock) {
                                    // With endOfStream true this blocks, polling in 1000 µs waits,
                                    // until the encoder's EOS buffer arrives.
                                    encodedBytes = drainEncoder(eosSent || stopRequested);
                                }
                            } else {
                                encodedBytes = drainEncoder(eosSent || stopRequested);
                            }
                            if (encodedBytes >= 0) {
                                AudioEncoderCore.this.encodedBytes += encodedBytes;
                            }
                        }
                        if (eosSent) {
                            eosRequested = false;
                        }
                        // The stop path releases the recorder and the encoder on this worker
                        // thread and ends it; releaseEncoder also notifies the muxer.
                        if (stopRequested) {
                            audioRecord.stop();
                            audioRecord.release();
                            releaseEncoder();
                            return;
                        }
                        sendAudioToEncoder(false);
                    }
                }
            }).start();
        }
    }

    public void stopRecording() {
        Log.i("AudioEncoderCore", "stopRecording");
        stopRequested = true;
    }

    /**
     * Called from another thread; only the first pause of a cycle records a point, because
     * pauseMarked stays set until the worker queues the first buffer after resuming.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused && !pauseMarked) {
            pauseTimes.add(lastPtsNs);
            pauseMarked = true;

        }
    }

    /**
     * Running total kept by the worker thread, counting only bytes actually written to the muxer.
     */
    public long getEncodedBytes() {
        return encodedBytes;
    }

    /**
     * Releases encoder resources.  May be called after partial / failed initialization.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void releaseEncoder() {
        Log.d("AudioEncoderCore", "releasing encoder objects");
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            if (muxer != null) {
                muxer.onEncoderReleased();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts all pending data from the encoder and forwards it to the muxer.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we iterate until we see EOS on the output.
     * <p>
     * Returns the number of bytes written to the muxer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int drainEncoder(boolean endOfStream) {
        int encodedBytes = 0;
        final int TIMEOUT_USEC = 1000;
        // Refetched on INFO_OUTPUT_BUFFERS_CHANGED, since indices returned afterwards refer to the
        // new array.
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // Each dequeue waits up to 1000 µs; without endOfStream a timeout ends the drain, with
            // it the loop keeps polling.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format must arrive before the muxer starts; a format change after
                // that is treated as fatal.
                if (muxer.started) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("AudioEncoderCore", "encoder output format changed: " + newFormat);

                // A result of -1 leaves trackIndex at its previous value, initially -1.
                int newTrackIndex = muxer.addTrack(newFormat, true);
                if (newTrackIndex != -1) {
                    trackIndex = newTrackIndex;
                }
            } else if (encoderStatus < 0) {
                // let's ignore it
                Log.w("AudioEncoderCore", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec-config data is not written as a sample; zeroing the size skips the write
                // while the buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                // Samples produced before the muxer has started are dropped, not held back.
                if (bufferInfo.size != 0 && muxer.started) {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    encodedBytes += bufferInfo.size;

                    // write encoded data to muxer
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo, true);
                }

                // Every dequeued buffer goes back to the codec, or it would run out of output
                // buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // EOS ends the drain whether or not it was requested; unrequested EOS is only
                // logged.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("AudioEncoderCore", "reached end of stream unexpectedly");
                    } else {
                        Log.d("AudioEncoderCore", "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
        return encodedBytes;
    }
}
