package com.talnerio.cordovatts;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;

public class OnlineTTS {

	public MediaPlayer audioPlayer = new MediaPlayer();	
	public HashMap<String, HashMap<String, String>> audios = new HashMap<String, HashMap<String, String>>();
	public HashMap<String, CallbackContext> callbacks = new HashMap<String, CallbackContext>();
	public OnlineTTSCallback callback = null;	
	boolean isCallInStop = false;


	/**
	 * Builds the path filesDir + "/files/audio"; nothing is done when the directory does not
	 * exist. Its files are deleted first, as only an empty directory can be deleted.
	 */
	public void clearCacheDir() {
		String cordovaFilesPath = Constants.context.getFilesDir().getAbsolutePath() + "/files";
		String cacheDirPath = cordovaFilesPath + "/audio";
		File cacheDir = new File(cacheDirPath);
		if(cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			if(files != null) {
				for(File file : files) {
					file.delete();
				}
			}
			cacheDir.delete();
		}		
	}
	
	/**
	 * Plays cached audio for key through AudioService. A key with no cache reports the error
	 * "no_cache#<key>". A null local path, a service still unbound after the retry or any thrown
	 * exception reports playFinish, so callback must be set beforehand.
	 */
	public void playAudioWithKey(CallbackContext callbackContext, String key, String rate) {
		
		try {

			AudioCacheManager cacheManager = AudioCacheManager.getInstance(Constants.context);

			if (cacheManager.hasCache(key)) {
				
				String localPath = cacheManager.getLocalPath(key);
				
				if(localPath != null) {

					ServiceBinder.bindAudioServiceIfNeeded(Constants.context);
					
					if(ServiceBinder.isServiceBound()) {
						
						// rate must parse as a float; a NumberFormatException lands in the catch
						// below and is reported as playFinish.
						Constants.audioService.playLocalAudioForKey(callbackContext, key, Constants.notificationTitle, Float.parseFloat(rate));		
						
					}else {
						
						// Binding is asynchronous; retry once after a short delay
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	
				            	// If the service is still unbound after the 1000 ms wait, nothing
				            	// plays and playFinish is reported.
				            	if(ServiceBinder.isServiceBound()) {
				            		Constants.audioService.playLocalAudioForKey(callbackContext, key, Constants.notificationTitle, Float.parseFloat(rate));
				            	} else {
				            		callback.playFinish(callbackContext, key);
				            	}
				            	
				            }
				        }, 1000);
						
					}		

				}else {
					
					callback.playFinish(callbackContext, key);
					
				}
				
			} else {
				
				callbackContext.error("no_cache#" + key);
				
			}
		}catch (Exception e) {
			e.printStackTrace();
			callback.playFinish(callbackContext, key);
		}

	}
	

	public void stop() {
		try {
			if(audioPlayer != null) {
				if(audioPlayer.isPlaying()) {
					audioPlayer.stop();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the map instead of clearing it, so any code holding the old map keeps its entries.
	 */
	public void clearPreloads() {
		audios = new HashMap<String, HashMap<String, String>>();
	}

	/**
	 * Returns the text between the last "/" and the last "."; "a/b/c.mp3" gives "c". Returns null
	 * when either character is absent.
	 */
	public String getFileName(String path) {
		int startIndex = path.lastIndexOf("/");
		int endIndex = path.lastIndexOf(".");

		String fileName = null;

		if (startIndex != -1 && endIndex != -1) {
			fileName = path.substring(startIndex + 1, endIndex);
		}

		return fileName;
	}

	public void callinStart() {		
		if(audioPlayer != null) {
			try {
				// Set only if the player was playing, so callinEnd resumes nothing else.
				if(audioPlayer.isPlaying()) {
					audioPlayer.pause();
					isCallInStop = true;
				}
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void callinEnd() {
		if(audioPlayer != null && isCallInStop) {			
			// Cleared before start() so that a repeated callinEnd does nothing.
			isCallInStop = false;
			audioPlayer.start();
		}
	}

}
