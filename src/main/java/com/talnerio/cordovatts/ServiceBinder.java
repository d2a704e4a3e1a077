/*
 * Binds and unbinds AudioService through a single static ServiceConnection and publishes the bound
 * service in Constants.audioService. Binding is asynchronous, so isServiceBound stays false until
 * onServiceConnected runs, and callers must check it or retry. From Android 13, the bind method
 * also asks for notification permission once, guarded by a Constants flag.
 */
package com.talnerio.cordovatts;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ServiceBinder {
	private static ServiceConnection serviceConnection;

	public static synchronized void bindAudioServiceIfNeeded(Context context) {

		// The request is made only when no rationale is due, and the flag is set only then.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Constants.isAskNotificationPermission) {
			     if (!Constants.mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

				    Constants.mainActivity.getNotificationPermission();

		            Constants.isAskNotificationPermission = true;
		       
	        }
		}
		
		// A non-null connection means a bind is already pending or done, so no second bindService
		// is issued.
		if (serviceConnection != null) {

			return;

		}

		Intent intent = new Intent(context, AudioService.class);	

		int flags = Context.BIND_AUTO_CREATE;
		// The connection is assigned before bindService returns, so a repeat call during the async
		// bind returns early at the check above.
		boolean result = context.bindService(intent, serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				Constants.audioService = ((AudioService.LocalBinder) service).getService();
				Log.d("ServiceBinder", "AudioService bound successfully.");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {

				if (Constants.audioService != null) {

					Constants.audioService.clearServiceResource();
					Constants.audioService = null;

				}

				// Clearing the connection lets the next bind call bind again.
				serviceConnection = null;
				Log.d("ServiceBinder", "AudioService unbound.");
			}
		}, flags);

		Log.d("ServiceBinder", "bindService() called. result=" + result);

	}

	public static synchronized void unbindAudioService(Context context) {

		// An unbind failure is only logged, so stopService and both field resets still run.
		if (Constants.audioService != null && serviceConnection != null) {

			Constants.audioService.clearServiceResource();

			try {

				context.unbindService(serviceConnection);
				
			} catch (Exception e) {
				
				Log.e("AudioServiceW", "unbindService() FAILED", e);
				
			}

			context.stopService(new Intent(context, AudioService.class));

			Constants.audioService = null;
			serviceConnection = null;

		} else {

			Log.w("ServiceBinder", "unbindAudioService: already null or not bound.");

		}

		
	}

	public static boolean isServiceBound() {
		// The connection exists from the bind call, but the service is set only once
		// onServiceConnected runs.
		return Constants.audioService != null && serviceConnection != null;
	}
}
