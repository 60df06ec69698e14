package com.wc.wisecreatehomeautomation.common;

public interface INettyUdpClient {

	void sendUDPMsg(byte[] buf, String ip, int port, long delayed);

	byte[] encodeFrame(String json, byte head, byte type);
}
