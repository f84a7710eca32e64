/*
 * Robolectric tests of NewItemActivity. Each test types a name, description and category, answers
 * the picture request (gallery or camera) and then the marking screen's request through
 * ShadowActivity, and presses OK or back. The stored rows are then read back through the category,
 * item and pin providers. The saved picture and the pin coordinates are both half of what the
 * marking answer and the picture file gave, as the numbers below show. A cancelled marking leaves
 * the earlier picture in place, and back stores nothing.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class NewItemActivityTest extends AppTestBase {

	/** The marking screen's answer: pins 1 (red) and 2 (blue) at two points of the picture file. */
	static Intent twoPins() {
		// Each extra holds one ';'-terminated value per pin, in the same pin order across all six
		// extras.
		return new Intent().putExtra("pins_no", 2).putExtra("pins_x", "100.0;400.0;")
				.putExtra("pins_y", "200.0;600.0;").putExtra("pins_id", "1;2;")
				.putExtra("pins_color", "1;4;").putExtra("pins_scale", "1.0;1.0;");
	}

	/** Answers the picture request, then the marking screen that it opens. */
	static void markPicture(NewItemActivity screen, Intent pictureResult) {
		ShadowActivity shadow = shadowOf(screen);
		// The first pending request is the picture request. Answering it with OK makes the screen
		// start the marking screen, which is taken next.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, pictureResult);
		Intent marking = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ItemMarkingActivity.class.getName(), marking.getComponent().getClassName());
		// pictureResult may be null, as for the camera, whose picture is written to the file named
		// in EXTRA_OUTPUT.
		shadow.receiveResult(marking, Activity.RESULT_OK, twoPins());
	}

	static NewItemActivity typeItem(String name, String description, String category) {
		// The category field is an AutoCompleteTextView, so its text is set directly.
		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class).setup().get();
		((TextView) screen.findViewById(R.id.editText_additem_name)).setText(name);
		((TextView) screen.findViewById(R.id.editText_additem_description)).setText(description);
		((TextView) screen.findViewById(R.id.spinner_additem_category)).setText(category);
		return screen;
	}

	static Cursor query(Uri uri, String selection, String... args) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// A null projection asks for every column. Sorting by _id returns rows in insertion order,
		// which the pin asserts depend on.
		return resolver.query(uri, null, selection, args, "_id");
	}

	@Test
	public void okStoresTheItemItsPinsAndItsPicture() throws Exception {
		// A 2000 x 1500 JPEG in the cache directory serves as the gallery picture.
		File gallery = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg"),
				2000, 1500, Color.BLUE);
		NewItemActivity screen = typeItem("Drill", "Top shelf", "Garage");
		screen.findViewById(R.id.imageView_additem_gallery).performClick();
		markPicture(screen, new Intent().setData(Uri.fromFile(gallery)));
		// Both pins from the marking answer appear on the new screen's picture.
		assertEquals(2, ((TouchImageView) screen.findViewById(R.id.imageView_additem_picture)).getPins().size());
		screen.findViewById(R.id.imageView_additem_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());

		Cursor categories = query(CategoryProvider.CONTENT_URI, null);
		// The category typed as text is created as a new row.
		assertEquals(1, categories.getCount());
		categories.moveToFirst();
		assertEquals("Garage", categories.getString(categories.getColumnIndexOrThrow("name")));
		long garage = categories.getLong(categories.getColumnIndexOrThrow("_id"));

		Cursor item = query(LocatorProvider.CONTENT_URI, null);
		assertEquals(1, item.getCount());
		item.moveToFirst();
		long id = item.getLong(item.getColumnIndexOrThrow("_id"));
		assertEquals("Drill", item.getString(item.getColumnIndexOrThrow("name")));
		assertEquals("Top shelf", item.getString(item.getColumnIndexOrThrow("description")));
		assertEquals(garage, item.getLong(item.getColumnIndexOrThrow("idcategory")));
		File saved = new File(item.getString(item.getColumnIndexOrThrow("uri")));
		// The saved file is named after the new item's row id.
		assertEquals("pic_" + id + ".jpg", saved.getName());
		// The 2000 px picture is decoded at half size, and that is what is saved.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), size);
		assertEquals(1000, size.outWidth);

		Cursor pins = query(PinsProvider.CONTENT_URI, "idlocator=?", String.valueOf(id));
		assertEquals(2, pins.getCount());
		pins.moveToFirst();
		// The answer put the first pin at (100, 200). It is stored at (50, 100), half in each
		// direction, matching the picture saved at half size. The second pin goes from (400, 600)
		// to (200, 300).
		assertEquals(50, pins.getFloat(pins.getColumnIndexOrThrow("coord_x")), 0.001);
		assertEquals(100, pins.getFloat(pins.getColumnIndexOrThrow("coord_y")), 0.001);
		// The "type" column holds the pin id from pins_id; the second pin's colour 4 is checked
		// further down.
		assertEquals(1, pins.getInt(pins.getColumnIndexOrThrow("type")));
		pins.moveToNext();
		assertEquals(200, pins.getFloat(pins.getColumnIndexOrThrow("coord_x")), 0.001);
		assertEquals(300, pins.getFloat(pins.getColumnIndexOrThrow("coord_y")), 0.001);
		assertEquals(4, pins.getInt(pins.getColumnIndexOrThrow("color")));

		// A second item from the camera, its category typed in other letters, reuses the category.
		NewItemActivity second = typeItem("Saw", "", "gARAGE");
		// Categories are suggested by prefix.
		SimpleCursorAdapter suggestions = (SimpleCursorAdapter)
				((AutoCompleteTextView) second.findViewById(R.id.spinner_additem_category)).getAdapter();
		// "Ga" starts "Garage" and finds it, while "ar" occurs inside the name but finds nothing.
		assertEquals(1, suggestions.runQueryOnBackgroundThread("Ga").getCount());
		assertEquals(0, suggestions.runQueryOnBackgroundThread("ar").getCount());
		second.findViewById(R.id.imageView_additem_camera).performClick();
		// Only peeks, so the camera request stays pending for markPicture to answer.
		Intent camera = shadowOf(second).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the picture where the camera would have written it: the file named by the output
		// Uri.
		writeJpeg(new File(output.getPath()), 640, 480, Color.RED);
		// A null result intent, as from the camera, makes the screen use the output file.
		markPicture(second, null);
		second.findViewById(R.id.imageView_additem_ok).performClick();
		// Still one category: "gARAGE" matched the stored "Garage" despite the different letter
		// case.
		assertEquals(1, query(CategoryProvider.CONTENT_URI, null).getCount());
		Cursor saw = query(LocatorProvider.CONTENT_URI, "name=?", "Saw");
		saw.moveToFirst();
		assertEquals(garage, saw.getLong(saw.getColumnIndexOrThrow("idcategory")));
		assertTrue(new File(saw.getString(saw.getColumnIndexOrThrow("uri"))).isFile());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		CursorTreeAdapter adapter = (CursorTreeAdapter) tree.getExpandableListAdapter();
		waitUntil(() -> adapter.getGroupCount() == 1);
		// The new items appear under their category on the main screen.
		assertEquals("Garage", MainActivityTest.name(adapter.getGroup(0)));
	}

	@Test
	public void aPictureWhoseMarkingIsCancelledIsNotTaken() throws Exception {
		NewItemActivity screen = typeItem("Drill", "", "Garage");
		screen.findViewById(R.id.imageView_additem_gallery).performClick();
		// The first picture is marked and accepted.
		markPicture(screen, new Intent().setData(Uri.fromFile(picture("first.jpg"))));
		screen.findViewById(R.id.imageView_additem_gallery).performClick();
		ShadowActivity shadow = shadowOf(screen);
		File other = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg"), 640, 480, Color.RED);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(other)));
		// The marking of the second picture is cancelled. The saved width of 400 differs from both
		// 640 and its half, 320, so the second picture was not taken.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		screen.findViewById(R.id.imageView_additem_ok).performClick();

		Cursor item = query(LocatorProvider.CONTENT_URI, null);
		item.moveToFirst();
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(item.getString(item.getColumnIndexOrThrow("uri")), size);
		assertEquals(400, size.outWidth);
	}

	@Test
	public void backStoresNothing() {
		NewItemActivity screen = typeItem("Drill", "Top shelf", "Garage");
		screen.findViewById(R.id.imageView_additem_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Back stores neither the item nor the category that was typed.
		assertEquals(0, query(LocatorProvider.CONTENT_URI, null).getCount());
		assertEquals(0, query(CategoryProvider.CONTENT_URI, null).getCount());
	}
}
