/*
 * Holds one area's code, name and picture with the list of its rooms, each a RoomModel that in
 * turn holds its devices. The room list is stored and returned by reference, so changes made
 * through either side show in the other.
 */
package com.wc.wisecreatehomeautomation.db;

import java.util.List;

/**
 * 区域model (area 表) 及其房间
 */
public class AreaModel {
	private String areaCode;// 区域编号
	private String area;// 区域名称
	private String photo1;// 区域图片
	private List<RoomModel> room;// 区域下的房间

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getPhoto1() {
		return photo1;
	}

	public void setPhoto1(String photo1) {
		this.photo1 = photo1;
	}

	public List<RoomModel> getRoom() {
		return room;
	}

	public void setRoom(List<RoomModel> room) {
		this.room = room;
	}
}
