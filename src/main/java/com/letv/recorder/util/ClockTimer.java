/*
 * A lazily created, process-wide clock. start seeds the time from the system clock if it has not
 * been set, then schedules a ClockTask every 5000 ms, which adds five seconds and notifies
 * listeners. stop cancels the timer and clears the singleton, so the next getInstance builds a
 * fresh one.
 */
package com.letv.recorder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClockTimer {

	private volatile static ClockTimer instance;

	private Timer timer;

	private TimerTask task;

	private volatile long time;

	volatile List<ClockListener> listeners = new ArrayList<ClockListener>();

	private ClockTimer() {
		timer = new Timer("clock");
	}

	public static ClockTimer getInstance() {
		if (instance == null) {
			synchronized (ClockTimer.class) {
				if (instance == null) {
					instance = new ClockTimer();
				}
			}
		}
		return instance;
	}

	public final void start() {

		if (getTime() <= 0) {
			setTime(System.currentTimeMillis());
		}

		if (task != null) {
			task.cancel();
		}

		task = new ClockTask(this);

		if (timer == null) {
			timer = new Timer("clock");
		}
		// The delay of 0 makes the first tick run at once, and ClockTask adds 5000 before
		// notifying, so listeners first see the seed plus five seconds.
		timer.schedule(task, 0, 5000);
	}

	public final void stop() {
		timer.cancel();
		instance = null;
	}

	public final void addListener(ClockListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public final void removeListener(ClockListener l) {
		synchronized (listeners) {
			if (listeners.contains(l)) {
				listeners.remove(l);
			}
		}
	}

	public final synchronized long getTime() {
		return time;
	}
	
	public final synchronized void setTime(long time) {
		this.time = time;
	}
	

}
