package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	@Test
	public void loginOnTrustedDeviceDownloadsTheHomeAndOpensMain() throws Exception {
		Intent main = TestEnv.signIn("13800000001");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(com.wc.wisecreatehomeautomation.db.DBOpenHelper.exitTable("device"));
	}
}
