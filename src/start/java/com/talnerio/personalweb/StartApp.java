package com.talnerio.personalweb;

import android.speech.tts.Voice;

import com.talnerio.cordovatts.Constants;
import com.talnerio.cordovatts.lite.LitePaths;

import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric and sends it the commands of -Dcommands (a JSON array
 * of argument arrays), printing each reply and each javascript: the app runs in its WebView.
 * -Dcdn points the lite model CDN at a base URL (with onnx_files/ and voice_styles/ under it);
 * -Dwait is how long a command's reply is waited for, in ms.
 * mvn -q test -Dtest=StartApp -Dcommands='[["network"],["system#voices"]]'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String cdn = System.getProperty("cdn", "");
        if (!cdn.isEmpty()) {
            LitePaths.ONNX_CDN_BASE = cdn + "/onnx_files";
            LitePaths.VOICE_CDN_BASE = cdn + "/voice_styles";
        }
        JSONArray commands = new JSONArray(System.getProperty("commands", "[[\"device#ok\"]]"));
        long wait = Long.parseLong(System.getProperty("wait", "5000"));

        AppRunner app = AppRunner.start();
        boolean ttsReady = false;
        int shown = print(0);
        for (int i = 0; i < commands.length(); i++) {
            JSONArray command = commands.getJSONArray(i);
            System.out.println("> " + command);
            AppRunner.Reply reply = app.send(command);
            if (!ttsReady && Constants.tts != null) {
                // The device's engine reports that it is ready, with one voice, a moment later.
                AppRunner.await(() -> false, 200);
                AppRunner.deliverTtsInit(new Voice("en-us-x-local", Locale.US,
                        Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
                ttsReady = true;
            }
            if (reply.await(wait) == null) System.out.println("< (no reply)");
            shown = print(shown);
            for (PluginResult result : reply.results) System.out.println("< " + AppRunner.Reply.text(result));
        }
    }

    private static int print(int from) {
        int n = RecordingWebView.SCRIPTS.size();
        for (int i = from; i < n; i++) System.out.println("js " + RecordingWebView.SCRIPTS.get(i));
        return n;
    }
}
