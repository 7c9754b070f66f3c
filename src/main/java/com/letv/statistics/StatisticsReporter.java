/*
 * Collects push-session statistics and sends them as a series of stage reports. reportStart fills
 * one StatisticsData from the push URL, device and camera settings, then reportRun,
 * reportHeartbeat, reportStop and reportEnd update that same object and each fire a new HTTP task
 * with its own result listener. reportStart sets the time, uuid and URL pieces that later stages
 * send again, and reportRun sets the baseline for heartbeat push time. The static side uploads the
 * local log file using an UploadInfo that reportStart also fills, optionally gated by a static
 * flag.
 */
package com.letv.statistics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.letv.upload.log.UploadInfo;
import com.letv.upload.log.UploadTask;
import com.letv.upload.report.DefaultReport;
import com.letv.upload.report.RunReport;
import com.letv.upload.report.StartReport;
import com.letv.upload.report.StopReport;
import com.letv.upload.report.StreamStatsReport;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.letv.recorder.util.MD5Utls;
import com.letv.recorder.util.NetworkUtils;
import com.letv.recorder.util.SystemUtils;

import java.util.Date;

/**
 * Example:
 * <p/>
 * <pre>
 * {@code
 * StatisticsReporter statisticsReporter = new StatisticsReporter(context);
 * statisticsReporter.reportStart(pushUrl, cameraParams, false);
 * }
 * </pre>
 */
public final class StatisticsReporter {

    /**
     * One instance per reporter, mutated by every stage and passed to each report task it creates.
     */
    private StatisticsData statisticsData;//上报的数据对象

    /**
     * Static, so it is shared by all reporters; reportStart replaces it, and uploadLocalLog reads
     * the domain and stream name left there by the latest start.
     */
    private static UploadInfo logData = new UploadInfo();//记录的日志数据

    private Context context;

    private StartReport startTask;

    private RunReport runTask;

    private StreamStatsReport heartbeatTask;

    private StopReport stopTask;

    private DefaultReport endTask;

    /**
     * Static flag read only by uploadIfEnabled; it starts false.
     */
    private static boolean uploadEnabled = false;

    /**
     * Epoch milliseconds of the latest reportRun, kept as the baseline for heartbeat tpushtime.
     */
    private long lastRunTime = 0l;//计算推流时长(最后的时间)

    public StatisticsReporter(Context context) {
        this.context = context;

        statisticsData = new StatisticsData();
        lastRunTime = 0;
    }

    /**
     * 发送Start状态数据 <br/>
     * urlStr 直播流地址 <br/>
     * cameraParams 推流参数<br/>
     * isMobilePushServer 是否为移动直播<br/>
     */
    public final void reportStart(String urlStr, CameraParams cameraParams, boolean isMobilePushServer) {
        // A fresh UploadInfo per start keeps URL pieces from an earlier session out of later log
        // uploads.
        logData = new UploadInfo();

        //url
        statisticsData.setUrl(Uri.encode(urlStr));
        logData.setUrl(Uri.encode(urlStr));
        //domain, appName, streamName
        String[] domainSplit = urlStr.split("\\?")[0].split("/");
        // With fewer than four pieces only an error is logged, and domain, app name and stream
        // name keep whatever values they had.
        if (domainSplit == null || domainSplit.length < 4) {
            LeLog.e("推流地址有问题", null);
        } else {
            statisticsData.setDomain(domainSplit[2]);
            logData.setDomain(domainSplit[2]);
            if (domainSplit.length == 4) {
                statisticsData.setAppName(domainSplit[3]);
            } else {
                String appName = "";
                for (int i = 3; i < domainSplit.length - 1; i++) {
                    appName += domainSplit[i] + "/";
                }

                statisticsData.setAppName(appName.substring(0, appName.length() - 1));
            }

            statisticsData.setStreamName(domainSplit[domainSplit.length - 1]);
            logData.setStreamName(domainSplit[domainSplit.length - 1]);
        }

        //uuid
        final String uuidStr = statisticsData.getDomain() + statisticsData.getStreamName() + SystemUtils.getPhoneID() + new Date().getTime();
        // Built after URL parsing so it can include domain and stream name; the current
        // millisecond makes it differ on each start.
        statisticsData.setUuid(MD5Utls.stringToMD5(uuidStr));
        //time
        statisticsData.setTime(new Date().getTime());
        //ver
        statisticsData.setVer(SystemUtils.getSDKVersion());
        //state
        if (isMobilePushServer) {
            statisticsData.setState("移动直播");
            logData.setState("移动直播");
        } else {
            statisticsData.setState("标准直播");
            logData.setState("标准直播");
        }
        //pack
        statisticsData.setPack(SystemUtils.getPackageName());
        //status
        statisticsData.setStatus("start");
        //manufacture, device, cpu, os
        statisticsData.setManufacture(SystemUtils.getPhoneName());
        statisticsData.setDevice(SystemUtils.getPhoneType());
        statisticsData.setCpu(SystemUtils.getCPUTypeOne());
        statisticsData.setOs("Android" + SystemUtils.getSystemSDK());
        //resolution
        statisticsData.setResolution(cameraParams.getWidth() + "*" + cameraParams.getHeight());
        //givenbps
        statisticsData.setGivenbps(cameraParams.getVideoBitrate());
        //bufsize
        statisticsData.setDefaultBufsize();

        LeLog.d(LogLevel.KLogConsoleOnly, "Statistics", "发送Start状态:" + statisticsData.toString());

        // Every stage builds a new task with zero retries and its own listener, so a failed report
        // is only logged.
        startTask = new StartReport(statisticsData);
        startTask.setRetryCount(0);
        startTask.setListener(new StartCallback(this));
        startTask.execute();
    }

    /**
     * 发送Run状态数据 <br/>
     * encType 直播方式 <br/>
     * sip 服务器地址 <br/>
     * error 如果有错，指送错误码
     */
    public final synchronized void reportRun(int encType, String sip, int error, String message) {
        statisticsData.setStatus("run");
        statisticsData.setEncType(encType);
        statisticsData.setSip(sip);
        if (error != 0) {
            statisticsData.setErrorCode(String.valueOf(error));
            statisticsData.setErrorMessage(message);
        }
        // Must run before the next line: it measures from the previous report's time, which is
        // then overwritten with now.
        statisticsData.setPushTime(new Date().getTime() - statisticsData.getTime());
        statisticsData.setTime(new Date().getTime());
        statisticsData.setNetType(NetworkUtils.getNetType(context));
        // Heartbeats measure tpushtime from this moment.
        lastRunTime = new Date().getTime();

        LeLog.d(LogLevel.KLogConsoleOnly, "Statistics", "发送Run状态" + statisticsData.toString());
        runTask = new RunReport(statisticsData);
        runTask.setRetryCount(0);
        runTask.setListener(new RunCallback(this));
        runTask.execute();
    }

    /**
     * 发送heartbeat状态数据
     */
    public final synchronized void reportHeartbeat(int frame, int lossFrame, int frameInBuf, long vByteInBuf,
                                                   long aByteInBuf, long uploadbps, long uploadBytes, long lossBytes,
                                                   int brakeRate, int filterName) {
        statisticsData.setStatus("heartbeat");
        statisticsData.setFrame(frame);
        statisticsData.setLossFrame(lossFrame);
        statisticsData.setFrameInBuf(frameInBuf);
        // The video buffer byte count doubles as actualBufsize.
        statisticsData.setActualBufsize(vByteInBuf);
        statisticsData.setVByteInBuf(vByteInBuf);
        statisticsData.setAByteInBuf(aByteInBuf);
        statisticsData.setUploadbps(uploadbps);
        statisticsData.setUploadBytes(uploadBytes);
        statisticsData.setLossBytes(lossBytes);

        statisticsData.setBrakeRate(brakeRate);
        statisticsData.setFilterName(filterName);

        statisticsData.setTime(new Date().getTime());

        // With a run at 10000 and a heartbeat at 16000, tpushtime is 6000.
        statisticsData.setTpushtime(new Date().getTime() - lastRunTime);

        statisticsData.setNetType(NetworkUtils.getNetType(context));
        statisticsData.setCarrier(NetworkUtils.getNetCarrier(context));

        LeLog.d(LogLevel.KLogConsoleOnly, "Statistics", "发送heartbeat状态" + statisticsData.toString());
        heartbeatTask = new StreamStatsReport(statisticsData);
        heartbeatTask.setRetryCount(0);
        heartbeatTask.setListener(new HeartbeatCallback(this));
        heartbeatTask.execute();
    }

    /**
     * 发送Stop状态数据
     */
    public final synchronized void reportStop(boolean stopNormal) {
        statisticsData.setStatus("stop");
        if (stopNormal) {
            statisticsData.setType(0);
        } else {
            statisticsData.setType(1);
        }
        // Stop keeps the heartbeat counters and error fields from earlier stages and only changes
        // status, type and time.
        statisticsData.setTime(new Date().getTime());

        LeLog.d(LogLevel.KLogConsoleOnly, "Statistics", "发送Stop状态" + statisticsData.toString());
        stopTask = new StopReport(statisticsData);
        stopTask.setRetryCount(0);
        stopTask.setListener(new StopCallback(this));
        stopTask.execute();
    }

    /**
     * 发送End状态数据
     */
    public final synchronized void reportEnd() {
        statisticsData.setStatus("end");
        statisticsData.setTime(new Date().getTime());

        // End sends the object as left by earlier stages with only status and time changed.
        endTask = new DefaultReport(statisticsData);
        endTask.setRetryCount(0);

        LeLog.d(LogLevel.KLogConsoleOnly, "Statistics", "发送end状态" + statisticsData.toString());
        endTask.setListener(new EndCallback(this));
        endTask.execute();
    }

    /**
     * Passes a null callback, so the upload outcome is only logged.
     */
    public static void uploadIfEnabled() {
        if (uploadEnabled) {
            uploadLocalLog(null);
        }
    }

    public static void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    /**
     * 上报本地日志信息
     */
    public static String uploadLocalLog(final LetvRecorderCallback callback) {
        LeLog.d("上传本地日志文件");

        // With no log path the method returns an empty string and reports code -1 to the callback,
        // if one is given.
        if (TextUtils.isEmpty(LeLog.getPath())) {
            LeLog.w("没有本地日志文件:" + LeLog.getPath());

            if (callback == null) {
                LeLog.w("callback 为空？不需要知道文件是否上传成功？");
            } else {
                callback.onFailed(-1, "没有本地日志文件:" + LeLog.getPath());
            }

            return "";
        }

        logData.setVersion(SystemUtils.getSDKVersion());
        logData.setTime(System.currentTimeMillis());
        // Uses the time just stored, so each upload gets its own uuid even within one session.
        logData.setUuid(MD5Utls.stringToMD5(logData.getDomain() + logData.getStreamName() + SystemUtils.getPhoneID() + logData.getTime()));
        logData.setPackageName(SystemUtils.getPackageName());
        logData.setManufacture(SystemUtils.getPhoneName());
        logData.setDevice(SystemUtils.getPhoneType());
        logData.setCpu(SystemUtils.getCPUTypeOne());
        logData.setOs("Android" + SystemUtils.getSystemSDK());
        logData.setFilePath(LeLog.getPath());

        final UploadTask uploadTask = new UploadTask(logData);
        // Unlike the stage reports, the log upload is retried up to twice.
        uploadTask.setRetryCount(2);
        uploadTask.setListener(new ErrorUploadCallback(callback));
        // The ban is set before the task starts and is lifted by ErrorUploadCallback when the task
        // reports back.
        LeLog.setBanWrite(true);
        uploadTask.start();
        // The upload's id, sent as its uuid parameter.
        return logData.getUuid();
    }
}
