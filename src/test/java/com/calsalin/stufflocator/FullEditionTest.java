/*
 * Checks that the full edition's first start copies the lite edition's database and files when the
 * lite package is installed, and starts empty when it is not. installLite registers a lite package
 * with Robolectric's package manager and returns its context. The test fills that context's
 * database and files before the main screen starts. start asserts the stored application type and
 * that the body holds no AdView.
 */
package com.calsalin.stufflocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.DataStoreHelper;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(FullEditionRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullEditionTest {
	static final String LITE = "com.calsalin.stufflocator.lite";

	@Before
	public void startProviders() {
		// These tests build the full edition's providers themselves, since this class does not
		// extend AppTestBase, and they never set the external storage state.
		Robolectric.buildContentProvider(CategoryProvider.class).create();
		Robolectric.buildContentProvider(LocatorProvider.class).create();
		Robolectric.buildContentProvider(PinsProvider.class).create();
	}

	/** The host's part: the lite edition installed, with a data folder of its own. */
	static Context installLite() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo lite = new PackageInfo();
		lite.packageName = LITE;
		lite.applicationInfo = new ApplicationInfo();
		lite.applicationInfo.packageName = LITE;
		// A fresh temporary folder gives the lite context its own databases and files, apart from
		// the application's.
		lite.applicationInfo.dataDir = Files.createTempDirectory("lite").toString();
		// Both manifests declare one sharedUserId, so Android runs the two editions under one uid.
		lite.applicationInfo.uid = app.getApplicationInfo().uid;
		shadowOf(app.getPackageManager()).installPackage(lite);
		// The returned context places its databases and files under the dataDir set above.
		return app.createPackageContext(LITE, Context.CONTEXT_INCLUDE_CODE);
	}

	static long insert(SQLiteDatabase db, String table, Object... columns) {
		ContentValues values = new ContentValues();
		// Arguments are name and value pairs, and each value is stored as its String form, so a
		// category id of 1 is put as "1".
		for (int i = 0; i < columns.length; i += 2)
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		return db.insert(table, null, values);
	}

	static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Every start is expected to leave APPLICATION_TYPE set to 2 in the preferences named
		// after MainActivity.
		assertEquals(2, main.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
				.getInt("APPLICATION_TYPE", 0));
		LinearLayout body = main.findViewById(R.id.linearLayout_main_body);
		for (int i = 0; i < body.getChildCount(); i++)
			assertFalse(body.getChildAt(i) instanceof AdView);
		return main;
	}

	@Test
	public void firstStartTakesOverTheLiteEditionsData() throws Exception {
		Context lite = installLite();
		// DataStoreHelper built on the lite context creates the lite edition's database in its own
		// folder.
		SQLiteDatabase db = new DataStoreHelper(lite).getWritableDatabase();
		long tools = insert(db, "category", "name", "Tools");
		long books = insert(db, "category", "name", "Books");
		insert(db, "locator", "name", "Saw", "idcategory", tools);
		insert(db, "locator", "name", "Atlas", "idcategory", books);
		// Closing first means the database is complete on disk before the main screen reads it.
		db.close();
		lite.getFilesDir().mkdirs();
		Files.write(new File(lite.getFilesDir(), "notes.txt").toPath(), "kept".getBytes());

		MainActivity main = start();
		// The file written to the lite files folder must turn up in the full edition's own files
		// folder.
		assertEquals("kept", new String(Files.readAllBytes(new File(main.getFilesDir(), "notes.txt").toPath())));
		ExpandableListAdapter tree = ((ExpandableListView) main.findViewById(R.id.expandableListView_main_list))
				.getExpandableListAdapter();
		AppTestBase.waitUntil(() -> tree.getGroupCount() == 2);
		// The groups come out as Books then Tools, not in insertion order.
		assertEquals("Books", MainActivityTest.name((Cursor) tree.getGroup(0)));
		assertEquals("Tools", MainActivityTest.name((Cursor) tree.getGroup(1)));
	}

	@Test
	public void withoutTheLiteEditionItStartsEmpty() {
		MainActivity main = start();
		ExpandableListView tree = main.findViewById(R.id.expandableListView_main_list);
		// A non-null cursor shows the load finished, so the empty text's visibility reflects an
		// empty result.
		AppTestBase.waitUntil(() -> ((CursorTreeAdapter) tree.getExpandableListAdapter()).getCursor() != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView_main_empty).getVisibility());
	}
}
