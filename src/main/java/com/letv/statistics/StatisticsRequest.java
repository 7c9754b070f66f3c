/*
 * Abstract base HTTP task for statistics reports: a subclass gets a fixed endpoint, ten common
 * parameters read from a StatisticsData, and supplies its own extras through addExtraParams. The
 * response is logged and passed on unchanged.
 */
package com.letv.statistics;

import android.net.Uri;

import com.b.a.a.task.HttpAsyncTask;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;

import java.util.HashMap;
import java.util.Map;

public abstract class StatisticsRequest extends HttpAsyncTask {

    protected StatisticsData data;

    public StatisticsRequest(StatisticsData data) {
        super();
        this.data = data;
    }

    @Override
    public final Uri.Builder buildUrl() {
        // Scheme, host and path are fixed and the method is final, so every subclass reports to
        // the same endpoint.
        final Uri.Builder urlBuilder = new Uri.Builder();
        urlBuilder.scheme("http");
        urlBuilder.authority("report.example");
        urlBuilder.path("/sdk/tl/");

        return urlBuilder;
    }

    @Override
    public final Map<String, String> getParams() {
        // Null fields go in as null values, which HashMap allows.
        final Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("url", data.getUrl());
        paramsMap.put("domain", data.getDomain());
        paramsMap.put("appname", data.getAppName());
        paramsMap.put("streamname", data.getStreamName());
        paramsMap.put("uuid", data.getUuid());
        paramsMap.put("time", String.valueOf(data.getTime()));
        paramsMap.put("ver", data.getVer());
        paramsMap.put("state", data.getState());
        paramsMap.put("package", data.getPack());
        paramsMap.put("status", data.getStatus());

        // The subclass gets the map with the ten common keys and returns the map that is sent, so
        // it can add or replace entries.
        return addExtraParams(paramsMap);
    }

    @Override
    public final Object parseResult(Object o) {
        // Logs the requested URL to the file only.
        LeLog.d(LogLevel.KLogFileOnly, "StatisticsRequest", "日志上报地址:" + getRequestUrl());

        return o;
    }

    protected abstract Map<String, String> addExtraParams(Map<String, String> defaultParams);
}
