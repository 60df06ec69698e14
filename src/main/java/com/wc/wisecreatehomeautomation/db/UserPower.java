/*
 * Holds thirteen string values describing one user's power over a controlled object, and can be
 * flattened into an Android Parcel and rebuilt from one. writeToParcel and
 * CREATOR.createFromParcel share one implicit format: the fields in a fixed order, each as a
 * string. Any field added, removed or moved must change both methods together, or rebuilt objects
 * get values in the wrong fields.
 */
package com.wc.wisecreatehomeautomation.db;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPower implements Parcelable {

	private String userId;
	private String userCode;
	private String userName;
	private String controlSetCode;
	private String controlTypeCode;
	private String controlTypeDesc;
	private String powerType;
	private String power;
	private String powerValue;
	private String controlSet;
	private String objectTpye;
	private String objectID;
	private String image;
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Leaves every field null; CREATOR relies on this constructor and fills the fields afterwards.
	 */
	public UserPower() {
	}

	/**
	 * Sets every field except userId, which stays null until setUserId is called.
	 */
	public UserPower(String userCode, String userName, String controlSetCode,
			String controlTypeCode, String controlTypeDesc, String powerType,
			String power, String powerValue, String controlSet,
			String objectTpye, String objectID, String image) {
		super();
		this.userCode = userCode;
		this.userName = userName;
		this.controlSetCode = controlSetCode;
		this.controlTypeCode = controlTypeCode;
		this.controlTypeDesc = controlTypeDesc;
		this.powerType = powerType;
		this.power = power;
		this.powerValue = powerValue;
		this.controlSet = controlSet;
		this.objectTpye = objectTpye;
		this.objectID = objectID;
		this.image = image;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(userCode);		
		dest.writeString(userName);
		dest.writeString(controlSetCode);
		dest.writeString(controlTypeCode);
		dest.writeString(controlTypeDesc);
		dest.writeString(powerType);
		dest.writeString(power);
		dest.writeString(powerValue);
		dest.writeString(controlSet);
		dest.writeString(objectTpye);
		dest.writeString(objectID);
		dest.writeString(image);
	}
	
	
	/**
	 * Android finds this static field by the name CREATOR when it unparcels a UserPower, so the
	 * name and its public static final modifiers must stay.
	 */
	public static final Parcelable.Creator<UserPower> CREATOR = new Parcelable.Creator<UserPower>() {
		@Override  
		public UserPower createFromParcel(Parcel source) {
			// Assigns the private fields directly, which the nested anonymous class may do, so no
			// setters are needed.
			UserPower userpower = new UserPower();
			// Reads must follow writeToParcel exactly, since both sides are plain strings and a
			// mismatch raises no error. For example, if objectID were read before objectTpye, each
			// field would silently receive the other's value.
			userpower.userId = source.readString();
			userpower.userCode = source.readString();
			userpower.userName = source.readString();
			userpower.controlSetCode = source.readString();
			userpower.controlTypeCode = source.readString();
			userpower.controlTypeDesc = source.readString();
			userpower.powerType = source.readString();
			userpower.power = source.readString();
			userpower.powerValue = source.readString();
			userpower.controlSet = source.readString();
			userpower.objectTpye = source.readString();
			userpower.objectID = source.readString();
			userpower.image = source.readString();
			return userpower;
		}

		@Override
		public UserPower[] newArray(int size) {
			return new UserPower[size];
		}
	};

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getControlSetCode() {
		return controlSetCode;
	}

	public void setControlSetCode(String controlSetCode) {
		this.controlSetCode = controlSetCode;
	}

	public String getControlTypeCode() {
		return controlTypeCode;
	}

	public void setControlTypeCode(String controlTypeCode) {
		this.controlTypeCode = controlTypeCode;
	}

	public String getControlTypeDesc() {
		return controlTypeDesc;
	}

	public void setControlTypeDesc(String controlTypeDesc) {
		this.controlTypeDesc = controlTypeDesc;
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

	public String getPowerValue() {
		return powerValue;
	}

	public void setPowerValue(String powerValue) {
		this.powerValue = powerValue;
	}

	public String getControlSet() {
		return controlSet;
	}

	public void setControlSet(String controlSet) {
		this.controlSet = controlSet;
	}

	public String getObjectTpye() {
		return objectTpye;
	}

	public void setObjectTpye(String objectTpye) {
		this.objectTpye = objectTpye;
	}

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public String toString() {
		return "UserPower [userCode=" + userCode + ", userName=" + userName
				+ ", controlSetCode=" + controlSetCode + ", controlTypeCode="
				+ controlTypeCode + ", controlTypeDesc=" + controlTypeDesc
				+ ", powerType=" + powerType + ", power=" + power
				+ ", powerValue=" + powerValue + ", controlSet=" + controlSet
				+ ", objectTpye=" + objectTpye + ", objectID=" + objectID + "]";
	}

}
