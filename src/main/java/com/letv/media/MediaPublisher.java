/*
 * Runs one RTMP push session around a native RtmpPublisher. initPublisher must come first: it
 * stores the context, creates the publisher and wires RtmpEventHandler as its listener,
 * TimeProviderAdapter as timestamp source and PublisherLogCallback for native logs. setDispatcher,
 * setCameraParams and setAudioParams must follow before publish, which dereferences all three.
 * publish sets up the streamer and connects; the handler's callbacks then move the shared flags
 * publishing, dataStarted, stopPending and firstFrameSent, which stop() reads to pick between
 * stopping the stream and deferring the stop. Every event to the app goes through the
 * RetryPublishDispatcher.
 */
package com.letv.media;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import com.le.camera.gl.CameraGLView;
import com.le.share.streaming.TimestampSource;
import com.le.share.streaming.rtmp.RtmpListener;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogCallback;
import com.le.utils.gles.EglObject;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;
import com.letv.statistics.StatisticsReporter;

/**
 * 推流
 */
public final class MediaPublisher {
	private Context context;
	private String streamUrl = "";
	CameraParams cameraParams;
	private AudioParams audioParams;
	private boolean enabled = true;
	private RecorderContext recorderContext = new RecorderContext();

	/**
	 * receiverManager is created in initPublisher, so this must be called after it.
	 */
	public final void registerReceiver() {
		receiverManager.register(context, this);
	}

	/**
	 * Also stops any running retry timer; the dispatcher then tells the listener 102 if a retry
	 * was scheduled.
	 */
	public final void unregisterReceiver() {
		receiverManager.unregister();
		dispatcher.pauseRetry();
	}

	RtmpPublisher rtmpPublisher;

	/**
	 * Reuses the camera, GL view and mobile flag saved by the last publish call; RetryCheckTask
	 * calls this to restart a failed session.
	 */
	public final void republish() {
		publish(camera, glView, mobileLive);
	}

	public static void noOp() {
	}

	/**
	 * Returns 0 on every path; success or failure arrives later as dispatcher events.
	 */
	public final int publish(Camera mCamera, CameraGLView glView, boolean isMobileLive) {
		if (mCamera == null) {
			LeLog.e("publish,mCamera = null:没有摄像头权限或者摄像头无法打开，不允许推流。", null);
			dispatcher.dispatch(102,
					"没有摄像头权限或者摄像头无法打开，不允许推流。");
			return 0;
		}

		// A stop requested before data started is still pending, so this call only clears that
		// flag, keeps the session publishing and reports first-frame success instead of starting a
		// new session.
		synchronized (this) {
			if (stopPending) {
				dispatcher.dispatch(104, "第一针数据发送成功");
				LeLog.w("上次推流还没有停止");
				stopPending = false;
				publishing = true;
				firstFrameSent = true;
				return 0;
			}
		}

		// Starting a fresh session: each publish gets a new StatisticsReporter, so heartbeats and
		// stop reports go to this session's reporter.
		firstFrameSent = false;
		this.camera = mCamera;
		this.mobileLive = isMobileLive;
		sender = new StatisticsReporter(context);
		sender.reportStart(streamUrl, cameraParams, isMobileLive);
		stopPending = false;
		this.glView = glView;

		LeLog.d("配置推流参数,是否开启音量调节:" + audioParams.isEnableVolumeGain());
		RtmpPublisher.setDebugEnabled(audioParams.isEnableVolumeGain());
		LeLog.d("开启每一帧时间统计方案");
		RtmpPublisher.resetLogger();

		// The video bitrate comes from cameraParams, so setCameraParams must have been called
		// before publish.
		rtmpPublisher.setupStreamer(context, mCamera, glView,
				this.cameraParams.getVideoBitrate());

		// Set before connect so that a stop() during connecting sees publishing and defers through
		// stopPending.
		publishing = true;
		LeLog.d("开始连接RTMP——Connect");
		rtmpPublisher.connect(streamUrl);
		return 0;
	}

	public final RecorderContext getRecorderContext() {
		return recorderContext;
	}

	/**
	 * 停止推流
	 * 
	 * @param normalStop
	 *            是否为正常停止(用户停止)；因错误停止时为false
	 */
	final public void stop(boolean normalStop) {
		// A normal stop also cancels any retry timer, so a scheduled republish does not restart
		// the stream.
		if (dispatcher != null && normalStop) {
			dispatcher.cancelRetry();
		}
		// If not publishing, stop does nothing beyond cancelling a retry.
		if (publishing) {
			publishing = false;
			// Once data is flowing, stopStreaming triggers onStopStreaming and then disconnect.
			// Before that point, the stop is only flagged, and the connect or start callbacks
			// finish it.
			if (dataStarted) {
				LeLog.d("停止发送数据");
				this.normalStop = normalStop;
				sender.reportStop(normalStop);
				rtmpPublisher.stopStreaming();
			} else {
				synchronized (MediaPublisher.this) {
					stopPending = true;
				}
			}
		}
	}

	private Camera camera;
	private boolean mobileLive = false;
	private BroadcastReceiverManager receiverManager;
	static {
		// Loads the native filter and rtmp libraries and initialises EGL helpers once, when the
		// class is first loaded.
		System.loadLibrary("filter");
		System.loadLibrary("rtmp");
		EglObject.eglUtilInit();
	}

	/**
	 * Set by onFirstVideoFrame; decides whether an error is sent as 10000000 (may start a retry)
	 * or as a plain 102.
	 */
	boolean firstFrameSent = false;
	boolean normalStop = false;
	/**
	 * True from a successful onStartStreaming until onStopStreaming; chooses stopStreaming over a
	 * bare disconnect.
	 */
	boolean dataStarted = false;
	/**
	 * Set when stop arrives before data flows; onConnect or onStartStreaming completes that stop,
	 * and failure or disconnect callbacks clear it.
	 */
	boolean stopPending = false;

	RtmpListener rtmpStateListener = new RtmpEventHandler(this);
	StatisticsReporter sender;
	public boolean publishing;
	public CameraGLView glView;

	private TimestampSource timeProvider = new TimeProviderAdapter(this);

	private LogCallback logCallback = new PublisherLogCallback(this);
	RetryPublishDispatcher dispatcher;

	/**
	 * Must run before setDispatcher and publish; the activity becomes the context used for the
	 * dispatcher, statistics and receivers.
	 */
	public final void initPublisher(Activity activity) {
		LeLog.d("初始化RTMPPublisher");
		LeLogUtils.setLogCallback(logCallback);
		context = activity;
		rtmpPublisher = new RtmpPublisher();
		rtmpPublisher.setListener(rtmpStateListener);
		rtmpPublisher.setTimestampSource(timeProvider);
		rtmpPublisher.enableDelayDrop();
		receiverManager = new BroadcastReceiverManager();
	}

	/**
	 * attach uses the stored context, so this call belongs after initPublisher.
	 */
	public final void setDispatcher(RetryPublishDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		this.dispatcher.attach(context, this);
	}

	public final void setStreamUrl(String str) {
		streamUrl = str;
	}

	public final String getStreamUrl() {
		return streamUrl;
	}

	public final void setCameraParams(CameraParams params) {
		this.cameraParams = params;
	}

	public final CameraParams getCameraParams() {
		return this.cameraParams;
	}

	public final void setAudioParams(AudioParams audioParams) {
		this.audioParams = audioParams;
	}

	public final AudioParams getAudioParams() {
		return audioParams;
	}

	/**
	 * 音量调节
	 * 
	 * @param rate
	 */
	public final void setVolumeGain(float rate) {
		// The streamer receives the value read back from audioParams, not rate directly.
		audioParams.setVolumeGain(rate);
		LeLog.d("音量调节为:" + rate);
		rtmpPublisher.setVolumeGain(audioParams.getVolumeGain());
	}

	public final int getLogLevel() {
		return RtmpPublisher.getLogLevel();
	}

	public final boolean isPublishing() {
		return publishing;
	}
}
