/*
 * Pairs the style_ttl and style_dp input tensors; close frees both, so a Style can't be used after
 * it is closed.
 */
package com.talnerio.cordovatts.lite;

import ai.onnxruntime.OnnxTensor;

/**
 * A voice style: the text-to-latent and duration-predictor style tensors.
 */
class Style implements AutoCloseable {
	final OnnxTensor ttl;
	final OnnxTensor dp;

	Style(OnnxTensor ttl, OnnxTensor dp) {
		this.ttl = ttl;
		this.dp = dp;
	}

	@Override
	public void close() {
		ttl.close();
		dp.close();
	}
}
