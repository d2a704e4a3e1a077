/*
 * Holds hooks for download success, download failure and playback end, each receiving a Cordova
 * callback context and a URL path.
 */
package com.talnerio.cordovatts;

import org.apache.cordova.CallbackContext;

/**
 * Every body is empty, so these calls do nothing unless a subclass overrides them.
 */
public class OnlienTTSCallback {

	public void downloadFinish(CallbackContext ctx, String urlPath){

	}

	public void downloadFailed(CallbackContext ctx, String urlPath){

	}

	public void playFinish(CallbackContext ctx, String urlPath){

	}
}
