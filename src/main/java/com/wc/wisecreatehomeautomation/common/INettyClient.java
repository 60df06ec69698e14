package com.wc.wisecreatehomeautomation.common;

import org.json.JSONObject;

public interface INettyClient {

	void addDataReceiveListener(String flag, OnDataReceiveListener listener);

	/** 收到网关消息：t 字段和整个消息体 */
	interface OnDataReceiveListener {
		void onDataReceive(String msgType, JSONObject json) throws Exception;
	}

	/** 断线后的重连时机 */
	interface OnConnectStatusListener {
		void onConnected();
	}

	/** 通道建立 */
	interface OnConnectSuccessListener {
		void onSuccess();
	}

	interface OnChannlActiveListener {
	}

	/** UDP 应答（去掉前两个字节后的文本） */
	interface ReceiveUDPListeren {
		void onReceiveData(String receive);
	}
}
