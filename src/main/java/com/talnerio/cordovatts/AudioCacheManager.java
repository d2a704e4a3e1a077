/*
 * Keeps a process-wide disk cache of spoken-audio files fetched over HTTP, indexed by an in-memory
 * map whose key is the URL joined with the request parameters. downloadAudio runs on a pool of
 * three threads. On a hit it reports at once; otherwise it fetches by GET from a preview URL or by
 * POST with the parameters as the JSON body, checks the bytes are playable audio, moves them into
 * the cache directory and records an entry before calling back. A scheduled task every ten minutes
 * deletes files with no entry or older than a day, then trims the rest to 100 MB. The map itself
 * is capped at 100 entries, dropped in insertion order, and release or clearInstance stops both
 * executors.
 */
package com.talnerio.cordovatts;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class AudioCacheManager {
    private static final String TAG = "AudioCacheManager";
    /**
     * Compared against an entry's lastAccessTime, which is fixed when the entry is created, so
     * expiry counts from caching time rather than from the last read.
     */
    private static final long EXPIRY_MS = 24 * 60 * 60 * 1000L; // 1 ngày
    /**
     * Enforced only by cleanUpCache, so the directory can grow past this between runs.
     */
    private static final long MAX_CACHE_BYTES = 100 * 1024 * 1024L; // 100 MB

    /**
     * Read and written only inside the class-locked getInstance and clearInstance.
     */
    private static AudioCacheManager instance;
    private final Context context;
    /**
     * Insertion order decides which entries trimAudioMappingTo100 drops, and putting an existing
     * key again keeps its old position. The wrapper makes single calls atomic, but every iteration
     * below also locks on the map, as the synchronized wrapper requires.
     */
    private final Map<String, AudioCacheEntry> audioMapping = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * At most three downloads run at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);
    /**
     * One thread, so two cleanup runs never overlap.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One cached file. text and mark are filled in after construction, and both stay "" when
     * nothing sets them.
     */
    private static class AudioCacheEntry {
        final String key;
        final String localPath;
        final String url;
        final String params;
        String text = "";
        String mark = "";
        final long lastAccessTime;

        AudioCacheEntry(String key, String localPath, String url, String params, long lastAccessTime) {
            this.key = key;
            this.localPath = localPath;
            this.url = url;
            this.params = params;
            this.lastAccessTime = lastAccessTime;
        }
    }

    // ---- Singleton ----
    public static synchronized AudioCacheManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AudioCacheManager(ctx);
        }
        return instance;
    }

    /**
     * The application context is kept so the long-lived singleton holds no Activity. The first
     * cleanup runs ten minutes after creation and then every ten minutes.
     */
    private AudioCacheManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        cleanupExecutor.scheduleAtFixedRate(this::cleanUpCache, 10, 10, TimeUnit.MINUTES);
    }


    /**
     * Waits up to five seconds for each executor. If the wait is interrupted, both are forced
     * down. The executors are final, so after this the instance cannot download or clean again,
     * and clearInstance drops it so the next getInstance builds a new one.
     */
    public void release() {
        try {
            cleanupExecutor.shutdown();
            downloadExecutor.shutdown();
            cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS);
            downloadExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            cleanupExecutor.shutdownNow();
            downloadExecutor.shutdownNow();
        }
    }

    /**
     * Recreates the directory if it has been removed, for example by clearAllCacheCompletely. A
     * failure is only logged and the File is still returned.
     */
    private File getCacheDir() {
        File dir = new File(context.getCacheDir(), "audio_cache");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Failed to create cache directory");
        }
        return dir;
    }

    // ---- Download and save ----
    public void downloadAudio(String url, String params, JSONObject extra, OnlineTTSCallback callback, CallbackContext context) {
        // Null params count as empty, so url "u" with params null gives key "u", and with params
        // {"v":1} it gives key u{"v":1}.
        String key = url + (params != null ? params : "");
        downloadExecutor.submit(() -> {
            HttpURLConnection conn = null;
            File tmpFile = null;
            try {
                // The hit check happens inside the task, so even a cached request waits its turn
                // in the pool before the callback gets the stored mark.
                if (hasCache(key)) {
                    AudioCacheEntry entry = audioMapping.get(key);
                    if (callback != null) {
                        callback.downloadFinish(context, entry != null ? entry.mark : "");
                    }
                    return;
                }

                String filename = generateFileName(url, params);
                File finalFile = new File(getCacheDir(), filename);
                // Each task writes a temp file of its own, so two downloads of one key at once
                // don't truncate or delete each other's.
                tmpFile = File.createTempFile(filename, ".tmp", getCacheDir());

                // Reached only when the entry is missing or its file is gone, so any file left
                // under this name is replaced.
                if (finalFile.exists()) finalFile.delete();

                // If params cannot be parsed, the outer catch reports downloadFailed. A previewUrl
                // key switches the request to a plain GET of that address, and url and the body
                // are ignored.
                JSONObject paramsJson = new JSONObject(params);
                boolean usePreview = paramsJson.has("previewUrl");
                if (usePreview) {
                    String previewUrl = paramsJson.getString("previewUrl");
                    conn = (HttpURLConnection) new URL(previewUrl).openConnection();
                    conn.setRequestMethod("GET");
                } else {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // Caller headers apply only to the POST path. A parse error is logged and the
                    // request goes on with the headers set so far.
                    if (extra != null && extra.has("headers")) {
                        try {
                            JSONObject headers = extra.getJSONObject("headers");
                            Iterator<String> keys = headers.keys();
                            while (keys.hasNext()) {
                                String headerKey = keys.next();
                                String headerValue = headers.optString(headerKey, null);
                                if (headerValue != null) {
                                    conn.setRequestProperty(headerKey, headerValue);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Header parse failed: " + e.getMessage());
                        }
                    }
                }

                // Each timeout is 30 seconds; hitting either one throws into the outer catch.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();

                // The body is the params string exactly as passed, sent as UTF-8 after connect.
                if (!usePreview && params != null) {
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(params.getBytes("UTF-8"));
                        os.flush();
                    }
                }

                // Only 200 counts as success. Any other code, including other 2xx codes, goes to
                // the error branch.
                int code = conn.getResponseCode();
                if (code == 200) {
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    // Bodies under 1000 bytes, or those with no positive duration, are discarded
                    // and reported through downloadFailed.
                    if (tmpFile.length() >= 1000 && isValidAudio(tmpFile)) {
                        // Both files live in the same directory. If the rename still fails, the
                        // branch below copies the bytes instead and records the same entry.
                        if (tmpFile.renameTo(finalFile)) {
                            String text = extractTextFromParams(params);
                            String mark = "";
                            try {
                                // The mark is the last value of the x-smark response header, or ""
                                // if it is absent or the lookup throws.
                                Map<String, List<String>> headers = conn.getHeaderFields();
                                List<String> values = headers.get("x-smark");
                                if (values != null && !values.isEmpty()) {
                                    mark = values.get(values.size() - 1);
                                }
                            } catch (Exception ignored) {
                            }
                            AudioCacheEntry entry = new AudioCacheEntry(key, finalFile.getAbsolutePath(), url, params, System.currentTimeMillis());
                            entry.text = text;
                            entry.mark = mark;
                            audioMapping.put(key, entry);
                            // Runs after every new entry, so the map returns to 100 entries before
                            // the callback fires.
                            trimAudioMappingTo100();

                            if (callback != null) {
                                callback.downloadFinish(context, mark != null ? mark : "");
                            }
                        } else {
                            // rename thất bại: copy sang finalFile
                            try (
                                    InputStream src = new FileInputStream(tmpFile);
                                    OutputStream dst = new FileOutputStream(finalFile)
                            ) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = src.read(buffer)) != -1) {
                                    dst.write(buffer, 0, len);
                                }
                            }
                            // The copy succeeded, so the temp file is no longer needed. The
                            // finally block deletes it again if this call fails.
                            tmpFile.delete();
                            String text = extractTextFromParams(params);
                            String mark = "";
                            try {
                                Map<String, List<String>> headers = conn.getHeaderFields();
                                List<String> values = headers.get("x-smark");
                                if (values != null && !values.isEmpty()) {
                                    mark = values.get(values.size() - 1);
                                }
                            } catch (Exception ignored) {
                            }
                            AudioCacheEntry entry = new AudioCacheEntry(key, finalFile.getAbsolutePath(), url, params, System.currentTimeMillis());

                            entry.text = text;
                            entry.mark = mark;
                            audioMapping.put(key, entry);
                            trimAudioMappingTo100();
                            if (callback != null) {
                                callback.downloadFinish(context, mark != null ? mark : "");
                            }
                        }
                    } else {
                        tmpFile.delete();
                        if (callback != null) {

                            callback.downloadFailed(context, "err#");
                        }
                    }
                } else {
                    // Server errors are reported through downloadFinish, not downloadFailed, with
                    // "err# " plus the first line of the error body. If there is no error stream,
                    // the InputStreamReader constructor throws NullPointerException and the outer
                    // catch reports downloadFailed instead.
                    try (InputStream es = conn.getErrorStream();
                         BufferedReader br = new BufferedReader(new InputStreamReader(es))) {
                        String line = br.readLine();
                        Log.e(TAG, "Download failed, response code: " + code + ", message: " + line);
                        if (callback != null) {
                            callback.downloadFinish(context, "err# " + line);
                        }
                    }
                }
            } catch (Exception e) {
                // Covers JSON, network and file errors alike; the caller only ever sees "err#".
                if (callback != null) callback.downloadFailed(context, "err#");

            } finally {
                // After a successful rename the temp file no longer exists, so this deletes only
                // leftovers from failed or rejected downloads.
                if (conn != null) conn.disconnect();
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        });
    }

    /**
     * Drops the oldest-inserted entries and their files until 100 remain. For example, with 103
     * entries the first three keys in insertion order go.
     */
    private void trimAudioMappingTo100() {
        synchronized (audioMapping) {
            if (audioMapping.size() <= 100) return;
            List<String> allKeys = new ArrayList<>(audioMapping.keySet());
            int removeCount = allKeys.size() - 100;
            for (int i = 0; i < removeCount; i++) {
                String key = allKeys.get(i);
                AudioCacheEntry entry = audioMapping.get(key);
                if (entry != null) {
                    File f = new File(entry.localPath);
                    if (f.exists()) f.delete();
                }
                audioMapping.remove(key);
            }
        }
    }

    // ---- Generate file name ----
    private String generateFileName(String url, String params) {
        // Equal url and params always give the same name. Null params are joined as the text
        // "null" here, unlike in the key.
        return String.valueOf((url + params).hashCode()) + ".mp3";
    }

    // ---- Validate audio ----
    private boolean isValidAudio(File f) {
        // Audio counts as valid when the duration metadata parses to a number above zero. A
        // missing value or any read error gives false.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getAbsolutePath());
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return (dur != null && Long.parseLong(dur) > 0);
        } catch (Exception e) {
            return false;
        } finally {
            // Released also when the file can't be read.
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads the t1 field by URL-decoding it, Base64-decoding it to UTF-8 text, then URL-decoding
     * that result. Whitespace runs are collapsed, so "  a \n b " becomes "a b". A missing field or
     * any failure gives "".
     */
    private String extractTextFromParams(String params) {
        if (params == null || params.isEmpty()) return "";
        try {
            JSONObject j = new JSONObject(params);
            if (j.has("t1")) {
                String encoded = j.getString("t1");
                String urlDecoded = URLDecoder.decode(encoded, "UTF-8");
                byte[] decodedBytes = Base64.decode(urlDecoded, Base64.DEFAULT);
                String rawText = new String(decodedBytes, "UTF-8");
                String finalText = URLDecoder.decode(rawText, "UTF-8");
                return finalText.replaceAll("\\s+", " ").trim();
            }
        } catch (Exception e) {
            Log.w(TAG, "extractTextFromParams failed: " + e.getMessage());
        }
        return "";
    }

    // ---- Check cache ----
    public boolean hasCache(String key) {
        AudioCacheEntry e = audioMapping.get(key);
        return e != null && new File(e.localPath).exists();
    }

    /**
     * A stale entry whose file has vanished is removed here, so the next download of the key
     * fetches it again.
     */
    public String getLocalPath(String key) {
        AudioCacheEntry e = audioMapping.get(key);
        if (e != null && new File(e.localPath).exists()) return e.localPath;
        if (e != null) {
            // Xoá key lỗi
            synchronized (audioMapping) {
                audioMapping.remove(key);
            }
        }
        return null;
    }

    /**
     * Answers from the map alone and does not check that the file still exists.
     */
    public String getText(String key) {
        AudioCacheEntry e = audioMapping.get(key);
        return e != null ? e.text : "";
    }

    // ---- Cleanup ----
    private void cleanUpCache() {
        try {
            long now = System.currentTimeMillis();
            File dir = getCacheDir();
            File[] files = dir.listFiles();
            if (files == null) return;

            List<File> keptFiles = new ArrayList<>();
            long keptBytes = 0L;

            // The map lives only in memory, so after a restart every file left on disk has no
            // entry and is deleted on the first run. A .tmp file is deleted once it is older than
            // the expiry, so a download still writing its own keeps it.
            for (File f : files) {
                if (f.getName().endsWith(".tmp")) {
                    if ((now - f.lastModified()) > EXPIRY_MS) f.delete();
                    continue;
                }
                AudioCacheEntry e = findEntryByPath(f.getAbsolutePath());
                // Files with no entry and entries more than a day old are removed from both the
                // map and the disk.
                if (e == null || (now - e.lastAccessTime) > EXPIRY_MS) {
                    removeCacheEntry(f);
                    f.delete();
                } else {
                    keptFiles.add(f);
                    keptBytes += f.length();
                }
            }

            // Only files that survived the expiry pass count. They are deleted oldest-modified
            // first until the total is at most 100 MB. For example, 120 MB whose two oldest files
            // are 15 MB and 10 MB stops at 95 MB.
            if (keptBytes > MAX_CACHE_BYTES) {
                keptFiles.sort(Comparator.comparingLong(File::lastModified));

                for (File f : keptFiles) {
                    if (keptBytes <= MAX_CACHE_BYTES) break;
                    long fileSize = f.length();
                    removeCacheEntry(f);
                    // The entry is already gone, but the byte count drops only when the delete
                    // succeeds, so a failed delete makes the loop try the next file.
                    if (f.delete()) {
                        keptBytes -= fileSize;
                    }
                }
            }
        } catch (Exception e) {
            // Catching here keeps the schedule alive, since a scheduled task that throws is not
            // run again.
            Log.w(TAG, "cleanUpCache failed: " + e.getMessage());
        }
    }

    /**
     * Removes only the first entry whose path matches. The explicit lock is needed because it
     * iterates the synchronized map.
     */
    private void removeCacheEntry(File file) {
        synchronized (audioMapping) {
            Iterator<Map.Entry<String, AudioCacheEntry>> iterator = audioMapping.entrySet().iterator();
            String path = file.getAbsolutePath();
            while (iterator.hasNext()) {
                AudioCacheEntry entry = iterator.next().getValue();
                if (entry.localPath.equals(path)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }


    /**
     * Empties the map before deleting the files so no lookup finds an entry for a deleted file,
     * then recreates the empty directory.
     */
    public synchronized void clearAllCacheCompletely() {
        try {
            audioMapping.clear();
            File cacheDir = getCacheDir();
            deleteDirectory(cacheDir);
            cacheDir.mkdirs();

        } catch (Exception e) {
            Log.e(TAG, "clearAllCacheCompletely error: " + e.getMessage(), e);
        }
    }

    /**
     * Depth-first, so each directory is emptied before its own delete is tried.
     */
    private void deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return;

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        dir.delete();
    }

    /**
     * A linear scan under the map lock. cleanUpCache calls it once per file, so a run costs files
     * times entries.
     */
    private AudioCacheEntry findEntryByPath(String path) {
        synchronized (audioMapping) {
            for (AudioCacheEntry e : audioMapping.values()) {
                if (e.localPath.equals(path)) return e;
            }
            return null;
        }
    }

    /**
     * Errors from release are only logged; the instance is dropped either way.
     */
    public static synchronized void clearInstance() {
        if (instance != null) {
            try {
                instance.release();
            } catch (Exception e) {
                Log.w(TAG, "Error while releasing instance: " + e.getMessage());
            }
            instance = null;
            Log.d(TAG, "Instance cleared.");
        }
    }

    /**
     * Looks only at the cleanup executor; the download pool is shut down by the same release call.
     */
    public boolean isExecutorAlive() {
        return cleanupExecutor != null && !cleanupExecutor.isShutdown();
    }

    /**
     * Registers an existing file under a key with empty url and params. The file is not checked
     * and the map is not trimmed here, and an existing key keeps its position but gets the new
     * entry.
     */
    public void cacheLocalAudio(String key, String localPath, String text, String mark) {
        AudioCacheEntry entry = new AudioCacheEntry(key, localPath, "", "", System.currentTimeMillis());
        entry.text = text;
        entry.mark = mark;
        audioMapping.put(key, entry);
    }

}
