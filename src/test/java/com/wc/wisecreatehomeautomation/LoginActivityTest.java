/*
 * Checks that LoginActivity, built with no intent, shows both the phone field and the password
 * field.
 */
package com.wc.wisecreatehomeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherShowsPhoneAndPasswordFields() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText phone = login.findViewById(R.id.et_user_name);
		EditText password = login.findViewById(R.id.et_user_password);
		assertEquals(View.VISIBLE, phone.getVisibility());
		assertEquals(View.VISIBLE, password.getVisibility());
		// isShown also requires every ancestor to be visible, so it catches a field hidden by its
		// parent layout even when the field's own visibility is VISIBLE.
		assertTrue(phone.isShown() && password.isShown());
	}
}
