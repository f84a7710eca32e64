/*
 * Drives the category editing screen against the lite providers, with data stored through the base
 * helpers. After each change the test waits for the screen's list to reload before asserting. It
 * checks row labels with item counts, renaming through an alert dialog and deleting an unused
 * category. It also checks that the main screen's tree sees the renamed category and that back
 * cancels the screen.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatEditActivityTest extends AppTestBase {

	/** The row at a position, once the list is laid out. */
	static View row(ListView list, int position) {
		// Laying out on each call makes getChildAt return current rows; positions count visible
		// rows, which holds for these short lists.
		layOut(list);
		return list.getChildAt(position);
	}

	static String label(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.textView_catedit_list_name)).getText().toString();
	}

	@Test
	public void categoriesAreListedWithCountsRenamedAndDeletedWhenUnused() {
		CatEditActivity screen = Robolectric.buildActivity(CatEditActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listView_editcat_list);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_editcat_empty).getVisibility());

		long tools = storeCategory("Tools");
		storeCategory("Books");
		storeItem("Saw", tools, "", null);
		storeItem("Drill", tools, "", null);
		// Waiting on the "Tools (2)" label, and not only on the count, makes sure the counts
		// reloaded after both items were stored. Books sorts before Tools.
		waitUntil(() -> list.getCount() == 2 && label(list, 1).equals("Tools (2)"));
		assertEquals(View.GONE, screen.findViewById(R.id.textView_editcat_empty).getVisibility());
		assertEquals("Books (0)", label(list, 0));
		// Only a category with no items shows its delete icon: Books with 0 shows it, Tools with 2
		// hides it.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageView_catedit_list_del).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.imageView_catedit_list_del).getVisibility());

		row(list, 1).findViewById(R.id.imageView_catedit_list_edit).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		// The rename dialog's view is the EditText, filled with the current name.
		EditText name = (EditText) shadowOf(rename).getView();
		assertEquals("Tools", name.getText().toString());
		name.setText("Workshop");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> label(list, 1).equals("Workshop (2)"));

		row(list, 0).findViewById(R.id.imageView_catedit_list_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once Books is gone, one row is left and Workshop moves to position 0.
		waitUntil(() -> list.getCount() == 1);
		assertEquals("Workshop (2)", label(list, 0));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("Workshop", MainActivityTest.name(
				(Cursor) tree.getExpandableListAdapter().getGroup(0)));

		screen.findViewById(R.id.imageView_editcat_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
