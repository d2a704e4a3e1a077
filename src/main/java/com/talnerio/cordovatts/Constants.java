/*
 * Process-wide static fields through which MainActivity, the plug-in and AudioService share one
 * context, the TTS engines, playback and focus flags, and content shared into the app.
 * MainActivity.onCreate sets mainActivity and context, and Utils reads context, so onCreate must
 * run before anything that reads it.
 */
package com.talnerio.cordovatts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.talnerio.personalweb.MainActivity;

/**
 * State shared by the plug-in, its service and the app's activity.
 */
public class Constants {

    public static MainActivity mainActivity;
    public static Context context;

    // System text-to-speech engine, its voices and whether onInit has run.
    public static TextToSpeech tts;
    public static ttsplugin.SystemTTS systemTTS;
    public static Object[] voices;
    public static boolean isReady;
    public static String convertPath;

    public static AudioService audioService;
    public static OnlineTTS onlineTTS;
    public static SleepTimer sleepTimer;
    public static String notificationTitle;
    /**
     * Starts at full volume, 1, so playback is audible before any volume is set.
     */
    public static float volume = 1;

    // Audio focus: a request is made only after a recorded loss, so this starts as a loss.
    public static AudioManager.OnAudioFocusChangeListener afChangeListener;
    public static boolean isAudioFocusLoss = true;
    public static boolean isMixingMusic;

    public static boolean isAskNotificationPermission;
    public static boolean isLaunched;

    // What was shared into the app, handed out once by getlocalurl and getlocalpdf.
    public static String sharedUrl = "";
    public static String localSharedPdfPath = "";
}
