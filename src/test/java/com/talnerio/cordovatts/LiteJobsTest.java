/*
 * Tests the lite voice commands on tiny test models from a local CDN. setUp points LitePaths at
 * the server, starts the app and waits for lite#init to report ready, so every test begins with
 * models loaded. Replies are strings such as ok:{json} or error:message; synthesize strips the
 * three-character ok: prefix and parses the JSON. Queue tests read page events through events, and
 * playback state through the notification's play/pause action.
 */
package com.talnerio.cordovatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.util.Base64;

import com.talnerio.cordovatts.lite.LitePaths;
import com.talnerio.personalweb.AppRunner;
import com.talnerio.personalweb.RecordingWebView;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lite voice's jobs, on tiny test models served by a CDN on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LiteJobsTest {

    private ServerSocket cdn;
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        // Nothing is hidden, and the request log is not inspected.
        cdn = TestMedia.cdn(Collections.emptySet(), new CopyOnWriteArrayList<>());
        LitePaths.ONNX_CDN_BASE = TestMedia.base(cdn) + "/onnx_files";
        LitePaths.VOICE_CDN_BASE = TestMedia.base(cdn) + "/voice_styles";
        app = AppRunner.start();
        assertEquals("ok:{\"status\":\"ready\"}", app.send("lite#init").await(20000));
    }

    @After
    public void tearDown() throws Exception {
        cdn.close();
    }

    private JSONObject synthesize(String text, String voice) throws Exception {
        // The fifth argument is the step count, fixed here at 2.
        String reply = app.send("lite#synthesize", text, voice, "en", 2, 1.0).await(20000);
        // The reply is the assertion message, so a failure shows the error text.
        assertTrue(reply, reply.startsWith("ok:"));
        return new JSONObject(reply.substring(3));
    }

    @Test
    public void synthesizeGivesAWavThatFollowsTheText() throws Exception {
        JSONObject shortOne = synthesize("Hi", "M1");
        JSONObject longOne = synthesize("Hello there", "M1");
        // 0.1 s a token, "<en>Hi</en>" being 11 tokens, at 800 samples a second.
        assertEquals(1.1, shortOne.getDouble("duration"), 1e-4);
        // 44-byte WAV header plus 2 bytes per 16-bit sample: 1.1 s at 800 samples a second is 880
        // samples, 1804 bytes.
        assertEquals(44 + 2 * 880, Base64.decode(shortOne.getString("wavBase64"), Base64.DEFAULT).length);
        // "<en>Hello there</en>" is 20 tokens: 2.0 s, 1600 samples, 3244 bytes.
        assertEquals(2.0, longOne.getDouble("duration"), 1e-4);
        assertEquals(44 + 2 * 1600, Base64.decode(longOne.getString("wavBase64"), Base64.DEFAULT).length);

        // An unknown voice fails with its name in the message.
        assertEquals("error:Voice style not found for Nobody",
                app.send("lite#synthesize", "Hi", "Nobody", "en", 2, 1.0).await(20000));

        // Each step of the test model halves the noise, so twelve steps leave it far quieter.
        String oneStep = app.send("lite#synthesize", "Noise", "M1", "en", 1, 1.0).await(20000);
        String twelveSteps = app.send("lite#synthesize", "Quiet", "M1", "en", 12, 1.0).await(20000);
        // Peaks are compared, not lengths: one step must be over a hundred times louder than
        // twelve.
        assertTrue(peak(oneStep) > 100 * peak(twelveSteps));
    }

    /** The largest sample of a lite#synthesize reply's WAV. */
    private static int peak(String reply) throws JSONException {
        byte[] wav = Base64.decode(new JSONObject(reply.substring(3)).getString("wavBase64"), Base64.DEFAULT);
        ByteBuffer pcm = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // Starts after the 44-byte header and reads little-endian 16-bit samples; the i + 1 bound
        // drops a trailing odd byte. Samples widen to int before Math.abs, so -32768 counts as
        // 32768.
        for (int i = 44; i + 1 < wav.length; i += 2) peak = Math.max(peak, Math.abs(pcm.getShort(i)));
        return peak;
    }

    @Test
    public void cachedSynthesizeHitsAndMisses() throws Exception {
        JSONObject made = synthesize("Cached text", "F2");
        // cachedSynthesize takes no step count; a hit returns the very WAV that synthesize made
        // for this text and voice.
        String hit = app.send("lite#cachedSynthesize", "Cached text", "F2", "en", 1.0).await(5000);
        assertEquals(made.getString("wavBase64"), new JSONObject(hit.substring(3)).getString("wavBase64"));
        // A miss replies with an empty JSON object, not an error.
        assertEquals("ok:{}", app.send("lite#cachedSynthesize", "Never made", "F2", "en", 1.0).await(5000));
    }

    @Test
    public void speakPlaysAndShowsTheNotification() throws Exception {
        String wav = synthesize("Hi", "M1").getString("wavBase64");
        // The fifth argument becomes the notification text.
        assertEquals("ok:TTS_FINISH", app.send("lite#speak", wav, 1.0, 1.0, "Now reading").await(10000));
        assertEquals("Now reading", TestMedia.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // "@@@" does not decode to playable audio, so the command fails; the notification text is
        // left out.
        assertEquals("error:Lite TTS audio playback failed", app.send("lite#speak", "@@@", 1.0, 1.0).await(5000));
    }

    @Test
    public void queuePlaysInOrderAndPausesTheNotification() throws Exception {
        // Each item carries id, text and totalStep.
        JSONArray items = new JSONArray("[{\"id\":\"a\",\"text\":\"One.\",\"totalStep\":2},"
                + "{\"id\":\"b\",\"text\":\"Two.\",\"totalStep\":2}]");
        assertEquals("ok:ok", app.send("lite#queueEnqueue", items).await(5000));
        assertEquals("ok:ok", app.send("lite#queueStart", 1.0, 1.0).await(5000));
        // Events reach the page asynchronously; idle marks the queue's end.
        assertTrue(AppRunner.await(() -> events().contains("idle:"), 20000));
        // events drops ready events, leaving started and finished for each item, in order, then
        // idle.
        assertEquals(List.of("started:a", "finished:a", "started:b", "finished:b", "idle:"), events());
        assertTrue(AppRunner.await(() -> "Play".equals(TestMedia.playPause()), 3000));
        assertEquals("Two.", TestMedia.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Items added after the queue went idle play from the first of them.
        app.send("lite#queueEnqueue", new JSONArray("[{\"id\":\"c\",\"text\":\"Three.\",\"totalStep\":2}]")).await(5000);
        app.send("lite#queueStart", 1.0, 1.0).await(5000);
        assertTrue(AppRunner.await(() -> events().size() == 8, 20000));
        // events returns every queue event since start, so the second run's three sit at indexes 5
        // to 7.
        assertEquals(List.of("started:c", "finished:c", "idle:"), events().subList(5, 8));
        assertEquals("ok:ok", app.send("lite#queueStop").await(5000));
    }

    @Test
    public void queueStatusAndStop() throws Exception {
        // Sent as a JSON string rather than a JSONArray, and without totalStep.
        app.send("lite#queueEnqueue", "[{\"id\":\"a\",\"text\":\"One.\"},{\"id\":\"b\",\"text\":\"Two.\"}]").await(5000);
        JSONObject status = new JSONObject(app.send("lite#queueStatus").await(5000).substring(3));
        assertEquals("[\"a\",\"b\"]", status.getJSONArray("queuedIds").toString());
        // Enqueueing alone does not start playback.
        assertEquals(false, status.getBoolean("isPlaying"));

        assertEquals("ok:ok", app.send("lite#queueStop").await(5000));
        status = new JSONObject(app.send("lite#queueStatus").await(5000).substring(3));
        // queueStop empties the queued ids.
        assertEquals(0, status.getJSONArray("queuedIds").length());
    }

    @Test
    public void stopAndCancelPending() throws Exception {
        String wav = synthesize("A longer text, read for a few seconds.", "M1").getString("wavBase64");
        AppRunner.Reply speaking = app.send("lite#speak", wav, 1.0, 1.0, "Long one");
        // A Pause action means playback is under way; Play after the stop means it ended.
        assertTrue(AppRunner.await(() -> "Pause".equals(TestMedia.playPause()), 5000));
        assertEquals("ok:ok", app.send("lite#stop").await(5000));
        assertTrue(AppRunner.await(() -> "Play".equals(TestMedia.playPause()), 3000));
        // A stopped speak never replies, so await returns null after 1 s.
        assertNull(speaking.await(1000));
        assertEquals("ok:ok", app.send("lite#cancelPending").await(5000));
    }

    /** type:id of the queue's events that reached the page, without "ready". */
    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (String js : RecordingWebView.SCRIPTS) {
            // Only calls to the page's liteQueueEvent function count. The event is the JSON
            // between the last "](" and the closing parenthesis.
            if (!js.contains("liteQueueEvent'](")) continue;
            JSONObject event;
            try {
                event = new JSONObject(js.substring(js.lastIndexOf("](") + 2, js.length() - 1));
            } catch (JSONException e) {
                // An unparsable event fails the test with the script as its message.
                throw new AssertionError(js, e);
            }
            if (!"ready".equals(event.optString("type"))) out.add(event.optString("type") + ":" + event.optString("id"));
        }
        return out;
    }
}
