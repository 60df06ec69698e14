/*
 * Holds one row of group data: group, room and device codes, ftype, fvalue, fparas and a sequence
 * number, all kept as strings.
 */
package com.wc.wisecreatehomeautomation.db;

public class GroupModel {
    // 权限组表
    private String groupcode;
    private String roomcode;
    private String devicecode;
    private String ftype;
	private String fvalue;
	private String fparas;
    private String seqno;

	/**
	 * Accessor names keep the lowercase field names, for example getgroupcode rather than
	 * getGroupCode, and callers must use that spelling.
	 */
	public String getgroupcode() {
		return groupcode;
	}

	public void setgroupcode(String groupcode) {
		this.groupcode = groupcode;
	}

	public String getroomcode() {
		return roomcode;
	}

	public void setroomcode(String roomcode) {
		this.roomcode = roomcode;
	}

	public String getdevicecode() {
		return devicecode;
	}

	public void setdevicecode(String devicecode) {
		this.devicecode = devicecode;
	}

	public String getftype() {
		return ftype;
	}

	public void setftype(String ftype) {
		this.ftype = ftype;
	}

	public String getfvalue() {
		return fvalue;
	}

	public void setfvalue(String fvalue) {
		this.fvalue = fvalue;
	}

	public String getfparas() {
		return fparas;
	}

	public void setfparas(String fparas) {
		this.fparas = fparas;
	}

	public String getseqno() {
		return seqno;
	}

	public void setseqno(String seqno) {
		this.seqno = seqno;
	}

}
