/*
 * Statistics request that adds device details (maker, model, CPU, OS), the error code and message,
 * and the retry count to the base parameters, changing the given map in place.
 */
package com.letv.upload.report;

import com.letv.statistics.StatisticsData;
import com.letv.statistics.StatisticsRequest;

import java.util.Map;

public final class StartReport extends StatisticsRequest {

	public StartReport(StatisticsData data) {
		super(data);
	}
	
	@Override
	protected final Map<String, String> addExtraParams(Map<String, String> params) {
		params.put("manufacture", data.getManufacture());
		params.put("device", data.getDevice());
		params.put("cpu", data.getCpu());
		params.put("os", data.getOs());
		params.put("errorcode",  data.getErrorCode());
		params.put("errormessage",  data.getErrorMessage());
		params.put("retrycount",  String.valueOf(data.getRetryCount()));
		return params;
	}

}
