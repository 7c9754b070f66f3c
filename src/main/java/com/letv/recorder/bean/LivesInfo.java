package com.letv.recorder.bean;

/**
 * One camera position (machine) of an activity.
 */
public class LivesInfo {
	/** 机位号 */
	public int machine;
	public String liveId;
	/** 0 空闲, other values mean the position is in use */
	public int status;
	public String streamId;
	/** 推流地址 */
	public String pushUrl;
}
