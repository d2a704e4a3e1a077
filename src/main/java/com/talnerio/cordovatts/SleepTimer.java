/*
 * Counts down on a Timer that ticks every second, starting at once. Each tick compares the wall
 * clock with alarmTimeStamp. Before the deadline, a tick reports elapsed and total seconds to the
 * callback. At or past it, the tick cancels the timer and reports sleepTimerReached. Setting or
 * resuming first cancels any running timer, and all methods share the instance lock.
 */
package com.talnerio.cordovatts;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;

public class SleepTimer {
	
	public Timer timer;
	public SleepTimerCallback callback = null;
	public long alarmTimeStamp = 0;

	public synchronized void setSleepTimer(CallbackContext callbackContext, int totalTime) {

		endSleepTimer();

		// totalTime is in seconds, so 60 puts the deadline 60000 ms ahead.
		alarmTimeStamp = System.currentTimeMillis() + totalTime * 1000;

		timer = new Timer();
		TimerTask task = new SleepTimerTask(callbackContext, totalTime);
		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	public synchronized void endSleepTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized void resumeSleepTimer(CallbackContext callbackContext, int elapsed, int totalTime) {

		endSleepTimer();

		// Only the remainder sets the deadline, while the task keeps totalTime, so elapsed counts
		// from the original start. For example, total 600 and elapsed 150 give a deadline 450 s
		// away and a first report of 150.
		int remain = totalTime - elapsed;
		alarmTimeStamp = System.currentTimeMillis() + remain * 1000;

		timer = new Timer();
		TimerTask task = new SleepTimerTask(callbackContext, totalTime);
		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	public synchronized void checkSleepTimerProgress(CallbackContext callbackContext, int totalTime) {

		long currentTime = System.currentTimeMillis();

		if (currentTime < alarmTimeStamp) {

			long diffInMillis = alarmTimeStamp - currentTime;

			// Division truncates, so 2500 ms left with total 10 gives remaining 2 and elapsed 8.
			int remainingTime = (int) (diffInMillis / 1000);
			int elapsed = totalTime - remainingTime;

			callback.sendSleepTimerProgress(callbackContext, elapsed, totalTime);
		
		} else {

			// Cancelling inside the running task stops further ticks, so sleepTimerReached fires
			// once. callback must be set. The methods share one lock, so a timer set meanwhile
			// isn't the one cancelled here.
			endSleepTimer();
			callback.sleepTimerReached(callbackContext);
		
		}
	}
	
	class SleepTimerTask extends TimerTask {

		private final CallbackContext callbackContext;
		private final int totalTime;

		SleepTimerTask(CallbackContext callbackContext, int totalTime) {
			this.totalTime = totalTime;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {	
			checkSleepTimerProgress(callbackContext, totalTime);
		}
	}

}
