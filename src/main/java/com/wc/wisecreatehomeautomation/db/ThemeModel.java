/*
 * Holds seven text values as one record, each set and read through its own lowercase getter and
 * setter. No field is checked or converted, so whatever string a caller stores, null included,
 * comes back unchanged.
 */
package com.wc.wisecreatehomeautomation.db;

public class ThemeModel {
	private String groupcode;
	private String skincode;
	private String skinname;
	private String skinicon;
	private String download;
	private String version;
	/**
	 * Kept as a String rather than a boolean, so callers must agree on the text that marks a
	 * default.
	 */
	private String isdefault;
	
	
	public String getgroupcode() {
		return groupcode;
	}
	public void setgroupcode(String groupcode) {
		this.groupcode = groupcode;
	}
	public String getskincode() {
		return skincode;
	}
	public void setskincode(String skincode) {
		this.skincode = skincode;
	}
	public String getskinname() {
		return skinname;
	}
	public void setskinname(String skinname) {
		this.skinname = skinname;
	}
	public String getskinicon() {
		return skinicon;
	}
	public void setskinicon(String skinicon) {
		this.skinicon = skinicon;
	}
	public String getdownload() {
		return download;
	}
	public void setdownload(String download) {
		this.download = download;
	}
	public String getversion() {
		return version;
	}
	public void setversion(String version) {
		this.version = version;
	}
	public String getisdefault() {
		return isdefault;
	}
	public void setisdefault(String isdefault) {
		this.isdefault = isdefault;
	}
}
