package com.calsalin.stufflocator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.utility.MySimpleCursorTreeAdapter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MainActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static String TAG = "MainActivity";

	private static final String[] CATEGORY_PROJECTION = new String[] {
			"_id", "name" };

	private static final String[] LOCATOR_PROJECTION = new String[] {
			"_id", "name" };

	public PopupWindow popupWindow;

	private MyListAdapter mAdapter;
	private MyExpandableListAdapter mEAdapter;
	/**
	 * Both ids are negative so they never clash with the child loaders, whose ids are group
	 * positions 0..n-1.
	 */
	private static final int CATEGORY_LIST_LOADER = -1;
	private static final int ITEM_LIST_LOADER = -2;

	/**
	 * Runs once per install: APPLICATION_TYPE 0 means not yet handled; 1 marks the lite package
	 * and 2 the full one.
	 */
	private void handleApplication() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

			String packageName = info.packageName;
			final SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(),
					MODE_PRIVATE);
			int app_type = pref.getInt("APPLICATION_TYPE", 0);

			// We want to verify if this is done for the first time.
			if (packageName!= null && packageName.contains("stufflocator.lite") && app_type == 0) {
				pref.edit().putInt("APPLICATION_TYPE", 1).commit();
			}

			// The Full application was started.
			if (packageName!= null && packageName.contains("stufflocator.full") && app_type == 0) {
				// Save to know next time that it has been done
				pref.edit().putInt("APPLICATION_TYPE", 2).commit();

				Context free_context = null;

				// Here we must verify if the light version is installed.
				try {
						// Throws NameNotFoundException when the lite package is not installed,
						// which skips the whole copy.
						free_context = createPackageContext("com.calsalin.stufflocator.lite", Context.CONTEXT_INCLUDE_CODE);

						// Copy the database of the lite version
						File full_db = getDatabasePath("stuffLocator.db");
						File full_db_dir = full_db.getParentFile();

						File free_db = free_context.getDatabasePath("stuffLocator.db");
						File free_db_dir = free_db.getParentFile();

						if (free_db.exists()) {
							if (!full_db_dir.exists())
								full_db_dir.mkdir();
							if (!full_db.exists())
								full_db.createNewFile();
		
							// Copies the whole databases directory of the lite package over this
							// one, not just stuffLocator.db.
							FileUtils.copyDirectory(free_db_dir, full_db_dir);
						}

						// Copy files
						File full_file_dir = getFilesDir();
						File free_file_dir = free_context.getFilesDir();
						
						if (free_file_dir.exists()) {
							if (!full_file_dir.exists())
								full_file_dir.mkdir();
		
							// Files are copied even when the lite package has no database.
							FileUtils.copyDirectory(free_file_dir, full_file_dir);
						}
						
						
				} catch (PackageManager.NameNotFoundException nnfe) {
					Log.w(TAG, "No Lite version found");
				} catch (IOException ioe) {
					Log.w(TAG, "Failed to create file");
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception in onCreate() : e = " + e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		handleApplication();

		final ImageView add = (ImageView) findViewById(R.id.imageView_main_add);
		final ImageView cat_edit = (ImageView) findViewById(R.id.imageView_main_cat_edit);
		final ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView_main_list);
		final ListView lv = (ListView) findViewById(R.id.listView_main_list);
		lv.setVisibility(View.GONE);
		final EditText search = (EditText) findViewById(R.id.editText_main_search);

		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						NewItemActivity.class);
				startActivity(intent);
			}
		});

		cat_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						CatEditActivity.class);
				startActivity(intent);
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs a new filter query on every keystroke; an empty string matches every item.
				mAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty search shows the category tree; any text shows the flat filtered list
				// instead. The empty view goes with the list that shows.
				if (s.length() == 0) {
					lv.setEmptyView(null);
					elv.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					elv.setEmptyView(findViewById(R.id.textView_main_empty));
				} else {
					elv.setEmptyView(null);
					elv.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					lv.setEmptyView(findViewById(R.id.textView_main_empty));
				}
			}
		});

		// Create the adapter
		mEAdapter = new MyExpandableListAdapter(this, R.layout.list_item,
				R.layout.list_item_sub, new String[] { "name" },
				new int[] { R.id.textView_list_category_name },
				new String[] { "name" },
				new int[] { R.id.textView_list_product_name });

		elv.setAdapter(mEAdapter);

		final TextView emptyText = (TextView) findViewById(R.id.textView_main_empty);
		// Only the list that shows has the empty view (the search watcher moves it): an
		// AdapterView with one shows itself whenever its data changes.
		elv.setEmptyView(emptyText);
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(v.getContext(),
						ViewItemActivity.class);
				intent.putExtra("idlocator", id);
				startActivity(intent);
				return false;
			}
		});

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		Loader<Cursor> loader = getSupportLoaderManager().getLoader(
				CATEGORY_LIST_LOADER);
		// A loader kept across a configuration change is restarted so it queries again instead of
		// returning its old cursor.
		if (loader != null && !loader.isReset())
			getSupportLoaderManager().restartLoader(CATEGORY_LIST_LOADER, null,
					this);
		else
			getSupportLoaderManager().initLoader(CATEGORY_LIST_LOADER, null,
					this);

		mAdapter = new MyListAdapter(null);
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				String selection = "name like ?";
				// Wraps the text for a substring match, e.g. "key" becomes "%key%". It is bound as
				// an argument, but % and _ typed by the user still act as LIKE wildcards.
				String[] selectionArgs = new String[] { "%" + constraint.toString() + "%" };
				Cursor dataCursor = getContentResolver().query(
						LocatorProvider.CONTENT_URI, LOCATOR_PROJECTION,
						selection, selectionArgs, "name");
				return dataCursor;
			}
		});

		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(view.getContext(),
						ViewItemActivity.class);
				intent.putExtra("idlocator", id);
				startActivity(intent);
			}
		});

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		Loader<Cursor> loaderList = getSupportLoaderManager().getLoader(
				ITEM_LIST_LOADER);
		if (loaderList != null && !loaderList.isReset())
			getSupportLoaderManager().restartLoader(ITEM_LIST_LOADER, null,
					this);
		else
			getSupportLoaderManager().initLoader(ITEM_LIST_LOADER, null, this);
		
		if (isFree()) {
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.linearLayout_main_body);
			
			// Put the ads now
			showAds(body_layout);
		}
	}

	// Before each access, clear the search and collapse the groups
	@Override
	protected void onResume() {
		super.onResume();

		final EditText search = (EditText) findViewById(R.id.editText_main_search);
		// Clearing the text fires afterTextChanged, which brings back the category tree.
		search.setText("");
		final ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView_main_list);
		final int count = mEAdapter.getGroupCount();
		for (int i = 0; i < count; i++)
			elv.collapseGroup(i);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		if (id == CATEGORY_LIST_LOADER) {
			// Only categories whose counter is above zero are listed, so categories with no items
			// do not appear.
			loader = new CursorLoader(this, CategoryProvider.CONTENT_URI_LIST,
					CATEGORY_PROJECTION, "counter>0", null,
					null);
		} else if (id == ITEM_LIST_LOADER) {
			loader = new CursorLoader(this, LocatorProvider.CONTENT_URI,
					LOCATOR_PROJECTION, null, null, null);
		} else {
			// Children of a category group; the loader id is the group position
			long idCategory = args.getLong("idCategory");
			loader = new CursorLoader(this, LocatorProvider.CONTENT_URI,
					LOCATOR_PROJECTION, "idcategory=?",
					new String[] { String.valueOf(idCategory) },
					"name");
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
		int id = loader.getId();
		if (id == CATEGORY_LIST_LOADER) {
			mEAdapter.setGroupCursor(data);
		} else if (id == ITEM_LIST_LOADER) {
			mAdapter.swapCursor(data);
		} else {
			// A child cursor may already be closed when the group was collapsed or replaced in the
			// meantime.
			if (!data.isClosed()) {
				// Check for expired mAdapter, we get a NPE otherwise.
				try {
					// The loader id is the group position, which picks the group whose children
					// are being set.
					mEAdapter.setChildrenCursor(loader.getId(), data);
				} catch (NullPointerException e) {
					Log.w(TAG, "Adapter expired, try again on the next query: "
							+ e.getMessage());
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id == CATEGORY_LIST_LOADER) {
			// This is called when last Cursor provided to onLoadFinished()
			// above is about to be closed. We need to make sure we are no
			// longer using it.
			mEAdapter.setGroupCursor(null);
		} else if (id == ITEM_LIST_LOADER) {
			// This is called when last Cursor provided to onLoadFinished()
			// above is about to be closed. We need to make sure we are no
			// longer using it.
			mAdapter.swapCursor(null);
		} else {
			// Check for expired mAdapter, we get a NPE otherwise.
			try {
				mEAdapter.setChildrenCursor(id, null);
			} catch (NullPointerException e) {
				Log.w(TAG, "Adapter expired, try again on the next query: "
						+ e.getMessage());
			}
		}
	}

	public class MyExpandableListAdapter extends MySimpleCursorTreeAdapter {
		private MainActivity mActivity;

		public MyExpandableListAdapter(Context context, int groupLayout,
				int childLayout, String[] groupFrom, int[] groupTo,
				String[] childrenFrom, int[] childrenTo) {
			super(context, null, groupLayout, groupFrom, groupTo, childLayout,
					childrenFrom, childrenTo);
			// The context must be a MainActivity; any other context fails this cast.
			mActivity = (MainActivity) context;
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Given the group, start a loader for all the children within
			// that group; the children cursor is set in onLoadFinished()
			int groupPos = groupCursor.getPosition();
			long categoryId = groupCursor.getLong(groupCursor
					.getColumnIndex("_id"));
			Bundle bundle = new Bundle();
			bundle.putLong("idCategory", categoryId);

			// The same group position may have held another category before, so an existing loader
			// is restarted with the new bundle.
			Loader<Cursor> loader = mActivity.getSupportLoaderManager()
					.getLoader(groupPos);
			if (loader != null && !loader.isReset())
				mActivity.getSupportLoaderManager().restartLoader(groupPos,
						bundle, mActivity);
			else
				mActivity.getSupportLoaderManager().initLoader(groupPos,
						bundle, mActivity);

			return null;
		}
	}

	public class MyListAdapter extends CursorAdapter {

		public MyListAdapter(Cursor c) {
			// The content observer makes the list follow changes to the data.
			super(getBaseContext(), c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view
					.findViewById(R.id.textView_list_product_name);
			String locator_name = cursor.getString(cursor
					.getColumnIndex("name"));

			name.setText(locator_name);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.list_item_sub, parent, false);

			bindView(row, context, cursor);

			return row;
		}
	}
}
