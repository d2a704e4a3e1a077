/*
 * Plays a base64-encoded WAV clip through one shared MediaPlayer, writing it first to a temp file
 * the player reads by path. speak stops any current clip, decodes and checks the data, clamps
 * volume and rate, and prepares a new player. It then stores the player, file and callback under
 * lock before starting playback. The completion and error listeners release the player and delete
 * the file only while their player is still the current one, then notify the callback. stop tears
 * everything down and drops the pending callback.
 */
package com.talnerio.cordovatts.lite;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public final class LiteAudioPlayer {
    private static final LiteAudioPlayer INSTANCE = new LiteAudioPlayer();

    /**
     * Guards mediaPlayer, tempFile and pendingCompletion, which are read and written both by
     * callers and by MediaPlayer listener callbacks.
     */
    private final Object lock = new Object();
    private MediaPlayer mediaPlayer;
    private File tempFile;
    private Completion pendingCompletion;

    private LiteAudioPlayer() {}

    public static LiteAudioPlayer getInstance() {
        return INSTANCE;
    }

    public void speak(String base64Wav, float volume, float speechRate, Completion completion) {
        // Removing the old player's listeners here means a clip cut off by a new speak call never
        // reports finish or error.
        stopInternal(false);
        byte[] wav;
        try {
            wav = Base64.decode(base64Wav, Base64.DEFAULT);
        } catch (Exception error) {
            if (completion != null) {
                completion.onError(new Exception("Lite TTS audio playback failed"));
            }
            return;
        }
        if (wav == null || wav.length == 0) {
            if (completion != null) {
                completion.onError(new Exception("Lite TTS audio playback failed"));
            }
            return;
        }

        // Out-of-range values are pinned rather than rejected: volume 1.5 becomes 1.0, and rate
        // 0.1 becomes 0.25.
        float clampedVolume = Math.max(0.0f, Math.min(1.0f, volume));
        float clampedRate = Math.max(0.25f, Math.min(4.0f, speechRate));
        File file = null;
        MediaPlayer player = null;
        boolean ready = false;

        try {
            file = File.createTempFile("lite_tts_", ".wav");
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(wav);
                // Forces the written bytes to disk before MediaPlayer opens the file by its path.
                output.getFD().sync();
            }

            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            player.setDataSource(file.getAbsolutePath());
            player.setVolume(clampedVolume, clampedVolume);
            player.setOnCompletionListener(done -> {
                synchronized (lock) {
                    // A listener from a player that has since been replaced returns without
                    // touching the newer player's state or calling its callback.
                    if (done != mediaPlayer) return;
                }
                cleanupPlayer(true);
                if (completion != null) completion.onFinished();
            });
            player.setOnErrorListener((failed, what, extra) -> {
                synchronized (lock) {
                    if (failed != mediaPlayer) return true;
                }
                cleanupPlayer(true);
                if (completion != null) completion.onError(new Exception("Lite TTS audio playback failed"));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepare();
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(clampedRate));
            } catch (Exception ignored) {}

            synchronized (lock) {
                mediaPlayer = player;
                tempFile = file;
                pendingCompletion = completion;
                ready = true;
            }

            player.start();
            // Apply the rate again once playback has started.
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(clampedRate));
            } catch (Exception ignored) {}
        } catch (Exception error) {
            // Before publication the player and file exist only in locals, which cleanupPlayer
            // cannot see, so they are released and deleted here.
            if (!ready) {
                if (player != null) {
                    try {
                        player.setOnCompletionListener(null);
                        player.setOnErrorListener(null);
                    } catch (Exception ignored) {}
                    try {
                        player.release();
                    } catch (Exception ignored) {}
                }
                if (file != null) file.delete();
            }
            cleanupPlayer(true);
            if (completion != null) completion.onError(new Exception("Lite TTS audio playback failed"));
        }
    }

    public void stop() {
        stopInternal(true);
    }

    /**
     * speak passes false because it assigns pendingCompletion itself; stop passes true to drop the
     * callback.
     */
    private void stopInternal(boolean clearCompletion) {
        synchronized (lock) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.setOnErrorListener(null);
                } catch (Exception ignored) {}
                try {
                    mediaPlayer.stop();
                } catch (Exception ignored) {}
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {}
                mediaPlayer = null;
            }
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
            if (clearCompletion) {
                pendingCompletion = null;
            }
        }
    }

    /**
     * Same teardown as stopInternal but without stop(), since it runs after playback has already
     * ended or failed.
     */
    private void cleanupPlayer(boolean clearCompletion) {
        synchronized (lock) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.setOnErrorListener(null);
                } catch (Exception ignored) {}
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {}
                mediaPlayer = null;
            }
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
            if (clearCompletion) {
                pendingCompletion = null;
            }
        }
    }

    /**
     * speak reports through this; a clip stopped by stop or a newer speak gets neither call.
     */
    public interface Completion {
        void onFinished();
        void onError(Exception error);
    }
}
