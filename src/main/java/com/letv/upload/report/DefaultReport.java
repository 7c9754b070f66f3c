/*
 * Statistics request that sends only the base parameters, returning the map from addExtraParams
 * unchanged.
 */
package com.letv.upload.report;

import com.letv.statistics.StatisticsData;
import com.letv.statistics.StatisticsRequest;

import java.util.Map;

public final class DefaultReport extends StatisticsRequest {

	public DefaultReport(StatisticsData data) {
		super(data);
	}

	@Override
	protected final Map<String, String> addExtraParams(Map<String, String> params) {
		return params;
	}

}
