/*
 * Makes sure every model and voice-style file exists locally at a plausible size, fetching missing
 * ones over HTTP. ensureAssetsDownloaded builds the item list from LitePaths and returns at once
 * when the on-disk manifest already covers every file. Otherwise it checks each item against an
 * expected size and calls downloadResumable for any that fall short; that method streams into a
 * sibling .part file and then moves it into place. A JSON manifest under the root directory maps
 * each file's root-relative path to its byte size and is rewritten after each file, so a later run
 * can trust it without the network. Progress counts only the four large ONNX files and is scaled
 * to 0–90.
 */
package com.talnerio.cordovatts.lite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Downloads model and voice-style assets on first use.
 */
public final class LiteModelDownloader {

    /**
     * Used for both connect and read in the size probes; the actual download keeps the connect
     * timeout but waits up to READ_TIMEOUT_MS between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 120_000;

    /** Records the sizes of the downloaded files. */
    private static final String MANIFEST_FILE = "download_manifest.json";

    /** Download progress is mapped to 0–90%. */
    private static final int DOWNLOAD_PROGRESS_MAX = 90;

    /**
     * One instance per ensureAssetsDownloaded call; lastReported starts at -1 so the first mapped
     * value is always passed on, and later calls only ever report higher numbers.
     */
    private static final class ProgressState {
        int lastReported = -1;
    }

    public interface ProgressCallback {
        void onProgress(int percent);
    }

    public void ensureAssetsDownloaded(ProgressCallback progress) throws Exception {
        List<DownloadItem> items = buildDownloadItems();
        ProgressState state = new ProgressState();

        // Fast path needs no network: the manifest must list every item and each local file must
        // be non-empty and at least the recorded size.
        if (manifestMatchesLocalFiles(items)) {
            // Reported directly, bypassing ProgressState, since nothing else will be reported in
            // this call.
            if (progress != null) progress.onProgress(DOWNLOAD_PROGRESS_MAX);
            return;
        }

        int totalSteps = LitePaths.PROGRESS_ONNX_FILES.length;
        JSONObject manifest = readManifest();
        int completedSteps = 0;
        for (DownloadItem item : items) {
            // JSON files such as tts.json and the voice styles are not counted, so totalSteps
            // stays at the length of PROGRESS_ONNX_FILES.
            if (!LitePaths.isProgressOnnxFile(item.local.getName())) continue;
            // Uses only local data, so files finished in an earlier, interrupted run show up as
            // progress before any request is made.
            if (isLocallyComplete(item.local, manifest)) {
                completedSteps++;
            }
        }
        if (completedSteps > 0) {
            reportFileCountProgress(completedSteps, totalSteps, state, progress);
        }

        for (DownloadItem item : items) {
            String name = item.local.getName();
            // May issue HEAD or ranged GET requests when the manifest has no usable size for this
            // file.
            long expectedSize = resolveExpectedSize(item.remote, item.local, manifest);
            if (isComplete(item.local, expectedSize)) {
                // Recording an already-complete file lets the next run take the fast path even if
                // this run fails on a later item.
                manifest = upsertManifestEntry(item.local, manifest);
                continue;
            }
            // Throws after a failed retry, which aborts the loop and leaves the manifest holding
            // only the files finished so far.
            downloadResumable(item.remote, item.local);
            long finalSize = fileSize(item.local);
            // The downloaded file must still reach expectedSize here.
            if (finalSize <= 0 || finalSize < expectedSize) {
                throw new Exception("Download failed (0): " + name);
            }
            // The returned root replaces manifest so later items see the sizes recorded in this
            // run.
            manifest = upsertManifestEntry(item.local, manifest);
            if (LitePaths.isProgressOnnxFile(name)) {
                completedSteps++;
                reportFileCountProgress(completedSteps, totalSteps, state, progress);
            }
        }
        // Rebuilds the manifest from the current item list alone, so entries for files no longer
        // listed are dropped; throws if any listed file is empty.
        writeManifest(items);
    }

    /**
     * ONNX items come first, then one JSON style file per voice id, and this order is the download
     * order.
     */
    private List<DownloadItem> buildDownloadItems() {
        List<DownloadItem> items = new ArrayList<>();
        for (String name : LitePaths.ONNX_FILES) {
            items.add(new DownloadItem(LitePaths.onnxRemoteUrl(name), new File(LitePaths.getOnnxDir(), name)));
        }
        for (String voiceId : LitePaths.VOICE_IDS) {
            items.add(new DownloadItem(LitePaths.voiceStyleRemoteUrl(voiceId), LitePaths.voiceStyleLocalFile(voiceId)));
        }
        return items;
    }

    private File manifestFile() {
        return new File(LitePaths.getRootDir(), MANIFEST_FILE);
    }

    /**
     * For example, rootDir/onnx/vocoder.onnx maps to "onnx/vocoder.onnx"; a file outside rootDir
     * falls back to its bare name. Backslashes are turned into slashes so the key never depends on
     * the platform separator.
     */
    private String relativePath(File file) {
        String rootPrefix = LitePaths.getRootDir().getAbsolutePath() + File.separator;
        String abs = file.getAbsolutePath();
        if (abs.startsWith(rootPrefix)) {
            return abs.substring(rootPrefix.length()).replace('\\', '/');
        }
        return file.getName();
    }

    private boolean manifestMatchesLocalFiles(List<DownloadItem> items) {
        JSONObject manifest = readManifest();
        if (manifest == null) return false;
        JSONObject files = manifest.optJSONObject("files");
        if (files == null) return false;
        for (DownloadItem item : items) {
            String rel = relativePath(item.local);
            if (!files.has(rel)) return false;
            long expected = files.optLong(rel, 0L);
            long local = fileSize(item.local);
            // A file larger than recorded still passes; only an empty or shorter file forces the
            // slow path.
            if (local <= 0 || local < expected) return false;
        }
        return true;
    }

    /**
     * Returns null when the file is missing, empty or unparsable, and callers treat null as having
     * no manifest.
     */
    private JSONObject readManifest() {
        File manifest = manifestFile();
        if (!manifest.exists()) return null;
        try (FileInputStream in = new FileInputStream(manifest)) {
            // The buffer is sized from the file length, and a single read fills it.
            byte[] buf = new byte[(int) manifest.length()];
            int read = in.read(buf);
            if (read <= 0) return null;
            return new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sizes are taken from disk now, not from the previous manifest.
     */
    private void writeManifest(List<DownloadItem> items) throws Exception {
        JSONObject files = new JSONObject();
        for (DownloadItem item : items) {
            long size = fileSize(item.local);
            if (size <= 0) {
                throw new Exception("Download failed (0): " + item.local.getName());
            }
            files.put(relativePath(item.local), size);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("files", files);
        writeAtomic(manifestFile(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reuses and adds to the existing files object when there is one; otherwise starts a fresh
     * one, dropping any other keys of the old root.
     */
    private JSONObject upsertManifestEntry(File local, JSONObject manifest) throws Exception {
        JSONObject files = manifest != null && manifest.optJSONObject("files") != null
                ? manifest.optJSONObject("files")
                : new JSONObject();
        long size = fileSize(local);
        if (size <= 0) {
            throw new Exception("Download failed (0): " + local.getName());
        }
        files.put(relativePath(local), size);
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("files", files);
        writeAtomic(manifestFile(), root.toString().getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /**
     * Data is written and synced to a sibling .tmp file first, so dest itself is never written to
     * in place; the old dest is deleted because the rename may fail when the target exists.
     */
    private void writeAtomic(File dest, byte[] data) throws Exception {
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (dest.exists()) {
            dest.delete();
        }
        if (!tmp.renameTo(dest)) {
            throw new Exception("Failed to write manifest");
        }
    }

    private void reportFileCountProgress(
            int completed,
            int total,
            ProgressState progressState,
            ProgressCallback progress) {
        if (total <= 0 || progress == null) return;
        // Example with four progress files: 1 of 4 gives 22.5, rounded to 23; 3 of 4 gives 67.5,
        // rounded to 68; 4 of 4 gives 90.
        int mapped = Math.round((float) completed / total * DOWNLOAD_PROGRESS_MAX);
        mapped = Math.min(DOWNLOAD_PROGRESS_MAX, Math.max(0, mapped));
        // Drops repeats and decreases, so the callback sees a strictly rising sequence.
        if (mapped <= progressState.lastReported) return;
        progressState.lastReported = mapped;
        progress.onProgress(mapped);
    }

    /**
     * Order of sources: a manifest size the local file already meets, then the remote length, then
     * a per-type floor. Example: no manifest, no destination, a .part of 400 bytes and a HEAD
     * length of 5,000,000 give 5,000,000; if both probes fail, an .onnx file gets max(0, 400,
     * 1,000,000) = 1,000,000.
     */
    private long resolveExpectedSize(String remoteUrl, File local, JSONObject manifest) {
        long localBytes = fileSize(local);
        if (localBytes > 0 && manifest != null) {
            JSONObject files = manifest.optJSONObject("files");
            if (files != null) {
                String rel = relativePath(local);
                if (files.has(rel)) {
                    long fromManifest = files.optLong(rel, 0L);
                    // If the local file is shorter than the manifest says, the manifest entry is
                    // ignored and the remote size is asked for instead.
                    if (localBytes >= fromManifest) {
                        return fromManifest;
                    }
                }
            }
        }
        long partialSize = fileSize(new File(local.getAbsolutePath() + ".part"));
        Long fromHead = fetchContentLength(remoteUrl);
        // Lengths of 0 or 1 are not trusted and fall through to the type-based floor.
        if (fromHead != null && fromHead > 1) {
            // Taking the maximum keeps the expected size from dropping below bytes already on
            // disk.
            return Math.max(Math.max(localBytes, partialSize), fromHead);
        }
        return Math.max(Math.max(localBytes, partialSize), minimumExpectedSize(local));
    }

    /**
     * Floors used when no recorded or remote size is known, so a tiny error body saved under a
     * model name is not taken as complete.
     */
    private long minimumExpectedSize(File local) {
        String name = local.getName().toLowerCase();
        if (name.endsWith(".onnx")) return 1_000_000L;
        if (name.endsWith(".json")) return 10L;
        return 1L;
    }

    private Long fetchContentLength(String remoteUrl) {
        Long length = probeContentLength(remoteUrl, "HEAD", null);
        if (length != null) return length;
        // Fall back to a one-byte ranged GET, whose Content-Range carries the total size.
        return probeContentLength(remoteUrl, "GET", "bytes=0-0");
    }

    private Long probeContentLength(String remoteUrl, String method, String rangeHeader) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(CONNECT_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (rangeHeader != null) {
                conn.setRequestProperty("Range", rangeHeader);
            }
            conn.connect();
            String contentRange = conn.getHeaderField("Content-Range");
            if (contentRange != null) {
                // Example: "bytes 0-0/5000000" yields 5000000; a non-numeric total makes parseLong
                // throw, which is caught and yields null.
                int slash = contentRange.lastIndexOf('/');
                if (slash >= 0) {
                    String totalPart = contentRange.substring(slash + 1).trim();
                    long total = Long.parseLong(totalPart);
                    if (total > 0) {
                        return total;
                    }
                }
            }
            // For HEAD this is the full size; for the ranged GET it is reached only when no
            // Content-Range was sent.
            long length = conn.getContentLengthLong();
            return length > 0 ? length : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isComplete(File file, long expectedBytes) {
        long size = fileSize(file);
        return size > 0 && size >= expectedBytes;
    }

    /**
     * Network-free check used only for the initial progress count: the manifest size when
     * recorded, otherwise the type-based floor.
     */
    private boolean isLocallyComplete(File file, JSONObject manifest) {
        long size = fileSize(file);
        if (size <= 0) return false;
        if (manifest != null) {
            JSONObject files = manifest.optJSONObject("files");
            if (files != null) {
                String rel = relativePath(file);
                if (files.has(rel)) {
                    long expected = files.optLong(rel, 0L);
                    return size >= expected;
                }
            }
        }
        return size >= minimumExpectedSize(file);
    }

    /** Resume via `.part` when possible; restart from 0 if the resume download fails. */
    private void downloadResumable(String remoteUrl, File destination) throws Exception {
        // The caller found the destination incomplete, so a non-empty one is fetched again.
        if (fileSize(destination) > 0) {
            // performDownload returns early for a non-empty destination, so removing it here is
            // what makes the fetch happen.
            destination.delete();
        }
        try {
            performDownload(remoteUrl, destination);
        } catch (Exception e) {
            File partial = new File(destination.getAbsolutePath() + ".part");
            partial.delete();
            performDownload(remoteUrl, destination);
        }
    }

    private void performDownload(String remoteUrl, File destination) throws Exception {
        // Guard for direct calls; downloadResumable has already removed a non-empty destination.
        if (fileSize(destination) > 0) {
            return;
        }
        File partial = new File(destination.getAbsolutePath() + ".part");
        long resumeFrom = fileSize(partial);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            // Resumes from the .part size, e.g. 400 bytes on disk sends "bytes=400-".
            if (resumeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            conn.connect();

            int status = conn.getResponseCode();
            // 416 means the requested start is past the end, which here is taken as the .part
            // already holding the whole file.
            if (status == 416) {
                if (fileSize(destination) > 0) {
                    partial.delete();
                    return;
                }
                if (fileSize(partial) > 0) {
                    movePartToFinal(partial, destination);
                    return;
                }
                throw new Exception("Download failed (416): " + destination.getName());
            }
            // The server ignored the range and is sending the whole file; appending it to the
            // existing .part would corrupt it, so the .part is dropped and the failure triggers a
            // fresh retry.
            if (resumeFrom > 0 && status == 200) {
                partial.delete();
                throw new Exception("Download failed (" + status + "): " + destination.getName());
            }
            if (status < 200 || status >= 300) {
                throw new Exception("Download failed (" + status + "): " + destination.getName());
            }

            // Without a resume the .part file is truncated and written from the start.
            boolean append = resumeFrom > 0 && status == 206;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream out = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                // Synced before the move so the renamed file's contents are on disk.
                out.getFD().sync();
            }

            movePartToFinal(partial, destination);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void movePartToFinal(File partial, File destination) throws Exception {
        if (destination.exists()) {
            destination.delete();
        }
        // Rename is tried first; when it fails, the bytes are copied and the .part is removed
        // afterwards.
        if (partial.renameTo(destination)) {
            return;
        }
        try (InputStream in = new FileInputStream(partial);
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.getFD().sync();
        }
        partial.delete();
    }

    private long fileSize(File file) {
        // Missing files, directories and null all count as size 0, which every caller treats as
        // absent.
        if (file == null || !file.exists() || !file.isFile()) return 0;
        return file.length();
    }

    private static final class DownloadItem {
        final String remote;
        final File local;

        DownloadItem(String remote, File local) {
            this.remote = remote;
            this.local = local;
        }
    }
}
