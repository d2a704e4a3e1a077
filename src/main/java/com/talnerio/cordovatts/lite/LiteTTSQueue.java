package com.talnerio.cordovatts.lite;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue + sliding-prefetch scheduler for the lite engine. Serializes ONNX
 * inference on a single-threaded executor and plays items in order through
 * {@link LiteAudioPlayer}: only the current item + LOOKAHEAD items past it are
 * synthesized at any given time.
 *
 * <p>Events (ready/started/finished/idle/error with id/duration/message/text
 * fields) are delivered to the {@link EventListener} on the main thread.
 */
public final class LiteTTSQueue {

  public interface EventListener {
    void onEvent(JSONObject event);
  }

  private static final String TAG = "LiteTTSQueue";
  private static final LiteTTSQueue INSTANCE = new LiteTTSQueue();

  // Prefetch window: synthesize current + this many items ahead at any time.
  private static final int LOOKAHEAD = 6;
  // Number of played items behind the play head whose wavData is kept.
  private static final int WAV_KEEP_BEHIND = 2;

  private final Object lock = new Object();

  private EventListener eventListener;

  private static final class Item {
    final String id;
    final String text;
    final String voiceId;
    final String lang;
    final int totalStep;
    final float speed;
    byte[] wavData;
    double duration;
    boolean synthesizing;
    boolean failed;

    Item(String id, String text, String voiceId, String lang, int totalStep, float speed) {
      this.id = id;
      this.text = text;
      this.voiceId = voiceId;
      this.lang = lang;
      this.totalStep = totalStep;
      this.speed = speed;
    }
  }

  private final List<Item> items = new ArrayList<>();
  /**
   * Runs at most one inference at a time. synthBusy additionally keeps at most one task queued.
   */
  private final ExecutorService synthExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // Incremented on stop() so in-flight synth/play callbacks are ignored.
  private final AtomicInteger generation = new AtomicInteger(0);

  private int playIndex = -1;            // index of item currently playing
  /**
   * Only grows until stop() resets it to 0.
   */
  private int freedUpTo = 0;             // next index whose wavData we can nil out
  private boolean isPlaying = false;
  /**
   * Index the play head is waiting on while its WAV is synthesized.
   */
  private Integer pendingPlayIndex = null;
  private boolean synthBusy = false;
  private float volume = 1.0f;
  private float playbackRate = 1.0f;

  private LiteTTSQueue() {}

  public static LiteTTSQueue getInstance() {
    return INSTANCE;
  }

  public void setEventListener(EventListener listener) {
    this.eventListener = listener;
  }

  /**
   * Append items to the queue. Guards against duplicates by {@code id}. If a
   * playback session is already active, the new items become synthesizable
   * within the prefetch window — {@link #advanceAndPlay} will pick them up
   * when the current item ends.
   */
  public void enqueue(JSONArray src) {
    if (src == null || src.length() == 0) return;
    boolean enqueuedAny = false;
    synchronized (lock) {
      for (int i = 0; i < src.length(); i++) {
        JSONObject o = src.optJSONObject(i);
        if (o == null) continue;
        String id = o.optString("id", "");
        if (id.isEmpty()) continue;
        // Duplicates are caught within one batch too, because each accepted item is added before
        // the next is checked.
        if (containsIdLocked(id)) continue;
        String text = o.optString("text", "");
        if (text.trim().isEmpty()) continue;
        items.add(new Item(
            id,
            text,
            o.optString("voiceId", "M1"),
            o.optString("lang", "en"),
            o.optInt("totalStep", 8),
            (float) o.optDouble("speed", 1.0)
        ));
        enqueuedAny = true;
      }
    }
    if (enqueuedAny) {
      pumpSynth();
    }
  }

  /**
   * Start or resume playback with the given volume and rate. If already
   * playing or waiting on a synth, playback is not restarted.
   */
  public void start(float volume, float playbackRate) {
    boolean shouldKick;
    synchronized (lock) {
      // E.g. rate 5 is stored as 4 and volume -1 as 0. Values are kept even when the queue is
      // empty.
      this.volume = Math.max(0f, Math.min(1f, volume));
      this.playbackRate = Math.max(0.25f, Math.min(4f, playbackRate));
      if (items.isEmpty()) return;

      // Already speaking, or waiting on a pending synth: advancing again would skip an item.
      shouldKick = !isPlaying && pendingPlayIndex == null;
    }
    if (shouldKick) {
      advanceAndPlay();
    }
    pumpSynth();
  }

  public void stop() {
    // Bumped before clearing so in-flight synth and playback callbacks see the mismatch and drop
    // their results.
    generation.incrementAndGet();
    synchronized (lock) {
      items.clear();
      playIndex = -1;
      isPlaying = false;
      pendingPlayIndex = null;
      synthBusy = false;
      freedUpTo = 0;
    }
    LiteAudioPlayer.getInstance().stop();
    Log.i(TAG, "stopped");
  }

  public JSONObject status() {
    JSONObject out = new JSONObject();
    try {
      synchronized (lock) {
        String playingId = "";
        if (isPlaying && playIndex >= 0 && playIndex < items.size()) {
          playingId = items.get(playIndex).id;
        }
        JSONArray ids = new JSONArray();
        for (Item it : items) ids.put(it.id);
        out.put("playingId", playingId);
        out.put("queuedIds", ids);
        out.put("isPlaying", isPlaying);
      }
    } catch (Exception ignore) {}
    return out;
  }

  // -----------------------------------------------------------------------
  // Internal scheduler
  // -----------------------------------------------------------------------

  private boolean containsIdLocked(String id) {
    for (Item item : items) {
      if (item.id.equals(id)) return true;
    }
    return false;
  }

  /**
   * Synthesize the next pending item within the prefetch window. Runs one at
   * a time on `synthExecutor`; if nothing qualifies, returns without kicking
   * another pass (`advanceAndPlay` / `enqueue` / `start` re-pump as needed).
   */
  private void pumpSynth() {
    final int generationAtStart = generation.get();
    final Item item;
    synchronized (lock) {
      if (synthBusy) return;
      // E.g. playIndex 3 gives windowEnd 3+1+6 = 10, so indices 3..9 qualify.
      int windowStart = Math.max(playIndex, 0);
      int windowEnd = Math.min(items.size(), windowStart + 1 + LOOKAHEAD);
      Item picked = null;
      for (int i = 0; i < items.size(); i++) {
        boolean inWindow = i >= windowStart && i < windowEnd;
        // The pending play target is eligible even if it lies outside the window.
        boolean pendingTarget = pendingPlayIndex != null
            && pendingPlayIndex == i;
        boolean coldStart = playIndex < 0
            && i < Math.min(items.size(), LOOKAHEAD);
        if (!inWindow && !pendingTarget && !coldStart) continue;
        Item candidate = items.get(i);
        // Failed items are never retried.
        if (candidate.wavData != null
            || candidate.synthesizing
            || candidate.failed) continue;
        candidate.synthesizing = true;
        picked = candidate;
        break;
      }
      if (picked == null) return;
      item = picked;
      // Set under the same lock that marked the item, so a concurrent pump returns early.
      synthBusy = true;
    }
    final Item queued = item;
    synthExecutor.execute(() -> {
      synchronized (lock) {
        // Re-checked on the executor: stop() may have run since the task was queued.
        if (generation.get() != generationAtStart || !containsIdLocked(queued.id)) {
          synthBusy = false;
          queued.synthesizing = false;
          return;
        }
      }
      try {
        LiteTTSEngine.SynthResult synth = LiteTTSEngine.getInstance().synthesize(
            queued.text, queued.voiceId, queued.lang, queued.totalStep, queued.speed, false);
        synchronized (lock) {
          if (generation.get() != generationAtStart || !containsIdLocked(queued.id)) {
            synthBusy = false;
            queued.synthesizing = false;
            return;
          }
          queued.wavData = Base64.decode(synth.wavBase64, Base64.DEFAULT);
          queued.duration = synth.duration;
          queued.synthesizing = false;
          synthBusy = false;
          boolean waitingForThis = pendingPlayIndex != null
              && pendingPlayIndex >= 0
              && pendingPlayIndex < items.size()
              && items.get(pendingPlayIndex).id.equals(queued.id);
          emitLocked(event("ready", queued.id, queued.duration, null));
          if (waitingForThis) {
            playReadyItemLocked(queued, generationAtStart);
            // No pump here. playReadyItemLocked posts pumpSynth together with playback.
            return;
          }
        }
        pumpSynth();
      } catch (Exception e) {
        boolean failedPendingItem = false;
        synchronized (lock) {
          queued.synthesizing = false;
          // After a stop() the failure belongs to a removed item, as a late result does.
          if (generation.get() != generationAtStart) return;
          queued.failed = true;
          synthBusy = false;
          failedPendingItem = pendingPlayIndex != null
              && pendingPlayIndex >= 0
              && pendingPlayIndex < items.size()
              && items.get(pendingPlayIndex).id.equals(queued.id);
          if (failedPendingItem) {
            pendingPlayIndex = null;
          }
          emitLocked(event("error", queued.id, 0, e.getMessage()));
        }
        if (failedPendingItem) {
          // Playback was waiting on the failed item, so it moves on to the next non-failed one.
          advanceAndPlay();
        }
        pumpSynth();
      }
    });
  }

  /**
   * Move the play head to the next non-failed item and play it. If its WAV
   * is not ready yet, mark it pending so the synth completion starts it.
   */
  private void advanceAndPlay() {
    final int generationAtStart = generation.get();
    final Item nextItem;
    final byte[] wav;
    final float vol;
    final float rate;
    final double durSec;
    final String idCopy;
    synchronized (lock) {
      int next = playIndex + 1;
      while (next < items.size() && items.get(next).failed) {
        next++;
      }
      if (next >= items.size()) {
        isPlaying = false;
        // Leaves playIndex on the last item, so items appended later start at playIndex + 1 on
        // the next advance.
        playIndex = next - 1;
        pendingPlayIndex = null;
        emitLocked(event("idle", "", 0, null));
        return;
      }
      nextItem = items.get(next);
      if (nextItem.wavData == null) {
        // A cache hit shares the engine's array. The queue only drops its reference and never
        // writes into it.
        tryFillFromCacheLocked(nextItem);
      }
      if (nextItem.wavData == null) {
        // Not ready — mark pending and pump synth; item will play when
        // the synth completes (we check `pendingPlayIndex` there).
        isPlaying = true;
        pendingPlayIndex = next;
        pumpSynth();
        Log.i(TAG, "waiting for synth id=" + nextItem.id);
        return;
      }
      playIndex = next;
      freePlayedWavLocked();
      isPlaying = true;
      pendingPlayIndex = null;
      wav = nextItem.wavData;
      vol = volume;
      rate = playbackRate;
      durSec = nextItem.duration;
      idCopy = nextItem.id;
    }
    // Emitted after the lock is released; text is a final field.
    emit(event("started", idCopy, durSec, null, nextItem.text));
    pumpSynth();
    speak(wav, idCopy, durSec, vol, rate, generationAtStart);
  }

  /**
   * Start a newly-ready item immediately if it is the pending play target or
   * the next item while nothing is speaking.
   */
  private void playReadyItemLocked(final Item target, final int generationAtStart) {
    int targetIndex = -1;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).id.equals(target.id)) {
        targetIndex = i;
        break;
      }
    }
    if (targetIndex < 0 || target.wavData == null) {
      return;
    }

    // Also starts an item whose synth finished right after the previous one when nothing is
    // speaking.
    boolean canPlayNow = (pendingPlayIndex != null && pendingPlayIndex == targetIndex)
        || (!isSpeakingLocked() && playIndex == targetIndex - 1);
    if (!canPlayNow) {
      return;
    }

    playIndex = targetIndex;
    freePlayedWavLocked();
    isPlaying = true;
    pendingPlayIndex = null;
    final byte[] wav = target.wavData;
    final float vol = volume;
    final float rate = playbackRate;
    final double durSec = target.duration;
    final String idCopy = target.id;
    emitLocked(event("started", idCopy, durSec, null, target.text));
    // Runs on the synth executor under the lock, so playback and the next pump are posted to the
    // main thread.
    mainHandler.post(() -> {
      pumpSynth();
      speak(wav, idCopy, durSec, vol, rate, generationAtStart);
    });
  }

  /** Drop wavData of items behind the play head past the keep window. */
  private void freePlayedWavLocked() {
    // E.g. playIndex 5 keeps items 3, 4 and 5 and frees indices below 3.
    int keepFrom = playIndex - WAV_KEEP_BEHIND;
    while (freedUpTo < keepFrom && freedUpTo < items.size()) {
      items.get(freedUpTo).wavData = null;
      freedUpTo++;
    }
  }

  /** Opportunistically pull a cached one-shot WAV into the item slot. */
  private boolean tryFillFromCacheLocked(Item item) {
    if (item.wavData != null) return true;
    LiteTTSEngine.CachedSynth cached = LiteTTSEngine.getInstance()
        .cachedSynth(item.text, item.voiceId, item.lang, item.speed);
    if (cached != null) {
      item.wavData = cached.wav;
      item.duration = cached.duration;
      return true;
    }
    return false;
  }

  private boolean isSpeakingLocked() {
    // True only while an item is actually sounding, not while waiting for synthesis.
    return isPlaying && pendingPlayIndex == null && playIndex >= 0;
  }

  private void speak(
      final byte[] wav,
      final String id,
      final double durSec,
      final float vol,
      final float rate,
      final int generationAtStart) {
    // LiteAudioPlayer.speak takes the WAV as base64.
    String b64 = Base64.encodeToString(wav, Base64.NO_WRAP);
    LiteAudioPlayer.getInstance().speak(b64, vol, rate, new LiteAudioPlayer.Completion() {
      @Override
      public void onFinished() {
        synchronized (lock) {
          // Callbacks from before a stop() are ignored.
          if (generation.get() != generationAtStart) return;
          // The item we just finished must still be the play head.
          if (playIndex < 0 || playIndex >= items.size()
              || !items.get(playIndex).id.equals(id)) return;
        }
        emit(event("finished", id, durSec, null));
        advanceAndPlay();
      }

      @Override
      public void onError(Exception e) {
        synchronized (lock) {
          if (generation.get() != generationAtStart) return;
          // The play head stays on this item. A later start() advances to the next item.
          isPlaying = false;
        }
        emit(event("error", id, 0, e != null ? e.getMessage() : "play failed"));
      }
    });
  }

  // -----------------------------------------------------------------------
  // Event emitter — listener is invoked on the main thread.
  // -----------------------------------------------------------------------

  private JSONObject event(String type, String id, double duration, String message) {
    return event(type, id, duration, message, null);
  }

  private JSONObject event(String type, String id, double duration, String message, String text) {
    JSONObject out = new JSONObject();
    try {
      out.put("type", type);
      out.put("id", id);
      // Omitted when not positive, e.g. for error and idle events.
      if (duration > 0) out.put("duration", duration);
      if (message != null) out.put("message", message);
      if (text != null && !text.isEmpty()) out.put("text", text);
    } catch (Exception ignore) {}
    return out;
  }

  private void emitLocked(final JSONObject event) {
    final EventListener listener = eventListener;
    if (listener == null) return;
    // Listener is read once. Events reach it in posting order on the main looper.
    mainHandler.post(() -> listener.onEvent(event));
  }

  private void emit(final JSONObject event) {
    emitLocked(event);
  }
}
