/*
 * Tests online download, caching and playback against a local HTTP server from TestMedia.serve.
 * Its handler logs each request into requests as method, path, body and X-Token header, and picks
 * its reply by path prefix. SETTINGS supplies that X-Token header. Every reply carries an x-smark
 * header of mark plus the path, which appears as the ok result, so a reply shows which request
 * served it. Cache keys are the URL followed by the params string.
 */
package com.talnerio.cordovatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnerio.personalweb.AppRunner;
import com.talnerio.personalweb.DeviceMedia;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online audio, with a server on this machine standing for the online speech server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAudioTest {

    private static final String SETTINGS = "{\"headers\":{\"X-Token\":\"abc\"}}";

    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Holds the replies to /pair, a long speech, until two of its requests are in. */
    private final CountDownLatch pair = new CountDownLatch(2);
    private ServerSocket server;
    private String base;
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        server = TestMedia.serve((method, path, headers, body) -> {
            requests.add(method + " " + path + " " + new String(body, StandardCharsets.UTF_8) + " " + headers.get("x-token"));
            // Each /pair request counts down and then waits up to 5 s for the other, so neither is
            // answered until both downloads are in flight.
            if (path.startsWith("/pair")) {
                pair.countDown();
                try {
                    pair.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // /short gets 10 zero bytes, /unreadable 2000 zero bytes, /busy a two-line text body,
            // /pair 60 s of WAV, and any other path 0.2 s of WAV.
            byte[] reply = path.startsWith("/short") ? new byte[10] : path.startsWith("/unreadable") ? new byte[2000]
                    : path.startsWith("/busy") ? "busy\nlater".getBytes()
                    : DeviceMedia.wav(path.startsWith("/pair") ? 60 : 0.2);
            // Only /busy gets status 503.
            return new TestMedia.Response(path.startsWith("/busy") ? 503 : 200, reply, "x-smark: mark" + path + "\r\n");
        });
        base = TestMedia.base(server);
        app = AppRunner.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private String download(String url, String params) throws Exception {
        return app.send("aca#onlinedownload", url, params, SETTINGS).await(10000);
    }

    @Test
    public void downloadPostsTheParamsAndCaches() throws Exception {
        // The first command clears what an earlier run left in the old audio folder.
        File stale = new File(app.activity.getFilesDir(), "files/audio/old.mp3");
        // Creates files/audio/old.mp3 under the app's files folder.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        String params = "{\"t1\":\"SGVsbG8=\",\"voice\":\"v\"}";
        assertEquals("ok:mark/tts", download(base + "/tts", params));
        // The params go as the POST body and the settings' X-Token as a header.
        assertEquals(List.of("POST /tts " + params + " abc"), requests);
        // The whole folder is gone after the first command.
        assertFalse(stale.getParentFile().exists());

        // The repeat is served from the cache: still one request.
        assertEquals("ok:mark/tts", download(base + "/tts", params));
        assertEquals(1, requests.size());
    }

    @Test
    public void twoDownloadsOfOneKeyAtOnceBothCache() throws Exception {
        String params = "{\"voice\":\"v\"}";
        AppRunner.Reply first = app.send("aca#onlinedownload", base + "/pair", params, SETTINGS);
        AppRunner.Reply second = app.send("aca#onlinedownload", base + "/pair", params, SETTINGS);
        assertEquals("ok:mark/pair", first.await(10000));
        assertEquals("ok:mark/pair", second.await(10000));
        // Both downloads reach the server and both succeed, leaving an entry under their shared
        // key.
        assertEquals(2, requests.size());
        assertTrue(AudioCacheManager.getInstance(Constants.context).hasCache(base + "/pair" + params));
    }

    @Test
    public void downloadOfAPreviewIsAGet() throws Exception {
        // With previewUrl set, that URL is fetched with GET: the logged body is empty and the
        // token header is null.
        String params = "{\"previewUrl\":\"" + base + "/preview\"}";
        assertEquals("ok:mark/preview", download(base + "/tts", params));
        assertEquals(List.of("GET /preview  null"), requests);
    }

    @Test
    public void downloadRejectsBadReplies() throws Exception {
        // Too-short and unreadable bodies fail with err#. A 503 replies ok with err# and the first
        // line of the body, busy.
        assertEquals("error:err#", download(base + "/short", "{}"));
        assertEquals("error:err#", download(base + "/unreadable", "{}"));
        assertEquals("ok:err# busy", download(base + "/busy", "{}"));
        // A rejected reply leaves no cache entry.
        assertFalse(AudioCacheManager.getInstance(Constants.context).hasCache(base + "/unreadable{}"));
    }

    @Test
    public void onlinePlaysTheCachedFile() throws Exception {
        String params = "{\"voice\":\"v\"}";
        download(base + "/tts", params);
        assertEquals("ok:TTS_FINISH", app.send("aca#online", base + "/tts" + params, "1.0", "1").await(10000));
        // An uncached key fails with no_cache# followed by the key.
        assertEquals("error:no_cache#nokey", app.send("aca#online", "nokey", "1.0", "1").await(5000));
    }

    @Test
    public void clearpreloadsDropsTheCache() throws Exception {
        String params = "{\"voice\":\"v\"}";
        download(base + "/tts", params);
        // Not awaited; the dropped entry is polled for instead.
        app.send("clearpreloads");
        String key = base + "/tts" + params;
        assertTrue(AppRunner.await(() -> !AudioCacheManager.getInstance(Constants.context).hasCache(key), 5000));
        assertEquals("error:no_cache#" + key, app.send("aca#online", key, "1.0", "1").await(5000));
    }

    @Test
    public void cacheKeepsTheNewest100() throws Exception {
        // 101 distinct keys: the first, n=0, is evicted, leaving 100 entries and 100 files.
        for (int i = 0; i < 101; i++) {
            String params = "{\"n\":" + i + "}";
            assertEquals("ok:mark/tts", download(base + "/tts", params));
        }
        AudioCacheManager cache = AudioCacheManager.getInstance(Constants.context);
        assertFalse(cache.hasCache(base + "/tts{\"n\":0}"));
        assertTrue(cache.hasCache(base + "/tts{\"n\":1}"));
        assertTrue(cache.hasCache(base + "/tts{\"n\":100}"));
        assertEquals(100, new File(Constants.context.getCacheDir(), "audio_cache").list().length);
    }

    @Test
    public void cleanupDeletesFilesWithoutAnEntry() throws Exception {
        String params = "{\"voice\":\"v\"}";
        download(base + "/tts", params);
        File dir = new File(Constants.context.getCacheDir(), "audio_cache");
        File stray = new File(dir, "stray.mp3");
        File partial = new File(dir, "x.mp3.tmp");
        assertTrue(stray.createNewFile() && partial.createNewFile());
        // The partial .tmp is backdated 25 hours; it and the stray file, which has no entry, are
        // both deleted while the real entry stays.
        assertTrue(partial.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));

        AudioCacheManager cache = AudioCacheManager.getInstance(Constants.context);
        // cleanUpCache is private, so it is reached by reflection.
        Method cleanUp = AudioCacheManager.class.getDeclaredMethod("cleanUpCache");
        cleanUp.setAccessible(true);
        cleanUp.invoke(cache);
        assertFalse(stray.exists() || partial.exists());
        assertTrue(cache.hasCache(base + "/tts" + params));
    }

    @Test
    public void filterPrefixFromString() {
        assertEquals("Hello", AudioService.filterPrefixFromString("Read aloud this text in British accent: Hello"));
        assertEquals("Hi", AudioService.filterPrefixFromString("Read aloud this text: Hi"));
        // Text up to the colon is dropped only for the read-aloud prefixes; other text with a
        // colon is returned unchanged.
        assertEquals("Just text: here", AudioService.filterPrefixFromString("Just text: here"));
    }
}
