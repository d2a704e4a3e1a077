/*
 * Empty hooks for sleep-timer progress and expiry that act only when a subclass overrides them.
 */
package com.talnerio.cordovatts;

import org.apache.cordova.CallbackContext;

public class SleepTimerCallback {

	
	public void sendSleepTimerProgress(CallbackContext callbackContext, int elapsedTime, int totalTime) {

	}
	
	public void sleepTimerReached(CallbackContext callbackContext) {
		
	}

}
