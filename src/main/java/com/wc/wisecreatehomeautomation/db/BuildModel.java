/*
 * Fixed building record: the constructor sets all four fields once and the class has only getters,
 * so a value can't be changed after creation.
 */
package com.wc.wisecreatehomeautomation.db;

/**
 * 楼宇model (build 表)
 */
public class BuildModel {
	private String groupCode;// 组编号
	private String buildName;// 楼宇名称
	private String buildCode;// 楼宇编号
	private String areaName;// 所在地

	public BuildModel(String groupCode, String buildName, String buildCode, String areaName) {
		this.groupCode = groupCode;
		this.buildName = buildName;
		this.buildCode = buildCode;
		this.areaName = areaName;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public String getBuildName() {
		return buildName;
	}

	public String getBuildCode() {
		return buildCode;
	}

	/**
	 * Returns the location given as the constructor's last argument.
	 */
	public String getareaName() {
		return areaName;
	}
}
