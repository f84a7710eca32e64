/*
 * Tests the item editing screen, opened with the item id in the "idlocator" extra, against the
 * lite providers. Helpers start the screen and answer its gallery, camera and marking requests
 * through ShadowActivity. Rows are read back through NewItemActivityTest.query. The tests cover
 * back discarding changes and OK saving fields, category and pins, and re-marking replacing the
 * pins. They also cover whether the stored picture is kept or replaced across a cancelled marking,
 * a recreated activity and unmounted storage.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class EditItemActivityTest extends AppTestBase {

	/**
	 * setup runs the whole create, start and resume sequence so that the views exist. The
	 * controller is returned so that tests can call recreate.
	 */
	static ActivityController<EditItemActivity> editor(long id) {
		return Robolectric.buildActivity(EditItemActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditItemActivity.class).putExtra("idlocator", id))
				.setup();
	}

	static EditItemActivity edit(long id) {
		return editor(id).get();
	}

	/** Picks a gallery picture and answers the marking screen that it opens. */
	static void pickPicture(EditItemActivity screen, File picture, int markingResult) {
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.imageView_edititem_gallery).performClick();
		// getNextStartedActivityForResult takes the requests in launch order: first the gallery,
		// answered with the file URI, then the marking screen that this answer opens.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, markingResult, NewItemActivityTest.twoPins());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static Cursor item(long id) {
		// If no row has this id, moveToFirst fails and the column reads that follow throw.
		Cursor item = NewItemActivityTest.query(LocatorProvider.CONTENT_URI, "_id=?", String.valueOf(id));
		item.moveToFirst();
		return item;
	}

	static String column(Cursor row, String name) {
		return row.getString(row.getColumnIndexOrThrow(name));
	}

	static Cursor pins(long id) {
		return NewItemActivityTest.query(PinsProvider.CONTENT_URI, "idlocator=?", String.valueOf(id));
	}

	@Test
	public void editChangesFieldsPinsAndPicture() throws Exception {
		long tools = storeCategory("Tools");
		long books = storeCategory("Books");
		File stored = picture("drill.jpg");
		long id = storeItem("Drill", tools, "Top shelf", stored, 1, 100, 80, 2, 300, 200);

		// Back leaves all as it was.
		EditItemActivity screen = edit(id);
		((TextView) screen.findViewById(R.id.editText_edititem_name)).setText("Saw");
		// The name was changed on screen, but back must leave the stored row untouched.
		screen.findViewById(R.id.imageView_edititem_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals("Drill", column(item(id), "name"));

		// Fields: another category, matched ignoring case.
		screen = edit(id);
		assertEquals("Drill", text(screen, R.id.editText_edititem_name));
		assertEquals("Top shelf", text(screen, R.id.editText_edititem_description));
		// The category field is read and set as text, so a category is typed. Below, "BOOKS" is
		// matched to the stored "Books".
		assertEquals("Tools", text(screen, R.id.spinner_edititem_category));
		assertEquals(2, ((TouchImageView) screen.findViewById(R.id.imageView_edititem_picture)).getPins().size());
		((TextView) screen.findViewById(R.id.editText_edititem_name)).setText("Cordless drill");
		((TextView) screen.findViewById(R.id.editText_edititem_description)).setText("Bottom shelf");
		((TextView) screen.findViewById(R.id.spinner_edititem_category)).setText("BOOKS");
		screen.findViewById(R.id.imageView_edititem_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Cursor row = item(id);
		assertEquals("Cordless drill", column(row, "name"));
		assertEquals("Bottom shelf", column(row, "description"));
		assertEquals(books, row.getLong(row.getColumnIndexOrThrow("idcategory")));
		// storeItem wrote 1, so a larger value shows that saving wrote a new time.
		assertTrue(row.getLong(row.getColumnIndexOrThrow("update_time")) > 1);

		// Tapping the picture re-marks the stored pins; a new category is created.
		screen = edit(id);
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.imageView_edititem_curr_image).performClick();
		Intent marking = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ItemMarkingActivity.class.getName(), marking.getComponent().getClassName());
		// The marking request carries the stored picture path as data and the pins as lists ending
		// in semicolons: x values 100 and 300 give "100.0;300.0;".
		assertEquals(stored.getPath(), marking.getData().getPath());
		assertEquals(2, marking.getIntExtra("pins_no", 0));
		assertEquals("100.0;300.0;", marking.getStringExtra("pins_x"));
		assertEquals("80.0;200.0;", marking.getStringExtra("pins_y"));
		// The answer replaces both stored pins with one pin of id 5 at (50, 60) in colour 2.
		shadow.receiveResult(marking, Activity.RESULT_OK, new Intent().putExtra("pins_no", 1)
				.putExtra("pins_x", "50.0;").putExtra("pins_y", "60.0;").putExtra("pins_id", "5;")
				.putExtra("pins_color", "2;").putExtra("pins_scale", "1.0;"));
		((TextView) screen.findViewById(R.id.spinner_edititem_category)).setText("Garden");
		screen.findViewById(R.id.imageView_edititem_ok).performClick();
		Cursor pins = pins(id);
		assertEquals(1, pins.getCount());
		pins.moveToFirst();
		assertEquals(5, pins.getInt(pins.getColumnIndexOrThrow("type")));
		assertEquals(50, pins.getFloat(pins.getColumnIndexOrThrow("coord_x")), 0);
		// "Garden" matches no category, so saving adds a third one to Tools and Books.
		assertEquals(3, NewItemActivityTest.query(CategoryProvider.CONTENT_URI, null).getCount());

		// A new picture from the camera, marked: pic_<id>.jpg is written and the pins scaled.
		screen = edit(id);
		shadow = shadowOf(screen);
		screen.findViewById(R.id.imageView_edititem_camera).performClick();
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the capture itself at the path the screen gave in EXTRA_OUTPUT, then
		// reports success with no data.
		writeJpeg(new File(output.getPath()), 2800, 2000, Color.RED);
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		marking = shadow.getNextStartedActivityForResult().intent;
		assertEquals(output, marking.getData());
		shadow.receiveResult(marking, Activity.RESULT_OK, NewItemActivityTest.twoPins());
		screen.findViewById(R.id.imageView_edititem_ok).performClick();
		File picture = new File(column(item(id), "uri"));
		assertEquals("pic_" + id + ".jpg", picture.getName());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getPath(), size);
		// The stored width of 700 is a quarter of the 2800-pixel capture. The expected coord_x 100
		// and coord_y 150 are positions in the stored file's pixels after that scaling.
		assertEquals(700, size.outWidth);
		pins = pins(id);
		assertEquals(2, pins.getCount());
		pins.moveToLast();
		assertEquals(100, pins.getFloat(pins.getColumnIndexOrThrow("coord_x")), 0.001);
		assertEquals(150, pins.getFloat(pins.getColumnIndexOrThrow("coord_y")), 0.001);
	}

	@Test
	public void theStoredPictureStaysUntilANewOneIsMarkedAndWritten() throws Exception {
		File stored = picture("drill.jpg");
		long id = storeItem("Drill", storeCategory("Tools"), "", stored, 1, 100, 80);

		// Recreated, then OK with no new picture.
		ActivityController<EditItemActivity> controller = editor(id);
		// recreate destroys and rebuilds the activity as a configuration change does; OK with no
		// new picture must keep the stored path.
		controller.recreate();
		controller.get().findViewById(R.id.imageView_edititem_ok).performClick();
		assertEquals(stored.getPath(), column(item(id), "uri"));

		// A new picture whose marking is cancelled.
		EditItemActivity screen = edit(id);
		// After a cancelled marking, OK keeps both the old path and the single stored pin.
		pickPicture(screen, picture("other.jpg"), Activity.RESULT_CANCELED);
		screen.findViewById(R.id.imageView_edititem_ok).performClick();
		assertEquals(stored.getPath(), column(item(id), "uri"));
		assertEquals(1, pins(id).getCount());

		// Recreated while the camera is open: the capture still goes to marking.
		controller = editor(id);
		controller.get().findViewById(R.id.imageView_edititem_camera).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Recreating between the camera launch and its result checks that the rebuilt activity
		// still knows the output URI and passes it on to marking.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				shadowOf(controller.get()).getNextStartedActivityForResult().intent.getData());

		// No external storage: the new picture cannot be written, and the item keeps its own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen = edit(id);
		pickPicture(screen, picture("other.jpg"), Activity.RESULT_OK);
		screen.findViewById(R.id.imageView_edititem_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Saving still reports RESULT_OK while the path stays unchanged. startHost mounts storage
		// again before the next test.
		assertEquals(stored.getPath(), column(item(id), "uri"));
	}
}
