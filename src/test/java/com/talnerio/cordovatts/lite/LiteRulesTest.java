/*
 * Checks the lite engine's rules directly, without Robolectric: Helper.splitByPriority picks text
 * chunks, Helper.writeWavBytes writes 16-bit PCM, and TextToSpeech.synthesizeChunks joins the
 * audio of several chunks. The synthesis test loads the ONNX models and voice style from the test
 * resources through Helper and one OrtEnvironment. It then traces duration and sample counts at
 * 800 samples a second.
 */
package com.talnerio.cordovatts.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the lite jobs rest on: splitting, WAV writing, and joining the chunks. */
public class LiteRulesTest {

    @Test
    public void splitByPriorityCutsAtTheStrongestBoundaryThatFits() {
        // A paragraph break wins even though both parts would also fit at other boundaries.
        assertEquals(Arrays.asList("First part.", "Second part here."),
                Helper.splitByPriority("First part.\n\nSecond part here.", 20));
        // "One. Two, three." (16 characters) is the longest run ending a sentence within 20, so
        // the cut is at the last sentence end that fits, not the first.
        assertEquals(Arrays.asList("One. Two, three.", "Four five six"),
                Helper.splitByPriority("One. Two, three. Four five six", 20));
        // No sentence end fits, so the cut falls after the comma: "Alpha beta gamma," is 17
        // characters.
        assertEquals(Arrays.asList("Alpha beta gamma,", "delta epsilon zeta"),
                Helper.splitByPriority("Alpha beta gamma, delta epsilon zeta", 20));
        // With a limit of 12 and no punctuation, the cut is at the last space: "Alpha beta" is 10
        // characters.
        assertEquals(Arrays.asList("Alpha beta", "gamma delta"),
                Helper.splitByPriority("Alpha beta gamma delta", 12));
        // Without any boundary, the text is cut hard at the limit.
        assertEquals(Arrays.asList("abcdefgh", "ijkl"), Helper.splitByPriority("abcdefghijkl", 8));
        // Whitespace alone gives an empty list, not an empty chunk.
        assertEquals(Collections.emptyList(), Helper.splitByPriority("  \n ", 8));
    }

    @Test
    public void writeWavBytesWritesAPcmHeaderAndClips() {
        byte[] wav = Helper.writeWavBytes(new float[]{0f, 0.5f, 2f, -3f}, 800);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // 4 samples at 2 bytes each give 8 data bytes after the 44-byte header.
        assertEquals(44 + 8, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(36 + 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, b.getShort(20));     // PCM
        assertEquals(1, b.getShort(22));     // mono
        assertEquals(800, b.getInt(24));
        // 800 samples a second times 1 channel times 2 bytes.
        assertEquals(1600, b.getInt(28));    // bytes a second
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(8, b.getInt(40));
        // 0.5 times 32767 is 16383.5, which gives 16384, so scaling rounds. 2 clips to 32767, and
        // -3 clips to -32767, not -32768.
        assertArrayEquals(new short[]{0, 16384, 32767, -32767},
                new short[]{b.getShort(44), b.getShort(46), b.getShort(48), b.getShort(50)});
    }

    @Test
    public void synthesizeChunksJoinsWithSilenceAndAddsTheDurations() throws Exception {
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        File models = new File(getClass().getResource("/lite/onnx_files/tts.json").toURI()).getParentFile();
        File voice = new File(getClass().getResource("/lite/voice_styles/voice.json").toURI());
        TextToSpeech tts = Helper.loadTextToSpeech(models.getPath(), false, env);
        try (Style style = Helper.loadVoiceStyle(List.of(voice.getPath(), voice.getPath()), false, env)) {
            // Two style paths make the first dimension 2, one row per voice.
            assertArrayEquals(new long[]{2, 2, 2}, style.ttl.getInfo().getShape());
        }
        try (Style style = Helper.loadVoiceStyle(List.of(voice.getPath()), false, env)) {
            // "<en>Hi</en>" and "<en>Yo!</en>": 11 and 12 tokens of 0.1 s, at 800 samples a second.
            TTSResult result = tts.synthesizeChunks(List.of("Hi", "Yo!"), "en", style, 3, 1f, 0.5f, env);
            // 1.1 s plus 1.2 s of tokens, with 0.5 s of silence added only between chunks.
            assertEquals(1.1f + 0.5f + 1.2f, result.duration[0], 1e-4f);
            // At 800 samples a second: 1.1 s is 880 samples, 0.5 s is 400 and 1.2 s is 960.
            assertEquals(880 + 400 + 960, result.wav.length);
            float[] silence = Arrays.copyOfRange(result.wav, 880, 1280);
            assertArrayEquals(new float[400], silence, 0f);

            TTSResult faster = tts.synthesizeChunks(List.of("Hi"), "en", style, 1, 2f, 0.5f, env);
            // Speed 2 halves the 1.1 s; with one chunk no silence is added.
            assertEquals(0.55f, faster.duration[0], 1e-4f);

            try {
                tts.synthesizeChunks(List.of("Hi"), "de", style, 1, 1f, 0f, env);
                throw new AssertionError("de is not a language of the model");
            } catch (IllegalArgumentException e) {
                // A language the model lacks is refused, and the message names that language.
                assertTrue(e.getMessage().contains("de"));
            }
        }
    }
}
