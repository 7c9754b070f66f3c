/*
 * Statistics request that adds run details to the base parameters: encoder type, push host, error
 * code and message, push time, network type and resolution.
 */
package com.letv.upload.report;

import com.letv.statistics.StatisticsData;
import com.letv.statistics.StatisticsRequest;

import java.util.Map;

public final class RunReport extends StatisticsRequest {

	public RunReport(StatisticsData data) {
		super(data);
	}

	@Override
	protected final Map<String, String> addExtraParams(Map<String, String> params) {
		params.put("encType", String.valueOf(data.getEncType()));// 编码类型
		params.put("sip", data.getSip());// 推流域名或ip地址
		params.put("errorcode", data.getErrorCode());
		params.put("errormessage", data.getErrorMessage());
		// Numeric values are sent as decimal strings through String.valueOf.
		params.put("pushtime", String.valueOf(data.getPushTime()));
		params.put("nt", data.getNetType());
		params.put("Resolution", data.getResolution());
		return params;
	}

}
