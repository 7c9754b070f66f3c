/*
 * Each run adds five seconds to the ClockTimer's time, then passes the new time to every listener
 * while holding the list lock.
 */
package com.letv.recorder.util;

import java.util.TimerTask;

final class ClockTask extends TimerTask {
	final ClockTimer clock;

	ClockTask(ClockTimer clock) {
		this.clock = clock;
	}

	@Override
	public final void run() {
		clock.setTime(clock.getTime() + 5 * 1000);
		synchronized (clock.listeners) {
			for (ClockListener target : clock.listeners) {
				target.onTick(clock.getTime());
			}
		}
	}

}
