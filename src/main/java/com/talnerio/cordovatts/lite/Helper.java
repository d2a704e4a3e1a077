/*
 * Static helpers for the lite engine. loadTextToSpeech reads the config and the character-index
 * JSON and opens the four ONNX sessions. loadVoiceStyle turns style JSON files into the two
 * tensors a Style owns. splitByPriority cuts long text into chunks for synthesis, and
 * writeWavBytes packs the resulting float samples into a WAV.
 */
package com.talnerio.cordovatts.lite;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading of the lite engine's models and voice styles, text splitting and WAV writing.
 */
class Helper {

	/** Reads tts.json and unicode_indexer.json from onnxDir and opens the four sessions (CPU). */
	static TextToSpeech loadTextToSpeech(String onnxDir, boolean useGpu, OrtEnvironment env)
			throws Exception {
		// Only four numbers are taken from tts.json; a missing key throws a JSONException, which
		// leaves through the throws clause.
		JSONObject json = new JSONObject(readText(new File(onnxDir, "tts.json")));
		Config config = new Config();
		config.ae = new Config.AEConfig();
		config.ae.sampleRate = json.getJSONObject("ae").getInt("sample_rate");
		config.ae.baseChunkSize = json.getJSONObject("ae").getInt("base_chunk_size");
		config.ttl = new Config.TTLConfig();
		config.ttl.chunkCompressFactor = json.getJSONObject("ttl").getInt("chunk_compress_factor");
		config.ttl.latentDim = json.getJSONObject("ttl").getInt("latent_dim");

		// The indexer maps a code point, used as the array index, to a token id;
		// TextToSpeech.textToIds drops code points outside the array or mapped to a negative id.
		JSONArray indexerJson = new JSONArray(readText(new File(onnxDir, "unicode_indexer.json")));
		long[] indexer = new long[indexerJson.length()];
		for (int i = 0; i < indexer.length; i++) indexer[i] = indexerJson.getLong(i);

		OrtSession.SessionOptions options = new OrtSession.SessionOptions();
		return new TextToSpeech(config, indexer,
				env.createSession(new File(onnxDir, "duration_predictor.onnx").getAbsolutePath(), options),
				env.createSession(new File(onnxDir, "text_encoder.onnx").getAbsolutePath(), options),
				env.createSession(new File(onnxDir, "vector_estimator.onnx").getAbsolutePath(), options),
				env.createSession(new File(onnxDir, "vocoder.onnx").getAbsolutePath(), options));
	}

	/** Reads voice style files; several files stack along the first dimension. */
	static Style loadVoiceStyle(List<String> jsonPaths, boolean useGpu, OrtEnvironment env)
			throws Exception {
		List<JSONObject> styles = new ArrayList<>();
		for (String path : jsonPaths) styles.add(new JSONObject(readText(new File(path))));
		// If the second tensor fails to build, the first is closed before the exception is
		// rethrown, so a failed load leaves no tensor open.
		OnnxTensor ttl = stackTensor(styles, "style_ttl", env);
		try {
			return new Style(ttl, stackTensor(styles, "style_dp", env));
		} catch (Exception e) {
			ttl.close();
			throw e;
		}
	}

	private static OnnxTensor stackTensor(List<JSONObject> styles, String name, OrtEnvironment env)
			throws Exception {
		// The first file's dims become the shape, and each later file adds its first dimension;
		// e.g. two files with dims [1, 50, 256] give [2, 50, 256], and their data is appended in
		// file order.
		long[] shape = null;
		List<Float> values = new ArrayList<>();
		for (JSONObject style : styles) {
			JSONObject tensor = style.getJSONObject(name);
			JSONArray dims = tensor.getJSONArray("dims");
			long[] own = new long[dims.length()];
			for (int i = 0; i < own.length; i++) own[i] = dims.getLong(i);
			if (shape == null) {
				shape = own;
			} else {
				shape[0] += own[0];
			}
			flatten(tensor.get("data"), values);
		}
		float[] data = new float[values.size()];
		for (int i = 0; i < data.length; i++) data[i] = values.get(i);
		return OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape);
	}

	/**
	 * Depth-first walk of nested arrays, so values come out in row-major order to match the shape;
	 * a non-numeric leaf throws ClassCastException.
	 */
	private static void flatten(Object node, List<Float> out) throws Exception {
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) flatten(array.get(i), out);
		} else {
			out.add(((Number) node).floatValue());
		}
	}

	/**
	 * Pieces of at most maxLen characters, each cut at the strongest boundary that fits: a
	 * paragraph break, a sentence end, a clause mark, a space; else at maxLen.
	 */
	static List<String> splitByPriority(String text, int maxLen) {
		List<String> pieces = new ArrayList<>();
		// Null or blank text gives an empty list; each piece and the remainder are trimmed, so
		// spaces at a cut are dropped.
		String rest = text == null ? "" : text.trim();
		while (!rest.isEmpty()) {
			int cut = rest.length() <= maxLen ? rest.length() : cutIndex(rest, maxLen);
			String piece = rest.substring(0, cut).trim();
			if (!piece.isEmpty()) pieces.add(piece);
			rest = rest.substring(cut).trim();
		}
		return pieces;
	}

	private static int cutIndex(String text, int maxLen) {
		// Example: maxLen 10 and "Hi there. How are you". There is no paragraph break, and the '.'
		// at index 8 gives cut 9, so the piece is "Hi there.". Index 0 is never a cut point, so
		// every cut is at least 1 and the loop always advances.
		String window = text.substring(0, maxLen);
		int paragraph = window.lastIndexOf("\n\n");
		if (paragraph > 0) return paragraph;
		for (String marks : new String[]{".!?", ",;:", " "}) {
			for (int i = maxLen - 1; i > 0; i--) {
				if (marks.indexOf(window.charAt(i)) >= 0) return i + 1;
			}
		}
		return maxLen;
	}

	/** A mono 16-bit PCM RIFF/WAVE file; samples are clipped to [-1, 1]. */
	static byte[] writeWavBytes(float[] samples, int sampleRate) {
		// The header is 44 bytes and the RIFF size is 36 plus the data size. The byte rate is
		// sampleRate times 2 for one 16-bit channel, e.g. 44100 Hz gives 88200, and the block
		// align is 2.
		int dataSize = samples.length * 2;
		ByteBuffer out = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
		out.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		out.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
		out.putShort((short) 2).putShort((short) 16);
		out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		for (float sample : samples) {
			out.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767));
		}
		return out.array();
	}

	private static String readText(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
