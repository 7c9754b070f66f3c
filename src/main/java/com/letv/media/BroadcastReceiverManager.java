/*
 * Listens for connectivity changes, phone call state changes and outgoing calls, and only logs
 * what it sees. register must run before broadcasts arrive, since onReceive reads the publisher
 * and context it stores, and unregister undoes the registration through that same context.
 */
package com.letv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.NetworkUtils;

public class BroadcastReceiverManager extends BroadcastReceiver {

	private MediaPublisher publisher;
	private Context context;

	/**
	 * Keeps the publisher and context for onReceive; a failed registration is logged and
	 * swallowed, so the caller is not told.
	 */
	public final void register(Context ctx, MediaPublisher publisher) {
		this.publisher = publisher;

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");// 监听网络变化
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);// 监听电话状态
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);// 监听拨出电话
		// Priority 1000 places this receiver early among the receivers of ordered broadcasts such
		// as the outgoing-call one.
		filter.setPriority(1000);
		this.context = ctx;
		try {
			this.context.registerReceiver(this, filter);
		} catch (Exception e) {
			LeLog.w(new StringBuilder("取消注册BroadcastReceiver失败").append(e.getMessage()).toString());
		}
	}

	/**
	 * Does nothing if register never ran; unregistering twice makes the system throw, and that is
	 * logged here instead.
	 */
	public final void unregister() {
		if (this.context != null) {
			try {
				this.context.unregisterReceiver(this);
			} catch (Exception e) {
				LeLog.w(new StringBuilder("取消注册BroadcastReceiver失败").append(e.getMessage()).toString());
			}
		}
	}

	public void onReceive(Context context, Intent intent) {

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// Needs register to have run first; publisher is null before that.
			if (publisher.isPublishing()) {
				LeLog.d(
						new StringBuilder("网络变化了,当前网络:").append(NetworkUtils.getNetType(this.context)).append(",是否可用:")
								.append(NetworkUtils.isNetAvailable(this.context)).append(",网络运营商:")
								.append(NetworkUtils.getNetCarrier(this.context)).toString());
			}
		}

		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			LeLog.d("收到电话信息,当前状态", null);
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Only the current call state is read and logged; the publisher is left untouched for
			// every state.
			switch (telephony.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				LeLog.w("手机响铃状态", null);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				LeLog.d("电话接通状态", null);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				LeLog.d("手机处于空闲状态,没有电话,没有响铃", null);
				break;
			default:
				break;
			}
		}

		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			LeLog.e("打电话", null);
		}
	}
}
