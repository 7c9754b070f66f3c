/*
 * One BitrateCounter window entry: its size (bytes, or 1 for a frame) and its timestamp.
 */
package com.le.share.streaming.rtmp;

/**
 * Sample with timestamp information
 */
final class TimedSample
{
  int size;
  long timestamp;

  final BitrateCounter owner;

  public TimedSample(BitrateCounter counter, int size, long timestamp)
  {
    owner = counter;
    this.size = size;
    this.timestamp = timestamp;
  }
}
