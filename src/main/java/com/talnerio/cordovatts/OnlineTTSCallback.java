/*
 * Hooks for playback end, download end and download failure, each an empty method for subclasses
 * to override.
 */
package com.talnerio.cordovatts;

import org.apache.cordova.CallbackContext;

public class OnlineTTSCallback {



	public void playFinish(CallbackContext callbackContext, String url) {

	}

	public void downloadFinish(CallbackContext callbackContext, String url) {

	}

	public void downloadFailed(CallbackContext callbackContext, String url) {

	}
}
