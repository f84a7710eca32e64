/*
 * Robolectric tests of MainActivity's category tree, search list, empty text and ad banner, using
 * rows stored through AppTestBase helpers. The lists fill in asynchronously, so each test waits
 * for a cursor or a count before it asserts. The search test shows that text in the search box
 * hides the expandable tree and shows the flat list instead. It also shows that pausing and
 * resuming clears the box and brings the tree back, even when items change afterwards.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

	/** Lays the list out and clicks the row at a flat position, as a tap does. */
	static void tapRow(AdapterView<?> list, int position) {
		// Rows only have views once the list is laid out. getChildAt counts from the first visible
		// row, so the flat position is shifted by getFirstVisiblePosition.
		layOut(list);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Passes the row view and its adapter id, as a real tap does, so the item click listener
		// gets the same arguments.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	static String name(Cursor row) {
		// Throws if the cursor has no "name" column.
		return row.getString(row.getColumnIndexOrThrow("name"));
	}

	@Test
	public void browseShowsCategoriesWithItemsAndOpensAnItem() {
		long tools = storeCategory("Tools");
		long books = storeCategory("Books");
		// A category with no items: the test expects only two groups, so categories without items
		// are left out of the tree.
		storeCategory("Unused");
		storeItem("Saw", tools, "", null);
		long hammer = storeItem("Hammer", tools, "", null);
		storeItem("Atlas", books, "", null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		CursorTreeAdapter adapter = (CursorTreeAdapter) tree.getExpandableListAdapter();
		waitUntil(() -> adapter.getCursor() != null);
		assertEquals(2, adapter.getGroupCount());
		// Groups come back ordered by name, Books before Tools, although Tools was stored first.
		assertEquals("Books", name(adapter.getGroup(0)));
		assertEquals("Tools", name(adapter.getGroup(1)));
		assertEquals(View.GONE, main.findViewById(R.id.textView_main_empty).getVisibility());

		tree.expandGroup(1);
		// The children of a group load only after it is expanded, and not at once, hence the wait.
		waitUntil(() -> adapter.getChildrenCount(1) == 2);
		// Children are also ordered by name: Hammer comes before Saw, the reverse of the order
		// they were stored in.
		assertEquals("Hammer", name(adapter.getChild(1, 0)));
		assertEquals("Saw", name(adapter.getChild(1, 1)));

		// The flat position counts group headers and expanded children. With Books collapsed at 0
		// and Tools at 1, Hammer (child 0 of group 1) is flat position 2.
		tapRow(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewItemActivity.class.getName(), started.getComponent().getClassName());
		// The -1 default makes the assert fail if the extra is missing.
		assertEquals(hammer, started.getLongExtra("idlocator", -1));
	}

	@Test
	public void emptyTextShowsWhenNothingIsStored() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		waitUntil(() -> ((CursorTreeAdapter) tree.getExpandableListAdapter()).getCursor() != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView_main_empty).getVisibility());
	}

	@Test
	public void searchShowsMatchingItemsAndClearingBringsTheTreeBack() {
		long desk = storeCategory("Desk");
		long red = storeItem("Red pen", desk, "", null);
		storeItem("Blue pen", desk, "", null);
		storeItem("Stapler", desk, "", null);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		ListView flat = main.findViewById(R.id.listView_main_list);
		EditText search = main.findViewById(R.id.editText_main_search);
		// The flat list already holds all three items while it is hidden, before any search is
		// typed.
		waitUntil(() -> flat.getCount() == 3 && tree.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(View.VISIBLE, tree.getVisibility());
		assertEquals(View.GONE, flat.getVisibility());

		// "pen" matches two items and not Stapler; they come back ordered by name, Blue before
		// Red.
		search.setText("pen");
		waitUntil(() -> flat.getCount() == 2);
		assertEquals(View.GONE, tree.getVisibility());
		assertEquals(View.VISIBLE, flat.getVisibility());
		assertEquals("Blue pen", name((Cursor) flat.getItemAtPosition(0)));
		assertEquals("Red pen", name((Cursor) flat.getItemAtPosition(1)));

		// Flat position 1 is "Red pen", so its row id must reach the item screen.
		tapRow(flat, 1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewItemActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(red, started.getLongExtra("idlocator", -1));

		// No match shows the empty text, and the tree stays hidden while the items change.
		search.setText("zzz");
		waitUntil(() -> flat.getCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView_main_empty).getVisibility());
		// A new item in a new category makes the tree reload to two groups. The tree must stay
		// hidden while the search text is still in the box.
		storeItem("Ruler", storeCategory("Tools"), "", null);
		waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(View.GONE, tree.getVisibility());

		// Back from the item: the box is cleared and only the tree shows, also once items change.
		controller.pause().resume();
		storeItem("Glue", storeCategory("Crafts"), "", null);
		// An item change after resuming makes the lists reload, and the tree must still win over
		// the flat list.
		waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals("", search.getText().toString());
		assertEquals(View.VISIBLE, tree.getVisibility());
		assertEquals(View.GONE, flat.getVisibility());
	}

	@Test
	public void liteEditionRecordsItsTypeAndShowsTheAdBanner() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Stores 1 as APPLICATION_TYPE in the preferences named after MainActivity.
		assertEquals(1, main.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
				.getInt("APPLICATION_TYPE", 0));
		LinearLayout body = main.findViewById(R.id.linearLayout_main_body);
		// The banner is added as the last child of the body layout.
		assertTrue(body.getChildAt(body.getChildCount() - 1) instanceof AdView);
	}
}
