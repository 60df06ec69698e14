package com.wc.wisecreatehomeautomation.common;

/** Profile request fields (NetHttpUtils.NetSetUserParams). */
public class NetSetUserParasModel {
	public String requestid;
	public String user_id;
	public String verify_no;
	public String usercode;
	public String username;
	public String remarks;
	public String imagetype;
	public String image;
}
