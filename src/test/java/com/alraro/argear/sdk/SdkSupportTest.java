/*
 * Tests the SDK's support code. Logger output depends on the level and switch passed to SdkConfig.
 * TaskHandler runs tasks in order on its own work thread, or on the main looper, and accepts them
 * only between start and stop. OrientationDetector turns sensor degrees, and ARGearRenderer turns
 * camera info, into an orientation value. The handler test moves Robolectric's clock and idles the
 * main looper so that delayed and dropped tasks can be checked from the test thread.
 */
package com.alraro.argear.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alraro.argear.SessionTestSupport;
import com.alraro.argear.sdk.log.Logger;
import com.alraro.argear.sdk.log.SdkConfig;
import com.alraro.argear.sdk.orientation.OrientationDetector;
import com.alraro.argear.sdk.orientation.OrientationDetector.Orientation;
import com.alraro.argear.sdk.thread.TaggedRunnable;
import com.alraro.argear.sdk.thread.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkSupportTest {

    @Test
    public void loggerFollowsLevelAndConfig() {
        // In the DEBUG build with the switch on, all three levels are logged, each prefixed with
        // the calling thread's name in brackets. Android's log priorities are 5 for warn, 4 for
        // info and 3 for debug.
        SdkConfig.init(SessionTestSupport.context(), SdkConfig.BuildType.DEBUG, true);
        Logger.warn("T", "w");
        Logger.info("T", "i");
        Logger.debug("T", "d");
        String thread = "[" + Thread.currentThread().getName() + "] ";
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            lines.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList("5 " + thread + "w", "4 " + thread + "i", "3 " + thread + "d"), lines);

        // In the COMMON build with the switch off, nothing is logged, not even a warning.
        SdkConfig.init(SessionTestSupport.context(), SdkConfig.BuildType.COMMON, false);
        Logger.warn("U", "w");
        Logger.debug("U", "d");
        assertTrue(ShadowLog.getLogsForTag("U").isEmpty());
    }

    @Test
    public void workHandlerRunsTasksInOrderOnItsThread() {
        TaskHandler handler = new TaskHandler(TaskHandler.ThreadMode.WORK, "work", null);
        List<String> ran = new ArrayList<>();
        List<String> threads = new ArrayList<>();
        // TaggedRunnable prefixes the tag, so the task "first" appears as "SLRunnable:first". The
        // list is locked because tasks run on the handler's thread while the test reads it.
        class Task extends TaggedRunnable {
            Task(String name) {
                super(name);
            }

            @Override protected void execute() {
                synchronized (ran) {
                    ran.add(tag);
                    threads.add(Thread.currentThread().getName());
                }
            }
        }
        // A handler that has not started refuses posts, and the refused task never runs.
        assertFalse(handler.post(new Task("early")));
        handler.start();
        // The delayed task is posted first but must run last, once the clock has moved 60 ms past
        // its 50 ms delay.
        assertTrue(handler.postDelayed(new Task("late"), 50));
        assertTrue(handler.post(new Task("first")));
        assertTrue(handler.post(new Task("second")));
        // the handler's clock is Robolectric's
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        SessionTestSupport.awaitMain(() -> { synchronized (ran) { return ran.size() == 3; } });
        assertEquals(Arrays.asList("SLRunnable:first", "SLRunnable:second", "SLRunnable:late"), ran);
        assertTrue(threads.get(0).startsWith("work-"));
        assertNotEquals(Thread.currentThread().getName(), threads.get(0));
        // The profile counts the three tasks that ran.
        assertTrue(handler.getProfile(), handler.getProfile().contains("(3/"));

        // After stop, the handler refuses posts and cannot be started again.
        handler.stop();
        assertFalse(handler.post(new Task("after")));
        assertThrows(IllegalThreadStateException.class, handler::start);

        // On the main looper, a task still queued when the handler stops is dropped rather than
        // run when the looper next idles.
        TaskHandler main = new TaskHandler(TaskHandler.ThreadMode.MAIN, "main", null);
        main.start();
        assertTrue(main.post(new Task("dropped")));
        main.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran.contains("SLRunnable:dropped"));
    }

    @Test
    public void orientationFromSensorAndCameraInfo() throws Exception {
        // screenRotation is static and outlives earlier tests, so it is set to -1 before the
        // session starts.
        ReflectionHelpers.setStaticField(ARGearRenderer.class, "screenRotation", -1);
        SessionTestSupport.startSession(null);
        OrientationDetector detector = ReflectionHelpers.getStaticField(ARGearRenderer.class, "orientationDetector");
        List<String> changes = new ArrayList<>();
        detector.setOnOrientationChangedListener((old, now) -> changes.add(old + ">" + now));
        // 10 and 350 both mean portrait across the wrap at 0, and 300 still counts as landscape.
        // The listener fires only on a real change, which gives three entries for six readings.
        int[] degrees = {10, 350, 90, 180, 270, 300};
        Orientation[] expected = {Orientation.PORTRAIT, Orientation.PORTRAIT, Orientation.REVERSED_LANDSCAPE,
                Orientation.REVERSED_PORTRAIT, Orientation.LANDSCAPE, Orientation.LANDSCAPE};
        for (int i = 0; i < degrees.length; i++) {
            detector.onOrientationChanged(degrees[i]);
            assertEquals(expected[i].value, detector.getOrientation());
        }
        assertEquals(Arrays.asList("PORTRAIT>REVERSED_LANDSCAPE", "REVERSED_LANDSCAPE>REVERSED_PORTRAIT",
                "REVERSED_PORTRAIT>LANDSCAPE"), changes);
        assertEquals(Orientation.LANDSCAPE.value, ARGearRenderer.getOrientation());

        ARGearRenderer renderer = ReflectionHelpers.getField(ARGearSDK.getInstance(), "renderer");
        int[] size = {640, 480};
        // With the device held at 0 degrees, a front camera mounted at 90 gives landscape and one
        // mounted at 270 gives portrait.
        detector.onOrientationChanged(0);
        renderer.setCameraInfo(size, size, 90, true);
        assertEquals(Orientation.LANDSCAPE.value, ARGearRenderer.getOrientation());
        renderer.setCameraInfo(size, size, 270, true);
        assertEquals(Orientation.PORTRAIT.value, ARGearRenderer.getOrientation());
    }
}
