/*
 * Process-wide entry point that runs one-time model setup and forwards synthesis, playback and
 * queue calls to the engine, audio player and queue singletons. initModels runs the download and
 * engine load on the calling thread; a second caller arriving while that runs blocks on a latch
 * and receives the same outcome through the shared initError. Progress is posted to the main
 * looper, while onDone is invoked on whichever thread made the call. Every other method is a thin
 * delegation.
 */
package com.talnerio.cordovatts.lite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton facade for the lite TTS engine, audio player and queue.
 */
public final class LiteTTSBridge {

    public interface ResultCallback<T> {
        void onSuccess(T result);
        void onError(Exception error);
    }

    public interface ProgressCallback {
        void onProgress(int progressPercent);
    }

    private static final LiteTTSBridge INSTANCE = new LiteTTSBridge();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object initLock = new Object();
    /** Latch for concurrent {@link #initModels} calls while init is running. */
    private CountDownLatch initLatch;
    /**
     * Cleared at the start of each attempt and read by waiters after the latch opens; null means
     * success.
     */
    private final AtomicReference<Exception> initError = new AtomicReference<>();
    private volatile boolean initialized;
    private volatile boolean initRunning;

    private LiteTTSBridge() {}

    public static LiteTTSBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Download (first run) and load SupertonicTTS models. Safe to call more than once.
     * Progress is reported on the main thread.
     */
    public void initModels(Context context, ProgressCallback onProgress, ResultCallback<String> onDone) {
        // Paths are prepared before any check because the downloader needs them.
        LitePaths.init(context.getApplicationContext());

        CountDownLatch waitLatch;
        boolean shouldInit;
        synchronized (initLock) {
            if (initialized) {
                reportProgress(onProgress, 100);
                onDone.onSuccess("ready");
                return;
            }
            // Another thread is already initializing, so this caller waits on that run's latch
            // instead of starting its own.
            if (initRunning) {
                waitLatch = initLatch;
                shouldInit = false;
            } else {
                shouldInit = true;
                initRunning = true;
                initError.set(null);
                initLatch = new CountDownLatch(1);
                waitLatch = null;
            }
        }

        if (waitLatch != null) {
            // Blocks this thread until the running attempt finishes.
            waitForInit(waitLatch, onProgress, onDone);
            return;
        }

        if (!shouldInit) {
            onDone.onError(new Exception("lite#init failed"));
            return;
        }

        final CountDownLatch done = initLatch;
        try {
            // Refusing here, before any download, leaves initialized false, so a later call tries
            // again.
            if (LiteTTSEngine.isKleidiAiUnsafeDevice()) {
                throw new Exception("LITE_UNSUPPORTED_DEVICE");
            }
            LiteModelDownloader downloader = new LiteModelDownloader();
            // Download progress arrives in the 0–90 range.
            downloader.ensureAssetsDownloaded(percent -> reportProgress(onProgress, percent));
            reportProgress(onProgress, 95);

            LiteTTSEngine.getInstance().initializeIfNeeded();
            reportProgress(onProgress, 100);

            // State is updated before countDown so a waiter that wakes sees the final flags and
            // error.
            synchronized (initLock) {
                initialized = true;
                initRunning = false;
            }
            done.countDown();
            onDone.onSuccess("ready");
        } catch (Exception e) {
            // A failed attempt clears initRunning, so the next initModels call starts a fresh
            // attempt rather than returning the old error.
            synchronized (initLock) {
                initialized = false;
                initRunning = false;
                initError.set(e);
            }
            done.countDown();
            onDone.onError(e);
        }
    }

    private void waitForInit(
            CountDownLatch done,
            ProgressCallback onProgress,
            ResultCallback<String> onDone) {
        try {
            // No timeout: the wait lasts as long as the download and model load take.
            done.await();
            Exception err = initError.get();
            if (err != null) {
                onDone.onError(err);
            } else {
                // Waiters only get the final 100, not the intermediate progress of the run they
                // joined.
                reportProgress(onProgress, 100);
                onDone.onSuccess("ready");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared before reporting the interruption as
            // an error.
            Thread.currentThread().interrupt();
            onDone.onError(e);
        }
    }

    public void synthesize(
            String text,
            String voiceId,
            String language,
            int totalStep,
            float speed,
            ResultCallback<LiteTTSEngine.SynthResult> onDone) {
        try {
            // Runs on the caller's thread; errors from the engine are passed to onDone rather than
            // thrown.
            LiteTTSEngine.SynthResult result = LiteTTSEngine.getInstance().synthesize(
                text, voiceId, language, totalStep, speed);
            onDone.onSuccess(result);
        } catch (Exception e) {
            onDone.onError(e);
        }
    }

    public LiteTTSEngine.CachedSynth cachedSynthesize(String text, String voiceId, String language, float speed) {
        return LiteTTSEngine.getInstance().cachedSynth(text, voiceId, language, speed);
    }

    public void speak(String wavBase64, float volume, float speechRate, ResultCallback<String> onDone) {
        LiteAudioPlayer.getInstance().speak(wavBase64, volume, speechRate, new LiteAudioPlayer.Completion() {
            @Override
            public void onFinished() {
                // The "TTS_FINISH" string is the success result once playback has completed.
                onDone.onSuccess("TTS_FINISH");
            }

            @Override
            public void onError(Exception e) {
                onDone.onError(e);
            }
        });
    }

    public void stopSpeaking() {
        // The queue is stopped first, so it cannot start another item after the current playback
        // is stopped.
        LiteTTSQueue.getInstance().stop();
        LiteAudioPlayer.getInstance().stop();
    }

    public void cancelPendingOneShot() {
        LiteTTSEngine.getInstance().cancelPendingOneShot();
    }

    public void setQueueEventListener(LiteTTSQueue.EventListener listener) {
        LiteTTSQueue.getInstance().setEventListener(listener);
    }

    public void queueEnqueue(JSONArray items) {
        LiteTTSQueue.getInstance().enqueue(items);
    }

    public void queueStart(float volume, float playbackRate) {
        LiteTTSQueue.getInstance().start(volume, playbackRate);
    }

    public void queueStop() {
        LiteTTSQueue.getInstance().stop();
    }

    public JSONObject queueStatus() {
        return LiteTTSQueue.getInstance().status();
    }

    private void reportProgress(ProgressCallback callback, int percent) {
        if (callback == null) return;
        // Posted rather than called directly so callers can update the UI from any thread; posts
        // keep their order on the main looper.
        mainHandler.post(() -> callback.onProgress(percent));
    }
}
