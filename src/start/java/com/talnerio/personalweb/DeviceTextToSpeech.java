/*
 * Stands in for the device's speech engine under Robolectric. Each synthesizeToFile call first
 * lets the base shadow record the request. It then overwrites the target file with a generated WAV
 * whose length follows the text. Finally it starts a thread that sleeps and then posts to the main
 * looper, so range and done callbacks reach the listener on the main thread after the call has
 * returned.
 */
package com.talnerio.personalweb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The device's speech engine. Robolectric's TextToSpeech records each synthesis and writes its text
 * into the file; this engine writes a WAV there instead, 60 ms a character, and, working on a thread
 * of its own in real time, about 300 ms later reports each word's range and then that it is done.
 */
@Implements(TextToSpeech.class)
public class DeviceTextToSpeech extends ShadowTextToSpeech {

    private static final Pattern WORD = Pattern.compile("\\S+");

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId)
            throws IOException {
        // The base call runs first so its record of the synthesis is kept. Its file contents are
        // then replaced by the WAV below, and its result code is returned unchanged.
        int result = super.synthesizeToFile(text, params, file, utteranceId);
        String words = text.toString();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 0.06 s a character: a 50-character text gives a 3-second WAV.
            out.write(DeviceMedia.wav(0.06 * words.length()));
        }
        // Built here rather than on the worker, so the posts always go to the main thread
        // whichever thread called this method.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupted wait ends the thread with no range or done callback at all.
                return;
            }
            main.post(() -> {
                // The listener is read when the callbacks fire, not when synthesis starts, so a
                // listener set after this call still gets them. With none set, nothing is
                // reported.
                UtteranceProgressListener listener = getUtteranceProgressListener();
                if (listener == null) return;
                Matcher word = WORD.matcher(words);
                while (word.find()) listener.onRangeStart(utteranceId, word.start(), word.end(), 0);
                listener.onDone(utteranceId);
            });
        }, "tts-engine").start();
        return result;
    }
}
