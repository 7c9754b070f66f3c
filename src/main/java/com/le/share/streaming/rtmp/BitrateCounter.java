/*
 * Keeps sliding windows of timestamped samples and turns them into a bit rate and a frame rate.
 * addSample keeps a byte window of windowMs (5000 ms) and addFrame keeps a frame window of 3000
 * ms. A rate is recomputed only when a new entry lies at least that far after the window's oldest
 * one, which is then dropped. Results go to static fields, so all instances share them. Every
 * method is synchronized, and reset clears both windows and both rates.
 */
package com.le.share.streaming.rtmp;

import java.util.LinkedList;

public final class BitrateCounter
{
  int frameCount = 0;
  int byteCount = 0;
  int windowMs = 5000;

  private static long bitrate = 0;
  private static long frameRate = 0;

  private LinkedList<TimedSample> samples = new LinkedList<TimedSample>();
  private LinkedList<TimedSample> frameWindow = new LinkedList<TimedSample>();

  public final synchronized void addSample(int size, long timestamp)
  {  
	TimedSample sample = new TimedSample(this, size, timestamp);
    
	if (!samples.isEmpty()) {
    	TimedSample t = samples.getFirst();
    	long dur = timestamp - t.timestamp;
    	if (dur < windowMs){
    	  samples.addLast(sample);
    	  byteCount += size;
    	} else {
    	  samples.addLast(sample); // excluding first one
          byteCount += size;
          byteCount -= t.size;
          samples.removeFirst();
          // Example: byteCount 50000 over a span of 5000 ms gives 400000 bits / 5.0 s = 80000
          // bit/s.
          double total = byteCount * 8; 
          double window = dur /1000.0;
          bitrate = (long) (total / window);
        }
    } else {
		// With an empty window the span is measured from time 0, so a rate appears on the first
		// sample only if its timestamp already reaches windowMs.
		long dur = timestamp -0;  //first sample, 0-based.
		if (dur < windowMs){
	      samples.addLast(sample);
	      byteCount += size;
	    } else {
		  samples.addLast(sample); // first sample
		  byteCount += size;
		  double total = byteCount * 8; 
		  double window = dur /1000.0;
		  bitrate = (long) (total / window);
		}
  	}
  }
  
  /**
   * Empties both windows, so the next session's rates count only its own samples.
   */
  public final synchronized void reset() {
	bitrate = 0;
	byteCount = 0;
	frameCount = 0;
	samples.clear();
	frameWindow.clear();
	frameRate = 0;
  }
  public final synchronized void addFrame(long timestamp)
  {
    TimedSample sample = new TimedSample(this, 1, timestamp);
    if (!frameWindow.isEmpty()){
      TimedSample first = frameWindow.getFirst();
      long l = timestamp - first.timestamp;
      if (l < 3000L) {
        frameWindow.addLast(sample);
        frameCount += 1;
      } else{  
        frameWindow.addLast(sample);
        frameWindow.removeFirst();
       	double total = frameCount;
        double window = l / 1000.0;
        frameRate = (long)(total /window);
      }
    } else {
    	  long l = timestamp-0;
    	  if (l < 3000L) {
    		frameWindow.addLast(sample);
	        frameCount += 1;
    	  } else {
    	    frameWindow.addLast(sample);
    	    frameCount += 1;
            double total = frameCount;
            double window = l / 1000.0;
            frameRate = (long)(total/window);
        }
    }
  }
}
