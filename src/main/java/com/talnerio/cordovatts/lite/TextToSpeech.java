/*
 * Runs the four-model pipeline for each chunk. The text becomes token ids, and the duration
 * predictor sets the length. The text encoder gives an embedding, and Gaussian noise of that
 * length is refined by the vector estimator once per step. The vocoder then turns the final latent
 * into samples, cut to the predicted length. synthesizeChunks calls synthesize for each chunk and
 * joins the audio.
 */
package com.talnerio.cordovatts.lite;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The lite engine's models: duration predictor, text encoder, vector estimator (the latent
 * denoiser, run totalStep times) and vocoder.
 */
class TextToSpeech {

	/**
	 * Only these codes pass textToIds; any other lang throws IllegalArgumentException before any
	 * model runs.
	 */
	private static final List<String> LANGUAGES = Arrays.asList("en", "ko", "es", "pt", "fr");

	final int sampleRate;
	private final Config config;
	private final long[] unicodeIndexer;
	private final OrtSession durationPredictor;
	private final OrtSession textEncoder;
	private final OrtSession vectorEstimator;
	private final OrtSession vocoder;
	private final Random random = new Random();

	TextToSpeech(Config config, long[] unicodeIndexer, OrtSession durationPredictor,
			OrtSession textEncoder, OrtSession vectorEstimator, OrtSession vocoder) {
		this.config = config;
		this.sampleRate = config.ae.sampleRate;
		this.unicodeIndexer = unicodeIndexer;
		this.durationPredictor = durationPredictor;
		this.textEncoder = textEncoder;
		this.vectorEstimator = vectorEstimator;
		this.vocoder = vocoder;
	}

	/**
	 * Synthesizes each chunk and joins them with silenceSeconds of silence; duration[0] is the
	 * total, silences included.
	 */
	TTSResult synthesizeChunks(List<String> chunks, String lang, Style style, int totalStep,
			float speed, float silenceSeconds, OrtEnvironment env) throws OrtException {
		// Gap length in samples, truncated; e.g. 0.3 s at 44100 Hz gives 13230. No gap goes before
		// the first chunk, so two chunks get one gap.
		int silence = (int) (silenceSeconds * sampleRate);
		float[] wav = new float[0];
		float total = 0f;
		for (int i = 0; i < chunks.size(); i++) {
			float[] duration = new float[1];
			float[] part = synthesize(chunks.get(i), lang, style, totalStep, speed, env, duration);
			int gap = i > 0 ? silence : 0;
			// The new array is sized old length + gap + part length, and the gap is left at zero,
			// which is silence.
			float[] joined = new float[wav.length + gap + part.length];
			System.arraycopy(wav, 0, joined, 0, wav.length);
			System.arraycopy(part, 0, joined, wav.length + gap, part.length);
			wav = joined;
			// The total adds the predicted durations, not the trimmed sample counts, plus
			// silenceSeconds for every chunk after the first.
			total += duration[0] + (i > 0 ? silenceSeconds : 0f);
		}
		return new TTSResult(wav, new float[]{total});
	}

	private float[] synthesize(String text, String lang, Style style, int totalStep, float speed,
			OrtEnvironment env, float[] durationOut) throws OrtException {
		long[] ids = textToIds(text, lang);
		int t = ids.length;
		float[] ones = new float[t];
		Arrays.fill(ones, 1f);
		Map<String, OnnxTensor> inputs = new HashMap<>();
		try (OnnxTensor textIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[]{1, t});
			 OnnxTensor textMask = OnnxTensor.createTensor(env, FloatBuffer.wrap(ones), new long[]{1, 1, t})) {
			inputs.put("text_ids", textIds);
			inputs.put("style_dp", style.dp);
			inputs.put("text_mask", textMask);
			float duration;
			try (OrtSession.Result r = durationPredictor.run(inputs)) {
				// Predicted seconds divided by speed: speed 2 halves the length, so speed must be
				// positive to give a usable length.
				duration = ((float[]) r.get(0).getValue())[0] / speed;
			}
			durationOut[0] = duration;

			// The same id and mask tensors are reused for every model, so they stay open until the
			// outer try ends.
			inputs.clear();
			inputs.put("text_ids", textIds);
			inputs.put("style_ttl", style.ttl);
			inputs.put("text_mask", textMask);
			try (OrtSession.Result encoded = textEncoder.run(inputs)) {
				OnnxTensor textEmb = (OnnxTensor) encoded.get(0);
				int channels = config.ttl.latentDim * config.ttl.chunkCompressFactor;
				// Latent frames cover the predicted length, rounded up; e.g. 2 s at 44100 Hz with
				// baseChunkSize 512 and a factor of 6 gives 88200 / 3072 ≈ 28.7, so 29 frames.
				int latentLen = (int) Math.ceil(duration * sampleRate
						/ (config.ae.baseChunkSize * config.ttl.chunkCompressFactor));
				float[] latent = new float[channels * latentLen];
				// Fresh Gaussian noise on each call, so the same text gives different samples each
				// time.
				for (int i = 0; i < latent.length; i++) latent[i] = (float) random.nextGaussian();
				float[] latentOnes = new float[latentLen];
				Arrays.fill(latentOnes, 1f);
				long[] latentShape = {1, channels, latentLen};

				try (OnnxTensor latentMask = OnnxTensor.createTensor(env, FloatBuffer.wrap(latentOnes), new long[]{1, 1, latentLen});
					 OnnxTensor totalSteps = OnnxTensor.createTensor(env, new float[]{totalStep})) {
					// Each step reads the latent from the array and writes the estimator's output
					// back into it, so each step refines the previous step's result; noisy and
					// current are made and closed per step.
					for (int step = 0; step < totalStep; step++) {
						inputs.clear();
						try (OnnxTensor noisy = OnnxTensor.createTensor(env, FloatBuffer.wrap(latent), latentShape);
							 OnnxTensor current = OnnxTensor.createTensor(env, new float[]{step})) {
							inputs.put("noisy_latent", noisy);
							inputs.put("text_emb", textEmb);
							inputs.put("style_ttl", style.ttl);
							inputs.put("latent_mask", latentMask);
							inputs.put("text_mask", textMask);
							inputs.put("current_step", current);
							inputs.put("total_step", totalSteps);
							try (OrtSession.Result r = vectorEstimator.run(inputs)) {
								FloatBuffer next = ((OnnxTensor) r.get(0)).getFloatBuffer();
								next.get(latent);
							}
						}
					}
				}

				inputs.clear();
				try (OnnxTensor latentTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(latent), latentShape)) {
					inputs.put("latent", latentTensor);
					try (OrtSession.Result r = vocoder.run(inputs)) {
						// Only the first batch row is kept, and it is cut to duration × sampleRate
						// samples; it is never lengthened.
						float[] samples = ((float[][]) r.get(0).getValue())[0];
						return Arrays.copyOf(samples, Math.min(samples.length, (int) (duration * sampleRate)));
					}
				}
			}
		}
	}

	/** Collapses whitespace, wraps the text in its language's tags and maps it to token ids. */
	private long[] textToIds(String text, String lang) {
		if (!LANGUAGES.contains(lang)) {
			throw new IllegalArgumentException("Unsupported language: " + lang);
		}
		// Runs of whitespace become one space; the tag characters go through the indexer like the
		// text.
		String tagged = "<" + lang + ">" + text.replaceAll("\\s+", " ").trim() + "</" + lang + ">";
		// Code points outside the indexer, or mapped to a negative id, are silently dropped, so
		// unknown characters never reach the models.
		return tagged.codePoints()
				.filter(cp -> cp < unicodeIndexer.length && unicodeIndexer[cp] >= 0)
				.mapToLong(cp -> unicodeIndexer[cp])
				.toArray();
	}
}
