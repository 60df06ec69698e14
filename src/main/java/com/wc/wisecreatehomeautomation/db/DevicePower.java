/*
 * Describes one permission a user holds for a control set, with getters, setters and a toString
 * over all seven fields.
 */
package com.wc.wisecreatehomeautomation.db;

/**
 * 设备权限
 */
public class DevicePower {
	private String userCode;//用户码
	private String controlSetCode;//控制集码
	private String powerType;//权限类型
    private String power;//权限名
    private String powerName;//权限表示
	private String powerValue;//权限值
	private boolean hasPower;//是否拥有权限
	
	/**
	 * Leaves every string null and hasPower false until setters fill them.
	 */
	public DevicePower() {
	}
	
	/**
	 * Arguments are assigned positionally, so callers must pass them in field order, from userCode
	 * first to hasPower last.
	 */
	public DevicePower(String userCode, String controlSetCode, String powerType,
			String power, String powerName, String powerValue, boolean hasPower) {
		this.userCode = userCode;
		this.controlSetCode = controlSetCode;
		this.powerType = powerType;
		this.power = power;
		this.powerName = powerName;
		this.powerValue = powerValue;
		this.hasPower = hasPower;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getControlSetCode() {
		return controlSetCode;
	}

	public void setControlSetCode(String controlSetCode) {
		this.controlSetCode = controlSetCode;
	}

	public String getPowerType() {
		return powerType;
	}

	public void setPowerType(String powerType) {
		this.powerType = powerType;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getPowerName() {
		return powerName;
	}

	public void setPowerName(String powerName) {
		this.powerName = powerName;
	}

	public String getPowerValue() {
		return powerValue;
	}

	public void setPowerValue(String powerValue) {
		this.powerValue = powerValue;
	}

	public boolean isHasPower() {
		return hasPower;
	}

	public void setHasPower(boolean hasPower) {
		this.hasPower = hasPower;
	}

	/**
	 * Prints every field, which makes it suited to logging a whole record.
	 */
	@Override
	public String toString() {
		return "DevicePower [userCode=" + userCode + ", controlSetCode="
				+ controlSetCode + ", powerType=" + powerType + ", power="
				+ power + ", powerName=" + powerName + ", powerValue="
				+ powerValue + ", hasPower=" + hasPower + "]";
	}
}
