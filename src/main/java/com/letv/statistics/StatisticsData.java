/*
 * Serializable holder for every value carried by the streaming statistics reports, with plain
 * getters and setters, a fixed-value buffer-size setter and a toString for debug logs.
 * StatisticsReporter keeps one instance per session and fills different fields at each stage.
 * StatisticsRequest reads ten of those fields into the common request parameters.
 */
package com.letv.statistics;

import java.io.Serializable;

/**
 * Fields get no defaults beyond Java's own null and zero, so anything a stage has not yet set is
 * printed, and where read as a parameter sent, as null or 0.
 */
public final class StatisticsData implements Serializable {

	/**
	 * Holds the push URL already passed through Uri.encode by reportStart, so the url parameter
	 * carries the encoded form.
	 */
	private String url;
	private String domain;
	private String appName;
	/**
	 * Last path piece of the push URL with the query string removed.
	 */
	private String streamName;
	/**
	 * MD5 of domain, stream name, phone ID and the start time in milliseconds, so each reportStart
	 * call produces a new value.
	 */
	private String uuid;
	/**
	 * Epoch milliseconds of the latest report; every stage overwrites it, and reportRun first
	 * reads the old value to derive pushTime.
	 */
	private long time;
	private String ver;
	/**
	 * One of two fixed labels, mobile or standard live, chosen by reportStart from its
	 * isMobilePushServer flag.
	 */
	private String state;
	private String pack;
	/**
	 * Lifecycle stage sent as the status parameter: "start", "run", "heartbeat", "stop" or "end".
	 */
	private String status;
	private String manufacture;
	private String device;
	private String cpu;
	private String os;
	/**
	 * String form of the non-zero error passed to reportRun; a later call with error 0 leaves this
	 * and errorMessage as they were.
	 */
	private String errorCode;
	private String errorMessage;
	private int retryCount;
	/**
	 * Set from the encType argument of reportRun.
	 */
	private int encType;
	private String sip;
	/**
	 * Milliseconds between the previous report's time and the run report; a start at 1000 and a
	 * run at 4500 give 3500.
	 */
	private long pushTime;
	private String netType; // 联网类型
	private String resolution;
	private String carrier; // 运营商
	/**
	 * Video bitrate taken from the camera parameters in reportStart.
	 */
	private long givenbps;
	private int frame; // 编码输出frame总数
	private int lossFrame; // 编码丢失frame数
	private int frameInBuf; // 编码未发送的frame总数
	/**
	 * Has no plain setter; setDefaultBufsize is the only way it changes, to 1000.
	 */
	private long bufsize;
	/**
	 * reportHeartbeat stores the same argument here and in vByteInBuf, so the two always match
	 * after a heartbeat.
	 */
	private long actualBufsize;// 视频缓冲区大小(视频帧byte数)
	private long vByteInBuf;// 视频缓冲区大小(视频帧byte数)
	private long aByteInBuf;
	private long uploadbps;
	private long uploadBytes;// 每个时间段上传数据量（视频）
	private int filterName;
	/**
	 * Milliseconds since the last reportRun; before any run the baseline is 0, so this equals the
	 * current epoch time.
	 */
	private long tpushtime;
	/**
	 * reportStop writes 0 when stopNormal is true and 1 otherwise.
	 */
	private int type; // 1异常退出，0正常退出
	private long lossBytes; // 丢失数据量（视频）
	private int brakeRate;// 刹车率

	/**
	 * Leaves every field at null or zero until a reporter stage fills it.
	 */
	public StatisticsData() {
		super();
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getDomain() {
		return domain;
	}

	public final void setDomain(String domain) {
		this.domain = domain;
	}

	public final String getAppName() {
		return appName;
	}

	public final void setAppName(String appName) {
		this.appName = appName;
	}

	public final String getStreamName() {
		return streamName;
	}

	public final void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	public final String getVer() {
		return ver;
	}

	public final void setVer(String ver) {
		this.ver = ver;
	}

	public final String getState() {
		return state;
	}

	public final void setState(String state) {
		this.state = state;
	}

	public final String getPack() {
		return pack;
	}

	public final void setPack(String pack) {
		this.pack = pack;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final String getManufacture() {
		return manufacture;
	}

	public final void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public final String getDevice() {
		return device;
	}

	public final void setDevice(String device) {
		this.device = device;
	}

	public final String getCpu() {
		return cpu;
	}

	public final void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public final String getOs() {
		return os;
	}

	public final void setOs(String os) {
		this.os = os;
	}

	public final String getErrorCode() {
		return errorCode;
	}

	public final void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final int getRetryCount() {
		return retryCount;
	}

	public final int getEncType() {
		return encType;
	}

	public final void setEncType(int encType) {
		this.encType = encType;
	}

	public final String getSip() {
		return sip;
	}

	public final void setSip(String sip) {
		this.sip = sip;
	}

	public final long getPushTime() {
		return pushTime;
	}

	public final void setPushTime(long pushTime) {
		this.pushTime = pushTime;
	}

	public final String getNetType() {
		return netType;
	}

	public final void setNetType(String netType) {
		this.netType = netType;
	}

	public final String getResolution() {
		return resolution;
	}

	public final void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public final String getCarrier() {
		return carrier;
	}

	public final void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public final long getGivenbps() {
		return givenbps;
	}

	public final void setGivenbps(long givenbps) {
		this.givenbps = givenbps;
	}

	public final int getFrame() {
		return frame;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final int getLossFrame() {
		return lossFrame;
	}

	public final void setLossFrame(int lossFrame) {
		this.lossFrame = lossFrame;
	}

	public final int getFrameInBuf() {
		return frameInBuf;
	}

	public final void setFrameInBuf(int frameInBuf) {
		this.frameInBuf = frameInBuf;
	}

	public final long getBufsize() {
		return bufsize;
	}

	/**
	 * Takes no argument and always writes the constant 1000, overwriting any earlier value.
	 */
	public final void setDefaultBufsize() {
		this.bufsize = 1000L;
	}

	public final long getActualBufsize() {
		return actualBufsize;
	}

	public final void setActualBufsize(long actualBufsize) {
		this.actualBufsize = actualBufsize;
	}

	public final long getVByteInBuf() {
		return vByteInBuf;
	}

	public final void setVByteInBuf(long vByteInBuf) {
		this.vByteInBuf = vByteInBuf;
	}

	public final long getAByteInBuf() {
		return aByteInBuf;
	}

	public final void setAByteInBuf(long aByteInBuf) {
		this.aByteInBuf = aByteInBuf;
	}

	public final long getUploadbps() {
		return uploadbps;
	}

	public final void setUploadbps(long uploadbps) {
		this.uploadbps = uploadbps;
	}

	public final long getUploadBytes() {
		return uploadBytes;
	}

	public final void setUploadBytes(long uploadBytes) {
		this.uploadBytes = uploadBytes;
	}

	public final int getFilterName() {
		return filterName;
	}

	public final void setFilterName(int filterName) {
		this.filterName = filterName;
	}

	public final long getTpushtime() {
		return tpushtime;
	}

	public final void setTpushtime(long tpushtime) {
		this.tpushtime = tpushtime;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setLossBytes(long lossBytes) {
		this.lossBytes = lossBytes;
	}

	public final void setBrakeRate(int brakeRate) {
		this.brakeRate = brakeRate;
	}

	/**
	 * Builds a one-line dump of all fields in declaration order for the reporter's debug logs;
	 * null strings print as 'null' inside quotes.
	 */
	@Override
	public final String toString() {
		// The label and a few keys differ from the names used elsewhere: errorcode, nt for netType
		// and actualbufsize.
		final StringBuilder sb = new StringBuilder("StatisticsDataModel{");
		sb.append("url='").append(url).append('\'');
		sb.append(", domain='").append(domain).append('\'');
		sb.append(", appName='").append(appName).append('\'');
		sb.append(", streamName='").append(streamName).append('\'');
		sb.append(", uuid='").append(uuid).append('\'');
		sb.append(", time=").append(time);
		sb.append(", ver='").append(ver).append('\'');
		sb.append(", state='").append(state).append('\'');
		sb.append(", pack='").append(pack).append('\'');
		sb.append(", status='").append(status).append('\'');
		sb.append(", manufacture='").append(manufacture).append('\'');
		sb.append(", device='").append(device).append('\'');
		sb.append(", cpu='").append(cpu).append('\'');
		sb.append(", os='").append(os).append('\'');
		sb.append(", errorcode='").append(errorCode).append('\'');
		sb.append(", errorMessage='").append(errorMessage).append('\'');
		sb.append(", retryCount=").append(retryCount);
		sb.append(", encType=").append(encType);
		sb.append(", sip='").append(sip).append('\'');
		sb.append(", pushTime=").append(pushTime);
		sb.append(", nt='").append(netType).append('\'');
		sb.append(", resolution='").append(resolution).append('\'');
		sb.append(", carrier='").append(carrier).append('\'');
		sb.append(", givenbps=").append(givenbps);
		sb.append(", frame=").append(frame);
		sb.append(", lossFrame=").append(lossFrame);
		sb.append(", frameInBuf=").append(frameInBuf);
		sb.append(", bufsize=").append(bufsize);
		sb.append(", actualbufsize=").append(actualBufsize);
		sb.append(", vByteInBuf=").append(vByteInBuf);
		sb.append(", aByteInBuf=").append(aByteInBuf);
		sb.append(", uploadbps=").append(uploadbps);
		sb.append(", uploadBytes=").append(uploadBytes);
		sb.append(", filterName=").append(filterName);
		sb.append(", tpushtime=").append(tpushtime);
		sb.append(", type=").append(type);
		sb.append(", lossBytes=").append(lossBytes);
		sb.append(", brakeRate=").append(brakeRate);
		sb.append('}');
		return sb.toString();
	}
}
