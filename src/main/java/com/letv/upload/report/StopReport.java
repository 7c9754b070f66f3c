/*
 * Statistics request that adds only the type value, as a decimal string, to the base parameters.
 */
package com.letv.upload.report;

import com.letv.statistics.StatisticsData;
import com.letv.statistics.StatisticsRequest;

import java.util.Map;

public final class StopReport extends StatisticsRequest {

	public StopReport(StatisticsData data) {
		super(data);
	}
	
	@Override
	protected final Map<String, String> addExtraParams(Map<String, String> params) {
		params.put("type",String.valueOf(data.getType()));
		return params;
	}

}
