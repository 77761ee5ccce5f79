package com.alraro.argear.media;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays an item's background music.
 */
public class BgmPlayer {

    private MediaPlayer player;
    private boolean paused;

    /**
     * Returns false when there is no such sound or it cannot be prepared; loop is "1" to loop.
     */
    public boolean prepare(String folder, String file, String loop) {
        // Any earlier player goes first, so a failed prepare leaves no player.
        release();
        if (folder == null || file == null || file.isEmpty() || !new File(folder, file).isFile()) {
            return false;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(new File(folder, file).getAbsolutePath());
            player.setLooping("1".equals(loop));
            // Synchronous, so the caller waits until the sound is ready.
            player.prepare();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        // paused is set only when the sound was playing, so resume never starts one that was never
        // started.
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    /**
     * Only a sound that was paused while playing starts again.
     */
    public void resume() {
        if (player != null && paused) {
            player.start();
            paused = false;
        }
    }

    /**
     * A stopped MediaPlayer must be prepared again before start works; call prepare for that.
     */
    public void stop() {
        paused = false;
        if (player != null) {
            player.stop();
        }
    }

    public void release() {
        paused = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
