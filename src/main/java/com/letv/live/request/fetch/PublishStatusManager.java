/*
 * Watches a running publish against the activity's schedule, as a lazily created singleton
 * registered with ClockTimer. start stores the activity info and publisher and reports whether
 * recording is on, and isActivityLive checks the activity state. onTick, called by ClockTimer,
 * sends remaining-time warnings and stops the publisher once the end time has passed. release
 * unregisters and drops the instance, so the next getInstance builds and registers a new one.
 */
package com.letv.live.request.fetch;

import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.LetvPublisher;
import com.letv.recorder.util.ClockListener;
import com.letv.recorder.util.ClockTimer;
import com.letv.recorder.util.LeLog;

public class PublishStatusManager implements ClockListener{
	
	/**
	 * Volatile, so the double-checked locking in getInstance only hands out a fully constructed
	 * instance.
	 */
	private static volatile PublishStatusManager instance;

	/** 核心控制器 */
	private LetvPublisher publisher;

	/** 推流信息 */
	private RecorderInfo info;

	/** 推流状态监听 */
	private PublishListener listener;

	private PublishStatusManager(){
		ClockTimer.getInstance().addListener(this);
	}
	
	public static PublishStatusManager getInstance() {
        if (PublishStatusManager.instance == null) {
            synchronized(PublishStatusManager.class) {
                if (PublishStatusManager.instance == null) {
                	PublishStatusManager.instance = new PublishStatusManager();
                }
            }
        }
        return instance;
    }
	
	public final void setListener(PublishListener listener) {
		this.listener = listener;
	}
	
	public final void start(RecorderInfo info, LetvPublisher publisher){
		this.info = info;
		if (this.info != null) {
			// Only needRecord 1 counts as on; the -1 default for a missing field reports off.
			switch (info.needRecord) {
			case 1:
				if (this.listener != null) {
					this.listener.onPublish(1005, "开启直播录制功能", true);
				}
				break;
			default:
				if (this.listener != null) {
					this.listener.onPublish(1005, "未开启直播录制功能", false);
				}
				break;
			}
		}
		this.publisher = publisher;
	}
	
	public final boolean isActivityLive() {
		if (info != null) {
			switch (info.activityState) {
			case 0:
				if (this.listener != null) {
					this.listener.onPublish(1001, "直播还没有开始");
				}
				return false;
			case 2:
				if (this.listener != null) {
					this.listener.onPublish(1004, "直播已经结束");
				}
				return false;
			case 1:
				return true;
			}
		}
		// Reached when info is null or activityState is any value other than 0, 1 or 2.
		if (listener != null) {
			listener.onPublish(1007, "直播状态请求失败");
		}
		return false;
	}

	@Override
	public final void onTick(long timeStamp) {
		if (publisher != null && publisher.isRecording()) {
			// endTime is compared in seconds against the millisecond tick. For example, endTime
			// 10000 and timeStamp 9697000 leave 303 seconds, within 5 of 300, so the 5-minute
			// warning fires. It fires again on every tick inside that 11-second window.
			if (info.endTime > (timeStamp / 1000) && Math.abs(info.endTime - timeStamp / 1000 - 300) <= 5) {
				if (listener != null) {
					listener.onPublish(1003, "当前直播剩余5分钟", 5 * 60);
				}
			} else if (info.endTime > (timeStamp / 1000) && Math.abs(info.endTime - timeStamp / 1000 - 1800) <= 5) {
				if (listener != null) {
					listener.onPublish(1003, "当前直播剩余30分钟", 30 * 60);
				}
			} else if (info.endTime <= timeStamp / 1000) {
				LeLog.d("推流已经完成，自动关闭,推流结束时间:" + info.endTime + ",当前统计时间:" + (timeStamp / 1000));// 关闭推流
				if (publisher != null) {
					publisher.stopPublish();
				}
				if (listener != null) {
					listener.onPublish(1006, "推流已经结束", info.endTime, timeStamp / 1000);
				}
			}
		}
	}

	public final synchronized void release() {
		ClockTimer.getInstance().removeListener(this);
		synchronized (PublishStatusManager.class) {
			PublishStatusManager.instance = null;
		}
	}

}
