/*
 * Robolectric tests that drive ItemMarkingActivity through its controls and through touches on its
 * picture. The first test adds pins, drags one, picks a colour from the popup and deletes a pin.
 * It then checks the result intent's pin extras, and starts the screen again with those extras to
 * see the pins and the stored colour return. The second test registers a content provider that
 * answers with no rows, and checks that the screen still opens, takes a pin and closes the cursor
 * it was given. onScreen and touch are used together so that a touch lands exactly on a pin.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calsalin.stufflocator.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ItemMarkingActivityTest extends AppTestBase {

	static Intent marking(Uri picture) {
		// The picture travels as the intent's data; the second launch in the first test reuses
		// this intent and adds the result extras to it.
		return new Intent(RuntimeEnvironment.getApplication(), ItemMarkingActivity.class)
				.setData(picture).putExtra("return-data", true);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Where a pin stands on screen. */
	static float[] onScreen(TouchImageView view, TouchImageView.PinDesc pin, float realScale) {
		// Pin coordinates are first scaled by realScale and then mapped through the view's image
		// matrix. Passing 1 treats them as bitmap pixels: with a matrix that scales by 0.5 and
		// shifts x by 10, a pin at (100, 50) lands at (60, 25).
		float[] point = { pin._x * realScale, pin._y * realScale };
		view.getImageMatrix().mapPoints(point);
		return point;
	}

	static void touch(TouchImageView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0; each call builds a fresh
		// event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static int shownImage(ImageView view) {
		// Uses the Robolectric shadow to read the resource id the drawable was created from, so a
		// test can tell which coloured pin image a button shows.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pinsAreAddedColouredDraggedDeletedAndHandedBack() throws Exception {
		Uri picture = Uri.fromFile(picture("shelf.jpg"));
		ItemMarkingActivity marking = Robolectric.buildActivity(ItemMarkingActivity.class, marking(picture))
				.setup().get();
		TouchImageView view = marking.findViewById(R.id.imageView_marking_picture);
		// Touches are mapped through the image matrix, so the view must be laid out before any pin
		// position is turned into a screen point.
		waitUntil(() -> view.getWidth() > 0);

		click(marking, R.id.imageView_marking_pin1);
		// This list is kept and read again after later clicks; the asserts below expect it to
		// reflect pins added and removed later.
		List<TouchImageView.PinDesc> pins = view.getPins();
		TouchImageView.PinDesc first = pins.get(0);
		assertEquals(1, first.pin_color);

		// The pin follows the finger, in picture pixels.
		float x = first._x, y = first._y;
		float[] at = onScreen(view, first, 1);
		touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(view, MotionEvent.ACTION_MOVE, at[0] + 30, at[1] - 20);
		touch(view, MotionEvent.ACTION_UP, at[0] + 30, at[1] - 20);
		// mapRadius(1) yields the matrix's scale, so a finger move of 30 screen px moves the pin
		// 30 / fit picture px. For example, with fit 0.5 the pin moves 60 px right and 40 px up.
		float fit = view.getImageMatrix().mapRadius(1);
		assertEquals(x + 30 / fit, first._x, 0.01);
		assertEquals(y - 20 / fit, first._y, 0.01);

		click(marking, R.id.imageView_marking_pin_colors);
		// popupWindow is opened by the colour control above. Choosing green switches the pin
		// buttons' images, and pin 3 then shows its green drawable.
		marking.popupWindow.getContentView().findViewById(R.id.imageView_colors_green).performClick();
		assertEquals(R.drawable.pin3g_40, shownImage(marking.findViewById(R.id.imageView_marking_pin3)));
		click(marking, R.id.imageView_marking_pin3);
		assertEquals(2, pins.size());
		// A pin added after green was picked carries colour 3, and it takes its id from the button
		// pressed.
		assertEquals(3, pins.get(1).pin_color);
		assertEquals(3, pins.get(1).pin_id);

		// A touch selects pin 1 again, and the trash removes it.
		at = onScreen(view, first, 1);
		// A down and an up at the pin's spot with no move between them selects the pin, so the
		// trash then removes pin 1 and leaves pin 3.
		touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
		click(marking, R.id.imageView_marking_pin_trash);
		assertEquals(1, pins.size());
		assertEquals(3, pins.get(0).pin_id);

		click(marking, R.id.imageView_marking_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(marking).getResultCode());
		Intent result = shadowOf(marking).getResultIntent();
		assertEquals(1, result.getIntExtra("pins_no", 0));
		TouchImageView.PinDesc kept = pins.get(0);
		// Each extra lists one value per pin, with every value followed by ';'. With one pin left,
		// each extra is that pin's value and a single ';'.
		assertEquals(kept._x + ";", result.getStringExtra("pins_x"));
		assertEquals(kept._y + ";", result.getStringExtra("pins_y"));
		assertEquals("3;", result.getStringExtra("pins_id"));
		assertEquals("3;", result.getStringExtra("pins_color"));
		assertEquals(kept.pin_scale + ";", result.getStringExtra("pins_scale"));

		// Started again with those extras, in the colour picked last time.
		ItemMarkingActivity again = Robolectric.buildActivity(ItemMarkingActivity.class,
				marking(picture).putExtras(result)).setup().get();
		// The colour picked last is stored as START_COLOR in the preferences named after
		// MainActivity, and pin 1's button comes up in that colour.
		assertEquals(3, again.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
				.getInt("START_COLOR", 0));
		assertEquals(R.drawable.pin1g_40, shownImage(again.findViewById(R.id.imageView_marking_pin1)));
		List<TouchImageView.PinDesc> shown = ((TouchImageView) again.findViewById(R.id.imageView_marking_picture)).getPins();
		assertEquals(1, shown.size());
		assertEquals(kept._x, shown.get(0)._x, 0);
		assertEquals(kept._y, shown.get(0)._y, 0);
		assertEquals(3, shown.get(0).pin_id);

		// Back ends the screen with a cancelled result.
		click(again, R.id.imageView_marking_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertTrue(again.isFinishing());
	}

	/** A gallery whose picture has been deleted: its query finds no row. */
	public static class EmptyGallery extends ContentProvider {
		/**
		 * Holds the last cursor that query returned, so the test can check that the activity
		 * closed it.
		 */
		static MatrixCursor answered;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The MatrixCursor has the requested columns and no rows, as a gallery would answer
			// for a deleted image.
			return answered = new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aDeletedGalleryPictureOpensWithNoPicture() {
		// Registers the provider under the authority "gallery", so the content Uri below resolves
		// to it.
		Robolectric.buildContentProvider(EmptyGallery.class).create("gallery");
		ItemMarkingActivity marking = Robolectric.buildActivity(ItemMarkingActivity.class,
				marking(Uri.parse("content://gallery/images/7"))).setup().get();
		click(marking, R.id.imageView_marking_pin1);
		// Even with no picture found, the pin control still adds a pin.
		assertEquals(1, ((TouchImageView) marking.findViewById(R.id.imageView_marking_picture)).getPins().size());
		assertTrue(EmptyGallery.answered.isClosed());
	}
}
