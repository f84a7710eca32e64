/*
 * Shows one stored item read-only: its name, description, picture and the pins placed on it,
 * loaded through the locator and pins content providers by the id passed in the launching intent.
 * The id survives recreation because the intent extras are copied into the saved state, and
 * fillForm rebuilds the whole form both at creation and after a successful edit. The buttons open
 * the editor, delete the item and its pins after a confirmation, or close the screen. Pin blinking
 * is turned on in onResume and off whenever the screen is paused, left or handed to the editor.
 * The result given back tells the caller whether anything changed.
 */
package com.calsalin.stufflocator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.stufflocator.container.ImageInfo;
import com.calsalin.stufflocator.database.DataStoreHelper;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.utility.StorageUtility;
import com.calsalin.stufflocator.view.TouchImageView;

import java.io.File;

public class ViewItemActivity extends BaseActivity implements View.OnClickListener {
	static public String TAG = "ViewLocator";
	/**
	 * Row id of the shown locator, read from the extras key idlocator; it selects both the locator
	 * row and its pins.
	 */
	private long idlocator; // locator ID
	/**
	 * Picture URI taken from the locator row. fillForm resets it to null each time, so a missing
	 * row gives decodeURI null rather than an older value.
	 */
	private String locatorUri = null;
	// RESULT_OK once the editor has saved this item.
	private int result = RESULT_CANCELED;
	int no_pins = 0;
	String pins_x = "";
	String pins_y = "";
	String pins_id = "";
	String pins_color = "";
	String pins_scale = "";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The extras hold idlocator, so copying them here lets onCreate read the id from the saved
		// bundle after the activity is recreated.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view_item);

		Bundle extras = null;
		
		// Restoring saved state if any
		if (savedInstanceState == null){
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState;
		}
		
		// getLong returns 0 when the key is absent, and the AUTOINCREMENT ids of the locator table
		// never take that value.
		idlocator = extras.getLong("idlocator");

		// Setting events for controls
		ImageView imgEdit = (ImageView) findViewById(R.id.imageView_viewitem_edit);
		imgEdit.setOnClickListener(this);
		ImageView imgDel = (ImageView) findViewById(R.id.imageView_viewitem_delete);
		imgDel.setOnClickListener(this);
		ImageView imgBack = (ImageView) findViewById(R.id.imageView_viewitem_back);
		imgBack.setOnClickListener(this);
		
		// Filling form with data
		fillForm();
		
		// Show ads if needed
		if (isFree()) {
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.linearLayout_viewitem_body);
			showAds(body_layout);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the pins and the drawable, then unbinding the body layout, drops this screen's
        // references to the image once the screen is gone.
        TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
        imagePicture.deleteAllPins();
        imagePicture.setImageDrawable(null);
        
        unbindDrawables(findViewById(R.id.linearLayout_viewitem_body));
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Edit item
			case R.id.imageView_viewitem_edit:
				// Stop blinking
				TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
				// Blinking stops before the editor opens, and onResume turns it back on when this
				// screen returns.
				imagePicture.setBlinking(false);
				
				// Edit data
				Intent intent = new Intent(v.getContext(), EditItemActivity.class);
				intent.putExtra("idlocator", idlocator);
				// onActivityResult does not check the request code; any RESULT_OK return reloads
				// the form.
				startActivityForResult(intent, 0);
				break;
			case R.id.imageView_viewitem_delete:
				Resources res = getResources();
				String delete_yes = res.getString(R.string.delete_choice_yes);  
				String delete_no = res.getString(R.string.delete_choice_no);  
				
				new AlertDialog.Builder(this)
					.setTitle(R.string.delete_title)
					.setMessage(R.string.delete_text)
					.setPositiveButton(delete_yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    	String where = DataStoreHelper.PINS_LOCATOR+ "= ?";
							String[] selectionArgs = {
									Long.toString(idlocator) };
							// Pins are removed by their idlocator column through the base pins
							// URI, which is the only URI PinsProvider deletes on. The locator row
							// itself is then removed by _id, and RESULT_OK tells the caller the
							// item is gone.
							getContentResolver().delete(PinsProvider.CONTENT_URI, where,
									selectionArgs);

							where = DataStoreHelper.LOCATOR_ID + "= ?";
							selectionArgs = new String[] { Long
									.toString(idlocator) };

							getContentResolver().delete(
									LocatorProvider.CONTENT_URI, where,
									selectionArgs);
							// Update results
							setResult(RESULT_OK);
							// Exit
							finish();    
					    }})
					 .setNegativeButton(delete_no, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int which) { 
					        // do nothing
					        }})
					  .show();
				break;
			case R.id.imageView_viewitem_back:
				// Stop blinking
				imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
				imagePicture.setBlinking(false);
				
				// RESULT_CANCELED tells the caller that nothing changed here, RESULT_OK that the
				// item was edited.
				setResult(result);
				finish();
				break;
		}	
	}
	
	/**
	 * The form is reloaded only when the editor returns RESULT_OK, which this screen then hands
	 * on when it is left. A cancelled edit leaves the current view untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No cancel event
		if (resultCode == RESULT_OK) {
			// Filling form with data
			fillForm();
			result = RESULT_OK;
			// The result is set here and not only on the back button, so a system back press still
			// reports the edit, because it goes through onBackPressed without calling setResult.
			setResult(result);
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Filling form with data
	 */
	private void fillForm() {
		TextView name = (TextView) findViewById(R.id.textView_viewitem_name);
		TextView description = (TextView) findViewById(R.id.textView_viewitem_description);
		
		locatorUri=null;
		
		String[] mProjectionLoc = {
				DataStoreHelper.LOCATOR_ID, // _id, [0] for locator
				DataStoreHelper.LOCATOR_NAME, // name, [1] for locator
				DataStoreHelper.LOCATOR_DESCRIPTION, // description [2] for locator
				DataStoreHelper.LOCATOR_IDCATEGORY, // idcategory [3] for locator
				DataStoreHelper.LOCATOR_URI, // uri [4] for locator,
				DataStoreHelper.LOCATOR_TIME, // update_time [5] for locator
        };
		
		String selectionClauseLoc = DataStoreHelper.LOCATOR_ID+ "= ?";
		String[] selectionArgsLoc = {
				Long.toString(idlocator) };

		// The id is both appended to the URI path and bound as the selection argument; only the
		// first row of the cursor is read.
		Cursor mCursorLoc = getContentResolver().query(
				Uri.parse(LocatorProvider.CONTENT_URI.toString() + "/" + idlocator), // The content URI
				mProjectionLoc, //
				selectionClauseLoc, //  WHERE clause
				selectionArgsLoc,
				null);  // Sorting order
        
        if (mCursorLoc == null) {
        	Log.e(TAG, "mCursor is null");
        } else {
			if (mCursorLoc.getCount() < 1) {
				Log.e(TAG, "mCursor - no record found");
			} else {
				mCursorLoc.moveToFirst();

				// Columns are looked up by name, so reordering mProjectionLoc does not affect
				// these reads.
				name.setText(mCursorLoc.getString(mCursorLoc.getColumnIndex(DataStoreHelper.LOCATOR_NAME)));
				description.setText(mCursorLoc.getString(mCursorLoc.getColumnIndex(DataStoreHelper.LOCATOR_DESCRIPTION)));
				locatorUri = mCursorLoc.getString(mCursorLoc.getColumnIndex(DataStoreHelper.LOCATOR_URI));
			}
        }
        
        // The cursor is closed before the picture and pins are loaded, whether or not a row was
        // found.
        if (mCursorLoc != null) {
        	mCursorLoc.close();
        }

		ImageInfo imageInfo = new ImageInfo();
        TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
        
        imagePicture.setReadOnly(true);
        imagePicture.setScaleMode(2);

        // imageInfo starts with scale 1.0 and is handed to decodeURI together with the URI;
        // whatever scale it holds afterwards is passed on to the view.
        imagePicture.setImageBitmap(decodeURI(locatorUri, true, imageInfo));
    	imagePicture.setRealScale(imageInfo.scale);

		
		// Pins
		String[] mProjection = {
				DataStoreHelper.PINS_ID, // _id, [0] for pins
				DataStoreHelper.PINS_X, // coord_x, [1] for pins
				DataStoreHelper.PINS_Y, // coord_y, [2] for pins
				DataStoreHelper.PINS_TYPE, // type, [3] for pins
				DataStoreHelper.PINS_LOCATOR, // idlocator, [4] for pins
				DataStoreHelper.PINS_COLOR, // color [5] for pins
				DataStoreHelper.PINS_SCALE // scale [6] for pins
        };
		
		String selectionClause = DataStoreHelper.PINS_LOCATOR+ "= ?";
		String[] selectionArgs = {
				Long.toString(idlocator) };

        // The new cursor for pins
		Cursor mCursor = getContentResolver().query(
				Uri.parse(PinsProvider.CONTENT_URI_LOCATOR.toString() + "/" + idlocator), // The content URI
				mProjection, //
				selectionClause, //  WHERE clause
				selectionArgs,
				null);  // Sorting order
		
		
		// Existing pins are cleared first, so reloading after an edit does not add each pin a
		// second time.
		imagePicture.deleteAllPins();
		
		int type;
		int color;
		float scale;
		float x;
		float y;
		// Each row becomes one pin with its stored type, color, position and scale; a cursor with
		// no rows leaves the picture without pins.
		while (mCursor.moveToNext()) {
			type = mCursor.getInt(mCursor.getColumnIndex(DataStoreHelper.PINS_TYPE));
			color = mCursor.getInt(mCursor.getColumnIndex(DataStoreHelper.PINS_COLOR));
			scale = mCursor.getFloat(mCursor.getColumnIndex(DataStoreHelper.PINS_SCALE));
			x = mCursor.getFloat(mCursor.getColumnIndex(DataStoreHelper.PINS_X));
			y = mCursor.getFloat(mCursor.getColumnIndex(DataStoreHelper.PINS_Y));
			imagePicture.addPin(type, color, x, y, scale);
		}
		mCursor.close();
	}
	
	@Override
	public void onBackPressed() {
		// Stop blinking
		TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
		imagePicture.setBlinking(false);
		// super.onBackPressed finishes the activity and returns the result set last, which is
		// RESULT_CANCELED unless an edit came back with RESULT_OK.
		super.onBackPressed();
	}

	@Override
	protected void onPause() { 
		// Stop blinking
		TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
		imagePicture.setBlinking(false);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Continue blinking
		TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_viewitem_picture);
		// Blinking resumes each time the screen comes to the front, including the first time after
		// onCreate.
		imagePicture.setBlinking(true);
		super.onResume();
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 to a file named after idData, in a folder on
	 * external storage that is created if needed. It returns that file whatever saveBitmapImage
	 * does, or null when the storage check fails.
	 */
	private File saveBitmap(Bitmap bmp, long idData) {
		File picFile = null;
		StorageUtility storageUtil = new StorageUtility();
		
		// Checking of external storage
		if (storageUtil.checkExternalStorage()) {
			File settingFileFolder = new File(Environment.getExternalStorageDirectory() + "/appmaker_stufflocator");
			if (!settingFileFolder.exists()) {
				if (!settingFileFolder.mkdirs()) {				
					Log.w(TAG, "Faild to create storage folder: " + settingFileFolder.getAbsolutePath());
				}
			}
			
			File folder = new File(Environment.getExternalStorageDirectory() + "/appmaker_stufflocator/");
			if (!folder.exists())
		      folder.mkdirs();
		    		
			picFile = new File(Environment.getExternalStorageDirectory() + "/appmaker_stufflocator/email_" + idData + ".jpg");
			// Try to save bitmap
			storageUtil.saveBitmapImage(bmp, picFile, Bitmap.CompressFormat.JPEG, 90);
		}
		
		return picFile;
	}
}
