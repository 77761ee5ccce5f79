/*
 * Routes log calls to Android's log and, when file logging is on, to per-channel text files
 * written on a dedicated worker thread. Each level method filters by the static level, prefixes
 * the caller's thread name, and hands file output to writeFile, which posts a task to the
 * TaskHandler so all file I/O runs in queue order on that one thread. init must run first to start
 * the thread and open the writers. scheduleStop later posts a delayed task that stops the thread
 * and closes the files. The targets array is indexed by LogChannel ordinal, so the two must keep
 * the same order.
 */
package com.alraro.argear.sdk.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alraro.argear.sdk.thread.TaggedRunnable;
import com.alraro.argear.sdk.thread.TaskHandler;
import com.alraro.argear.sdk.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger {
    /**
     * Per-channel file state; writer and lineCount are only touched by tasks running on the worker
     * thread.
     */
    static class LogFile {
        LogChannel channel;
        boolean daily;
        String fileName;
        BufferedWriter writer;
        int lineCount;

        LogFile(LogChannel channel, String suffix, String name, boolean daily) {
            this.channel = channel;
            this.fileName = name;
            this.daily = daily;
        }
    }

    public enum LogLevel {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE,
    }

    public enum LogChannel {
        DEBUG,
    }

    static private Context appContext;
    /**
     * Compared by ordinal: a call logs only if its level's ordinal is at most this one, so VERBOSE
     * lets every level through and NONE blocks all of them.
     */
    static private LogLevel level = LogLevel.VERBOSE;
    static private LogFile targets[] = new LogFile[]{
            new LogFile(
                LogChannel.DEBUG, "-D", "sl_debug", true),
    };

    /**
     * Volatile because calling threads read it while stopTask clears it on the worker thread.
     */
    private static volatile boolean enabled;
    /**
     * Wall-clock time, 24 hours after init, past which a write first closes and reopens every
     * file.
     */
    private static long rotateTime;
    private static TaskHandler taskHandler;
    /**
     * Returning true makes TaskHandler skip its dispatchMessage; runnables posted with post()
     * never reach this callback, because Android's Handler runs a message's runnable directly.
     */
    private static Handler.Callback noopCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    };

    /**
     * Runs on the worker thread itself. Stopping the TaskHandler first makes later posts fail and
     * drops queued work, so the profile line and the closes are done inline here. The final info
     * call only reaches Android's log, because enabled is already false.
     */
    private static TaggedRunnable stopTask = new TaggedRunnable("SLLog:stop") {
        @Override protected void execute() {
            enabled = false;
            taskHandler.stop();

            try {
                if (isStorageMounted()) {
                    // The handler's profile is appended as the last line of the debug file before
                    // the writers close.
                    writeLine(targets[LogChannel.DEBUG.ordinal()], taskHandler.getProfile(), System.currentTimeMillis());
                    for (LogFile target : targets)
                        closeWriter(target);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            info("SL", "Logger stopped");
        }
    };

    public static void init(Context context) {
        if (SdkConfig.isDebugEnabled() && SdkConfig.isFileLoggingEnabled()) {
            // A second init while running cancels a pending stop from scheduleStop instead of
            // starting another thread.
            if (enabled) {
                taskHandler.removeCallbacks(stopTask);
                info("SL", "Logger restarted");
            } else if (context != null) {
                appContext = context;
                taskHandler = new TaskHandler(TaskHandler.ThreadMode.WORK, "SLLog", noopCallback);
                taskHandler.start();
                // 24 hours in milliseconds: 3600 * 1000 * 24 = 86,400,000, which still fits in an
                // int.
                rotateTime = System.currentTimeMillis() + (3600 * 1000 * 24);
                enabled = true;
                info("SL", "Logger started");
                // Opening is queued behind the write task for the start message, and writeLine
                // skips any target whose writer is still null.
                for (LogFile target : targets)
                    openFile(target.channel);
            }
        }
    }

    public static void scheduleStop() {
        // The 5-second delay leaves time for init to cancel the stop; postInternal drops the task
        // if the handler is no longer running.
        if (enabled) taskHandler.postDelayed(stopTask, 5000);
    }

    public static void openFile(final LogChannel channel) {
        if (enabled) {
            taskHandler.post(new TaggedRunnable("SLLog:openFile") {
                @Override
                protected void execute() {
                    try {
                        if (isStorageMounted())
                            openWriter(targets[channel.ordinal()]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private static void writeFile(final LogChannel channel, final String message) {
        if (enabled) {
            // The time is taken on the caller's thread, so the logged timestamp is when the call
            // was made, not when the worker wrote it.
            final long time = System.currentTimeMillis();
            taskHandler.post(new TaggedRunnable("SLLog:writeFile") {
                @Override
                protected void execute() {
                    try {
                        // Rotation reopens each file through openWriter, which gives daily files a
                        // path built from the calendar's current date.
                        if (rotateTime < time) {
                            for (LogFile logFile : targets) {
                                closeWriter(logFile);
                                openWriter(logFile);
                            }
                        }
                        writeLine(targets[channel.ordinal()], message, time);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds baseFolder/fileName plus a suffix. Daily files get _month_day.txt, e.g.
     * sl_debug_3_7.txt for 7 March; backup steps one day back, except on day 1 of the year, where
     * the date stays the same. Other files use .txt, and their backup adds .bak. Returns null when
     * getExternalFilesDir gives no folder.
     */
    public static String getFilePath(Context context, LogChannel channel, boolean backup) {
        File baseFolder = context.getExternalFilesDir(null);
        if (null == baseFolder) return null;
        LogFile target = targets[channel.ordinal()];
        String path = baseFolder.getAbsolutePath() + File.separator + target.fileName;
        if (target.daily) {
            Calendar calendar = DateUtils.getCalendar();
            if (backup) {
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                if (1 < day)
                    calendar.set(Calendar.DAY_OF_YEAR, day - 1);
            }
            // Calendar months are zero-based, hence the +1.
            int m = calendar.get(Calendar.MONTH) + 1;
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            path += ("_" + m + "_" + d + ".txt");
        } else {
            path += ".txt";
            if (backup) path += ".bak";
        }
        return path;
    }

    private static void openWriter(LogFile target) throws IOException {
        String path = getFilePath(appContext, target.channel, false);
        if (null == path) return;
        // A non-daily file is moved to its .bak name and restarted empty, while a daily file is
        // opened in append mode so reopening on the same day keeps earlier lines.
        if (!target.daily) {
            renameFile(path, getFilePath(appContext, target.channel, true));
        }
        target.writer = new BufferedWriter(new FileWriter(path, target.daily));
        target.lineCount = 0;
        // This info call posts another write task, which runs after the current task finishes.
        Logger.info("SL", "SLLog " + target.writer + " " + path);
    }

    private static void closeWriter(LogFile target) throws IOException {
        if (null != target.writer) {
            target.writer.close();
            target.writer = null;
        }
    }

    private static void writeLine(LogFile target, String line, long now) throws IOException {
        if (null != target.writer) {
            String time = DateUtils.format(now, "HH:mm:ss.SSS");
            // Each line reads '<count> HH:mm:ss.SSS <text>', and the count restarts at 0 whenever
            // the writer is reopened; flushing every line keeps the file current if the process
            // dies.
            target.writer.write((target.lineCount++) + " " + time + " " + line);
            target.writer.newLine();
            target.writer.flush();
        }
    }

    private static void renameFile(String src, String dest) {
        if (isStorageMounted()) {
            File sf = new File(src);
            if (sf.exists()) {
                File df = new File(dest);
                sf.renameTo(df);
            }
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void error(String tag, String message) {
        logError(LogChannel.DEBUG, tag, message);
    }

    public static void warn(String tag, String message) {
        logWarn(LogChannel.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        logInfo(LogChannel.DEBUG, tag, message);
    }

    public static void debug(String tag, String message) {
        logDebug(LogChannel.DEBUG, tag, message);
    }

    public static void logError(LogChannel channel, String tag, String message) {
        // Android's log gets '[thread] message'; the file line adds the tag and a one-letter
        // level, e.g. 'SL E [main] failed'. SdkConfig switches each output separately.
        if (LogLevel.ERROR.ordinal() <= level.ordinal()) {
            String threadName = Thread.currentThread().getName();
            String logString = "[" + threadName + "] " + message;
            if (SdkConfig.isLoggingEnabled())
                Log.e(tag, logString);
            if (SdkConfig.isFileLoggingEnabled())
                writeFile(channel, tag + " E " + logString);
        }
    }

    public static void logWarn(LogChannel channel, String tag, String message) {
        if (LogLevel.WARNING.ordinal() <= level.ordinal()) {
            String threadName = Thread.currentThread().getName();
            String logString = "[" + threadName + "] " + message;
            if (SdkConfig.isLoggingEnabled())
                Log.w(tag, logString);
            if (SdkConfig.isFileLoggingEnabled())
                writeFile(channel, tag + " W " + logString);
        }
    }

    public static void logInfo(LogChannel channel, String tag, String message) {
        if (LogLevel.INFO.ordinal() <= level.ordinal()) {
            String threadName = Thread.currentThread().getName();
            String logString = "[" + threadName + "] " + message;
            if (SdkConfig.isLoggingEnabled())
                Log.i(tag, logString);
            if (SdkConfig.isFileLoggingEnabled())
                writeFile(channel, tag + " I " + logString);
        }
    }

    public static void logDebug(LogChannel channel, String tag, String message) {
        // Debug output also needs SdkConfig's debug flag, unlike the other levels.
        if (SdkConfig.isDebugEnabled() && LogLevel.DEBUG.ordinal() <= level.ordinal()) {
            String threadName = Thread.currentThread().getName();
            String logString = "[" + threadName + "] " + message;

            if (SdkConfig.isLoggingEnabled()) {
                Log.d(tag, logString);
            }
            if (SdkConfig.isFileLoggingEnabled()) {
                writeFile(channel, tag + " D " + logString);
            }
        }
    }
}
