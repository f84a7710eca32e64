/*
 * Robolectric tests of ViewItemActivity and of the pin provider's change notices. The first test
 * opens a stored item and checks its text and pins. It advances the main looper to watch the first
 * pin blink, and sees the blinking stop while the screen is paused. It then edits the name through
 * EditItemActivity and deletes the item after confirming, with the main screen's tree following.
 * The second test counts the notices sent to the locator pins address for an insert, an update and
 * a delete.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class ViewItemActivityTest extends AppTestBase {

	static Intent viewItem(long id) {
		return new Intent(RuntimeEnvironment.getApplication(), ViewItemActivity.class).putExtra("idlocator", id);
	}

	/** Whether the first pin shows on screen: the colour inside its circle, beside the number. */
	static boolean pinShown(TouchImageView view) {
		// Draws the whole view into an offscreen bitmap and samples 12 px left of the pin's screen
		// point. Green above 100 with red below 100 counts as shown. Here the pin's coordinates
		// are mapped through the matrix directly, with no real scale.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		TouchImageView.PinDesc pin = view.getPins().get(0);
		float[] at = { pin._x, pin._y };
		view.getImageMatrix().mapPoints(at);
		int colour = screen.getPixel((int) at[0] - 12, (int) at[1]);
		return Color.green(colour) > 100 && Color.red(colour) < 100;
	}

	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the button posted, so its effects are in place before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void viewShowsTheItemBlinksItsPinsEditsAndDeletes() throws Exception {
		long tools = storeCategory("Tools");
		// Two pins, each given as id, x and y: pin 1 at (100, 80) and pin 2 at (300, 200).
		long id = storeItem("Drill", tools, "Top shelf", picture("drill.jpg"), 1, 100, 80, 2, 300, 200);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		// The main screen is kept running so the end of the test can check that its tree follows
		// the delete.
		waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 1);

		ActivityController<ViewItemActivity> controller = Robolectric.buildActivity(ViewItemActivity.class, viewItem(id)).setup();
		ViewItemActivity screen = controller.get();
		assertEquals("Drill", ((TextView) screen.findViewById(R.id.textView_viewitem_name)).getText().toString());
		assertEquals("Top shelf", ((TextView) screen.findViewById(R.id.textView_viewitem_description)).getText().toString());
		TouchImageView picture = screen.findViewById(R.id.imageView_viewitem_picture);
		assertEquals(2, picture.getPins().size());
		assertEquals(300, picture.getPins().get(1)._x, 0);
		assertEquals(200, picture.getPins().get(1)._y, 0);
		assertEquals(2, picture.getPins().get(1).pin_id);

		waitUntil(() -> picture.getWidth() > 0);
		// Every 250 ms of looper time flips the pin between shown and hidden.
		assertTrue(pinShown(picture));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertFalse(pinShown(picture));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(pinShown(picture));
		controller.pause();
		// While paused, the pin stays shown through the next 250 ms, so the blinking has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(pinShown(picture));
		controller.resume();

		// Edit opens the editor on this item; once it saves, the view shows the new name.
		screen.findViewById(R.id.imageView_viewitem_edit).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EditItemActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("idlocator", 0));
		EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.editText_edititem_name)).setText("Cordless drill");
		editor.findViewById(R.id.imageView_edititem_ok).performClick();
		// Hands the editor's result code back to the view screen, with no data, as the system
		// would on return.
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		assertEquals("Cordless drill", ((TextView) screen.findViewById(R.id.textView_viewitem_name)).getText().toString());
		// Leaving now, by the back key or the back control, tells the caller that the item changed.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		screen.findViewById(R.id.imageView_viewitem_delete).performClick();
		// The negative answer keeps the item and the screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());
		assertEquals(1, NewItemActivityTest.query(LocatorProvider.CONTENT_URI, null).getCount());

		screen.findViewById(R.id.imageView_viewitem_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Deleting the item also removes its pins.
		assertEquals(0, NewItemActivityTest.query(LocatorProvider.CONTENT_URI, null).getCount());
		assertEquals(0, NewItemActivityTest.query(PinsProvider.CONTENT_URI, null).getCount());
		// The main screen follows: the category of its last item goes.
		waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 0);
	}

	@Test
	public void pinsReadForAnItemFollowChangesMadeThroughTheBaseAddress() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = storeItem("Drill", storeCategory("Tools"), "", null);
		// A one-element array lets the anonymous observer change a count the test can read.
		int[] changes = { 0 };
		// Android passes a change of this address on to each item's pins address below it; the
		// host's resolver does not, so the test watches the address itself.
		resolver.registerContentObserver(PinsProvider.CONTENT_URI_LOCATOR, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						changes[0]++;
					}
				});
		ContentValues pin = new ContentValues();
		pin.put("idlocator", id);
		pin.put("type", 1);
		pin.put("color", 1);
		pin.put("scale", 1f);
		pin.put("coord_x", 10f);
		pin.put("coord_y", 20f);
		resolver.insert(PinsProvider.CONTENT_URI, pin);
		// The insert, then the update and the delete below, each made through CONTENT_URI, raise
		// the count by exactly one.
		assertEquals(1, changes[0]);
		resolver.update(PinsProvider.CONTENT_URI, pin, "idlocator=?", new String[] { String.valueOf(id) });
		assertEquals(2, changes[0]);
		resolver.delete(PinsProvider.CONTENT_URI, "idlocator=?", new String[] { String.valueOf(id) });
		assertEquals(3, changes[0]);
	}
}
