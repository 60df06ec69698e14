/*
 * Device record that can be passed between Android components as a Parcelable. writeToParcel
 * writes the six string fields in a fixed order, and CREATOR reads them back in exactly that order
 * into a new instance made with the empty constructor.
 */
package com.wc.wisecreatehomeautomation.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备model (device 表)
 */
public class DeviceModel implements Parcelable {
	private String deviceCode;// 设备编号
	private String deviceName;// 设备名称
	private String deviceTypeCode;// 设备类型编号
	private String deviceTypeName;// 设备类型名称
	private String deviceImage;// 设备图片
	private String power;// 场景可用的动作(linear / set-t)

	public DeviceModel() {
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceTypeCode() {
		return deviceTypeCode;
	}

	public void setDeviceTypeCode(String deviceTypeCode) {
		this.deviceTypeCode = deviceTypeCode;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public void setDeviceImage(String deviceImage) {
		this.deviceImage = deviceImage;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	// Parcelable
	@Override
	public int describeContents() {
		// 0 reports that no special objects, such as file descriptors, are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the read order in createFromParcel field by field; a new field must be added
		// at the same position in both, or every later field is read into the wrong slot.
		dest.writeString(deviceCode);
		dest.writeString(deviceName);
		dest.writeString(deviceTypeCode);
		dest.writeString(deviceTypeName);
		dest.writeString(deviceImage);
		dest.writeString(power);
	}

	public static final Parcelable.Creator<DeviceModel> CREATOR = new Creator<DeviceModel>() {
		@Override
		public DeviceModel[] newArray(int size) {
			// Returns an array of nulls of the requested size, for the platform to fill.
			return new DeviceModel[size];
		}

		@Override
		public DeviceModel createFromParcel(Parcel source) {
			// The anonymous Creator sits inside DeviceModel, so it can assign the private fields
			// directly instead of going through setters.
			DeviceModel device = new DeviceModel();
			device.deviceCode = source.readString();
			device.deviceName = source.readString();
			device.deviceTypeCode = source.readString();
			device.deviceTypeName = source.readString();
			device.deviceImage = source.readString();
			device.power = source.readString();
			return device;
		}
	};
}
