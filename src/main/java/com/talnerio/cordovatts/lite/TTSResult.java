/*
 * Holder returned by synthesizeChunks: the joined samples and a one-element duration array.
 */
package com.talnerio.cordovatts.lite;

/**
 * Samples of a synthesis and its durations in seconds; duration[0] is the whole result's.
 */
class TTSResult {
	final float[] wav;
	final float[] duration;

	TTSResult(float[] wav, float[] duration) {
		this.wav = wav;
		this.duration = duration;
	}
}
