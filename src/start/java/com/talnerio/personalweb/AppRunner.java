/*
 * Test harness that drives the real MainActivity and plug-in under Robolectric. start first clears
 * the static state the app keeps, then builds the activity; commands go through send, and each
 * Reply collects the plug-in's results. deliverTtsInit needs the Constants.tts the app created,
 * and press needs a bound AudioService, so both belong after the matching commands. The static
 * state is shared, so two runners at once would overwrite each other's state.
 */
package com.talnerio.personalweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.talnerio.cordovatts.AudioCacheManager;
import com.talnerio.cordovatts.AudioService;
import com.talnerio.cordovatts.Constants;
import com.talnerio.cordovatts.ServiceBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app under Robolectric and hands commands to the plug-in as the page's cordova.exec
 * does. It also does the device's part that Robolectric doesn't do by itself: it delivers
 * TextToSpeech's onInit, creates AudioService when it is bound, as the system does, and hands the
 * app the system's events (media buttons, audio focus, leaving the screen and coming back, what is
 * shared into it, the clock). DeviceTextToSpeech and DeviceMedia are the engine and the codecs.
 */
public class AppRunner {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final CordovaPlugin plugin;

    private AppRunner(Intent intent) throws Exception {
        // The reset runs before the activity is built, since onCreate and the plug-in fill the
        // same static fields.
        resetProcess();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // appView is a protected field of CordovaActivity, so it is read by reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        plugin = webView.getPluginManager().getPlugin("ttsplugin");
    }

    public static AppRunner start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static AppRunner start(Intent intent) throws Exception {
        return new AppRunner(intent);
    }

    /** The app's static state starts as in a new process. */
    private static void resetProcess() throws Exception {
        // bindService creates the service from the manifest, and destroys it after the last unbind.
        System.setProperty("robolectric.bindRealServices", "true");
        // Cleared so that scripts from an earlier run don't carry over.
        RecordingWebView.SCRIPTS.clear();
        Constants.tts = null;
        Constants.systemTTS = null;
        Constants.voices = null;
        Constants.isReady = false;
        Constants.audioService = null;
        Constants.onlineTTS = null;
        Constants.sleepTimer = null;
        Constants.notificationTitle = null;
        Constants.afChangeListener = null;
        // Set back to true, the value a new process starts with.
        Constants.isAudioFocusLoss = true;
        Constants.isMixingMusic = false;
        Constants.isAskNotificationPermission = false;
        Constants.sharedUrl = "";
        Constants.localSharedPdfPath = "";
        // serviceConnection is a private static field of ServiceBinder, so it is nulled by
        // reflection.
        Field connection = ServiceBinder.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        connection.set(null, null);
        AudioCacheManager.clearInstance();
    }

    /** Sends one command, [command, args...], to the plug-in as cordova.exec does. */
    public Reply send(Object... args) throws Exception {
        // Each argument is put as it is, with the command name first; e.g. send("cmd", 1) builds
        // ["cmd",1].
        JSONArray json = new JSONArray();
        for (Object arg : args) json.put(arg);
        return send(json);
    }

    public Reply send(JSONArray args) throws Exception {
        Reply reply = new Reply(webView);
        // The action is always coolMethod, and the command is the first element of args. Replies
        // may come later from other threads, so callers wait with Reply.await.
        plugin.execute("coolMethod", args, reply);
        return reply;
    }

    /** The device's TTS engine: it has these voices and reports that it is ready. */
    public static void deliverTtsInit(Voice... voices) {
        // The voices are added before onInit, so they are already present when the listener runs;
        // Constants.tts must already exist.
        for (Voice voice : voices) ShadowTextToSpeech.addVoice(voice);
        shadowOf(Constants.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static Voice voice(String name, Locale locale, int quality, boolean network) {
        // A voice with normal latency and no feature set.
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, null);
    }

    /** The system hands a media button (play, pause, next or previous) to AudioService's session. */
    public static void press(String button) throws Exception {
        // Unknown names map to -1 and throw below, as does a press before AudioService exists.
        int keyCode = button.equals("play") ? KeyEvent.KEYCODE_MEDIA_PLAY
                : button.equals("pause") ? KeyEvent.KEYCODE_MEDIA_PAUSE
                : button.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT
                : button.equals("previous") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : -1;
        if (keyCode < 0 || Constants.audioService == null) {
            throw new IllegalStateException("no media session for the button " + button);
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // AudioService keeps its MediaSessionCompat in a private field; the framework MediaSession
        // under it is the one that receives the button.
        Field field = AudioService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(Constants.audioService)).getMediaSession();
        // dispatchMediaButton isn't public, so it is reached by reflection; the sender is given as
        // a system package, and only a key-down event is sent.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new RemoteUserInfo("com.android.systemui", 1, 1000), intent);
    }

    /** An audio-focus change (loss, loss_transient or gain) reaches the listener the app gave AudioManager. */
    public static void focus(String change) {
        // Unknown names map to 0, which no focus change uses, and throw below.
        int focusChange = change.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS
                : change.equals("loss_transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                : change.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN : 0;
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Only the last request gets the change, so after a second request the first listener is
        // never called.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest();
        if (focusChange == 0 || request == null) {
            throw new IllegalStateException("no audio focus listener for " + change);
        }
        // Called on the caller's thread, not through the main looper.
        request.listener.onAudioFocusChange(focusChange);
    }

    /** The app leaves the screen. */
    public void background() {
        // pause then stop, so onStop reports background to BgLockManager.
        controller.pause().stop();
    }

    /** The app comes back to the screen. */
    public void foreground() {
        // restart runs onRestart and onStart, so foreground is reported again before resume.
        controller.restart().resume();
    }

    /** Text is shared into the running app. */
    public void share(String text) {
        // newIntent goes through onNewIntent, so the text lands in Constants.sharedUrl while the
        // activity keeps running.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /** The PDF at path on this machine is opened with the running app, as a file manager hands it over. */
    public void open(String path) {
        // A content URI whose path is the file's absolute path; the shadow resolver serves it from
        // the local file, opening it again on each openInputStream.
        Uri uri = new Uri.Builder().scheme("content").authority("com.android.externalstorage.documents")
                .path(new File(path).getAbsolutePath()).build();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
    }

    /** The device's clock (the main looper) runs on ms milliseconds, while the app's threads work. */
    public static void runClock(long ms) throws InterruptedException {
        // Steps of 10 ms, so the clock moves by ms rounded up to the next 10; e.g. 25 gives three
        // steps, which is 30 ms. The 1 ms sleep per step gives worker threads real time to run.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
    }

    /** Lets the main looper's clock move in small steps until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout is in wall-clock time, not looper time; each pass moves the looper 10 ms and
        // sleeps 5 ms, so looper time usually runs ahead of the wall clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** The replies a command gets, in order. */
    public static class Reply extends CallbackContext {
        /**
         * Results in arrival order; the result that finishes the context is kept, and later ones
         * are dropped.
         */
        public final List<PluginResult> results = new ArrayList<>();

        public Reply(CordovaWebView webView) {
            super("ttsplugin", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // The lock is held while checking and adding, since the plug-in may answer from
            // another thread while the test reads results.
            synchronized (this) {
                if (!isFinished()) results.add(result);
            }
            super.sendPluginResult(result);
        }

        public synchronized boolean done() {
            return !results.isEmpty();
        }

        /** Waits for the first reply: "ok:" or "error:" and its message. */
        public String await(long timeoutMs) throws InterruptedException {
            // Whether the wait timed out is ignored; an empty list afterwards gives null.
            AppRunner.await(this::done, timeoutMs);
            synchronized (this) {
                if (results.isEmpty()) return null;
                return text(results.get(0));
            }
        }

        public static String text(PluginResult result) {
            // Strings are taken raw through getStrMessage and other types through getMessage; e.g.
            // an OK string "done" gives "ok:done".
            String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
            // Any status other than OK, including NO_RESULT, shows as error:.
            return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok:" : "error:") + message;
        }
    }
}
