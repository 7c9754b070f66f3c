/*
 * Bridges the native library's log and event callbacks into the app. Log lines go to LeLog at the
 * matching severity under the tag MediaPublisher; a severity other than the four handled is
 * dropped. Heartbeat events carry JSON counters that are forwarded to the current session's
 * StatisticsReporter.
 */
package com.letv.media;

import com.le.utils.common.LogCallback;
import com.le.utils.common.LogSeverity;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

final class PublisherLogCallback implements LogCallback {
	final MediaPublisher media;

	PublisherLogCallback(MediaPublisher publisher) {
		super();
		media = publisher;
	}

	@Override
	public final void onLog(LogSeverity logLevel, String message) {
		if (logLevel.equals(LogSeverity.DEBUG)) {
			LeLog.d(LogLevel.KLogConsoleFile, "MediaPublisher", message);
		} else if (logLevel.equals(LogSeverity.INFO)) {
			LeLog.i(LogLevel.KLogConsoleFile, "MediaPublisher", message);
		} else if (logLevel.equals(LogSeverity.WARNING)) {
			LeLog.w(LogLevel.KLogConsoleFile, "MediaPublisher", message);
		} else if (logLevel.equals(LogSeverity.ERROR)) {
			LeLog.e(LogLevel.KLogConsoleFile, "MediaPublisher", message, null);
		}
	}

	@Override
	public final void onEvent(String event, String message) {
		// Only the event "heartbeat" maps to a case; any other event leaves -1 and is ignored.
		int eventType = -1;
		int frames, lossFrames;
		if ("heartbeat".equals(event)) {
			eventType = 3;
		}
		switch (eventType) {
		case 3:
			try {
				JSONObject jsonObject = new JSONObject(message);
				// optInt and optLong give 0 for missing keys, so a partial heartbeat is still
				// reported with zeros.
				frames = jsonObject.optInt("frame");
				lossFrames = jsonObject.optInt("lossFrame");
				// Frame in buf count
				int frameInBuf = jsonObject.optInt("frameInBuf");
				// V Byte in buf count
				long vByteInBuf = jsonObject.optLong("vByteInBuf");
				// A Byte in buf count
				long aByteInBuf = jsonObject.optLong("aByteInBuf");
				// uploadbps
				long uploadbps = jsonObject.optLong("uploadbps");
				// uploadBytes
				long uploadBytes = jsonObject.optLong("uploadBytes");
				// lossBytes
				long lossBytes = jsonObject.optLong("lossBytes");
				// brakeRate
				int brakeRate = jsonObject.optInt("brakeRate");
				// Relies on publish having created sender and on cameraParams being set, since
				// both are dereferenced here.
				media.sender.reportHeartbeat(frames, lossFrames, frameInBuf, vByteInBuf, aByteInBuf, uploadbps, uploadBytes,
						lossBytes, brakeRate, media.cameraParams.getFilterModel());
			} catch (JSONException e) {
				// Malformed JSON skips this heartbeat; nothing is reported.
				e.printStackTrace();
			}
			break;
		}
	}
}
