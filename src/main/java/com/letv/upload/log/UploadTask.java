/*
 * Uploads one local log file, with the fields of an UploadInfo as request parameters, to a fixed
 * HTTP endpoint through the FileUploadTask base. start arms a 10-second Timer before executing;
 * either the result passing through parseResult or UploadTimeoutTask firing cancels and clears
 * that timer under the listener's lock.
 */
package com.letv.upload.log;

import android.net.Uri;

import com.b.a.a.task.FileUploadTask;
import com.b.a.a.upload.UploadFile;
import com.letv.recorder.util.LeLog;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class UploadTask extends FileUploadTask {

	private UploadInfo info;
	private Timer timer;

	public UploadTask(UploadInfo info) {
		super();
		this.info = info;
		setMode(2);
	}

	@Override
	public final Uri.Builder buildUrl() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("log.cdn.letvcloud.com");
		builder.path("/sdk/tl_error/");
		return builder;
	}

	@Override
	public final Map<String, String> getParams() {
		// Values go in as stored, so unset UploadInfo fields are put as null; time becomes its
		// decimal string.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uuid", info.getUuid());
		params.put("url", info.getUrl());
		params.put("domain", info.getDomain());
		params.put("streamname", info.getStreamName());
		params.put("manufacture", info.getManufacture());
		params.put("device", info.getDevice());
		params.put("cpu", info.getCpu());
		params.put("os", info.getOs());
		params.put("package", info.getPackageName());
		params.put("state", info.getState());
		params.put("time", String.valueOf(info.getTime()));
		params.put("ver", info.getVersion());
		return params;
	}

	@Override
	public final Object parseResult(Object response) {
		// Locks the same object as UploadTimeoutTask, so a finishing upload and a firing timeout
		// do not interleave while the timer is cleared.
		synchronized (listener) {
			if (timer != null) {
				LeLog.d("关闭文件上传定时器。。");
				timer.cancel();
				timer = null;
			}
		}
		return response;
	}

	@Override
	public final ArrayList<UploadFile> getUploadFiles() {
		UploadFile file = new UploadFile(info.getFilePath());
		FileInputStream fis = null;
		int byteCount = 0;
		try {
			fis = new FileInputStream(file);
			// available() is taken as the file size; if opening fails, the size logs as 0 and the
			// file is still returned. Example: 3145728 bytes logs as 3.0M.
			byteCount = fis.available();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		float size = byteCount / 1024f / 1024f;
		LeLog.d(new StringBuilder("本地日志文件路径:").append(info.getFilePath())
				.append(",文件大小:").append(size).append("M").toString());
		ArrayList<UploadFile> array = new ArrayList<UploadFile>();
		array.add(file);
		return array;
	}

	public final void start() {
		this.timer = new Timer();
		this.timer.schedule(new UploadTimeoutTask(this), 10000L);
		this.execute(new Object[0]);
	}

}
