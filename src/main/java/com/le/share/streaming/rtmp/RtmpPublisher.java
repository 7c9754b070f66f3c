/*
 * Drives one RTMP publishing session through native calls, with a status machine guarded by the
 * object lock. connect, disconnect, startStreaming and stopStreaming check the status and post
 * messages 0 to 3 to a RtmpHandler, which runs on its own HandlerThread. Sources call openVideo
 * and openAudio, then sendVideo and sendAudio. With delay dropping off, frames go straight to the
 * native senders; with it on, they go into queues that are purged when they fall too far behind.
 * Send results, drops and heartbeats feed the listener, a BitrateCounter and SendStatistics.
 */
package com.le.share.streaming.rtmp;

import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.le.audio.AudioRecorder;
import com.le.audio.AudioSink;
import com.le.share.streaming.AudioEncoderConfig;
import com.le.share.streaming.MediaPipeline;
import com.le.share.streaming.StreamBuilder;
import com.le.share.streaming.TimestampSource;
import com.le.utils.common.DebugConfig;
import com.le.utils.common.DebugLog;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogConfig;
import com.le.utils.common.LogLevel;
import com.le.utils.common.UploadMonitor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RtmpPublisher
{
  /**
   * Consecutive send failures, audio and video counted together, tolerated before the listener's
   * onError; the 51st failure in a row trips it.
   */
  static final int SEND_FAILURE_LIMIT = 50;
  private HandlerThread workerThread = null;
  private RtmpHandler workerHandler = null;
  RtmpStatus status;
  RtmpListener listener;
  BitrateCounter videoStats;
  /**
   * The queues are used only when maxDelayMs is nonzero. Each is guarded by its own monitor, not
   * the publisher's lock.
   */
  LinkedList<VideoPacket> videoQueue;
  LinkedList<AudioPacket> audioQueue;
  VideoSendThread videoSender;
  AudioSendThread audioSender;
  private boolean videoRunning;
  private boolean audioRunning;
  private long timestampOffset;
  private AudioGainState gainState = new AudioGainState(this);
  UploadMonitor uploadMonitor = new UploadMonitor();
  SendStatistics frameStats = new SendStatistics();
  /**
   * Divisor of the heartbeat's uploadbps: uploadBytes * 1000 / 20000, so 100000 bytes give 5000.
   */
  static int timeScale = 20000;
  Object errorLock = new Object();
  /**
   * Set once the listener has been told of an error, so onError fires at most once; no method of
   * this class sets it back to false.
   */
  boolean errorReported = false;
  Timer timer = null;
  private long startTime = 0L;
  int firstFrameSent = 0;
  
  /**
   * Reset to 0 by any successful audio or video send.
   */
  int sendFailures = 0;
  /**
   * 0 sends each packet at once; enableDelayDrop makes it 1000 ms, which switches on the queues
   * and purging.
   */
  private int maxDelayMs = 0;

  boolean stopPending = false;
  private TimestampSource timestampSource;
  private StreamBuilder streamSession;
  MediaPipeline mediaPipeline = null;

  public RtmpPublisher()
  {
    videoStats = new BitrateCounter();
    videoQueue = new LinkedList<VideoPacket>();
    audioQueue = new LinkedList<AudioPacket>();
    status = RtmpStatus.RTMP_STATUS_CLOSED;
    listener = null;
    timestampOffset = 0L;
    // The HandlerThread is started before its looper is taken, so the handler's messages run on
    // that thread.
    workerThread = new HandlerThread("RtmpPublisher thread");
    workerThread.start();
    workerHandler = new RtmpHandler(this, workerThread.getLooper());
    stopPending = false;
  }

  /**
   * Works only while the status is closed, so the stream cannot be rebuilt under a live
   * connection. The audio encoder config is fixed at 44100 and 64000, while videoBitrate is
   * passed only to the sink.
   */
  public final void setupStreamer(Context paramContext, Camera paramCamera, AudioSink paramAudioSink, int videoBitrate)
  {
	// Index 0 is RTMP_STATUS_CLOSED.
	if(statusIndex() != 0)
		return;
	AudioEncoderConfig audio_config = new AudioEncoderConfig(44100,64000);
	paramAudioSink.setBitrate(videoBitrate);
	streamSession = 
		StreamBuilder.newBuilder().setCamera(paramCamera). //camera
		setContext(paramContext). //context
		setPublisher(this).useVideoSource().
		useAudioSource().
		setAudioConfig(audio_config); //audio encoder config
	mediaPipeline = streamSession.getPipeline();
	// prepare gives each source a fresh pipe; only the primary source gets the audio sink.
	if(mediaPipeline.getPrimarySource()!=null){
		mediaPipeline.getPrimarySource().prepare();
		mediaPipeline.getPrimarySource().setAudioSink(paramAudioSink);
		}
	if(mediaPipeline.getSecondarySource()!=null){
		mediaPipeline.getSecondarySource().prepare();
		}
  }
  private synchronized void setStatus(RtmpStatus paramRtmpStatus)
  {
    DebugLog.info("RtmpPublisher", "setStatus: status from  " + status + "  to  " + paramRtmpStatus);
    LeLogUtils.log(LogLevel.INFO, LeLogUtils.format("RtmpPublisher", "setStatus: status from  " + status + "  to  " + paramRtmpStatus));
    status = paramRtmpStatus;
  }

  /**
   * Maps the status to 0..4 in the order closed, connecting, connected, closing, streaming; any
   * other value gives -1.
   */
  private synchronized int statusIndex()
  {
    int i = -1;
    switch(status)
    {
    case RTMP_STATUS_CLOSED:
      i = 0;
      break;
    case RTMP_STATUS_CONNECTING:
      i = 1;
      break;
    case RTMP_STATUS_CONNECTED:
      i = 2;
      break;
    case RTMP_STATUS_CLOSING:
      i = 3;
      break;
    case RTMP_STATUS_STREAMING:
      i = 4;
      break;
    }
    return i;
  }

  public final synchronized void connect(String paramString)
  {
    DebugLog.info("RtmpPublisher", "RTMP Connect");
    LeLogUtils.log(LogLevel.INFO, LeLogUtils.format("RtmpPublisher", "RTMP Connect"));

    // Only the closed status starts a connection. Connected is ignored silently, and closing or
    // streaming are logged as invalid.
    if(status == RtmpStatus.RTMP_STATUS_CONNECTING) {  // Alread connecting....

      DebugLog.warn("RtmpPublisher", "Still connecting! Try again later!");
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "Still connecting! Try again later!"));
    } else if(status == RtmpStatus.RTMP_STATUS_CONNECTED) {  // Alread connected....

    } else if(status == RtmpStatus.RTMP_STATUS_CLOSED) {  // Connect when previous sesson has been closed
    	// The status becomes connecting before the message is posted, so a second connect in the
    	// meantime is rejected.
    	setStatus(RtmpStatus.RTMP_STATUS_CONNECTING);
    	if(null != workerHandler) {
    		// Message 0 carries the URL to the worker thread.
    		workerHandler.sendMessage(workerHandler.obtainMessage(0, paramString));  // Set connect session....
    	}
    } else {
        DebugLog.warn("RtmpPublisher", "connect: Invalid status " + status);
        LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "connect: Invalid status " + status));
    }
  }

  public final synchronized void disconnect()
  {
    DebugLog.info("RtmpPublisher", "RTMP disconnect");
    LeLogUtils.log(LogLevel.INFO, LeLogUtils.format("RtmpPublisher", "RTMP disconnect"));
    // Accepted while connected or streaming; the status goes to closing at once, and message 1
    // does the work.
    if((status == RtmpStatus.RTMP_STATUS_CONNECTED) || (status == RtmpStatus.RTMP_STATUS_STREAMING)) {  // Do disconnet....

      setStatus(RtmpStatus.RTMP_STATUS_CLOSING);
      if(null != workerHandler) {
    	  workerHandler.sendMessage(workerHandler.obtainMessage(1));  // Set disconnect rtmp session....
      }
    } else {
      DebugLog.warn("RtmpPublisher", "disconnect: Invalid status " + status);
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "disconnect: Invalid status " + status));
    }
  }

  public final void startStreaming()
  {
    DebugLog.info("RtmpPublisher", "startStreaming");
    LeLogUtils.log(LogLevel.INFO, LeLogUtils.format("RtmpPublisher", "startStreaming"));
    if(status != RtmpStatus.RTMP_STATUS_CONNECTED) {  // Status wrong, just return...
      DebugLog.warn("RtmpPublisher", "startStreaming: Invalid status " + status);
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "startStreaming: Invalid status " + status));
      return;
    } else {
    	// The upload monitor is started before message 2 is posted.
    	uploadMonitor.start();
    	if(null != workerHandler) {
    		workerHandler.sendMessage(workerHandler.obtainMessage(2));  // Fire thread process message
    	}
    }
  }

  public final void stopStreaming() {
    DebugLog.info("RtmpPublisher", "stopStreaming");
    LeLogUtils.log(LogLevel.INFO, LeLogUtils.format("RtmpPublisher", "stopStreaming"));
    if(status != RtmpStatus.RTMP_STATUS_STREAMING) { // Status wrong, just return...
      DebugLog.warn("RtmpPublisher", "stopStreaming: Invalid status " + status);
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "stopStreaming: Invalid status " + status));
      return;
    } else {
    	if(null != workerHandler) {
    		// Message 3 is posted only while streaming.
    		workerHandler.sendMessage(workerHandler.obtainMessage(3));  // Fire thread process message
    	}
    }
  }

  public final void setListener(RtmpListener rtmpListener) {
    listener = rtmpListener;
  }
  public final void setTimestampSource(TimestampSource paramTimestampSource){
	  timestampSource = paramTimestampSource;
	  }
  public final void enableDelayDrop() {
    maxDelayMs = 1000;
  }

  /**
   * Accepted while connected or streaming. Each call starts a new video send thread, then passes
   * the SPS and PPS to the native side.
   */
  public final synchronized void openVideo(byte[] sps, int spsLength, byte[] pps, int ppsLength)
  {
    if((status != RtmpStatus.RTMP_STATUS_STREAMING) && (status != RtmpStatus.RTMP_STATUS_CONNECTED)) {
      DebugLog.warn("RtmpPublisher", "openVideo: Invalid status " + status);
    } else {
      videoSender = new VideoSendThread(this);
      videoRunning = true;
      videoSender.start();
      RtmpPublisher.openvideo(sps, spsLength, pps, ppsLength);
    }
  }
  private static native void openvideo(byte[] sps, int spsLength, byte[] pps, int ppsLength); 

  static native int rtmpconnect(String url);
  static native int sendvideo(byte[] data, int size, boolean keyFrame, int timestamp);
  
  static native void rtmpclose();
  
  public final synchronized void sendVideo(byte[] data, int size, boolean keyFrame, int timestamp){
    if(status != RtmpStatus.RTMP_STATUS_STREAMING) {
      DebugLog.warn("RtmpPublisher", "sendVideo: Invalid status " + status);
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "sendVideo: Invalid status " + status));
      // Outside streaming the frame is dropped and the rate windows are emptied.
      videoStats.reset();
    }
    else {
    	long video_ts = timestamp;
    	// In timestamp mode 2 the frame's own timestamp is replaced by the TimestampSource's.
    	if(mediaPipeline.getPrimarySource() != null && mediaPipeline.getPrimarySource().getTimestampMode()==2)
    		video_ts = timestampSource.getTimestamp();
      if(maxDelayMs != 0) {
        synchronized (videoQueue) {
          // A purge needs at least two queued packets and an incoming key frame, so the queue
          // restarts at a key frame. Example: a head at 2000 ms and a key frame at 3500 ms give a
          // delay of 1500 > 1000, so the queue is emptied before the new frame is added.
          if((videoQueue.size() > 1)) {
            int i = (int) (video_ts - videoQueue.element().timestamp);
            if((i > maxDelayMs) && keyFrame) {
              DebugLog.warn(RtmpPublisher.class.getSimpleName(), "Video delay " + i
                  + "ms is too large! Purging the queue!");
              // The drop report counts the queue, so it must run before clear; its lock on
              // videoQueue is reentrant here.
              reportVideoDrop(i);  // Update total dropped info to work hanler...
              frameStats.addFrames(videoQueue.size());
              frameStats.addLostFrames(videoQueue.size());
              Iterator<VideoPacket> videoPacketes = videoQueue.iterator();
              Packet localPacket;
              while(videoPacketes.hasNext()) {
                localPacket = videoPacketes.next();
                frameStats.addLostBytes(localPacket.size);
              }
              // Each purged packet counts both as a frame and as a lost frame, and its bytes count
              // as lost; the purge counts as one brake.
              frameStats.addBrake();
              LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format(RtmpPublisher.class.getSimpleName(), "drop "
                  + videoQueue.size() + " video frames"));
              videoQueue.clear();
            }
          }
          // The new frame is queued whether or not a purge happened.
          videoQueue.add(new VideoPacket(this, data, size, keyFrame, (int) video_ts));
        }
      }
      else {
        // A native result of 1 means success; anything else counts as a failure.
        if(sendvideo(data, size, keyFrame, (int)video_ts) != 1) {
          sendFailures += 1; // Add send failure counter
        } else {
          // The rate windows get the original timestamp, not video_ts.
          videoStats.addSample(size, timestamp);
          videoStats.addFrame(timestamp);
          sendFailures = 0;
        }

        // The check runs after every send, so each further failure still takes errorLock, but the
        // listener hears only once.
        if(sendFailures > SEND_FAILURE_LIMIT) // If 50 times more failures, just report err to main
        {
          synchronized (errorLock) {
            if((listener != null) && (errorReported == false)) {  // just report error to main ui when current
              listener.onError();		  // not error report yet
              errorReported = true;
              LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "rtmp send video error!"));
            }
          }
        }
      }
    }
  }

  public final synchronized void openAudio(int sampleRate, int channels)
  {
    if((status != RtmpStatus.RTMP_STATUS_STREAMING) && (status != RtmpStatus.RTMP_STATUS_CONNECTED)) {
      DebugLog.warn("RtmpPublisher", "openAudio: Invalid status " + status);
    } else {
      // Starts the audio send thread, then opens the native audio stream with 16-bit samples.
      audioSender = new AudioSendThread(this);
      audioRunning = true;
      audioSender.start();

      RtmpPublisher.openaudio(sampleRate, 16, channels);
    }
  }
  private static native void openaudio(int sampleRate, int sampleBits, int channels);

  static native int sendaudio(byte[] data, int size, int timestamp);

  private native String getserveripaddress();

  public final synchronized void sendAudio(byte[] data, int size, int timestamp)
  {
    if(status != RtmpStatus.RTMP_STATUS_STREAMING) {
      DebugLog.warn("RtmpPublisher", "sendAudio: Invalid status " + status);
      LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format("RtmpPublisher", "sendAudio: Invalid status " + status));
      // As with video, audio arriving outside streaming is dropped and the shared rate counter is
      // emptied.
      videoStats.reset();
    } else {
      if(maxDelayMs != 0) {
        synchronized (audioQueue) {
          // Unlike video, audio needs no key frame: any packet more than maxDelayMs after the
          // queue head empties the queue, counting only lost bytes.
          if((audioQueue.size() > 1)) {

            int i = timestamp - audioQueue.element().timestamp;
            if(i > maxDelayMs) {
              DebugLog.warn(RtmpPublisher.class.getSimpleName(), "Audio delay " + i
                  + "ms is too large! Purging the queue!");
              reportAudioDrop(i);
              Iterator<AudioPacket> audioPacketes = audioQueue.iterator();
              while(audioPacketes.hasNext()) {
                AudioPacket localPacket = audioPacketes.next();
                frameStats.addLostBytes(localPacket.size);
              }
              LeLogUtils.log(LogLevel.WARNING, LeLogUtils.format(RtmpPublisher.class.getSimpleName(), "drop "
                  + audioQueue.size() + " audio frames"));
              audioQueue.clear();
            }
          }
          audioQueue.add(new AudioPacket(this, data, size, timestamp));
        }
      }
      else {
        if(sendaudio(data, size, timestamp) != 1)
        {
          sendFailures += 1;
        } else {
          sendFailures = 0;
          // Audio bytes go into the same byte window as video, but not into the frame window.
          videoStats.addSample(size, timestamp);
        }
        if(sendFailures > SEND_FAILURE_LIMIT)
        {
          synchronized(errorLock) {
            if((listener != null) && (errorReported == false)) {
              listener.onError();
              errorReported = true;
              LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "rtmp send audio error!"));
            }
          }
        }
      }
    }
  }

  public final void setTimestampOffset(long paramLong) {
    timestampOffset = paramLong;
  }

  public final long getTimestampOffset() {
    return timestampOffset;
  }

  /**
   * Keeps the gain for getVolumeGain and also applies it to the shared AudioRecorder.
   */
  public final void setVolumeGain(float paramFloat) {
    gainState.gain = paramFloat;
    AudioRecorder.getInstance().setVolumeGain(paramFloat);
  }

  public final float getVolumeGain() {
    return gainState.gain;
  }

  public static void setDebugEnabled(boolean paramBoolean) {
    DebugConfig.setEnabled(paramBoolean);
  }

  /**
   * Counts the packets and bytes still queued and posts them with the delay as message 4 to the
   * worker; reportAudioDrop does the same with message 5.
   */
  private void reportVideoDrop(int paramInt) {
    int droppedFrames = 0;
    long droppedBytes = 0L;
    synchronized(videoQueue) {
      for(Iterator<VideoPacket> localIterator = videoQueue.iterator(); localIterator.hasNext();) {
        VideoPacket localPacket = localIterator.next();
        droppedFrames++;
        droppedBytes += localPacket.size;
      }
    }
    if(null != workerHandler) {  // Just send msg to worker process for update total dropped info...
    	workerHandler.sendMessage(workerHandler.obtainMessage(4, new DropReport(this, droppedFrames, droppedBytes, paramInt)));
    }
  }

  private void reportAudioDrop(int paramInt) {
    int droppedFrames = 0;
    long droppedBytes = 0L;
    synchronized (audioQueue) {
    	Iterator<AudioPacket> localIterator = audioQueue.iterator();
      while(localIterator.hasNext())
      {
    	  AudioPacket localPacket = localIterator.next();
        droppedFrames++;
        droppedBytes += localPacket.size;
      }
    }
    if(null != workerHandler) {  // Just send msg to worker process for update total dropped info...
    	workerHandler.sendMessage(workerHandler.obtainMessage(5, new DropReport(this, droppedFrames, droppedBytes, paramInt)));
    }
  }

  public static int getProtocolVersion() {
    return 1;
  }

  public final String getServerIpAddress() {
    return getserveripaddress();
  }

  public static void resetLogger() {
    LogConfig.reset();
  }

  public static int getLogLevel() {
    return LogConfig.getLevel();
  }

  /**
   * These static helpers give other classes of the package access to the private status setter and
   * fields.
   */
  static void updateStatus(RtmpPublisher publisher, RtmpStatus paramRtmpStatus) {
    publisher.setStatus(paramRtmpStatus);
  }

  static void clearStopPending(RtmpPublisher publisher) {
    publisher.stopPending = false;
  }

  // Logs the periodic streaming statistics while streaming, then resets them
  static void logHeartbeat(RtmpPublisher publisher) {
    // Only while streaming; otherwise the statistics keep accumulating until a heartbeat arrives
    // during streaming.
    if(publisher.status == RtmpStatus.RTMP_STATUS_STREAMING) {
      int frames = publisher.frameStats.getFrames();
      int lostFrames = publisher.frameStats.getLostFrames();
      int videoBytes = 0;
      int queuedFrames;
      // Queue sizes and byte counts are read under each queue's lock, so a purge cannot change
      // them mid-count.
      synchronized(publisher.videoQueue) {
        queuedFrames = publisher.videoQueue.size();
        for(Packet localPacket : publisher.videoQueue) {
          videoBytes += localPacket.size;
        }
      }
      int audioBytes = 0;
      synchronized(publisher.audioQueue) {
        for(Packet localPacket : publisher.audioQueue) {
          audioBytes += localPacket.size;
        }
      }
      int uploadBytes = publisher.frameStats.getUploadBytes();
      int uploadBps = uploadBytes * 1000 / timeScale;
      int lostBytes = publisher.frameStats.getLostBytes();
      int brakeRate = publisher.frameStats.getBrakeRate();
      JSONObject object = new JSONObject();
      try {
        object.put("frame", frames);
        object.put("lossFrame", lostFrames);
        object.put("frameInBuf", queuedFrames);
        object.put("vByteInBuf", videoBytes);
        object.put("aByteInBuf", audioBytes);
        object.put("uploadbps", uploadBps);
        object.put("uploadBytes", uploadBytes);
        object.put("lossBytes", lostBytes);
        object.put("brakeRate", brakeRate);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
      LeLogUtils.report("heartbeat", object.toString());
      // Resetting after the report makes each heartbeat cover only the interval since the previous
      // one.
      publisher.frameStats.reset();
    }
  }

  static void clearVideoSender(RtmpPublisher publisher) {
    publisher.videoSender = null;
  }

  static void clearAudioSender(RtmpPublisher publisher) {
    publisher.audioSender = null;
  }

  /**
   * Drop reports reach the listener only when one is set.
   */
  static void notifyVideoDrop(RtmpPublisher publisher, DropReport report) {
    if(publisher.listener != null) {
      publisher.listener.onVideoDrop(report.frames, report.bytes, report.delay);
    }
  }

  static void notifyAudioDrop(RtmpPublisher publisher, DropReport report) {
    if(publisher.listener != null) {
      publisher.listener.onAudioDrop(report.frames, report.bytes, report.delay);
    }
  }
}
