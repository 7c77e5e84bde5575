/*
 * Tests UserDeviceManageActivity for user 1. The list loads two devices from PortalServer. The
 * device whose serial matches the locally stored serial hash is marked as current and has no
 * remove button. Confirming removal of the other device deletes its row on the server and shrinks
 * the list to one.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.portal.PortalServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account's devices are listed with this one marked, and another one can be removed. */
@RunWith(RobolectricTestRunner.class)
public class UserDeviceManageActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = MyHost.setUp();
		MyHost.signIn(server, 1);
		// This stored value equals the serial of one of the server's devices; the screen uses it
		// to mark that device as current at position 0.
		SeuMobileUtil.setUserSerialNoMd5(RuntimeEnvironment.getApplication(), "3f2a9c41d07b5e86a1c4f0e2b7d95c13");
	}

	@Test
	public void listsAndRemoves() throws Exception {
		UserDeviceManageActivity screen = Robolectric.buildActivity(UserDeviceManageActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.device_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		}));
		// Position 0 holds the current device, which shows the current marker and hides the remove
		// button.
		View current = list.getAdapter().getView(0, null, list);
		assertEquals("HUAWEI P40", ((TextView) current.findViewById(R.id.item_device_name)).getText().toString());
		assertEquals(View.VISIBLE, current.findViewById(R.id.item_device_current).getVisibility());
		assertEquals(View.GONE, current.findViewById(R.id.item_device_remove).getVisibility());

		View other = list.getAdapter().getView(1, null, list);
		assertEquals("Xiaomi Pad 6", ((TextView) other.findViewById(R.id.item_device_name)).getText().toString());
		// Removing the other device first asks for confirmation, which the next line accepts.
		other.findViewById(R.id.item_device_remove).performClick();
		assertTrue(AppRun.confirmLatestDialog(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		}));
		// The removed device's serial is gone from userDevices, while the current device's row
		// remains.
		assertNull(AppRun.findRow(server, "userDevices", "serialNo", "8b61e0f4c2a97d35e4f1b06c9a28d7e5"));
		assertNotNull(AppRun.findRow(server, "userDevices", "serialNo", "3f2a9c41d07b5e86a1c4f0e2b7d95c13"));
	}
}
