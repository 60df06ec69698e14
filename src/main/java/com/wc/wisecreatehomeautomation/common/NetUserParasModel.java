package com.wc.wisecreatehomeautomation.common;

/** Add-member request fields (NetHttpUtils.addUserParams). */
public class NetUserParasModel {
	public String requestid;
	public String user_id;
	public String verify_no;
	public String groupcode;
	public String usercode;
	public String username;
	public String userpass;
	public String usertype;
	public String remarks;
	public String diedate;
	public String code;
}
