/*
 * Checks lite#init against a local CDN from TestMedia.cdn. The CDN bases point at the server
 * before the app starts. The first init fails while one model is hidden; the second resumes and
 * reports ready. hidden and log are shared with the server thread, hence the concurrent
 * collections. The finally block closes the server even when an assertion fails.
 */
package com.talnerio.cordovatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnerio.cordovatts.lite.LitePaths;
import com.talnerio.personalweb.AppRunner;
import com.talnerio.personalweb.RecordingWebView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** lite#init downloads the models and voices from the CDN (a server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class LiteInitTest {

    @Test
    public void initDownloadsResumesAndLoads() throws Exception {
        Set<String> hidden = Collections.newSetFromMap(new ConcurrentHashMap<>());
        List<String> log = new CopyOnWriteArrayList<>();
        // The server answers hidden files with 404, which the first init reports as the error
        // asserted below.
        hidden.add("vocoder.onnx");
        ServerSocket cdn = TestMedia.cdn(hidden, log);
        try {
            LitePaths.ONNX_CDN_BASE = TestMedia.base(cdn) + "/onnx_files";
            LitePaths.VOICE_CDN_BASE = TestMedia.base(cdn) + "/voice_styles";
            AppRunner app = AppRunner.start();
            // A model left short by an earlier run, with no manifest entry, is fetched again.
            LitePaths.init(app.activity);
            // A one-byte text_encoder.onnx stands for a file cut short. LitePaths.init is called
            // first so getOnnxDir names the folder the app uses.
            Files.write(new File(LitePaths.getOnnxDir(), "text_encoder.onnx").toPath(), new byte[]{1});

            assertEquals("error:Download failed (404): vocoder.onnx", app.send("lite#init").await(20000));

            // Emptying the set lets the second init fetch vocoder.onnx.
            hidden.clear();
            assertEquals("ok:{\"status\":\"ready\"}", app.send("lite#init").await(20000));
            // text_encoder.onnx is fetched once over both runs: the short file is replaced, and
            // the copy from the failed run is not fetched again.
            assertEquals(1, Collections.frequency(log, "GET /onnx_files/text_encoder.onnx"));
            // Voice names are URL-encoded, a space becoming %20.
            assertTrue(log.contains("GET /voice_styles/Story%20Teller.json"));
            // Progress reaches the page asynchronously, so 100 is polled for; 68 is checked only
            // once 100 has arrived.
            assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(
                    "javascript:window['liteModelProgress']('100')"), 2000));
            assertTrue(RecordingWebView.SCRIPTS.contains("javascript:window['liteModelProgress']('68')"));
        } finally {
            cdn.close();
        }
    }
}
