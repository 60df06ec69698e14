package com.wc.wisecreatehomeautomation.common;

/**
 * App-wide settings and state. The addresses default to this machine and can be overridden by the
 * system properties wc.cloud, wc.gateway.host, wc.gateway.port and wc.udp.group.
 */
public class AppConfig {
	// 云服务地址
	public static String testURL = System.getProperty("wc.cloud", "http://127.0.0.1:8090") + "/api";
	public static String testImage = System.getProperty("wc.cloud", "http://127.0.0.1:8090") + "/image/";
	public static String testDbFile = System.getProperty("wc.cloud", "http://127.0.0.1:8090") + "/dbfile/";
	// 网关地址（外网）和内网发现用的组播地址
	public static String gatewayHost = System.getProperty("wc.gateway.host", "127.0.0.1");
	public static int gatewayPort = Integer.getInteger("wc.gateway.port", 8899);
	public static String udpGroup = System.getProperty("wc.udp.group", "224.1.1.1");

	// 渠道: "Y" 应用宝, "H" 华为应用市场, others ask /sys/androidversion with ProjectName
	public static String channel = "A";
	// "Y" is a release build; others show the test label on the about screen
	public static String edition = "Y";
	public static String ProjectName = "homeautomation";
	public static String PublicKey = "wcapppublickey01";
	public static String AppKey = "wcappnlskey00001";

	// 当前群组、语音开关、唤醒开关、登录状态
	public static String groupCode = "";
	public static String voice = "1";
	public static boolean isWake = false;
	public static boolean loginstate = false;
	// 加载超时秒数
	public static int outtime = 10;

	// 空调、地暖温度范围（config 表可覆盖）
	public static int air_temper_low = 15;
	public static int air_temper_high = 35;
	public static int air_auto_temper = 26;
	public static float air_temper_span = 1;
	public static int DelayTime = 3000;
	public static int heat_temper_low = 15;
	public static int heat_temper_high = 35;
	public static float heat_temper_span = 1;
}
