package com.letv.recorder.bean;

import java.util.ArrayList;

/**
 * An activity as the live API describes it, with its camera positions.
 */
public class RecorderInfo {
	public String activityId;
	public String liveNum;
	public String activityName;
	public String playerPageUrl;
	public String description;
	public String coverImgUrl;
	/** in seconds */
	public long startTime;
	/** in seconds */
	public long endTime;
	/** 1 录制, other values no recording */
	public int needRecord;
	/** 0 not started, 1 live, 2 ended */
	public int activityState;
	/**
	 * Starts empty, with one entry per camera position.
	 */
	public ArrayList<LivesInfo> livesInfos = new ArrayList<LivesInfo>();
}
