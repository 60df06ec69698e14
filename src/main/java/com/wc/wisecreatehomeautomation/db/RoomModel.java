/*
 * Holds one room's code and name with the list of its devices. As with AreaModel's rooms, the
 * device list is stored and returned by reference.
 */
package com.wc.wisecreatehomeautomation.db;

import java.util.List;

/**
 * 房间model (room 表) 及其设备
 */
public class RoomModel {
	private String roomCode;// 房间编号
	private String room;// 房间名称
	private List<DeviceModel> devices;// 房间内的设备

	public String getRoomCode() {
		return roomCode;
	}

	public void setRoomCode(String roomCode) {
		this.roomCode = roomCode;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public List<DeviceModel> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceModel> devices) {
		this.devices = devices;
	}
}
