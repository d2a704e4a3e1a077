/*
 * Resolves where each downloaded asset lives on disk and which remote URL it comes from. init must
 * run before any getter or local-file helper, since the directory fields stay null until then; it
 * creates supertonic/onnx and supertonic/voice_styles under the app's files directory once. The
 * file and voice-id arrays drive the downloader's item list and progress count.
 */
package com.talnerio.cordovatts.lite;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Runtime paths for downloaded SupertonicTTS assets on Android.
 */
public final class LitePaths {

    /**
     * Public and non-final, so the base URLs can be replaced before a download starts.
     */
    public static String ONNX_CDN_BASE = "https://assets.example/onnx_files";
    public static String VOICE_CDN_BASE = "https://assets.example/voice_styles";

    public static final String[] ONNX_FILES = {
        "tts.json",
        "unicode_indexer.json",
        "duration_predictor.onnx",
        "text_encoder.onnx",
        "vector_estimator.onnx",
        "vocoder.onnx"
    };

    /** ONNX files counted toward download progress. */
    public static final String[] PROGRESS_ONNX_FILES = {
        "duration_predictor.onnx",
        "text_encoder.onnx",
        "vector_estimator.onnx",
        "vocoder.onnx"
    };

    /**
     * Each id is used both as the local file name and, URL-encoded, as the remote file name.
     */
    public static final String[] VOICE_IDS = {
        "Story Teller",
        "M5",
        "F5",
        "Chris",
        "F2",
        "Conversational",
        "F3",
        "M1",
        "Nicole",
        "M3",
        "Carlos",
        "Francisco",
        "Dylan"
    };

    private static File rootDir;
    private static File onnxDir;
    private static File voiceStylesDir;

    private LitePaths() {}

    public static synchronized void init(Context context) {
        // Later calls keep the first directories even if a different Context is passed.
        if (rootDir != null) {
            return;
        }
        rootDir = new File(context.getFilesDir(), "supertonic");
        onnxDir = new File(rootDir, "onnx");
        voiceStylesDir = new File(rootDir, "voice_styles");
        onnxDir.mkdirs();
        voiceStylesDir.mkdirs();
    }

    public static File getRootDir() {
        return rootDir;
    }

    public static File getOnnxDir() {
        return onnxDir;
    }

    public static File getVoiceStylesDir() {
        return voiceStylesDir;
    }

    public static File voiceStyleLocalFile(String voiceId) {
        return new File(voiceStylesDir, voiceId + ".json");
    }

    public static String voiceStyleRemoteUrl(String voiceId) {
        try {
            // URLEncoder encodes spaces as "+", which is rewritten to "%20" for a path segment;
            // "Story Teller" becomes "Story%20Teller.json".
            return VOICE_CDN_BASE + "/" + URLEncoder.encode(voiceId, StandardCharsets.UTF_8.name()).replace("+", "%20")
                    + ".json";
        } catch (UnsupportedEncodingException e) {
            return VOICE_CDN_BASE + "/" + voiceId + ".json";
        }
    }

    public static String onnxRemoteUrl(String fileName) {
        return ONNX_CDN_BASE + "/" + fileName;
    }

    public static boolean isProgressOnnxFile(String fileName) {
        for (String name : PROGRESS_ONNX_FILES) {
            if (name.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
