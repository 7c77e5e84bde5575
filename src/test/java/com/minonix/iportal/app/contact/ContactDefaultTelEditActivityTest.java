package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.stub.portal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J36: the default phone editor stores a number at the stand-in (updateUser14, answered by the "my"
 * area's endpoints) and answers it. (Neither the editor nor the stand-in checks the number's form.)
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDefaultTelEditActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		ContactsHost.signIn(server, 1);
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	@Test
	public void storesTheDefaultPhone() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("defaultTel", "025-83790001");
		final ContactDefaultTelEditActivity edit = ContactsHost.open(ContactDefaultTelEditActivity.class, intent);
		EditText tel = (EditText) edit.findViewById(R.id.editText_default_tel);
		assertEquals("025-83790001", tel.getText().toString());
		tel.setText(" 025-66668888 ");
		AppRun.clickActionBarRight(edit);
		assertTrue(AppRun.waitFor(() -> edit.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("025-66668888", shadowOf(edit).getResultIntent().getStringExtra("defaultTel"));
		assertEquals("025-66668888", server.find("users", 1).getString("telephone"));
	}
}
