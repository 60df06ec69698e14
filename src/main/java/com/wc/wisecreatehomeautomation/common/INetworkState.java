package com.wc.wisecreatehomeautomation.common;

public interface INetworkState {

	void onNetConnected();

	void onNetDisConnected();
}
