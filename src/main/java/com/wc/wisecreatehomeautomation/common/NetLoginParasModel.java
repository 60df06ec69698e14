package com.wc.wisecreatehomeautomation.common;

/** Login request fields (NetHttpUtils.sendMessageParams). */
public class NetLoginParasModel {
	public String requestid;
	public String username;
	public String password;
}
