/*
 * Connects a Cordova page to several speech back ends through one action, coolMethod, whose first
 * argument names a command. The inner SystemTTS wraps the Android TextToSpeech engine: speech is
 * synthesized to a WAV file in the cache folder, registered with AudioCacheManager when the engine
 * reports the utterance done, and played through the bound audio service, and a later identical
 * request plays the cached file directly. Online playback and downloads, a sleep timer, sign-in,
 * saved reading positions and a lite engine reached through LiteTTSBridge are also dispatched,
 * each inside a runnable on the Cordova thread pool. Static state in Constants (context, engine,
 * voices, readiness flag, audio service, notification title, volume) is shared across commands and
 * with other classes. System speech and voice queries run directly only after the engine's init
 * has set Constants.isReady, and are parked until then.
 */
package com.talnerio.cordovatts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.talnerio.cordovatts.lite.LiteTTSBridge;
import com.talnerio.cordovatts.lite.LiteTTSEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova calls execute for every page request, and only the "coolMethod" action is routed, to a
 * command switch. Replies go to the CallbackContext captured by each command's runnable, so
 * several commands can be in flight at once, each answering its own caller.
 */
public class ttsplugin extends CordovaPlugin {

    /**
     * Created by the first execute and also published as Constants.systemTTS. Its monitor is the
     * lock that parks system requests until the engine is ready, because SystemTTS.this inside the
     * engine's init listener is this same object.
     */
    private SystemTTS tts = null;

    /**
     * The most recent system#speak or system#convert overwrites these fields. A request parked
     * before init reads them only when tell() runs, so it speaks the latest values stored, not the
     * ones present when it was parked.
     */
    private String speakText = "";
    private String speed = "";
    private String voice = "";
    private String title = "";
    /**
     * Kept as the raw string argument. The commands that set it parse it into Constants.volume,
     * and a non-numeric value throws into that command's catch.
     */
    private String volume = "";

    // 주CallbackContext
    private CallbackContext callbackContext = null;

    /**
     * Registered by the "progress" command and never replaced by speech commands, so range updates
     * keep flowing to the same page callback until another "progress" arrives.
     */
    private CallbackContext progressCallbackContext = null;

    /**
     * Set by system#speak and handed to playLocalAudioForKey, both when a cached file is found and
     * when onDone finishes a new file, so the audio service replies to the page's speak call.
     */
    private CallbackContext systemTTSCallbackContext = null;

    /**
     * Read by setVoices, which may run later from the engine's init callback rather than from the
     * command that stored it.
     */
    private CallbackContext systemVoicesCallbackContext = null;

    /**
     * Answered by onDone with the finished file's path, or with "failed" if reading the arguments
     * or starting synthesis throws.
     */
    private CallbackContext convertCallbackContext = null;

    /**
     * Shared by federatedlogin, federatedtoken and federatedlogout. Each of them stores its own
     * context here before starting, and the asynchronous auth callback replies through this field
     * when it finishes.
     */
    private CallbackContext federatedAuthCallbackContext = null;

    private CallbackContext networkCallbackContext = null;

    private CallbackContext onlineTTSCallbackContext = null;

    /**
     * True from a speak command until a stop command. onDone and its one-second retry check it, so
     * audio finished after a stop is still cached but is not played.
     */
    private Boolean ttsReading = false;

    /**
     * Makes the queue event listener register once per plugin instance, whichever lite queue
     * command comes first.
     */
    private boolean liteQueueEventBridgeReady = false;
    /**
     * Bound to the main looper, so every notification show, pause and pending-show change runs on
     * one thread and litePendingShow needs no lock.
     */
    private final Handler liteNotifHandler = new Handler(Looper.getMainLooper());
    /**
     * The delayed show waiting for the audio service, kept so that a newer show or a pause can
     * remove it before it fires.
     */
    private Runnable litePendingShow = null;

    /**
     * Forwards lite queue events to the page and mirrors them in the notification: "started" shows
     * the segment's text, "idle" marks playback paused. Other event types reach the page only.
     */
    private void ensureLiteQueueEventBridge() {
        if (liteQueueEventBridgeReady) {
            return;
        }
        // The flag is set before registering, so a second call returns at once and LiteTTSBridge
        // keeps a single listener from this plugin.
        liteQueueEventBridgeReady = true;
        LiteTTSBridge.getInstance().setQueueEventListener(event -> {
            if (Constants.mainActivity == null || event == null) {
                return;
            }
            String type = event.optString("type", "");
            if ("started".equals(type)) {
                String text = event.optString("text", "");
                liteShowNotification(text);
            } else if ("idle".equals(type)) {
                litePauseNotification();
            }
            // The event's JSON text is pasted in as a JavaScript object literal. For example,
            // {"type":"idle"} becomes window['liteQueueEvent']({"type":"idle"}), and the && guard
            // does nothing if the page has no such function.
            String payload = event.toString();
            Constants.mainActivity.runOnUiThread(() -> {
                Constants.mainActivity.loadJS(
                    "javascript:window['liteQueueEvent']&&window['liteQueueEvent'](" + payload + ")"
                );
            });
        });
    }

    /** Show/replace notification with lite mode metadata; if the service is not bound yet,
     *  the show is retried once after 300ms. */
    private void liteShowNotification(String text) {
        // All work runs on liteNotifHandler, so a show request from a pool thread and a pause from
        // a queue event are applied in the order they were posted.
        liteNotifHandler.post(() -> {
            try {
                if (Constants.context == null) return;
                // Cancel any pending delayed show
                cancelPendingLiteShow();
                // Binding may not finish by the next line. The else branch below covers the case
                // where the service is not yet bound.
                ServiceBinder.bindAudioServiceIfNeeded(Constants.context);
                if (ServiceBinder.isServiceBound() && Constants.audioService != null) {
                    Constants.audioService.showLiteNotification(Constants.notificationTitle, text);
                } else {
                    // Checks only that Constants.audioService is set, since the binding is
                    // expected to have finished in the 300 ms. If it is still null, this show is
                    // dropped and not retried again.
                    Runnable show = () -> {
                        // Clears its own reference first, so cancelPendingLiteShow does not try to
                        // remove a callback that has already run.
                        litePendingShow = null;
                        if (Constants.audioService != null) {
                            Constants.audioService.showLiteNotification(Constants.notificationTitle, text);
                        }
                    };
                    litePendingShow = show;
                    liteNotifHandler.postDelayed(show, 300);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs only on liteNotifHandler, from the show and pause runnables, so the read and the clear
     * of litePendingShow cannot interleave.
     */
    private void cancelPendingLiteShow() {
        if (litePendingShow != null) {
            liteNotifHandler.removeCallbacks(litePendingShow);
            litePendingShow = null;
        }
    }

    /** Mark the lite notification as paused */
    private void litePauseNotification() {
        liteNotifHandler.post(() -> {
            try {
                // Without this, a show queued 300 ms earlier could fire after the pause and
                // present the notification as playing again.
                cancelPendingLiteShow();
                // If the service is not bound there is no notification to update, and the pause is
                // skipped rather than retried.
                if (ServiceBinder.isServiceBound() && Constants.audioService != null) {
                    Constants.audioService.setLitePaused();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Presence is tested by asking the PackageManager for the package's info, which throws
     * NameNotFoundException for a package that is not installed. Other exceptions are not caught
     * here.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // Dapatkan info paket
            packageManager.getPackageInfo(packageName, 0);
            return true;  // Paket diinstal
        } catch (PackageManager.NameNotFoundException e) {
            return false; // Paket tidak diinstal
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // The first execute stores the activity as the shared context. SystemTTS's constructor
        // then sets it again each time a SystemTTS is built.
        if (Constants.context == null) {
            Constants.context = this.cordova.getActivity();
        }

        this.callbackContext = callbackContext;

        // A listener is built on every call, but it reaches the engine only when SystemTTS is
        // constructed below, so on later calls this object is discarded.
        UtteranceProgressListener listener = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {}

            @Override
            public void onDone(String utteranceId) {

                // The cache key is rebuilt from the item's metadata. convertMediaItem sets title
                // to the spoken text and artist to voice + "|" + speed, so this key equals the one
                // speak() looks up. For example, voice "v1" at speed "1.2" gives artist "v1|1.2".
                // Changing either format makes earlier cache entries unreachable. Only the latest
                // speak's utterance plays; a system#convert's utterance replies its file's path.
                if (convertedMediaItem != null && utteranceId.equals(convertedMediaItem.mediaId)) {

                    if (convertedMediaItem.mediaMetadata != null) {

                        MediaMetadata mData = convertedMediaItem.mediaMetadata;

                        // The metadata built in convertMediaItem, spoken text and voice|speed,
                        // yields the same key speak() checks before synthesizing, so the next
                        // identical request is a cache hit.
                        String title = mData.title.toString();
                        String artist = mData.artist.toString();
                        String uniqueKey = KeyGenerator.generateKey(title, artist);

                        Uri uri = convertedMediaItem.localConfiguration.uri;
                        String filePath = uri.toString();

                        AudioCacheManager cacheManager = AudioCacheManager.getInstance(Constants.context);
                        // Stores the finished file under the key with the text as its title and an
                        // empty final field, before any playback is tried, so the file is cached
                        // even if ttsReading is false.
                        cacheManager.cacheLocalAudio(uniqueKey, filePath, title, "");

                        ServiceBinder.bindAudioServiceIfNeeded(Constants.context);

                        // Plays at once only if the service is already bound and no stop has
                        // arrived since the speak, replying to the stored system speak callback.
                        if (ServiceBinder.isServiceBound() && ttsReading) {
                            Constants.audioService.playLocalAudioForKey(systemTTSCallbackContext, uniqueKey, Constants.notificationTitle, 1);
                        } else {
                            // Retries once after 1000 ms on the main thread. It checks the binding
                            // and ttsReading again, because a stop can arrive during the wait, and
                            // if the service is still unbound nothing plays.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ServiceBinder.isServiceBound()) {
                                        if (ttsReading) {
                                            Constants.audioService.playLocalAudioForKey(systemTTSCallbackContext, uniqueKey, Constants.notificationTitle, 1);
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }
                } else if (convertedFile != null && utteranceId.equals(convertedFile.mediaId)) {
                    // For system#convert the reply is the item's URI string, which was parsed from
                    // an absolute path and so reads as that path, for example ending in
                    // audio_cache/my-doc.wav.
                    convertCallbackContext.success(convertedFile.localConfiguration.uri.toString());
                }
            }

            @Override
            public void onError(String utteranceId) {
                // A failed utterance is only printed, so neither the speak callback nor the
                // convert callback gets a reply.
                System.out.print("TTS Error.");
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                System.out.print("tts progress");
                // The page gets the start offset and the length, separated by a space. For
                // example, start 10 and end 15 send "10 5".
                String range = start + " " + (end - start);
                Log.d("tts progress", "subscribe()");
                // The callback is kept, so every range of the speech reaches the page.
                if (progressCallbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, range);
                    result.setKeepCallback(true);
                    progressCallbackContext.sendPluginResult(result);
                }
            }
        };

        // The engine wrapper is built once per plugin instance. SystemTTS reuses an engine already
        // held in Constants.tts and only attaches this call's listener to it.
        if (tts == null) {
            tts = new SystemTTS(listener);

            Constants.systemTTS = tts;
        }

        // Any other action returns false, which Cordova reports to the page as an invalid action.
        if (action.equals("coolMethod")) {
            coolMethod(args, this.callbackContext);
            return true;
        }

        return false;
    }

    /**
     * The shared OnlineTTS and SleepTimer are created on first use. The online cache folder is
     * cleared only at that moment. An exception outside the pooled runnable, such as a missing
     * first argument, replies "failed".
     */
    private void coolMethod(JSONArray args, CallbackContext callbackContext) {

        try {

            // The online callback is shared: aca#onlinedownload passes
            // Constants.onlineTTS.callback to AudioCacheManager, so download results reach the
            // page through these success and error replies.
            if (Constants.onlineTTS == null) {
                Constants.onlineTTS = new OnlineTTS();
                Constants.onlineTTS.clearCacheDir();
                Constants.onlineTTS.callback = new OnlineTTSCallback() {
                    public void downloadFinish(CallbackContext callbackContext, String msg) {
                        callbackContext.success(msg);
                    }
                    public void downloadFailed(CallbackContext callbackContext, String msg) {
                        callbackContext.error(msg);
                    }
                    public void playFinish(CallbackContext callbackContext, String msg) {
                        callbackContext.success(msg);
                    }
                };
            }

            // The timer's callbacks ignore the context they are given and instead call global page
            // functions through Constants.mainActivity on the UI thread.
            if (Constants.sleepTimer == null) {
                Constants.sleepTimer = new SleepTimer();
                Constants.sleepTimer.callback = new SleepTimerCallback() {
                    
                    @Override
                    public void sleepTimerReached(CallbackContext _context) {
                        Constants.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mainActivity.loadJS("javascript:window['sleepTimerEnd']()");
                            }
                        });
                    }

                    @Override
                    public void sendSleepTimerProgress(CallbackContext _context, int _curTime, int _endTime) {
                        Constants.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The numbers become call arguments. For example, current 30 and
                                // end 600 run window['sleepTimerProgress'](30, 600).
                                Constants.mainActivity.loadJS("javascript:window['sleepTimerProgress'](" + _curTime + ", " + _endTime + ")");
                            }
                        });
                    }
                };
            }

            // A missing first argument throws JSONException here, which the outer catch turns into
            // "failed".
            String message = args.getString(0);

            // An empty command gets the error below at once and queues no work.
            if (message != null && message.length() > 0) {
                // The chain runs on a pool thread, so every reply below is asynchronous and the
                // web view thread is never blocked by engine or file work.
                cordova.getThreadPool().execute(new Runnable() {


                    @Override
                    public void run() {
                        // Every command except the network check counts as bridge activity.
                        if (!"network".equals(message)) {
                            BgLockManager.onBridgeActivity();
                        }
                        // The arguments are [cmd, voice, speed, text, volume]. A missing argument
                        // or a non-numeric volume replies "failed" to this command.
                        if (message.equals("system#speak")) {
                            try {
                                ttsReading = true;
                                voice = args.getString(1);
                                speed = args.getString(2);
                                speakText = args.getString(3);
                                volume = args.getString(4);
                                // Parsed before the engine call, so a bad volume fails the command
                                // before anything is spoken.
                                Constants.volume = Float.parseFloat(volume);
                                systemTTSCallbackContext = callbackContext;

                                // Before the engine is ready, the request is parked in
                                // tts.callback, which onInit calls once. system#voices uses the
                                // same slot, so only the last request stored before init runs.
                                // The lock keeps onInit from becoming ready between the check
                                // and the store.
                                synchronized (tts) {
                                    if (Constants.isReady) {
                                        tts.speak(voice, speed, speakText);

                                    } else {
                                        tts.callback = new CallbackCls() {
                                            @Override
                                            public void tell() {
                                                tts.speak(voice, speed, speakText);
                                            }
                                        };
                                    }
                                }
                            } catch (Exception e) {
                                callbackContext.error("failed");
                            }
                        } else if (message.equals("system#stop")) {

                            // Clearing the flag first keeps a pending onDone or retry from
                            // starting playback. No reply is sent for this command.
                            ttsReading = false;

                            if (Constants.audioService != null) {
                                Constants.audioService.stopPlay();
                            }

                        } else if (message.equals("progress")) {

                            // Only stores the context. onRangeStart sends each range later with
                            // keepCallback set.
                            progressCallbackContext = callbackContext;

                        } else if (message.equals("system#voices")) {

                            // Voices are reported as soon as the engine is ready, or by onInit
                            // through the parked callback; the lock plays the same role as in
                            // system#speak.
                            systemVoicesCallbackContext = callbackContext;

                            synchronized (tts) {
                                if (Constants.isReady) {
                                    setVoices();

                                } else {
                                    tts.callback = new CallbackCls() {
                                        @Override
                                        public void tell() {
                                            setVoices();
                                        }
                                    };
                                }
                            }
                        } else if (message.equals("system#convert")) {
                            // The arguments are [cmd, voice, speed, title, text]. title is passed
                            // as uttId and becomes the file name, with spaces replaced. For
                            // example, "my doc" writes audio_cache/my-doc.wav. The returned item
                            // is kept apart from the last speak()'s, and onDone replies its path
                            // when the file is complete.
                            convertCallbackContext = callbackContext;
                            try {
                                voice = args.getString(1);
                                speed = args.getString(2);
                                title = args.getString(3);
                                speakText = args.getString(4);

                                // Stored apart from convertedMediaItem, so onDone can tell a
                                // conversion finishing from a speak finishing by the utterance id.
                                convertedFile = tts.convertMediaItem(voice, speed, title, speakText);

                            } catch (Exception e) {
                                convertCallbackContext.error("failed");
                            }
                        } else if (message.equals("openfiles")) {
                            // The reply is sent as soon as the picker activity is started, without
                            // waiting for any file to be chosen.
                            openDownloadFolder();
                            callbackContext.success("open the files system");
                        } else if (message.equals("device#ok")) {
                            // Set when the page reports it is up, in the shared Constants so other
                            // classes can read it.
                            Constants.isLaunched = true;
                            callbackContext.success("ok");
                        } else if (message.equals("getlocalpdf")) {
                            // A stored shared PDF path is delivered once with a "webreader/"
                            // prefix and then cleared, so a second request gets "no local pdf".
                            if (Constants.localSharedPdfPath != "") {
                                callbackContext.success("webreader/" + Constants.localSharedPdfPath);
                                Constants.localSharedPdfPath = "";
                            } else {
                                callbackContext.error("no local pdf");
                            }
                        } else if (message.equals("getlocalurl")) {
                            // The same one-shot rule applies to a shared URL: it is returned once
                            // and then reset to an empty string.
                            if (Constants.sharedUrl != "") {
                                callbackContext.success("" + Constants.sharedUrl);
                                Constants.sharedUrl = "";
                            } else {
                                callbackContext.error("no shared url");
                            }
                        } else if (message.equals("deletefile")) {
                            try {
                                // The name from the page is joined under the app's files dir plus
                                // "/files". For example, "a.pdf" resolves to
                                // <filesDir>/files/a.pdf.
                                String name = args.getString(1);
                                String internalPath = Constants.context.getFilesDir().getAbsolutePath();
                                String filePath = internalPath + "/files" + File.separatorChar + name;
                                File file = new File(filePath);
                                // Both paths are canonicalized, so ".." and symlinks are resolved
                                // before the comparison.
                                String basePath = new File(internalPath + "/files").getCanonicalPath();
                                String targetPath = file.getCanonicalPath();
                                // The target must lie strictly below the base folder. "../x"
                                // resolves outside it and the base folder itself lacks the
                                // trailing separator, so both are refused with "failed".
                                if (!targetPath.startsWith(basePath + File.separator)) {
                                    callbackContext.error("failed");
                                } else {
                                    // The delete result is not checked, so a missing file still
                                    // replies "delete finish".
                                    file.delete();
                                    callbackContext.success("delete finish");
                                }
                            } catch (Exception e) {
                                callbackContext.error("failed");
                            }
                        } else if (message.equals("federatedlogin")) {

                            federatedAuthCallbackContext = callbackContext;

                            FederatedAuth federatedAuth = new FederatedAuth();
                            try {
                                String provider = args.getString(1);
                                // Login starts inside logout's callback, so an old session is
                                // ended first. It starts whatever message logout returns.
                                federatedAuth.logout(new FederatedAuthCallback() {
                                    public void message(String msg) {
                                        super.message(msg);

                                        federatedAuth.login(provider, new FederatedAuthCallback() {
                                            public void message(String msg) {
                                                super.message(msg);
                                                // An empty message from the provider means failure,
                                                // and any other message is passed to the page as the
                                                // result.
                                                if (msg.equals("")) {
                                                    federatedAuthCallbackContext.error("failed");
                                                } else {
                                                    federatedAuthCallbackContext.success(msg);
                                                }
                                            }
                                        });
                                    }
                                });

                            } catch (Exception e) {
                                federatedAuthCallbackContext.error("failed");
                            }
                        } else if (message.equals("federatedtoken")) {

                            federatedAuthCallbackContext = callbackContext;

                            FederatedAuth federatedAuth = new FederatedAuth();
                            try {
                                String provider = args.getString(1);
                                // Fetches a token for the named provider. The same
                                // empty-means-failure rule applies to the reply.
                                federatedAuth.userToken(provider, new FederatedAuthCallback() {
                                    public void message(String msg) {
                                        super.message(msg);
                                        if (msg.equals("")) {
                                            federatedAuthCallbackContext.error("failed");
                                        } else {
                                            federatedAuthCallbackContext.success(msg);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                federatedAuthCallbackContext.error("failed");
                            }


                        } else if (message.equals("federatedlogout")) {

                            federatedAuthCallbackContext = callbackContext;

                            FederatedAuth federatedAuth = new FederatedAuth();
                            federatedAuth.logout(new FederatedAuthCallback() {
                                public void message(String msg) {
                                    super.message(msg);
                                    // Only the exact message "ok" counts as a successful logout.
                                    if (msg.equals("ok")) {
                                        federatedAuthCallbackContext.success("ok");
                                    } else {
                                        federatedAuthCallbackContext.error("failed");
                                    }
                                }
                            });
                        } else if (message.equals("appversion")) {
                            try {
                                // Reads versionName from the app's own package info, which is
                                // present for an installed app.
                                PackageInfo pInfo = Constants.context.getPackageManager().getPackageInfo(Constants.context.getPackageName(), 0);
                                String version = pInfo.versionName;
                                callbackContext.success(version);

                            } catch (Exception e) {
                                callbackContext.error("failed");
                            }
                        } else if (message.equals("network")) {

                            networkCallbackContext = callbackContext;

                            // Both outcomes are success replies, "online" or "offline", so the
                            // page reads the state from the message rather than from the error
                            // path.
                            if (isNetworkConnected()) {

                                networkCallbackContext.success("online");

                            } else {

                                networkCallbackContext.success("offline");
                            }
                        } else if (message.equals("aca#online")) {

                            onlineTTSCallbackContext = callbackContext;
                            // Set before playback starts, so a stop sent during playback can clear
                            // it.
                            ttsReading = true;
                            try {
                                // The arguments are [cmd, text, voice, volume], an order different
                                // from system#speak. These locals shadow the speakText and voice
                                // fields, which this command leaves unchanged.
                                String speakText = args.getString(1);
                                String voice = args.getString(2);
                                volume = args.getString(3);
                                Constants.volume = Float.parseFloat(volume);
                                Constants.onlineTTS.playAudioWithKey(callbackContext, speakText, voice);
                            } catch (Exception e) {
                                onlineTTSCallbackContext.error("failed");
                            }
                            
                        } else if (message.equals("aca#onlinedownload")) {

                            String speakText = "";
                            String voice = "";
                            try {
                                speakText = args.getString(1);
                                voice = args.getString(2);
                            } catch (Exception e) {
                                callbackContext.error("failed");
                            }

                            try {
                                // The fourth argument is a JSON string that is parsed here and
                                // handed whole to AudioCacheManager.downloadAudio along with the
                                // text and voice.
                                String jsonString = args.getString(3);
                                JSONObject json = new JSONObject(jsonString);

                                // Binding is requested before the download, so the audio service
                                // may be ready by the time the cached file is played.
                                ServiceBinder.bindAudioServiceIfNeeded(Constants.context);

                                AudioCacheManager cacheManager = AudioCacheManager.getInstance(Constants.context);
                                cacheManager.downloadAudio(speakText, voice, json, Constants.onlineTTS.callback, callbackContext);

                            } catch (Exception e) {
                                callbackContext.error("failed");
                            }

                        } else if (message.equals("aca#onlinestop")) {

                            // Mirrors system#stop: it clears the reading flag and stops the
                            // service's playback, with no reply.
                            ttsReading = false;

                            if (Constants.audioService != null) {
                                Constants.audioService.stopPlay();
                            }

                        } else if (message.equals("clearpreloads")) {

                            try {

                                AudioCacheManager cacheManager = AudioCacheManager.getInstance(Constants.context);
                                // Errors are dropped and no reply is sent either way.
                                cacheManager.clearAllCacheCompletely();
                                
                            } catch (Exception e) {}

                        } else if (message.equals("aca#removepreload")) {
                            onlineTTSCallbackContext = callbackContext;
                            try {
                                String speakText = args.getString(1);
                            } catch (Exception e) {
                                onlineTTSCallbackContext.error("failed");
                            }

                        } else if (message.equals("closeNotification")) {
                            // Replies success and does nothing else.
                            callbackContext.success();

                        } else if (message.equals("checkRecord")) {

                            // Asks the activity for microphone permission and replies at once,
                            // without waiting for the user's answer.
                            Constants.mainActivity.getMicroPhonePermission();
                            callbackContext.success();

                        } else if (message.equals("BatteryIgnoring")) {

                            // The reply is the string "true" or "false", not a JSON boolean.
                            boolean isIgnoring = Constants.mainActivity.isIgnoringBatteryOptimizations();
                            String isIgnoringStr = Boolean.toString(isIgnoring);
                            callbackContext.success(isIgnoringStr);

                        } else if (message.equals("TurnOffOnBattery")) {

                            // Opens the battery optimization setting through the activity and
                            // replies immediately.
                            Constants.mainActivity.closeBatteryOptimizations();
                            callbackContext.success();

                        } else if (message.equals("pagenumber")) {

                            String pageNumberStr;

                            try {

                                pageNumberStr = args.getString(1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("setSleepTimer")) {
                            try {
                                // A missing or non-integer duration only prints a stack trace, and
                                // the page gets no reply.
                                int timerTime = args.getInt(1);

                                Constants.sleepTimer.setSleepTimer(callbackContext, timerTime);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (message.equals("endSleepTimer")) {
                            try {
                                // Ends the running timer. No reply is sent, and failures are only
                                // printed.
                                Constants.sleepTimer.endSleepTimer();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (message.equals("resumeSleepTimer")) {
                            try {
                                // Restarts the timer from a page-supplied current time and end
                                // time, for example after the page reloads.
                                int currentTime = args.getInt(1);
                                int endTime = args.getInt(2);

                                Constants.sleepTimer.resumeSleepTimer(callbackContext, currentTime, endTime);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("checkSleepTimerProgress")) {
                            try {
                                // Gives the timer the page's current time so it can report
                                // progress through sleepTimerProgress.
                                int curTime = args.getInt(1);

                                Constants.sleepTimer.checkSleepTimerProgress(callbackContext, curTime);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("setlastread")) {
                            try {
                                // Positional arguments 2 to 9 fill the named fields in order, and
                                // argument 1 is the storage key. Any missing index throws before
                                // Utils.setLastRead runs, so nothing is saved.
                                Map<String, Object> data = new HashMap<String, Object>();
                                String key = args.getString(1);
                                data.put("apikey", args.getString(2));
                                data.put("fileid", args.getString(3));
                                data.put("fileurl", args.getString(4));
                                data.put("speed", args.getString(5));
                                data.put("speaker", args.getString(6));
                                data.put("lastread", args.getString(7));
                                data.put("totaltime", args.getString(8));
                                data.put("app", args.getString(9));

                                Utils.setLastRead(key, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("setlastreadv2")) {
                            try {
                                String key = args.getString(1);
                                String json = args.getString(2);

                                // Stores the page's JSON string as given under the key, without
                                // parsing it here.
                                Utils.setLastReadV2(key, json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("updateNotificationTitle")) {
                            try {
                                // Later notifications use the new title, both from
                                // playLocalAudioForKey calls and from lite notifications, which
                                // pass Constants.notificationTitle.
                                Constants.notificationTitle = args.getString(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("hideNotification")) {
                            try {
                                // The service is unbound only when bound, which removes its
                                // notification from this plugin's side.
                                if (ServiceBinder.isServiceBound()) {
                                    ServiceBinder.unbindAudioService(Constants.context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("mixMusic")) {
                            try {
                                boolean isMixing = args.getBoolean(1);
                                // Stored in Constants even when the service is not bound, so a
                                // service bound later can read the current setting, and applied
                                // live when it is bound.
                                Constants.isMixingMusic = isMixing;

                                if (ServiceBinder.isServiceBound()) {
                                    Constants.audioService.setMixMusicEnabled(isMixing);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (message.equals("lite#init")) {
                            try {
                                // The application context is used so the model loader does not
                                // hold the activity.
                                Context ctx = cordova.getActivity().getApplicationContext();
                                LiteTTSBridge.getInstance().initModels(
                                    ctx,
                                    progress -> {
                                        if (Constants.mainActivity == null) return;
                                        Constants.mainActivity.runOnUiThread(() -> {
                                            // Progress is quoted as a string literal. For example,
                                            // progress 42 calls window['liteModelProgress']('42').
                                            Constants.mainActivity.loadJS(
                                                "javascript:window['liteModelProgress']('" + progress + "')"
                                            );
                                        });
                                    },
                                    new LiteTTSBridge.ResultCallback<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            try {
                                                // The success reply is {"status":"ready"}, and the
                                                // plain string "ready" is used only if building the
                                                // object throws.
                                                JSONObject status = new JSONObject();
                                                status.put("status", "ready");
                                                callbackContext.success(status);
                                            } catch (JSONException e) {
                                                callbackContext.success("ready");
                                            }
                                        }
                                        @Override
                                        public void onError(Exception e) {
                                            callbackContext.error(e != null ? e.getMessage() : "lite#init failed");
                                        }
                                    }
                                );
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#synthesize")) {
                            // The fields are positional with defaults: text "", voiceId "M1", lang
                            // "en", totalStep 8, speed 1.0. Here index 4 is totalStep and index 5 is
                            // speed, while lite#cachedSynthesize reads speed from index 4.
                            try {
                                String text = "";
                                String voiceId = "M1";
                                String lang = "en";
                                float speed = 1.0f;
                                int totalStep = 8;
                                if (args.length() > 1) text = args.getString(1);
                                if (args.length() > 2) voiceId = args.getString(2);
                                if (args.length() > 3) lang = args.getString(3);
                                if (args.length() > 4) {
                                    // If getInt throws, the value's text is parsed as an int. A
                                    // value that still does not parse throws
                                    // NumberFormatException, and the outer catch replies with its
                                    // message.
                                    try { totalStep = args.getInt(4); } catch (JSONException je) { totalStep = Integer.parseInt(String.valueOf(args.get(4))); }
                                }
                                if (args.length() > 5) {
                                    try { speed = (float) args.getDouble(5); } catch (JSONException je) { speed = Float.parseFloat(String.valueOf(args.get(5))); }
                                }
                                LiteTTSBridge.getInstance().synthesize(
                                    text, voiceId, lang, totalStep, speed,
                                    new LiteTTSBridge.ResultCallback<LiteTTSEngine.SynthResult>() {
                                        @Override
                                        public void onSuccess(LiteTTSEngine.SynthResult r) {
                                            try {
                                                JSONObject o = new JSONObject();
                                                // The synthesized audio returns as Base64 text with
                                                // its duration, and the page later passes the text
                                                // back to lite#speak.
                                                o.put("wavBase64", r.wavBase64);
                                                o.put("duration", r.duration);
                                                callbackContext.success(o);
                                            } catch (JSONException e) {
                                                callbackContext.error(e.getMessage());
                                            }
                                        }
                                        @Override
                                        public void onError(Exception e) {
                                            callbackContext.error(e != null ? e.getMessage() : "lite#synthesize failed");
                                        }
                                    }
                                );
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#cachedSynthesize")) {
                            // Args: [text, voice, lang, speed]
                            try {
                                String text = "";
                                String voiceId = "M1";
                                String lang = "en";
                                float speed = 1.0f;
                                if (args.length() > 1) text = args.getString(1);
                                if (args.length() > 2) voiceId = args.getString(2);
                                if (args.length() > 3) lang = args.getString(3);
                                if (args.length() > 4) {
                                    try { speed = (float) args.getDouble(4); } catch (JSONException je) { speed = Float.parseFloat(String.valueOf(args.get(4))); }
                                }
                                LiteTTSEngine.CachedSynth cs =
                                    LiteTTSBridge.getInstance().cachedSynthesize(text, voiceId, lang, speed);
                                JSONObject o = new JSONObject();
                                // A miss or empty result still replies success, with an empty
                                // object, so the page checks for wavBase64 instead of waiting for
                                // an error.
                                if (cs != null && cs.wav != null) {
                                    // NO_WRAP produces one unbroken Base64 line, which JSON and
                                    // JavaScript can carry as a single string.
                                    o.put("wavBase64", Base64.encodeToString(cs.wav, Base64.NO_WRAP));
                                    o.put("duration", cs.duration);
                                }
                                callbackContext.success(o);
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#speak")) {
                            // The arguments are [cmd, wavBase64, vol, rate, notificationText], and vol
                            // and rate default to 1.0.
                            // The notification is shown only for non-empty text.
                            try {
                                String wavBase64 = args.length() > 1 ? args.getString(1) : "";
                                float vol = args.length() > 2 ? (float) args.getDouble(2) : 1.0f;
                                float rate = args.length() > 3 ? (float) args.getDouble(3) : 1.0f;
                                String notificationText = "";
                                if (args.length() > 4) {
                                    notificationText = args.optString(4, "");
                                }
                                if (notificationText != null && !notificationText.isEmpty()) {
                                    // The notification is posted before playback starts, so it
                                    // appears while the clip is being played.
                                    liteShowNotification(notificationText);
                                }
                                LiteTTSBridge.getInstance().speak(
                                    wavBase64, vol, rate,
                                    new LiteTTSBridge.ResultCallback<String>() {
                                        // The reply waits for the bridge's callback, so the page's
                                        // promise settles with "TTS_FINISH" only when the bridge
                                        // reports the clip as finished.
                                        @Override public void onSuccess(String r) { callbackContext.success("TTS_FINISH"); }
                                        @Override public void onError(Exception e) { callbackContext.error(e != null ? e.getMessage() : "lite#speak failed"); }
                                    }
                                );
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#queueEnqueue")) {
                            try {
                                // Registered before enqueueing, so a "started" event from this
                                // batch reaches the page and the notification.
                                ensureLiteQueueEventBridge();
                                JSONArray segments;
                                // Segments may arrive as a JSON array or as a string holding one,
                                // and a missing argument enqueues an empty array.
                                if (args.length() > 1 && args.get(1) instanceof JSONArray) {
                                    segments = args.getJSONArray(1);
                                } else if (args.length() > 1) {
                                    segments = new JSONArray(args.getString(1));
                                } else {
                                    segments = new JSONArray();
                                }
                                LiteTTSBridge.getInstance().queueEnqueue(segments);
                                callbackContext.success("ok");
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#queueStart")) {
                            try {
                                ensureLiteQueueEventBridge();
                                // Volume and rate default to 1.0 when not supplied, and a
                                // non-numeric value fails the command with its exception message.
                                float vol = args.length() > 1 ? (float) args.getDouble(1) : 1.0f;
                                float rate = args.length() > 2 ? (float) args.getDouble(2) : 1.0f;
                                LiteTTSBridge.getInstance().queueStart(vol, rate);
                                callbackContext.success("ok");
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#queueStop")) {
                            try {
                                LiteTTSBridge.getInstance().queueStop();
                                // The notification is marked paused after the queue stops, and a
                                // delayed show still waiting is cancelled.
                                litePauseNotification();
                                callbackContext.success("ok");
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#queueStatus")) {
                            try {
                                // Replies with whatever status object the bridge builds,
                                // unchanged.
                                JSONObject status = LiteTTSBridge.getInstance().queueStatus();
                                callbackContext.success(status);
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#stop")) {
                            try {
                                LiteTTSBridge.getInstance().stopSpeaking();
                                litePauseNotification();
                                callbackContext.success("ok");
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else if (message.equals("lite#cancelPending")) {
                            try {
                                // Replies "ok" once the bridge call returns, and any thrown
                                // exception becomes the error message.
                                LiteTTSBridge.getInstance().cancelPendingOneShot();
                                callbackContext.success("ok");
                            } catch (Exception e) {
                                callbackContext.error(e.getMessage());
                            }
                        } else {
                            // Any command name not matched above ends here, after the bridge
                            // activity was already recorded.
                            callbackContext.error("unknow command");
                        }
                    }
                });

            } else {
                // Reached when the first argument is an empty string.
                callbackContext.error("Expected one non-empty string argument.");
            }

        } catch (Exception e) {
            // Only exceptions thrown before or while queuing the runnable arrive here. Errors
            // inside the runnable are handled there.
            callbackContext.error("failed");
        }
    }

    /**
     * Builds a JSON array of {Language, Name} from the voices chosen at init and replies to the
     * last system#voices caller with it as a string, not as an array.
     */
    void setVoices() {


        JSONArray jsonArray = new JSONArray();

        for (Object obj : Constants.voices) {
            Voice voice = (Voice) obj;

            JSONObject jsonObject = new JSONObject();
            try {

                // The locale's underscore form becomes a BCP 47 style tag. For example, en_US
                // becomes "en-US".
                jsonObject.put("Language", voice.getLocale().toString().replace("_", "-"));
                jsonObject.put("Name", voice.getName());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If either put throws, the partly filled object is still added, so the array keeps
            // one entry per voice.
            jsonArray.put(jsonObject);
        }

        String result = jsonArray.toString();

        System.out.print(result);

        systemVoicesCallbackContext.success(result);
    }

    /**
     * Opens the system content picker for any type. The activity is started without expecting a
     * result, so no chosen file is returned to the page.
     */
    public void openDownloadFolder() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        Constants.context.startActivity(intent);
    }

    /**
     * Holds the callback parked until the engine is ready, chooses the engine at construction and
     * turns speech into cached WAV files. The engine itself lives in Constants.tts, so it outlives
     * this wrapper.
     */
    public class SystemTTS {

        /**
         * The default tell() does nothing, so onInit can call it safely when no request was
         * parked.
         */
        public CallbackCls callback = new CallbackCls();

        private TextToSpeech.OnInitListener initTextToSpeechListener = new TextToSpeech.OnInitListener() 
        {
            @Override
            public void onInit(int status) 
            {
                // On a failed init isReady stays false, and parked requests are never run.
                if (status == TextToSpeech.SUCCESS) {
                    // The voice list is computed only once per process, since Constants.voices
                    // keeps it.
                    if (Constants.voices == null) {
                        try {
                            ArrayList<Object> localVoices = new ArrayList<>();

                            Object[] totalVoices = Constants.tts.getVoices().toArray();
                            ArrayList<Object> onlineVoices = new ArrayList<>();

                            for (Object obj : totalVoices) {
                                Voice voice = (Voice) obj;
                                int quality = voice.getQuality();

                                // Voices below normal quality are dropped. Of the rest, voices
                                // that need no network go to one list and network voices to the
                                // other.
                                if (quality >= Voice.QUALITY_NORMAL) {
                                    if (!voice.isNetworkConnectionRequired()) {
                                        localVoices.add(obj);

                                    } else {
                                        onlineVoices.add(obj);
                                    }
                                }
                            }

                            // Local voices are preferred, and the online ones are used only when
                            // no local voice qualifies.
                            if (localVoices.size() != 0) {
                                Constants.voices = localVoices.toArray();
                            } else {
                                Constants.voices = onlineVoices.toArray();
                            }

                        } catch (Exception e) {
                            // On any failure the list becomes empty, so setVoices replies "[]" and
                            // setVoiceAndSpeed matches no voice.
                            Constants.voices = new Object[0];
                        }
                    }

                    try {
                        // English is the default language until setVoiceAndSpeed picks a named
                        // voice. A result other than the two available codes is only logged.
                        int result = Constants.tts.setLanguage(Locale.ENGLISH);

                        if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                                && result != TextToSpeech.LANG_AVAILABLE) {
                            System.out.println("No tts engine.");
                        }
                    } catch (Exception e) {
                        ;
                    }

                    // isReady is set before tell(), so a command arriving while tell() runs speaks
                    // directly instead of replacing the callback again. It is set under the lock
                    // that commands check it under, so a callback they stored is the one told.
                    synchronized (SystemTTS.this) {
                        Constants.isReady = true;
                    }
                    // Runs the single parked request, a speak or a voice list, on the engine's
                    // callback thread.
                    callback.tell();

                }
            }
        };

        /**
         * Set when an incoming call interrupts speech, so callinEnd knows whether to resume.
         */
        public boolean isCallInStop = false;

        /**
         * The text callinEnd speaks again. Only speak2 sets it.
         */
        String ttsText = "";

        /**
         * The shared context is refreshed from the activity, and a new engine is created only if
         * none exists yet.
         */
        public SystemTTS(UtteranceProgressListener listener) {

            Constants.context = cordova.getActivity();

            if (Constants.tts == null) {
                try {
                    // Google's engine is asked for by package name when installed, and otherwise
                    // the device's default engine is used.
                    if (isPackageInstalled(Constants.context.getPackageManager(), "com.google.android.tts")) {
                        Constants.tts = new TextToSpeech(Constants.context, initTextToSpeechListener, "com.google.android.tts");
                    } else {
                        Constants.tts = new TextToSpeech(Constants.context, initTextToSpeechListener);
                    }
                } catch (Exception e) {
                    // If the constructor throws, the wrapper is marked ready with no voices so
                    // later commands run directly. The tell() here is the default no-op.
                    Constants.voices = new Object[0];
                    Constants.isReady = true;
                    callback.tell();
                }
            }

            // Each construction attaches its own listener to the shared engine, replacing any
            // earlier one.
            Constants.tts.setOnUtteranceProgressListener(listener);
        }

        /**
         * Picks the first voice whose name matches exactly. An unknown name keeps the current
         * voice.
         */
        public void setVoiceAndSpeed(String selectedVoice, String speed) {
            for (Object obj : Constants.voices) {
                Voice voice = (Voice) obj;
                if (voice.getName().equals(selectedVoice)) {
                    Constants.tts.setVoice(voice);
                    break;
                }
            }

            // A non-numeric speed throws NumberFormatException to the caller. For a speak that is
            // caught in system#speak as "failed".
            float speedNum = Float.parseFloat(speed);
            // The rate is a multiplier, so "1.5" speaks one and a half times as fast as normal.
            Constants.tts.setSpeechRate(speedNum);
        }

        /**
         * Speaks directly with a fixed utterance id, without a file or cache. onDone therefore
         * matches neither stored item for this speech.
         */
        public void speak2(String selectedVoice, String speed, String text) {
            setVoiceAndSpeed(selectedVoice, speed);
            ttsText = text;
            Constants.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "UniqueID");
        }

        public void speak(String selectedVoice, String speed, String text) {
            // Blank text returns before any work, so nothing plays and the speak callback gets no
            // reply.
            if (text.trim().length() == 0) return;

            setVoiceAndSpeed(selectedVoice, speed);

            // 키 생성 및 캐시 확인
            String voiceKey = selectedVoice + "|" + speed;
            // The key joins text with "voice|speed". For example, voice "v1" and speed "1.2" give
            // voiceKey "v1|1.2", the same artist value onDone rebuilds the key from.
            String uniqueKey = KeyGenerator.generateKey(text, voiceKey);
            AudioCacheManager cacheManager = AudioCacheManager.getInstance(Constants.context);
            
            if (cacheManager.hasCache(uniqueKey)) {
                String localPath = cacheManager.getLocalPath(uniqueKey);
                if (localPath != null) {
                    // 캐시된 파일로 재생 - AudioService 초기화 대기
                    ServiceBinder.bindAudioServiceIfNeeded(Constants.context);

                    // A cache hit returns without synthesizing, whether it plays now or after the
                    // one-second retry.
                    if (ServiceBinder.isServiceBound()) {
                        Constants.audioService.playLocalAudioForKey(systemTTSCallbackContext, uniqueKey, Constants.notificationTitle, 1);
                        return;
                    } else {
                        // AudioService가 아직 준비되지 않았으면 약간 대기 후 재시도
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ServiceBinder.isServiceBound()) {
                                    Constants.audioService.playLocalAudioForKey(systemTTSCallbackContext, uniqueKey, Constants.notificationTitle, 1);
                                }
                            }
                        }, 1000); // 1초 후 재시도
                        return;
                    }
                }
            }
            
            // 새로 생성
            String uttId = UUID.randomUUID().toString();
            // onDone reads this field when synthesis ends. The random UUID gives each synthesis
            // its own file name and utterance id.
            convertedMediaItem = convertMediaItem(selectedVoice, speed, uttId, text);
        }

        /**
         * Writes the text as a WAV file named after uttId and returns a media item describing it,
         * whose id matches the utterance id, so onDone can find it.
         */
        public MediaItem convertMediaItem(String selectedVoice, String speed, String uttId, String text) {

            setVoiceAndSpeed(selectedVoice, speed);

            // Spaces become hyphens only. Other characters in uttId pass into the file name
            // unchanged.
            String fileName = uttId.replace(" ", "-");

            File cachedDir = new File(Constants.context.getCacheDir(), "audio_cache");
            // mkdirs creates audio_cache under the app cache dir on first use, and its result is
            // not checked.
            if (!cachedDir.exists()) cachedDir.mkdirs();  // Ensure directory exists

            File file = new File(cachedDir, fileName + ".wav");

            // Overwritten by each conversion, so it always holds the most recent target path.
            Constants.convertPath = file.getAbsolutePath();

            // SUCCESS means the request was queued, not that the file is written. The file is
            // complete only when onDone arrives with this uttId.
            int result = Constants.tts.synthesizeToFile(text, null, new File(Constants.convertPath), uttId);
            if (result == TextToSpeech.SUCCESS) {
                Log.i("TTS to audio file", "Audio file saved at: " + Constants.convertPath);
            } else {
                Log.e("TTS to audio file", "Failed to save audio file.");
            }

            // The title and artist are what onDone rebuilds the cache key from, so both formats
            // must match those used in speak().
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(text)  // 반환받은 텍스트
                    .setArtist(selectedVoice + "|" + speed) // speaker
                    .build();

            // The URI is parsed from a plain absolute path, so its string form is that path.
            return new MediaItem.Builder()
                    .setMediaId(uttId)
                    .setUri(Uri.parse(Constants.convertPath))
                    .setMediaMetadata(metadata)
                    .build();
        }

        /**
         * Stops the engine's current and queued speech. It does not touch the audio service.
         */
        public void stop() {
            Constants.tts.stop();
        }

        /**
         * Stops only if the engine is speaking right now, so a call during silence will not cause
         * a resume later.
         */
        public void callinStart() {
            if (Constants.tts != null && Constants.tts.isSpeaking()) {
                isCallInStop = true;
                Constants.tts.stop();
            }
        }

        /**
         * Resumes from the start of ttsText, not from where speech was cut off, and clears the
         * flag so it resumes only once.
         */
        public void callinEnd() {
            if (Constants.tts != null) {
                if (isCallInStop) {
                    isCallInStop = false;
                    Constants.tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, "UniqueID");
                }
            }
        }
    }

    long focusCheckTime = 0;

    /**
     * The item from the latest speak() synthesis. onDone compares its id with the finished
     * utterance's id.
     */
    MediaItem convertedMediaItem = null;

    /**
     * Written by system#convert and read by onDone.
     */
    MediaItem convertedFile = null;

    /**
     * Holds work parked until the engine is ready. Commands replace it with a subclass whose
     * tell() speaks or lists voices.
     */
    public class CallbackCls {
        public void tell() {}
    }

    /**
     * Reports the active network as available or not, using the shared context. A null context or
     * no active network counts as offline.
     */
    public boolean isNetworkConnected() {

        if (Constants.context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) Constants.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();

            if (network != null) {
                return network.isAvailable();
            }
        }

        return false;
    }
}
