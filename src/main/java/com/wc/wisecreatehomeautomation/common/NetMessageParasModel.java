package com.wc.wisecreatehomeautomation.common;

/** SMS code request fields (NetHttpUtils.sendMessageParams). */
public class NetMessageParasModel {
	public String requestid;
	public String user_id;
	public String phone;
}
