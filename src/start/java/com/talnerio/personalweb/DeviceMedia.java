/*
 * Robolectric shadows plus a WAV generator. wav builds test audio, and durationMs reads a WAV's
 * chunks for its length. The Player and Retriever shadows report that length for any path. Track
 * turns written frames into a playback head driven by SystemClock. The shadows take effect only
 * where a Robolectric config lists them.
 */
package com.talnerio.personalweb;

import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media codecs and audio output: MediaPlayer and MediaMetadataRetriever know the
 * length of a PCM WAV from its header, whatever the file is named; a file that isn't a RIFF/WAVE
 * has none. AudioTrack plays what is written to it in the device's time.
 */
public final class DeviceMedia {

    private DeviceMedia() {}

    /** A mono 16-bit PCM WAV of a 440 Hz tone at 8 kHz. */
    public static byte[] wav(double seconds) {
        // Frame count at 8000 Hz, truncated; e.g. 0.5 s gives 4000 frames, 8000 data bytes and an
        // 8044-byte file.
        int n = (int) (seconds * 8000);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The byte rate of 16000 is 8000 frames/s times 2 bytes, with a block align of 2 and 16
        // bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return b.array();
    }

    /** The length in ms of the WAV at path, from its fmt and data chunks, or -1. */
    static long durationMs(String path) {
        ByteBuffer b;
        try {
            b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            return -1;
        }
        // Fewer than 12 bytes, missing RIFF/WAVE tags or an unreadable file all give -1.
        if (b.limit() < 12 || !"RIFF".equals(tag(b, 0)) || !"WAVE".equals(tag(b, 8))) return -1;
        long byteRate = 0;
        // Walks chunks from offset 12: each has a 4-byte id and a 4-byte size read unsigned, and
        // an odd size is followed by one pad byte.
        for (long at = 12; at + 8 <= b.limit(); ) {
            String id = tag(b, (int) at);
            long size = b.getInt((int) at + 4) & 0xffffffffL;
            if ("fmt ".equals(id) && at + 20 <= b.limit()) {
                // The byte rate sits 16 bytes past the chunk start: 8 header bytes, then format,
                // channels and sample rate.
                byteRate = b.getInt((int) at + 16) & 0xffffffffL;
            } else if ("data".equals(id)) {
                // A data size that runs past the file end is clamped to the bytes present, and a
                // data chunk before fmt gives -1; e.g. 8000 data bytes at 16000 bytes/s give 500
                // ms.
                return byteRate == 0 ? -1 : Math.min(size, b.limit() - at - 8) * 1000 / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        return -1;
    }

    private static String tag(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            // The info is registered for this exact path before super, so it is present when the
            // source is set; the 0 is the preparation delay.
            long ms = durationMs(path);
            if (ms >= 0) addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) ms, 0));
            super.setDataSource(path);
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            // Other keys, or no path set yet, go to the stock shadow.
            if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
                return super.extractMetadata(keyCode);
            }
            long ms = durationMs(path);
            // null when the file isn't a WAV, as for an unknown duration.
            return ms < 0 ? null : String.valueOf(ms);
        }
    }

    /**
     * An audio output whose playback head moves with the device's clock at the track's sample
     * rate while it plays, stands still while it is paused or stopped, starts over on flush, and
     * never passes the frames written.
     */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        /**
         * played is the head at the last pause or catch-up, and since is the uptime counting
         * started from, or -1 while not playing.
         */
        private long played;
        private long since = -1;

        private long head() {
            if (since < 0) return played;
            long now = SystemClock.uptimeMillis();
            long written = super.getPlaybackHeadPosition();
            // Frames elapsed are ms × sampleRate / 1000; e.g. 250 ms at 8000 Hz adds 2000. Once
            // that reaches what was written, the head parks at written and the clock restarts, so
            // a long wait never jumps ahead of later writes.
            long frames = played + (now - since) * track.getSampleRate() / 1000;
            if (frames < written) return frames;
            played = written;
            since = now;
            return written;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return (int) head();
        }

        @Implementation
        protected void native_start() {
            // A second start while playing keeps the earlier start time.
            if (since < 0) since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            // Freezes the head where it is, then stops counting.
            played = head();
            since = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // The head goes back to 0; if playing, timing restarts now, so frames written after
            // the flush play from this moment.
            played = 0;
            if (since >= 0) since = SystemClock.uptimeMillis();
        }
    }
}
