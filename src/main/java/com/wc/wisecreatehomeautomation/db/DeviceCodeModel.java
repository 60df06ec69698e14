/*
 * Carries a single public device code field and no behavior.
 */
package com.wc.wisecreatehomeautomation.db;

public class DeviceCodeModel {
    // 设备id
    public String device_code;
}
