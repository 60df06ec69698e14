package com.wc.wisecreatehomeautomation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.NettyClient;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.gateway.GatewayServer;

/** Starts the cloud and gateway stand-ins on free ports of this machine and points AppConfig at them. */
public final class TestEnv {
	public static CloudServer cloud;
	public static GatewayServer gateway;

	public static void start() throws Exception {
		gateway = new GatewayServer(0, 0);
		gateway.start();
		cloud = new CloudServer(0);
		cloud.setGatewayUdpPort(gateway.getUdpPort());
		cloud.start();
		AppConfig.testURL = cloud.baseUrl() + "/api";
		AppConfig.testImage = cloud.baseUrl() + "/image/";
		AppConfig.testDbFile = cloud.baseUrl() + "/dbfile/";
		AppConfig.gatewayHost = "127.0.0.1";
		AppConfig.gatewayPort = gateway.getTcpPort();
		AppConfig.udpGroup = "127.0.0.1";
	}

	public static void stop() {
		NettyClient.getInstance().closeNetty();
		if (cloud != null) cloud.stop();
		if (gateway != null) gateway.stop();
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
