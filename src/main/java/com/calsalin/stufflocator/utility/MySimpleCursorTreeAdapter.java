package com.calsalin.stufflocator.utility;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Base of the main screen's category tree: the framework's SimpleCursorTreeAdapter binds the
 * columns to the views, and subclasses give each group's children cursor.
 */
public abstract class MySimpleCursorTreeAdapter extends SimpleCursorTreeAdapter {

	public MySimpleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout,
			String[] groupFrom, int[] groupTo, int childLayout, String[] childrenFrom,
			int[] childrenTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
				childrenTo);
	}
}
