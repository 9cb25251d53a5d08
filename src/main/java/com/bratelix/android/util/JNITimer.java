package com.bratelix.android.util;

import android.os.Handler;
import android.os.Looper;

public class JNITimer {
	public interface OnTimerEvent {
		public void execute();
	}
	
	int mMillis;	
	
	boolean mStop;	
	Handler mHandler;	
	OnTimerEvent mEvent;
	// The run of the latest start; an earlier run that still fires ends itself.
	Runnable mRunnable;
	
	public void setOnTimerEvent(OnTimerEvent event)
	{
		mEvent = event;
	}
	
	public JNITimer() {
	}
	
	public JNITimer(OnTimerEvent event) {
		mEvent = event;
	}
	
	public void stop() {
		mStop = true;
	}
	
	public void start(final String timerId, int millis) {
		mMillis = millis;
		mStop = false;
		// Callbacks always run on the main thread, whatever thread calls start.
		mHandler = new Handler(Looper.getMainLooper());
		final Runnable r = new Runnable() {
			public void run() {			
				if (!mStop && mRunnable == this) {
					if (mEvent != null) {
						mEvent.execute();
					} else {
						CallJNITimerFunction(timerId);
					}
					// Rechecked after the callback so a stop() called from inside execute() ends
					// the repetition, and a start() there replaces it.
					if (!mStop && mRunnable == this) {
						mHandler.postDelayed(this, mMillis);
					}
				}
			}
		};
		// First run fires after millis; each later run re-posts itself with mMillis, so the
		// interval can't change mid-run except via a new start call, which replaces the run.
		mRunnable = r;
		mHandler.postDelayed(r, millis);
	}
	
    private native void CallJNITimerFunction(final String timerId);
}
