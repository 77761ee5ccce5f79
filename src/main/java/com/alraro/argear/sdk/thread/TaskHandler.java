/*
 * Runs posted tasks and messages either on the main thread or on its own HandlerThread, and
 * profiles the queue as it goes. The constructor picks the thread, start must be called before
 * anything is accepted, and stop ends it; posts made while not running return false.
 * TaggedRunnable posts report to the Profiler through the listener hook, while plain messages
 * reach it through the internal callback, so both paths feed the same counters. getProfile renders
 * these counters as one line.
 */
package com.alraro.argear.sdk.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alraro.argear.sdk.log.Logger;
import com.alraro.argear.sdk.log.SdkConfig;

public class TaskHandler {
    public enum ThreadMode {
        MAIN,
        WORK,
    }

    private HandlerThread handlerThread;
    private Handler handler;
    private String threadName;
    private Profiler profiler;
    private Handler.Callback userCallback;
    private volatile boolean running;

    /**
     * Main mode names the handler after the calling thread, e.g. 'SLLog@main'. Work mode creates
     * the thread unstarted and renames it with its id, e.g. 'SLLog-42'.
     */
    public TaskHandler(ThreadMode mode, String name, Handler.Callback callback) {
        profiler = new Profiler();
        userCallback = callback;
        switch (mode) {
            case MAIN: {
                threadName = name + "@" + Thread.currentThread().getName();
            } break;
            case WORK: {
                handlerThread = new HandlerThread(name);
                threadName = name + "-" + handlerThread.getId();
                handlerThread.setName(threadName);
            } break;
        }
    }

    /**
     * Android's Handler calls this only for messages that carry no runnable, so posted tasks skip
     * it. When the user callback returns true, dispatchMessage is skipped. Returning true keeps
     * Handler from running its own handleMessage, and messages arriving after stop are consumed
     * with no effect.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (running) {
                profiler.recordDequeue(msg);
                boolean dispatch = true;
                if (userCallback != null)
                    dispatch = !userCallback.handleMessage(msg);
                if (dispatch)
                    dispatchMessage(msg);
                profiler.recordDispatch();
            }
            return true;
        }
    };

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void dispatchMessage(Message message) {

    }

    private boolean postInternal(Runnable runnable, long delay) {
        if (running) {
            // Delayed posts are not counted as enqueued, which is why recordMessage never lets
            // queuedCount drop below zero.
            if (0 < delay) {
                return handler.postDelayed(runnable, delay);
            } else {
                profiler.onEnqueue();

                return handler.post(runnable);
            }
        }
        return false;
    }

    public synchronized void start() {
        // No HandlerThread means main mode, so the handler attaches to the main looper.
        if (null == handlerThread) {
            handler = new Handler(Looper.getMainLooper(), callback);
        } else {
            handlerThread.start();
            // getLooper blocks until the started thread has its looper ready.
            handler = new Handler(handlerThread.getLooper(), callback);
        }
        running = true;
        profiler.markStart();
    }

    public boolean post(TaggedRunnable runnable) {
        // Each post replaces the runnable's listener with this handler's profiler.
        runnable.setListener(profiler);
        return postInternal(runnable, 0);
    }

    public boolean postDelayed(TaggedRunnable runnable, long time) {
        runnable.setListener(profiler);
        return postInternal(runnable, time);
    }

    public void removeCallbacks(Runnable runnable) {
        if (null != handler) {
            handler.removeCallbacks(runnable);
        }
    }

    public synchronized void stop() {
        running = false;
        if (null != handlerThread) {
            // quit() drops pending messages, including delayed ones. The thread cannot be
            // restarted after this: a later start() throws, as a second start() does.
            boolean quit = handlerThread.quit();
            if (!quit) {
                Logger.warn("SLHandler", threadName + " failed to quit");
            }
        } else if (null != handler) {
            // The main looper keeps running, so this handler's pending work is removed from it.
            handler.removeCallbacksAndMessages(null);
        }
        profiler.logProfile();
    }

    public String getProfile() {
        return profiler.getProfile();
    }

    // Collects queue depth and dispatch timing statistics for this handler.
    private class Profiler implements TaggedRunnable.RunnableListener {
        final TaskHandler owner = TaskHandler.this;
        volatile int queuedCount;
        long lastTime;
        long lastStartTime;
        long messageCount;
        long totalInterval;
        long maxQueued;
        /**
         * Queue depth that triggers an overflow report; it doubles after each report and resets to
         * 500 once the depth falls below 250.
         */
        long overflowThreshold = 500;
        /**
         * The same scheme, applied to the dispatch rate in messages per second.
         */
        double frequencyThreshold = 500;
        Message lastMessage = null;
        Message slowestMessage = null;
        /**
         * These start at the extremes so the first interval sets both bounds.
         */
        long maxInterval = Long.MIN_VALUE;
        long minInterval = Long.MAX_VALUE;

        void markStart() {
            lastStartTime = System.currentTimeMillis();
        }

        void logProfile() {
            // Skipped if start never ran, since lastStartTime is then still 0.
            if (SdkConfig.isDebugEnabled() && 0 < lastStartTime)
                Logger.debug("SLHandler", getProfile());
        }

        @Override
        public void onStart(String tag, int what) {
            recordDequeue(tag, what);
        }

        @Override
        public void onEnd() {
            recordDispatch();
        }

        /**
         * Example: when the queue first holds 501 tasks, maxQueued exceeds 500, the threshold
         * becomes 1000 and a report is logged; the next report needs 1001. The reset happens only
         * on an enqueue that sets no new maximum and leaves fewer than 250 queued.
         */
        synchronized void onEnqueue() {
            queuedCount++;
            if (maxQueued < queuedCount) {
                maxQueued = queuedCount;
                if (overflowThreshold < maxQueued) {
                    overflowThreshold *= 2;
                    if (SdkConfig.isDebugEnabled())
                        Logger.debug("SLHandler", "message overflow " + owner.getProfile());
                }
            } else if (queuedCount < 250) {
                overflowThreshold = 500;
            }
        }

        void recordDequeue(Message message) {
            recordMessage(message, null, 0);
        }

        void recordDequeue(String tag, int what) {
            recordMessage(null, tag, what);
        }

        synchronized void recordMessage(Message message, String tag, int what) {
            if (0 < queuedCount) queuedCount--;
            lastTime = System.currentTimeMillis();
            if (null == message) {
                // Runnables have no Message, so one is built with the what code and with the tag
                // as obj. Copies are kept so the profile survives recycling of the original.
                lastMessage = Message.obtain(null, what, tag);
            } else {
                lastMessage = Message.obtain(message);
            }
        }

        void recordDispatch() {
            long now = System.currentTimeMillis();
            // The interval is the execution time, measured from dequeue (lastTime) to now.
            long interval = now - lastTime;
            ++messageCount;
            totalInterval += interval;
            if (maxInterval < interval) {
                maxInterval = interval;
                slowestMessage = Message.obtain(lastMessage);
            }
            if (interval < minInterval) {
                minInterval = interval;
            }
            long elapsed = now - lastStartTime;
            double freq = frequency(elapsed);
            // The rate is averaged since start: e.g. 3000 tasks in 2000 ms gives 1500 msg/s, above
            // 500, so the threshold goes to 1000 and a report is logged. Nothing is reported
            // within the first second.
            if (frequencyThreshold < freq && 1000 < elapsed) {
                frequencyThreshold *= 2;
                if (SdkConfig.isDebugEnabled())
                    Logger.debug("SLHandler", "frequency overflow " + owner.getProfile());
            } else if (freq < 250) {
                frequencyThreshold = 500;
            }
        }

        double frequency(long elapsed) {
            double freq = 0;
            if (0 < elapsed) {
                // Returns 0 when no time has passed, so there is no division by zero.
                freq = messageCount * 1000D / elapsed;
            }
            return freq;
        }

        String getProfile() {
            // With no dispatched messages, only the thread name and 'PROFILE:' are returned.
            String stat = threadName + " PROFILE:";
            if (0 < messageCount) {
                long now = System.currentTimeMillis();
                long mr_elapsed = now - lastStartTime;
                double freq = frequency(mr_elapsed);
                // Integer average, e.g. 600 ms over 120 messages gives ave=5. With 120 messages
                // over 60 s, the line reads 'freq: 2.0 msg/s (120/60)'.
                long interval = totalInterval / messageCount;
                stat += (" freq: " + String.format("%.1f", freq) + " msg/s (" + messageCount + "/" + (mr_elapsed / 1000)) +
                        ") buf=" + maxQueued +
                        " intv: ave=" + interval + " min=" + minInterval + " max=" + maxInterval +
                        " " + slowestMessage + " last: " + lastMessage;
            }
            return stat;
        }
    }

}
