/*
 * Gives the Robolectric tests of the lite edition a common start and a set of static helpers.
 * Tests store categories first, then items under a category id, then pins under the item id that
 * storeItem returns, all through the app's content resolver. They write real JPEG files for
 * pictures and lay lists out so that rows exist. Because loaders deliver on the main looper, tests
 * poll with waitUntil before asserting.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.lite.database.CategoryProviderLite;
import com.calsalin.stufflocator.lite.database.LocatorProviderLite;
import com.calsalin.stufflocator.lite.database.PinsProviderLite;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The host's part: the lite edition's providers started, and external storage mounted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	@Before
	public void startHost() {
		// The helpers below insert through the static CONTENT_URI fields of the providers, and
		// LocatorProvider sets its field in its constructor, so these builds must come before any
		// helper call.
		Robolectric.buildContentProvider(CategoryProviderLite.class).create();
		Robolectric.buildContentProvider(LocatorProviderLite.class).create();
		Robolectric.buildContentProvider(PinsProviderLite.class).create();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds; loaders query on their own threads. */
	static void waitUntil(BooleanSupplier condition) {
		// 500 rounds with a 10 ms sleep give roughly five seconds. The check runs after each idle,
		// so a condition already true after the first idle returns without sleeping.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws an AssertionError, so the test stops here with this message.
		fail("condition not reached");
	}

	/** Measures and lays a list out on a phone-sized area, so that its rows exist. */
	static void layOut(View list) {
		// Exact specs force a 480 by 800 size whatever the list's layout params are, and layout
		// then creates the child rows that getChildAt returns.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	static long id(Uri uri) {
		// Provider URIs end in the row id, so ".../locator/7" gives 7. LocatorProvider.insert
		// returns null on failure, so a failed insert throws a NullPointerException here.
		return Long.parseLong(uri.getLastPathSegment());
	}

	static long storeCategory(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		return id(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CategoryProvider.CONTENT_URI, cv));
	}

	/** Stores an item through the app's providers; pins are given as type, x, y triples. */
	static long storeItem(String name, long category, String description, File picture, float... pins) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("idcategory", category);
		cv.put("description", description);
		// An item with no picture stores an empty path, not null.
		cv.put("uri", picture == null ? "" : picture.getAbsolutePath());
		// A fixed update time of 1 lets EditItemActivityTest check that saving writes a later one.
		cv.put("update_time", 1L);
		long id = id(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(LocatorProvider.CONTENT_URI, cv));
		// Pins are read in steps of three: (…, 1, 100, 80, 2, 300, 200) stores type 1 at (100, 80)
		// and type 2 at (300, 200). A length that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pins.length; i += 3) {
			ContentValues pin = new ContentValues();
			pin.put("idlocator", id);
			pin.put("type", (int) pins[i]);
			// Every stored pin has colour 3 and scale 1; only its type and coordinates vary.
			pin.put("color", 3);
			pin.put("scale", 1f);
			pin.put("coord_x", pins[i + 1]);
			pin.put("coord_y", pins[i + 2]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(PinsProvider.CONTENT_URI, pin);
		}
		return id;
	}

	/** Writes a real JPEG of one colour. */
	static File writeJpeg(File file, int width, int height, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Decoding the file gives back the given width and height, which EditItemActivityTest
			// relies on when it checks the stored picture's size.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	static File picture(String name) throws Exception {
		// Each call writes a 400 by 300 grey file in the cache folder, and a repeated name
		// overwrites the earlier file.
		return writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 400, 300, Color.GRAY);
	}
}
