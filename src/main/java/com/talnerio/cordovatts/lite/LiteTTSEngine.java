package com.talnerio.cordovatts.lite;

import ai.onnxruntime.OrtEnvironment;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lite (CPU) TTS engine.
 *
 * Loads the ONNX models from `LitePaths.getOnnxDir()`, keeps them and a
 * voice-style cache in memory, and exposes one-shot synthesis with a WAV
 * cache. Refuses to initialize on devices (32-bit ARM, Qualcomm Oryon) where
 * ONNX Runtime's CPU provider is considered unsafe for KleidiAI/SME kernels.
 */
public final class LiteTTSEngine {

  /**
   * Eager singleton: one engine per process, shared by the one-shot path and LiteTTSQueue.
   */
  private static final String TAG = "LiteTTS";
  private static final LiteTTSEngine INSTANCE = new LiteTTSEngine();

  /** One-shot WAV cache cap in bytes. */
  private static final int WAV_CACHE_MAX_BYTES = 20 * 1024 * 1024;

  private final Object lock = new Object();

  private TextToSpeech tts;
  private OrtEnvironment env;
  private int sampleRate = 44100;

  // Voice-style cache (lock-guarded).
  private final Map<String, Style> styleCache = new HashMap<>();

  // One-shot WAV cache keyed by voice|lang|speed|text (LRU by byte budget).
  private final Object wavCacheLock = new Object();
  private final Map<String, WavCacheEntry> wavCache = new HashMap<>();
  private final List<String> wavCacheOrder = new ArrayList<>();
  private int wavCacheBytes = 0;

  /** Result of a one-shot synth: base64 WAV + duration (seconds). */
  public static final class SynthResult {
    public final String wavBase64;
    public final double duration;

    public SynthResult(String wavBase64, double duration) {
      this.wavBase64 = wavBase64;
      this.duration = duration;
    }
  }

  private static final class WavCacheEntry {
    final byte[] wav;
    final double duration;

    WavCacheEntry(byte[] wav, double duration) {
      this.wav = wav;
      this.duration = duration;
    }
  }

  // KleidiAI/SME safety probe result, computed once.
  private static volatile Boolean kleidiUnsafeCache = null;

  private LiteTTSEngine() {}

  public static LiteTTSEngine getInstance() {
    return INSTANCE;
  }

  public static boolean isKleidiAiUnsafeDevice() {
    // Racing first callers may each run the probe. They all write the same flag, and later calls
    // skip the /proc/cpuinfo read.
    Boolean cached = kleidiUnsafeCache;
    if (cached != null) return cached;

    boolean unsafe = false;
    String reason = "";

    // Devices without any 64-bit ABI are treated as unsafe.
    boolean is64Bit =
        Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    if (!is64Bit) {
      unsafe = true;
      reason = "32-bit device (no arm64, onnxruntime v7a SIGBUS)";
    }

    // Qualcomm Oryon = cpu implementer 0x51 AND SME.
    boolean impl0x51 = false;
    boolean sme = false;
    // Any read failure is swallowed and leaves impl0x51 and sme false, so only the ABI and
    // SoC-model checks decide.
    try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
      String line;
      while ((line = br.readLine()) != null) {
        String lower = line.toLowerCase();
        if (lower.contains("cpu implementer")) {
          int colon = lower.indexOf(':');
          // Takes the value after the colon, e.g. "cpu implementer : 0x51" gives "0x51".
          if (colon >= 0 && lower.substring(colon + 1).trim().startsWith("0x51")) {
            impl0x51 = true;
          }
        } else if (lower.contains("features")) {
          // Any whitespace token starting with "sme" counts, so "sme2" also sets the flag.
          for (String t : lower.split("\\s+")) {
            if (t.startsWith("sme")) { sme = true; break; }
          }
        }
      }
    } catch (Exception ignore) {}
    if (impl0x51 && sme) {
      unsafe = true;
      reason = "Qualcomm Oryon (impl 0x51 + SME)";
    }

    String socModel = "";
    String socManufacturer = "";

    // SoC model fallback — SM8750 / SM8845 / SM8850 are always unsafe.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      socModel = Build.SOC_MODEL != null ? Build.SOC_MODEL : "";
      socManufacturer =
          Build.SOC_MANUFACTURER != null ? Build.SOC_MANUFACTURER : "";
      String modelUpper = socModel.toUpperCase();
      if (modelUpper.startsWith("SM8750")
          || modelUpper.startsWith("SM8845")
          || modelUpper.startsWith("SM8850")) {
        // reason keeps the first cause found, but unsafe is still set when the SoC model also
        // matches.
        if (reason.isEmpty()) {
          reason = "SOC_MODEL " + socModel;
        }
        unsafe = true;
      }
    }

    Log.e(TAG, "KleidiAI device check: unsafe=" + unsafe
        + " reason=" + reason
        + " has64Bit=" + is64Bit
        + " impl0x51=" + impl0x51
        + " sme=" + sme
        + " SOC_MODEL=" + socModel
        + " SOC_MANUFACTURER=" + socManufacturer
        + " HARDWARE=" + Build.HARDWARE
        + " BOARD=" + Build.BOARD
        + " ABIS=" + Arrays.toString(Build.SUPPORTED_ABIS));

    kleidiUnsafeCache = unsafe;
    return unsafe;
  }

  /** Load the ONNX sessions if they aren't loaded yet. */
  public void initializeIfNeeded() throws Exception {
    synchronized (lock) {
      // Checked under the lock so concurrent callers load the models only once.
      if (tts != null) return;

      if (isKleidiAiUnsafeDevice()) {
        // tts stays null on such devices, so every call throws again. The probe result is cached,
        // so repeated calls stay cheap.
        throw new Exception("LITE_UNSUPPORTED_DEVICE");
      }

      File dir = LitePaths.getOnnxDir();
      OrtEnvironment environment = OrtEnvironment.getEnvironment();
      // Arguments: (onnxDir, use_gpu, env).
      TextToSpeech loaded = Helper.loadTextToSpeech(dir.getAbsolutePath(), false, environment);

      // Fields are assigned only after a successful load, so a failed load leaves tts null and the
      // next call retries.
      this.env = environment;
      this.tts = loaded;
      this.sampleRate = loaded.sampleRate;
    }
  }

  /**
   * Resolve a voice-style handle from cache or on-disk JSON. Loading happens
   * outside `lock`; if another thread cached the same voice meanwhile, the
   * freshly loaded style is closed and the cached one returned.
   */
  private Style getOrLoadStyle(String voiceId, OrtEnvironment environment) throws Exception {
    synchronized (lock) {
      Style cached = styleCache.get(voiceId);
      if (cached != null) return cached;
    }
    File styleFile = LitePaths.voiceStyleLocalFile(voiceId);
    if (!styleFile.exists()) {
      throw new Exception("Voice style not found for " + voiceId);
    }
    // Arguments: (jsonList, use_gpu, env).
    Style style =
        Helper.loadVoiceStyle(
            Collections.singletonList(styleFile.getAbsolutePath()), false, environment);

    synchronized (lock) {
      Style raced = styleCache.get(voiceId);
      if (raced != null) {
        // Close errors are ignored so the caller still gets the already cached style.
        try { style.close(); } catch (Exception ignore) {}
        return raced;
      }
      styleCache.put(voiceId, style);
      Log.i(TAG, "cached voice style: " + voiceId);
    }
    return style;
  }

  /**
   * One-shot synth. Returns WAV bytes (base64) + duration seconds. Text is
   * split by priority boundaries via {@link Helper#splitByPriority}.
   *
   * <p>The heavy ONNX inference runs outside the engine lock. When
   * {@code observeCancellation} is set and {@link #cancelPendingOneShot} was
   * called after this call started, a cache miss throws "synthesis cancelled"
   * before inference begins.
   */
  private final AtomicInteger oneShotGeneration = new AtomicInteger(0);

  public SynthResult synthesize(
      String text, String voiceId, String lang, int totalStep, float speed) throws Exception {
    return synthesize(text, voiceId, lang, totalStep, speed, true);
  }

  public SynthResult synthesize(
      String text, String voiceId, String lang, int totalStep, float speed,
      boolean observeCancellation) throws Exception {
    // Snapshot taken before the possibly slow model load, so a cancel issued during loading is
    // also observed.
    int generationSnapshot = oneShotGeneration.get();
    initializeIfNeeded();

    final TextToSpeech ttsSnapshot;
    final OrtEnvironment envSnapshot;
    synchronized (lock) {
      ttsSnapshot = this.tts;
      envSnapshot = this.env;
    }
    if (ttsSnapshot == null || envSnapshot == null) {
      throw new Exception("Lite TTS engine is not initialized");
    }

    // Cache hit — no inference, no lock contention.
    String key = wavKey(text, voiceId, lang, speed);
    // The cache is checked before the cancellation test, so a cancelled call can still return a
    // cached result.
    WavCacheEntry cached = cachedWav(key);
    if (cached != null) {
      Log.i(TAG, "wav cache HIT textLen=" + (text != null ? text.length() : 0));
      return new SynthResult(Base64.encodeToString(cached.wav, Base64.NO_WRAP), cached.duration);
    }

    if (observeCancellation && oneShotGeneration.get() != generationSnapshot) {
      throw new Exception("synthesis cancelled");
    }

    // Cache miss — do the heavy work outside the engine lock.
    Style style = getOrLoadStyle(voiceId, envSnapshot);

    // Null text is synthesized as empty. The cache key uses the untrimmed text, so inputs
    // differing only in outer whitespace are cached separately.
    String input = (text != null ? text : "").trim();
    List<String> chunks = Helper.splitByPriority(input, 100);
    int chunkCount = chunks.size();
    Log.i(TAG, "split into " + chunkCount + " chunk(s), textLen=" + input.length());
    TTSResult result = ttsSnapshot.synthesizeChunks(
        chunks, lang, style, totalStep, speed, 0.3f, envSnapshot);

    // Trim trailing samples using the model-reported duration (seconds).
    float durationSeconds = (result.duration != null && result.duration.length > 0)
        ? result.duration[0] : 0f;
    // E.g. 44100 Hz * 1.5 s = 66150 samples. The cast truncates toward zero.
    int expectedSamples = (int) (sampleRate * durationSeconds);
    int trimmedLen = Math.min(expectedSamples, result.wav.length);
    // A negative reported duration yields an empty sample array rather than a negative length.
    trimmedLen = Math.max(trimmedLen, 0);
    float[] trimmed = new float[trimmedLen];
    System.arraycopy(result.wav, 0, trimmed, 0, trimmedLen);

    byte[] wavBytes = Helper.writeWavBytes(trimmed, sampleRate);
    // The same bytes are cached and returned. Entries over the byte cap are not stored.
    storeWav(key, new WavCacheEntry(wavBytes, durationSeconds));

    String b64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP);
    return new SynthResult(b64, durationSeconds);
  }

  // -----------------------------------------------------------------------
  // WAV cache + generation helpers used by LiteTTSQueue
  // -----------------------------------------------------------------------

  private static String wavKey(String text, String voiceId, String lang, float speed) {
    // Speed is rendered with float string conversion, e.g. 1.0f becomes "1.0". totalStep is not
    // part of the key.
    return voiceId + "|" + lang + "|" + speed + "|" + text;
  }

  /** Peek the WAV cache by text+voice+lang+speed. Returns null on miss. */
  public CachedSynth cachedSynth(String text, String voiceId, String lang, float speed) {
    WavCacheEntry entry = cachedWav(wavKey(text, voiceId, lang, speed));
    if (entry == null) return null;
    // Hands out the cached array itself, not a copy, so callers must not modify it.
    return new CachedSynth(entry.wav, entry.duration);
  }

  public static final class CachedSynth {
    public final byte[] wav;
    public final double duration;

    CachedSynth(byte[] wav, double duration) {
      this.wav = wav;
      this.duration = duration;
    }
  }

  /**
   * List.remove(Object) is linear in the number of cached entries.
   */
  private WavCacheEntry cachedWav(String key) {
    synchronized (wavCacheLock) {
      WavCacheEntry e = wavCache.get(key);
      if (e == null) return null;
      // Move to MRU
      wavCacheOrder.remove(key);
      wavCacheOrder.add(key);
      return e;
    }
  }

  private void storeWav(String key, WavCacheEntry entry) {
    // A single entry never exceeds the cap, so after insertion the eviction loop always stops
    // before reaching the new tail entry.
    if (entry.wav == null || entry.wav.length > WAV_CACHE_MAX_BYTES) return;
    synchronized (wavCacheLock) {
      WavCacheEntry existing = wavCache.get(key);
      if (existing != null) {
        // Replacing a key subtracts the old size first, which keeps wavCacheBytes equal to the sum
        // of cached entry lengths.
        wavCacheBytes -= existing.wav.length;
        wavCacheOrder.remove(key);
      }
      wavCache.put(key, entry);
      wavCacheOrder.add(key);
      wavCacheBytes += entry.wav.length;
      while (wavCacheBytes > WAV_CACHE_MAX_BYTES && !wavCacheOrder.isEmpty()) {
        // The list head is the least recently used entry.
        String oldest = wavCacheOrder.remove(0);
        WavCacheEntry evicted = wavCache.remove(oldest);
        if (evicted != null) wavCacheBytes -= evicted.wav.length;
      }
    }
  }

  /**
   * Bumps the one-shot generation so an in-flight {@link #synthesize} call
   * that observes cancellation bails out at its cancellation check.
   */
  public void cancelPendingOneShot() {
    // Inference that is already running is not interrupted. Calls made with observeCancellation
    // false are not affected.
    oneShotGeneration.incrementAndGet();
  }

  public void clearWavCache() {
    synchronized (wavCacheLock) {
      wavCache.clear();
      wavCacheOrder.clear();
      wavCacheBytes = 0;
    }
  }
}
