package com.letv.recorder.util;

/**
 * Receives the time of ClockTimer on each of its ticks.
 */
public interface ClockListener {
	/**
	 * @param timeStamp the clock's time in milliseconds
	 */
	void onTick(long timeStamp);
}
