/*
 * Statistics request that adds a snapshot of stream health to the base parameters: device and
 * network details, set and measured bitrates, frame and dropped-frame counts, buffer settings and
 * contents, uploaded bytes, filter name, encoder type and total push time. The given map is
 * changed in place and returned.
 */
package com.letv.upload.report;

import com.letv.statistics.StatisticsData;
import com.letv.statistics.StatisticsRequest;

import java.util.Map;

public final class StreamStatsReport extends StatisticsRequest {

	public StreamStatsReport(StatisticsData data) {
		super(data);
	}
	
	@Override
	protected final Map<String, String> addExtraParams(Map<String, String> params) {
		params.put("manufacture", data.getManufacture());
		params.put("device", data.getDevice());
		params.put("nt", data.getNetType());// 网络类型
		params.put("sip", data.getSip());// 推流域名或ip地址
		params.put("carrier", data.getCarrier());// 运营商
		// From here on, every value is turned into a string with String.valueOf before being put.
		params.put("givenbps", String.valueOf(data.getGivenbps()));// 设定码率
		params.put("frame", String.valueOf(data.getFrame()));// 帧数
		params.put("lossFrame", String.valueOf(data.getLossFrame()));// 丢帧数
		params.put("frameInBuf", String.valueOf(data.getFrameInBuf()));// 缓存区内的帧数
		params.put("bufsize", String.valueOf(data.getBufsize()));// 设置的缓存区大小
		params.put("actualbufsize", String.valueOf(data.getActualBufsize()));
		params.put("vByteInBuf", String.valueOf(data.getVByteInBuf()));// 缓存区视频数据大小
		params.put("aByteInBuf", String.valueOf(data.getAByteInBuf()));// 缓存区音频数据大小
		params.put("uploadbps", String.valueOf(data.getUploadbps()));// 上传码率
		params.put("uploadBytes", String.valueOf(data.getUploadBytes()));// 上传大小
		params.put("filterName", String.valueOf(data.getFilterName()));// 添加的滤镜
		params.put("encType", String.valueOf(data.getEncType()));// 编码类型
		params.put("tpushtime", String.valueOf(data.getTpushtime()));// 推流总时间
		return params;
	}
}
