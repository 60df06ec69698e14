/*
 * Describes one device's target state in a scene: its code and type plus switch, temperature,
 * mode, light, wind and curtain values, all kept as strings.
 */
package com.wc.wisecreatehomeautomation.db;

public class NewSceneModel {
	/**
	 * The fields are public and also have getters and setters, so both access styles reach the
	 * same values.
	 */
	public String devicecode;
	public String devicetype;
	public String openvalue; // 开关值
	public String tempervalue; // 温度值
	public String modelvalue; // 模式值
	public String lightvalue; // 灯光值
	public String windvalue; // 风速值
	public String curtainvalue; // 窗帘值

	public String getDevicecode() {
		return devicecode;
	}

	/**
	 * Stores any string as given, including null, with no checks.
	 */
	public void setDevicecode(String devicecode) {
		this.devicecode = devicecode;
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

	public String getOpenvalue() {
		return openvalue;
	}

	public void setOpenvalue(String openvalue) {
		this.openvalue = openvalue;
	}

	public String getTempervalue() {
		return tempervalue;
	}

	public void setTempervalue(String tempervalue) {
		this.tempervalue = tempervalue;
	}

	public String getModelvalue() {
		return modelvalue;
	}

	public void setModelvalue(String modelvalue) {
		this.modelvalue = modelvalue;
	}

	public String getLightvalue() {
		return lightvalue;
	}

	public void setLightvalue(String lightvalue) {
		this.lightvalue = lightvalue;
	}

	public String getWindvalue() {
		return windvalue;
	}

	public void setWindvalue(String windvalue) {
		this.windvalue = windvalue;
	}

	public String getCurtainvalue() {
		return curtainvalue;
	}

	public void setCurtainvalue(String curtainvalue) {
		this.curtainvalue = curtainvalue;
	}

}
