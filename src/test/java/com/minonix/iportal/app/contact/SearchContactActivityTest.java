/*
 * Robolectric tests of the contact search screen, run against a PortalServer that setUp signs into
 * as user 1 and fills with an address book of four contacts. The first test types keys into the
 * search box and reads the total label and the adapter rows to check local filtering. The second
 * presses the search button so that the screen asks the server, then checks the recorded request
 * and the returned row. Each test first polls until the total reads 4, and only then types.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.AppRun;
import com.minonix.stub.portal.PortalServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Typing a name (characters or pinyin) or a phone number lists the matching contacts, a blank
 * key lists all, and the remote search finds a user the address book does not hold (a blank key is not sent).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchContactActivityTest {
	/**
	 * Comes from ContactsHost.setUp; the remote test reads its calls list to count the search
	 * requests the screen sent.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactsHost.setUp();
		// Signing in comes before storing the address book, so both tests open the screen with the
		// same four contacts.
		ContactsHost.signIn(server, 1);
		ContactsHost.storeAddressBook(server);
	}

	@After
	public void tearDown() throws Exception {
		ContactsHost.tearDown();
	}

	/**
	 * Reads userName from the adapter's SearchSimpleUser at that position, so the check looks at
	 * the list data and not at a drawn row.
	 */
	private static String nameAt(ListView list, int position) {
		return ((SearchContactActivity.SearchSimpleUser) list.getAdapter().getItem(position)).userName;
	}

	@Test
	public void findsByNamePinyinAndPhone() throws Exception {
		SearchContactActivity search = ContactsHost.open(SearchContactActivity.class, null);
		final TextView total = (TextView) search.findViewById(R.id.total_searchcontact);
		final ListView list = (ListView) search.findViewById(R.id.listView_sc);
		EditText key = (EditText) search.findViewById(R.id.searchtext_sc);
		// Only this first count is polled; every later check reads the total straight after
		// setText, so the tests rely on the filter updating it as the text changes.
		assertTrue(AppRun.waitFor(() -> "4".equals(total.getText().toString())));
		// by pinyin order: lisi, wangwu, zhangsan, zhaoliu
		assertEquals("李四", nameAt(list, 0));

		key.setText("李");
		assertEquals("1", total.getText().toString());
		assertEquals("李四", nameAt(list, 0));

		// Two letters match the first letters of a name's pinyin (zhangsan), leaving one contact.
		key.setText("zs");
		assertEquals("1", total.getText().toString());
		assertEquals("张三", nameAt(list, 0));

		// A pinyin prefix can match more than one name: zha matches zhangsan and zhaoliu, so the
		// total is 2.
		key.setText("zha");
		assertEquals("2", total.getText().toString());

		// A run of digits matches inside a mobile number: 0003 is found in 13800000003, the number
		// the row's mobile view then shows.
		key.setText("0003");
		assertEquals("1", total.getText().toString());
		assertEquals("王五", nameAt(list, 0));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13800000003", ((TextView) row.findViewById(R.id.mobile_searchresult)).getText().toString());

		// Spaces only count as a blank key and bring back all four contacts.
		key.setText("   ");
		assertEquals("4", total.getText().toString());
	}

	@Test
	public void remoteSearchFindsAUserNotInTheAddressBook() throws Exception {
		SearchContactActivity search = ContactsHost.open(SearchContactActivity.class, null);
		final TextView total = (TextView) search.findViewById(R.id.total_searchcontact);
		final ListView list = (ListView) search.findViewById(R.id.listView_sc);
		assertTrue(AppRun.waitFor(() -> "4".equals(total.getText().toString())));
		// a blank key is not sent
		search.findViewById(R.id.delete_searchcontact).performClick();
		assertEquals(search.getString(R.string.tip_contact_search_tip), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.searchtext_sc)).setText("孙七");
		// No local contact carries this name, so the total is 0 before the server is asked.
		assertEquals("0", total.getText().toString());
		search.findViewById(R.id.delete_searchcontact).performClick();
		// The server's answer comes back later, hence the poll for a total of 1.
		assertTrue(AppRun.waitFor(() -> "1".equals(total.getText().toString())));
		assertEquals("孙七", nameAt(list, 0));
		// One searchUser18 call in all: the blank press earlier added none.
		assertEquals(1, Collections.frequency(server.calls, "/_ids_mobile/searchUser18"));
		// not a friend yet: the row offers to add one
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_conncat_add_friend_view).getVisibility());
	}

}
