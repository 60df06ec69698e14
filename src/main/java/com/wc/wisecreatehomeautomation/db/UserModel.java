/*
 * Holds five text values for one user as plain getter and setter pairs with no checks. The userid
 * accessors use camel case while the others are all lowercase, so callers must match each name
 * exactly.
 */
package com.wc.wisecreatehomeautomation.db;

public class UserModel {
	private String usercode;
	/**
	 * Stored as raw text; nothing here parses it as a date.
	 */
	private String invaliddate;
	private String username;
	private String usertype;
	private String userid;
	public String getusercode() {
		return usercode;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public void setusercode(String usercode) {
		this.usercode = usercode;
	}
	public String getusername() {
		return username;
	}
	public void setusername(String username) {
		this.username = username;
	}
	public String getusertype() {
		return usertype;
	}
	public void setusertype(String usertype) {
		this.usertype = usertype;
	}
	public String getinvaliddate() {
		return invaliddate;
	}
	public void setinvaliddate(String invaliddate) {
		this.invaliddate = invaliddate;
	}
	
}
