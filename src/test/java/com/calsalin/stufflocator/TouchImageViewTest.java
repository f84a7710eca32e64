/*
 * Tests of TouchImageView built without an activity. The view gets a 400 x 300 bitmap, a real
 * scale of 0.5 and a 200 x 150 layout. Synthetic multi-pointer events pinch it to a new zoom
 * before a pin is added, and the pin's position is checked in file pixels. The second test shows
 * that deletePin removes nothing when no pin is selected, and that a read-only view does not let a
 * pin be dragged.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calsalin.stufflocator.view.TouchImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TouchImageViewTest extends AppTestBase {

	/** A 400 x 300 bitmap, decoded at half the file's size, fitted into 200 x 150: scale 0.5. */
	static TouchImageView picture() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		// A real scale of 0.5 says the bitmap is half the file's size, so a file coordinate is a
		// bitmap coordinate divided by 0.5.
		view.setRealScale(0.5f);
		// Fitting 400 x 300 into 200 x 150 gives a matrix scale of 0.5.
		view.layout(0, 0, 200, 150);
		return view;
	}

	/** Fingers at the given x positions, all at y 75. */
	static MotionEvent fingers(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0 upward and match each pointer's index in the event.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 75;
		}
		long now = SystemClock.uptimeMillis();
		// Passes the pointer count and arrays, meta and button state 0, precision 1 in x and y,
		// and 0 for device, edge flags, source and flags.
		return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aPinAddedWhileZoomedKeepsItsSizeOnScreenAndStandsInFilePixels() {
		TouchImageView view = picture();
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 80));
		// The pointer index 1 is shifted into the action, so the second finger goes down at x 120
		// while the first stays at 80.
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 120));
		// The fingers spread from 40 px apart to 80 px apart around x 100, doubling the zoom from
		// the fitted 0.5 to 1, as the assert below expects.
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60, 140));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 60));
		assertEquals(1, view.getImageMatrix().mapRadius(1), 0.001);

		view.addPin(4, 2);
		TouchImageView.PinDesc pin = view.getPins().get(0);
		// After zooming to matrix scale 1 from the fitted 0.5, the new pin records a pin_scale of
		// 0.5.
		assertEquals(0.5, pin.pin_scale, 0.001);
		// The centre of the view is the centre of the bitmap, and the file is twice its size.
		assertEquals(400, pin._x, 0.01);
		assertEquals(300, pin._y, 0.01);
	}

	@Test
	public void readOnlyPinsDoNotMoveAndTheTrashNeedsASelectedPin() {
		TouchImageView view = picture();
		view.addPin(1, 1, 400, 300, 1);
		// No pin is selected yet, so the trash leaves the pin in place.
		view.deletePin();
		assertEquals(1, view.getPins().size());

		view.setReadOnly(true);
		view.setScaleMode(2);
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 150));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 150));
		// A 50 px drag leaves the read-only pin where it was.
		assertEquals(400, view.getPins().get(0)._x, 0);
		view.deletePin();
		assertEquals(1, view.getPins().size());
	}
}
