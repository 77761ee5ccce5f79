/*
 * Robolectric tests of content in a running session. They cover applying items and filters from
 * zip archives, the unzip rules for plain, encrypted, damaged and path-escaping archives, an
 * item's music following the renderer's lifecycle, and renderer settings reaching the stubbed
 * engine. archive and encryptedArchive build archives in the cache dir, and apply drives the
 * asynchronous apply calls until a callback fires. Private renderer and player fields are read by
 * reflection.
 */
package com.alraro.argear;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import com.alraro.argear.exceptions.InvalidContentsException;
import com.alraro.argear.sdk.ARGearRenderer;
import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.sdk.utils.FileUtils;
import com.alraro.argear.sdk.utils.KeyUtils;
import com.alraro.argear.sdk.utils.PasswordUtils;
import com.alraro.argear.session.ARGContents;
import com.alraro.argear.session.ARGSession;
import com.alraro.stubs.engine.ShadowARGearRenderer;
import com.alraro.stubs.engine.ShadowGLCameraRenderer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    /**
     * A plain archive of the given entries, name then content.
     */
    public static String archive(String name, String... entries) throws Exception {
        // The file is written to the cache dir under the given name, so a second call with the
        // same name overwrites it.
        File file = new File(SessionTestSupport.context().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // entries alternate name and content, so an odd count throws at entries[i + 1]. Names
            // go in verbatim, which lets escape.zip carry "../escaped.txt".
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * An archive of one file encrypted with the password the SDK derives for subDir.
     */
    static String encryptedArchive(String subDir, String secretKey) throws Exception {
        File content = new File(SessionTestSupport.context().getCacheDir(), "item.json");
        Files.write(content.toPath(), "{}".getBytes("UTF-8"));
        // The key is the first dot-separated part of the HMAC hex. Lower-case hex has no dots, so
        // this is the whole 64-digit digest. Only secretKey varies between calls.
        String key = KeyUtils.generateKey(secretKey, SessionTestSupport.API_KEY + ".TldpadpTmTlzmflt").split("\\.")[0];
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // The password is the key followed by subDir, matching the subDir that unzipRules passes
        // to unzipResource.
        parameters.setPassword(PasswordUtils.toPassword(key + subDir));
        File file = new File(SessionTestSupport.context().getCacheDir(), "encrypted.zip");
        // zip4j writes item.json into encrypted.zip with standard zip encryption under that
        // password.
        new ZipFile(file).addFile(content, parameters);
        return file.getAbsolutePath();
    }

    /**
     * Records which callback fired. success stays null until then, which is what apply waits on.
     * thread is captured only on success, so a test can check which thread delivered it.
     */
    static class Result implements ARGContents.Callback {
        Boolean success;
        Throwable error;
        Thread thread;

        @Override public void onSuccess() { success = true; thread = Thread.currentThread(); }
        @Override public void onError(Throwable throwable) { success = false; error = throwable; }
    }

    static Result apply(boolean item, String path, String subDir) {
        Result result = new Result();
        if (item) {
            ARGearSDK.getInstance().applyItem(path, subDir, result);
        } else {
            ARGearSDK.getInstance().applyFilter(path, subDir, result);
        }
        // Both apply calls report asynchronously, so the result is read only after awaitMain is
        // given the check that either callback has set success.
        SessionTestSupport.awaitMain(() -> result.success != null);
        return result;
    }

    static ARGearRenderer realRenderer() {
        // Reads the SDK's private renderer field by reflection to reach the ARGearRenderer
        // instance the SDK holds.
        return ReflectionHelpers.getField(ARGearSDK.getInstance(), "renderer");
    }

    static MediaPlayer music() {
        // Walks from the renderer's bgmPlayer field to its player field. The last music test
        // expects null here once an item without music has been drawn.
        Object bgm = ReflectionHelpers.getField(realRenderer(), "bgmPlayer");
        return ReflectionHelpers.getField(bgm, "player");
    }

    @Test
    public void applyItemUnpacksAndReplaces() throws Exception {
        SessionTestSupport.startRunningSession();
        ShadowGLCameraRenderer gl = SessionTest.renderer().glRenderer();
        // The entry cat/item.json under subDir cat lands at items/cat/cat/item.json, because entry
        // paths are kept below the subDir folder.
        Result result = apply(true, archive("cat.zip", "cat/item.json", "{}"), "cat");
        assertTrue(result.success);
        assertSame(Thread.currentThread(), result.thread);
        assertTrue(new File(FileUtils.getItemsDir() + "cat/cat/item.json").isFile());
        assertEquals("cat", gl.item);
        assertEquals("cat", realRenderer().getItemTitle());
        // Applying an item also records an item_selection entry in the auth storage.
        assertTrue(AuthStorage.from(SessionTestSupport.context()).getStoredArray().toString().contains("item_selection"));

        assertTrue(apply(true, archive("dog.zip", "dog.json", "{}"), "dog").success);
        assertEquals("dog", gl.item);
        File first = new File(FileUtils.getItemsDir() + "cat");
        // The previous item's folder is emptied later, so the check is repeated through awaitMain
        // rather than made once.
        SessionTestSupport.awaitMain(() -> first.list().length == 0);

        // A null path with a null subDir and callback clears the item, leaving the GL renderer's
        // item empty.
        ARGearSDK.getInstance().applyItem(null, null, null);
        assertEquals("", gl.item);
    }

    @Test
    public void applyFilterReachesTheRenderer() throws Exception {
        SessionTestSupport.startRunningSession();
        assertTrue(apply(false, archive("warm.zip", "filter.json", "{}"), "warm").success);
        assertEquals("warm", SessionTest.renderer().glRenderer().filter);
        ARGearSDK.getInstance().applyFilter(null, null, null);
        assertEquals("", SessionTest.renderer().glRenderer().filter);
    }

    @Test
    public void unzipRules() throws Exception {
        SessionTestSupport.startRunningSession();
        ARGearSDK sdk = ARGearSDK.getInstance();
        assertTrue(sdk.unzipResource(archive("plain.zip", "a/b.txt", "b"), "plain"));
        assertTrue(new File(FileUtils.getItemsDir() + "plain/a/b.txt").isFile());

        // The password was derived from SECRET_KEY and the subDir "secret", so the archive opens
        // and item.json reads back as {}.
        assertTrue(sdk.unzipResource(encryptedArchive("secret", SessionTestSupport.SECRET_KEY), "secret"));
        assertEquals("{}", new String(Files.readAllBytes(new File(FileUtils.getItemsDir() + "secret/item.json").toPath()), "UTF-8"));
        // Standard zip encryption checks the password by one byte, so a wrong key may get past
        // that check, but it never reads the item.
        assertFalse(sdk.unzipResource(encryptedArchive("secret", "another-secret"), "wrong")
                && "{}".equals(new String(Files.readAllBytes(new File(FileUtils.getItemsDir() + "wrong/item.json").toPath()), "UTF-8")));

        File damaged = new File(SessionTestSupport.context().getCacheDir(), "damaged.zip");
        Files.write(damaged.toPath(), "not an archive".getBytes("UTF-8"));
        // Bytes that are not a zip make unzipResource return false rather than throw.
        assertFalse(sdk.unzipResource(damaged.getAbsolutePath(), "damaged"));

        // An entry reaching outside the target folder makes the call report false. The other
        // entries are still extracted, and the escaping one is not written.
        assertFalse(sdk.unzipResource(archive("escape.zip", "../escaped.txt", "x", "kept.txt", "k"), "escape"));
        assertFalse(new File(FileUtils.getItemsDir() + "escaped.txt").exists());
        assertTrue(new File(FileUtils.getItemsDir() + "escape/kept.txt").isFile());

        // Through applyItem, the same damaged archive reaches onError as an
        // InvalidContentsException.
        Result damagedItem = apply(true, damaged.getAbsolutePath(), "damaged");
        assertTrue(damagedItem.error instanceof InvalidContentsException);
    }

    @Test
    public void itemMusicPlaysWithTheRenderer() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        assertTrue(apply(true, archive("song.zip", "song.mp3", "sound"), "song").success);
        String song = FileUtils.getItemsDir() + "song/song.mp3";
        // Registers the extracted file's path with Robolectric's media shadow, with a 1000 ms
        // duration and no preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(song).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Music starts on the first drawn frame and loops, then pauses and resumes with the
        // renderer's onPause and onResume.
        session.drawFrame(null, 720, 1280);
        assertTrue(music().isPlaying());
        assertTrue(music().isLooping());
        realRenderer().onPause();
        assertFalse(music().isPlaying());
        realRenderer().onResume();
        assertTrue(music().isPlaying());

        ARGearSDK.getInstance().applyItem(null, null, null);
        assertFalse(music().isPlaying());

        assertTrue(apply(true, archive("quiet.zip", "item.json", "{}"), "quiet").success);
        session.drawFrame(null, 1080, 1920);
        // After the next frame, an item with no mp3 leaves the renderer with no player.
        assertNull(music());
    }

    @Test
    public void rendererSettingsReachTheEngine() throws Exception {
        SessionTestSupport.startRunningSession();
        ARGearSDK sdk = ARGearSDK.getInstance();
        ShadowARGearRenderer engine = SessionTest.renderer();
        ShadowGLCameraRenderer gl = engine.glRenderer();
        sdk.setBeautyLevel(3);
        sdk.setFaceFilterEnabled(true);
        sdk.setDebugEnabled(true);
        sdk.setTriggerEnabled(true);
        sdk.setLandmarkEnabled(true);
        sdk.setFaceOrientation(2);
        float[] projection = new float[16];
        projection[0] = 1.73f;
        projection[15] = -2f;
        // The engine receives the matrix as given, and the same matrix is also saved in the
        // argear_auth preferences.
        sdk.saveProjectionMatrix(projection);
        assertEquals(3, engine.beautyLevel);
        assertTrue(engine.faceFilterEnabled && engine.debugEnabled && engine.triggerEnabled && engine.landmarkEnabled);
        assertEquals(2, engine.orientation);
        assertArrayEquals(projection, engine.projectionMatrix, 0f);
        android.content.SharedPreferences prefs = SessionTestSupport.context()
                .getSharedPreferences("argear_auth", android.content.Context.MODE_PRIVATE);
        // Each element is stored under int plus its index, cut to an int: 1.73 becomes 1 and -2f
        // becomes -2.
        assertEquals(1, prefs.getInt("int0", 0));
        assertEquals(-2, prefs.getInt("int15", 0));

        ARGearRenderer renderer = realRenderer();
        renderer.setFilterStrength(50);
        renderer.setVignette(true);
        renderer.setBlurVignette(true);
        renderer.setBeautyParams(new float[]{0.1f, 0.2f});
        renderer.setBulgeFunType(4);
        renderer.setBulgeMode(true);
        renderer.setStartBulge(true);
        // The renderer scales the strength down, so 50 reaches the GL renderer as 0.5.
        assertEquals(0.5f, gl.filterStrength, 1e-6f);
        assertTrue(gl.vignette && gl.blurVignette && gl.bulgeMode && gl.startBulge);
        assertArrayEquals(new float[]{0.1f, 0.2f}, gl.beautyParams, 0f);
        assertEquals(4, gl.bulgeFunType);

        // The trigger flag starts at 0 and becomes 1 after one face rectangle is fed with a width
        // of 640.
        assertEquals(0, sdk.getTriggerFlag());
        sdk.feedFaceRectangles(640, new int[][]{{1, 2, 3, 4}});
        assertEquals(1, sdk.getTriggerFlag());
    }
}
