/*
 * Holds an image path, a device name and an on/off flag for one device entry, with plain getters,
 * setters and a toString that prints all three.
 */
package com.wc.wisecreatehomeautomation.db;

public class ChildrenData {
	private String imagePath;
	private String deviceName;
	private boolean switchStatus;
	/**
	 * Leaves both strings null and the flag false until setters fill them.
	 */
	public ChildrenData() {
	}
	public ChildrenData(String imagePath, String deviceName, boolean switchStatus) {
		this.imagePath = imagePath;
		this.deviceName = deviceName;
		this.switchStatus = switchStatus;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public boolean isSwitchStatus() {
		return switchStatus;
	}
	public void setSwitchStatus(boolean switchStatus) {
		this.switchStatus = switchStatus;
	}
	
	@Override
	public String toString() {
		return "ChildrenData [imagePath=" + imagePath + ", deviceName="
				+ deviceName + ", switchStatus=" + switchStatus + "]";
	}
	
}
