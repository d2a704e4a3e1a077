package com.talnerio.personalweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.talnerio.cordovatts.AudioCacheManager;
import com.talnerio.cordovatts.AudioService;
import com.talnerio.cordovatts.Constants;
import com.talnerio.cordovatts.ServiceBinder;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app under Robolectric and hands commands to the plug-in as the page's cordova.exec
 * does. It also does the device's part that Robolectric doesn't do by itself: it delivers
 * TextToSpeech's onInit and lets bindService reach AudioService.
 */
public class AppRunner {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final CordovaPlugin plugin;
    public final AudioService service;

    private AppRunner(Intent intent) throws Exception {
        resetProcess();
        service = registerAudioService();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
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
        Constants.isAudioFocusLoss = true;
        Constants.isMixingMusic = false;
        Constants.isAskNotificationPermission = false;
        Constants.sharedUrl = "";
        Constants.localSharedPdfPath = "";
        Field connection = ServiceBinder.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        connection.set(null, null);
        AudioCacheManager.clearInstance();
    }

    /** Sends one command, [command, args...], to the plug-in as cordova.exec does. */
    public Reply send(Object... args) throws Exception {
        JSONArray json = new JSONArray();
        for (Object arg : args) json.put(arg);
        return send(json);
    }

    public Reply send(JSONArray args) throws Exception {
        Reply reply = new Reply(webView);
        plugin.execute("coolMethod", args, reply);
        return reply;
    }

    /** The device's TTS engine: it has these voices and reports that it is ready. */
    public static void deliverTtsInit(Voice... voices) {
        for (Voice voice : voices) ShadowTextToSpeech.addVoice(voice);
        shadowOf(Constants.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static Voice voice(String name, Locale locale, int quality, boolean network) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, null);
    }

    /** Lets bindService reach a created AudioService, as the system would. */
    private static AudioService registerAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        return service;
    }

    /** Lets the main looper's clock move in small steps until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** The replies a command gets, in order. */
    public static class Reply extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Reply(CordovaWebView webView) {
            super("ttsplugin", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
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
            AppRunner.await(this::done, timeoutMs);
            synchronized (this) {
                if (results.isEmpty()) return null;
                return text(results.get(0));
            }
        }

        public static String text(PluginResult result) {
            String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
            return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok:" : "error:") + message;
        }
    }
}
