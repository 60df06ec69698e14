/*
 * Holds one step of a scene: scene number, group and device codes, action code, value and
 * parameters, a sequence number and an interval, all strings with plain getters and setters.
 */
package com.wc.wisecreatehomeautomation.db;

public class SceneryDtlModel {
	private String sceneno;//场景编号
	private String groupcode;
	private String devicecode;
	private String actioncode;
	private String actionvalue;
    private String actionparas;
    private String seqno;
	private String interval;
	
	/**
	 * Only the interval accessors use camel case; the others keep the lowercase field names, for
	 * example getsceneno and getactioncode.
	 */
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getgroupcode(){
		return groupcode;
	}
	
	public void setgroupcode(String groupcode){
		this.groupcode=groupcode;
	}
	
	public String getsceneno(){
		return sceneno;
	}
	
	public void setsceneno(String sceneno){
		this.sceneno=sceneno;
	}

	public String getseqno() {
		return seqno;
	}

	public void setseqno(String seqno) {
		this.seqno = seqno;
	}

	public String getdevicecode() {
		return devicecode;
	}

	public void setdevicecode(String devicecode) {
		this.devicecode = devicecode;
	}

	public String getactioncode(){
		return actioncode;
	}
	
	public void setactioncode(String actioncode){
		this.actioncode=actioncode;
	}
	
	public String getactionvalue(){
		return actionvalue;
	}
	
	public void setactionvalue(String actionvalue){
		this.actionvalue=actionvalue;
	}
	
	public String getactionparas(){
		return actionparas;
	}
	
	public void setactionparas(String actionparas){
		this.actionparas=actionparas;
	}
}
