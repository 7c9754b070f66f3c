/*
 * Receives RtmpPublisher callbacks and drives MediaPublisher's session through its stages. Start
 * runs connect, startStreaming, then the first video frame; stop runs stopStreaming,
 * onStopStreaming, disconnect, then onDisconnect. A stop flagged while connecting or starting is
 * finished when the matching success callback arrives. Each failure is reported to statistics,
 * sent to the dispatcher with a code, and ends the connection. A 10-second timer started after
 * streaming begins calls handleError(-100000) through DataTimeoutTask if no first frame is sent.
 */
package com.letv.media;

import com.le.share.streaming.rtmp.RtmpListener;
import com.letv.recorder.util.LeLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Rtmp推流 Listener实现
 */
final class RtmpEventHandler implements RtmpListener {
	final MediaPublisher media;

	RtmpEventHandler(MediaPublisher publisher) {
		super();
		media = publisher;
	}

	/**
	 * Written from the DataTimeoutTask timer thread as well as from callbacks.
	 */
	volatile Timer timer;
	volatile TimerTask timeoutTask;

	@Override
	public final void onConnect(boolean isSuccess) {
		if (isSuccess) {
			synchronized (this) {
				// a stop was requested while connecting: finish it now
				if (media.stopPending) {
					media.stopPending = false;
					// Reports the normalStop value currently held by the publisher.
					media.sender.reportStop(media.normalStop);
					media.rtmpPublisher.disconnect();
					return;
				}
			}
			LeLog.d("RTMP链接成功,开始推送数据");
			try {
				// A startStreaming exception is reported as 10000 and the connection is dropped,
				// so the session ends through onDisconnect.
				media.dispatcher.dispatch(101, "RMTP链接建立成功");
				media.rtmpPublisher.startStreaming();
			} catch (Exception e) {
				e.printStackTrace();
				media.firstFrameSent = false;
				media.dispatcher.dispatch(102, "推流失败。底层异常",
						10000, e);
				LeLog.e("推送数据失败", e);
				media.sender.reportRun(media.rtmpPublisher.getProtocolVersion(),
						media.rtmpPublisher.getServerIpAddress(), 10000,
						e.getMessage());
				media.sender.reportStop(false);
				media.rtmpPublisher.disconnect();
			}
		} else {
			// Connect failed: flags are reset so the next publish starts clean, then 10001 is
			// recorded and sent under code 100.
			synchronized (this) {
				media.stopPending = false;
				media.publishing = false;
				media.firstFrameSent = false;
			}
			media.sender.reportRun(media.rtmpPublisher.getProtocolVersion(),
					media.rtmpPublisher.getServerIpAddress(), 10001,
					"RMTP连接建立失败:收到onRtmpConnected,但状态不可用");
			media.dispatcher.dispatch(100, "RMTP链接建立失败",
					10001);
			LeLog.w("RTMP链接失败,请重新链接");
		}
	}

	@Override
	public final void onDisconnect() {
		LeLog.d("断开RTMP连接");
		synchronized (this) {
			media.stopPending = false;
		}
		// End of every session; event 110 lets a pending retry know the old session is gone.
		media.firstFrameSent = false;
		media.publishing = false;
		media.dispatcher.dispatch(110, "推流停止");
		media.sender.reportEnd();
	}

	@Override
	public final void onStartStreaming(boolean isSuccess) {
		// Data never flowed, so the session goes straight to disconnect with code 10002, skipping
		// stopStreaming.
		if (!isSuccess) {
			synchronized (this) {
				media.stopPending = false;
			}
			media.sender.reportRun(media.rtmpPublisher.getProtocolVersion(),
					media.rtmpPublisher.getServerIpAddress(), 10002,
					"数据发送失败:onRtmpStarted,但状态不可用");
			LeLog.w("数据发送失败,断开RTMP连接");
			media.dispatcher.dispatch(102, "数据发送失败",
					10002);
			media.dataStarted = false;
			media.sender.reportStop(false);
			media.rtmpPublisher.disconnect();
			return;
		}
		synchronized (this) {
			// a stop was requested while starting: finish it now
			if (media.stopPending) {
				media.sender.reportStop(media.normalStop);
				// stopStreaming leads to onStopStreaming, which disconnects.
				media.rtmpPublisher.stopStreaming();
				media.stopPending = false;
				return;
			}
		}
		media.dataStarted = true;
		media.firstFrameSent = false;
		LeLog.d("onRtmpStarted,成功,正在等待发送第一帧数据..");
		// firstFrameSent stays false until onFirstVideoFrame, which also cancels this timer.
		startTimeoutTimer();
	}

	@Override
	public final void onStopStreaming() {
		LeLog.d("成功停止发送数据。等待断开连接");
		media.dataStarted = false;
		// Completes the stop sequence; onDisconnect follows.
		media.rtmpPublisher.disconnect();
	}

	@Override
	public final void onError() {
		// After the first frame, the timer has already been cancelled.
		if (!media.firstFrameSent)
			cancelTimeoutTimer();
		handleError(100);
	}

	/**
	 * Called by onError with 100 and by DataTimeoutTask with -100000. Example: an error after the
	 * first frame with data flowing calls stopStreaming, then dispatches 10000000, which starts a
	 * retry if enabled or otherwise reaches the app as 102.
	 */
	void handleError(int errorCode) {
		media.sender.reportStop(false);
		if (media.dataStarted) {
			LeLog.w("推流出错:停止发送数据。错误码:" + errorCode);
			media.rtmpPublisher.stopStreaming();
		} else {
			LeLog.w("推流出错:断开连接。错误码:" + errorCode);
			media.rtmpPublisher.disconnect();
		}

		if (media.firstFrameSent) {
			LeLog.w("在收到第一针已经推流成功的前提下收到RTMPError的情况,大多是网络影响,判断是否开启重试");
			media.dispatcher.dispatch(10000000, "推流失败,自动停止推流。错误码:"
					+ errorCode, errorCode);
		} else {
			LeLog.w("在没有收到第一针推流成功的情况下就收到了RTMPError的情况,是不是服务器因素呢??");
			media.dispatcher.dispatch(102, "推流失败,第一针推流还未成功,错误码:"
					+ errorCode, errorCode);
		}
	}

	/**
	 * 视频丢帧情况
	 * droppedVideoByteCount 丢掉的总视频数据量
	 */
	@Override
	public final void onVideoDrop(int droppedVideoFrames, long droppedVideoByteCount,
			long droppedVideoMillsCount) {
		LeLog.w("视频出现丢帧现象,请检查网络,丢帧数:" + droppedVideoFrames + ",丢帧字节:" + droppedVideoByteCount
				+ ",丢帧时间:" + droppedVideoMillsCount);
		media.dispatcher.dispatch(107, "视频出现丢帧现象",
				droppedVideoFrames, droppedVideoByteCount, droppedVideoMillsCount);
	}

	/**
	 * 音频丢帧情况
	 * droppedAudioByteCount 丢掉的总音频数据量
	 */
	@Override
	public final void onAudioDrop(int droppedAudioFrames, long droppedAudioByteCount,
			long droppedAudioMillsCount) {
		LeLog.w("音频出现丢帧现象,请检查网络,丢帧数:" + droppedAudioFrames + ",丢帧字节:" + droppedAudioByteCount
				+ ",丢帧时间:" + droppedAudioMillsCount);
		media.dispatcher.dispatch(108, "音频出现丢帧现象",
				droppedAudioFrames, droppedAudioByteCount, droppedAudioMillsCount);
	}

	@Override
	public final void onFirstVideoFrame() {
		LeLog.d("state: onFirstVideoFramePushed");
		// Only the first frame of a session is reported; later calls only keep the flag true.
		if (!media.firstFrameSent) {
			cancelTimeoutTimer();
			LeLog.d("onFirstVideoFramePushed,第一帧数据发送成功..");
			media.sender.reportRun(media.rtmpPublisher.getProtocolVersion(),
					media.rtmpPublisher.getServerIpAddress(), 0, null);
			media.dispatcher.dispatch(104, "第一针数据发送成功");
		}
		media.firstFrameSent = true;
	}

	/**
	 * 建立连接后发送数据定时计时器
	 * 
	 */
	private synchronized void startTimeoutTimer() {
		synchronized (media.rtmpStateListener) {
			LeLog.d("开启超时计时器startTimer");
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timeoutTask = new DataTimeoutTask(this);
			timer.schedule(timeoutTask, 10000);
		}
	}

	/**
	 * 在第一针数据发送出去后,停止timer
	 * 
	 */
	private synchronized void cancelTimeoutTimer() {
		synchronized (media.rtmpStateListener) {
			LeLog.d("停止超时计时器startTimer");
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
}
