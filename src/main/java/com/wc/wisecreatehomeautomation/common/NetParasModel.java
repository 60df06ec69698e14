package com.wc.wisecreatehomeautomation.common;

/** Request fields of the generic item calls (NetHttpUtils.selectParams). */
public class NetParasModel {
	public String requestid;
	public String user_id;
	public String verify_no;
	public String itemid;
	public String itemvalue;
	public String itemparas;
	public String itemkey;
	public String code;
}
