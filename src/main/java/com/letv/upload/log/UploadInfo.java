/*
 * Holds the values sent with a log upload: stream address and name, device and OS details, app
 * package, stream state, a time value, version and the local log file path. UploadTask puts every
 * field but filePath into request parameters and uses filePath to choose the file to send; each
 * getter returns what its setter stored, so unset strings stay null.
 */
package com.letv.upload.log;

public final class UploadInfo {
	
	
	private String uuid;
	private String url;//推流地址
	private String domain;//推流的域名
	private String streamName;
	private String manufacture;//厂商
	private String device;//设备
	private String cpu;
	private String os;//安卓版本
	private String packageName;//包名
	private String state;//推流状态
	/**
	 * Sent as its decimal string under the time parameter; its unit is not fixed here.
	 */
	private long time;//时间
	private String version;//版本
	/**
	 * Read by UploadTask.getUploadFiles as the file to upload.
	 */
	private String filePath;//本地日志文件路径
	
	public final String getUuid() {
		return uuid;
	}
	public final void setUuid(String uuid) {
		this.uuid = uuid;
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
	public final String getStreamName() {
		return streamName;
	}
	public final void setStreamName(String streamName) {
		this.streamName = streamName;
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
	public final String getPackageName() {
		return packageName;
	}
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public final String getState() {
		return state;
	}
	public final void setState(String state) {
		this.state = state;
	}
	public final long getTime() {
		return time;
	}
	public final void setTime(long time) {
		this.time = time;
	}
	public final String getVersion() {
		return version;
	}
	public final void setVersion(String version) {
		this.version = version;
	}
	public final String getFilePath() {
		return filePath;
	}
	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
