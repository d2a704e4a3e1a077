/*
 * Runs the system voice jobs ("system#voices", "system#speak", "system#stop", "system#convert" and
 * "progress") through AppRunner, with Robolectric's shadow TextToSpeech as the engine. Most tests
 * call startReady, which sends "device#ok" and then delivers the engine's init with one voice.
 * Each reply is a string starting with "ok:" or "error:", read through Reply.await with a timeout;
 * await gives null when nothing arrived in time. The tests then check what the jobs left in the
 * shared statics of Constants (tts, volume, context, convertPath), in the posted notification, and
 * in AudioCacheManager, whose keys come from KeyGenerator over the text and "voice|speed".
 */
package com.talnerio.cordovatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.speech.tts.Voice;

import com.talnerio.personalweb.AppRunner;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system voice jobs, with Robolectric's TextToSpeech as the device's engine. */
@RunWith(RobolectricTestRunner.class)
public class SystemVoiceTest {

    /**
     * The one voice that the voices test expects to pass the filter; it differs from the dropped
     * ones only in its third and fourth arguments.
     */
    private static final Voice GOOD = AppRunner.voice("en-us-good", Locale.US, 400, false);

    /** Starts the app with the engine ready, as a device would have it. */
    private static AppRunner startReady() throws Exception {
        AppRunner app = AppRunner.start();
        // The engine's init is delivered only after "device#ok" has answered, so later jobs find
        // the engine ready.
        app.send("device#ok").await(5000);
        AppRunner.deliverTtsInit(GOOD);
        return app;
    }

    @Test
    public void voicesListsTheOfflineOnesOfGoodQuality() throws Exception {
        AppRunner app = AppRunner.start();
        AppRunner.Reply reply = app.send("system#voices");
        // A condition that is never true makes this a 200 ms pause, so the voices request is
        // already waiting when the engine's init arrives.
        AppRunner.await(() -> false, 200);
        AppRunner.deliverTtsInit(GOOD,
                AppRunner.voice("en-gb-low", Locale.UK, 200, false),
                AppRunner.voice("fr-net", Locale.FRANCE, 400, true));
        // Only the first voice is listed: "en-gb-low" (200 instead of 400) and "fr-net" (true
        // instead of false) are dropped, and the locale is written as the tag "en-US".
        assertEquals("ok:[{\"Language\":\"en-US\",\"Name\":\"en-us-good\"}]", reply.await(5000));
    }

    @Test
    public void speakSynthesizesCachesAndPlays() throws Exception {
        AppRunner app = startReady();
        // Arguments are voice name, speed, text and volume; the volume "0.8" ends up as the float
        // in Constants.volume.
        assertEquals("ok:TTS_FINISH", app.send("system#speak", "en-us-good", "1.0", "Hello there", "0.8").await(10000));
        File wav = shadowOf(Constants.tts).getLastSynthesizeToFile();
        assertEquals(0.8f, Constants.volume, 0f);
        assertEquals("Hello there", TestMedia.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The cache key is built from the text and "voice|speed", so volume plays no part in it.
        assertTrue(AudioCacheManager.getInstance(Constants.context)
                .hasCache(KeyGenerator.generateKey("Hello there", "en-us-good|1.0")));

        // The same text again plays from the cache, without a new synthesis.
        assertEquals("ok:TTS_FINISH", app.send("system#speak", "en-us-good", "1.0", "Hello there", "1").await(10000));
        // The last synthesized file is unchanged even though the volume is now "1", which shows
        // the cache hit ignores volume.
        assertEquals(wav, shadowOf(Constants.tts).getLastSynthesizeToFile());
    }

    @Test
    public void speakIgnoresBlankTextAndFailsWithoutArguments() throws Exception {
        AppRunner app = startReady();
        // Blank text gets no reply at all within 300 ms, and nothing is synthesized.
        assertNull(app.send("system#speak", "en-us-good", "1.0", "   ", "1").await(300));
        assertNull(shadowOf(Constants.tts).getLastSynthesizeToFile());
        // With only two arguments the job answers "error:failed" rather than staying silent.
        assertEquals("error:failed", app.send("system#speak", "en-us-good", "1.0").await(5000));
    }

    @Test
    public void progressReportsWordRanges() throws Exception {
        AppRunner app = startReady();
        AppRunner.Reply progress = app.send("progress");
        app.send("system#speak", "en-us-good", "1.0", "Hello there", "1");
        // Progress arrives as "start length" pairs: "Hello" starts at 0 with length 5, and "there"
        // at 6 with length 5.
        assertEquals("ok:0 5", progress.await(5000));
        assertTrue(AppRunner.await(() -> progress.results.size() == 2, 5000));
        // The progress reply stays open and collects every callback in results; the second entry
        // is the second word.
        assertEquals("ok:6 5", AppRunner.Reply.text(progress.results.get(1)));
    }

    @Test
    public void stopCancelsThePendingPlayback() throws Exception {
        AppRunner app = startReady();
        AppRunner.Reply reply = app.send("system#speak", "en-us-good", "1.0", "Stop me", "1");
        // The engine is done and the playback waits for the service.
        String key = KeyGenerator.generateKey("Stop me", "en-us-good|1.0");
        // The cache entry appears once synthesis is done, so stop is sent after synthesis and
        // before playback.
        assertTrue(AppRunner.await(() -> AudioCacheManager.getInstance(Constants.context).hasCache(key), 5000));
        app.send("system#stop");
        Thread.sleep(300);
        // The stopped speak never answers.
        assertNull(reply.await(3000));
        // The play/pause action reads "Play", meaning playback did not go on.
        assertEquals("Play", TestMedia.playPause());
    }

    @Test
    public void convertWritesATitledFile() throws Exception {
        AppRunner app = startReady();
        AppRunner.Reply reply = app.send("system#convert", "en-us-good", "1.0", "my doc", "Some text");
        // The title "my doc" becomes the file name "my-doc.wav" in the audio_cache folder of the
        // cache directory.
        File expected = new File(Constants.context.getCacheDir(), "audio_cache/my-doc.wav");
        assertEquals("ok:" + expected.getAbsolutePath(), reply.await(5000));
        // The reply can come before synthesis ends, so the test waits for the engine to write this
        // file.
        assertTrue(AppRunner.await(() -> expected.equals(shadowOf(Constants.tts).getLastSynthesizeToFile()), 5000));
        assertEquals("Some text", shadowOf(Constants.tts).getLastSynthesizeToFileText());
        assertEquals(expected.getAbsolutePath(), Constants.convertPath);
    }

    @Test
    public void cacheKeysFollowTextVoiceAndSpeed() {
        String key = KeyGenerator.generateKey("Hello", "v1|1.0");
        assertEquals(key, KeyGenerator.generateKey("Hello", "v1|1.0"));
        assertNotEquals(key, KeyGenerator.generateKey("Hello!", "v1|1.0"));
        assertNotEquals(key, KeyGenerator.generateKey("Hello", "v2|1.0"));
        assertNotEquals(key, KeyGenerator.generateKey("Hello", "v1|1.2"));
        // "ab" with "c" and "a" with "bc" give different keys, so a key is not built from the
        // plain joined string.
        assertNotEquals(KeyGenerator.generateKey("ab", "c"), KeyGenerator.generateKey("a", "bc"));
    }
}
