/*
 * Holds one displayable parameter as four strings: a key, a name, a unit and the current value.
 * The value is kept as raw text, with no parsing or unit conversion.
 */
package com.wc.wisecreatehomeautomation.db;

/**
 * 空气质量参数model: 参数键、名称、单位及当前值
 */
public class FlyParasModel {
	private String itemkey;// 参数键(devicepower.power)
	private String itemname;// 显示名称
	private String itemunit;// 单位
	private String itemvalue;// 当前值(devicestate.stateparas)

	public void setItemkey(String itemkey) {
		this.itemkey = itemkey;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public String getItemunit() {
		return itemunit;
	}

	public void setItemunit(String itemunit) {
		this.itemunit = itemunit;
	}

	public String getItemvalue() {
		return itemvalue;
	}

	public void setItemvalue(String itemvalue) {
		this.itemvalue = itemvalue;
	}
}
