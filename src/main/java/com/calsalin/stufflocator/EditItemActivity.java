/*
 * Lets the user edit a stored item: its name, description, category, picture and the pins marked
 * on that picture. onCreate fills the form from the locator, category and pins providers, or from
 * saved state after recreation. It keeps the pins as five parallel semicolon-terminated strings
 * plus a count. A new picture from the camera or gallery, or a tap on the current one, goes
 * through ItemMarkingActivity, whose OK result replaces the pins and makes the marked picture
 * current. OK writes the fields back, creating the category if its name is new, and rewrites pins
 * and picture file only when one of them changed; Back writes nothing.
 */
package com.calsalin.stufflocator;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsalin.stufflocator.container.ImageInfo;
import com.calsalin.stufflocator.database.CategoryProvider;
import com.calsalin.stufflocator.database.LocatorProvider;
import com.calsalin.stufflocator.database.PinsProvider;
import com.calsalin.stufflocator.utility.StorageUtility;
import com.calsalin.stufflocator.view.TouchImageView;

import java.io.File;

public class EditItemActivity extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int PICK_FROM_CAMERA = 1;
	private final int PICK_FROM_FILE = 2;
	private final int PICK_FROM_MARKING = 3;
	private final int PICK_FROM_IMAGE = 4;
	
	/**
	 * False on first launch, so onCreate reads the item from the database; true after recreation,
	 * so it rebuilds from the saved pin strings.
	 */
	private boolean editMode = false;
	/**
	 * Set once a marking result has been applied; OK then rewrites the pins even when the picture
	 * itself is unchanged.
	 */
	private boolean changePins = false;

	public static String TAG = "EditLocator";
	/**
	 * mImageCaptureUri is the picture currently shown, mImageCaptureUriTmp the one being picked or
	 * marked, and mImageCaptureOrig the stored picture the item opened with; OK compares the first
	 * and last to decide whether the picture changed.
	 */
	private Uri mImageCaptureUri;
	private Uri mImageCaptureUriTmp;
	private Uri mImageCaptureOrig;
	private long idlocator;

	/**
	 * Pin state shared by onCreate, onClick, onActivityResult and onSaveInstanceState: the count
	 * and, per attribute, one value per pin, each followed by ';'. Index i in every list is the
	 * same pin, e.g. two pins give pins_x "10.5;20.0;".
	 */
	int no_pins = 0;
	String pins_x = "";
	String pins_y = "";
	String pins_id = "";
	String pins_color = "";
	String pins_scale = "";
	
	/**
	 * Stores editMode as true so the recreated activity skips the database read and rebuilds from
	 * these values, which may hold unsaved edits.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		if (outState!=null) {
			outState.putBoolean("editMode", true);
			outState.putBoolean("changePins", changePins);
			// Copies the launch extras, so idlocator is still found when onCreate reads the extras
			// from the saved bundle.
			outState.putAll(getIntent().getExtras());
			// The temporary URI must survive too, because the camera or marking screen may still
			// be open when the activity is recreated.
			outState.putParcelable("imageCaptureUri", mImageCaptureUri);
			outState.putParcelable("imageCaptureUriTmp", mImageCaptureUriTmp);
			outState.putParcelable("imageCaptureOrig", mImageCaptureOrig);
			
			outState.putInt("pins_no", no_pins);
			outState.putString("pins_x", pins_x);
			outState.putString("pins_y", pins_y);
			outState.putString("pins_id", pins_id);
			outState.putString("pins_color", pins_color);
			outState.putString("pins_scale", pins_scale);
		}
	}	
	
	/**
	 * Restored state wins over the launch intent: with a saved bundle, the URIs, the flags and the
	 * pin strings all come from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_edit_item);
	    
	    Bundle extras = null;
	    if (savedInstanceState == null) {
	        //No saved instance
	        extras = getIntent().getExtras();
	    } else {
	    	//saved instance
		    extras = savedInstanceState;
		    
			mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
			mImageCaptureUriTmp = savedInstanceState.getParcelable("imageCaptureUriTmp");
			mImageCaptureOrig = savedInstanceState.getParcelable("imageCaptureOrig");
			
			editMode = savedInstanceState.getBoolean("editMode");
			changePins = savedInstanceState.getBoolean("changePins");
	    }
	    
	    // The id of the locator row being edited; every provider query and update below is keyed
	    // on it.
	    idlocator = extras.getLong("idlocator");
	    
	    // Image view on click -> start Item Marking activity
	    ImageView imageCurrImage = (ImageView) findViewById(R.id.imageView_edititem_curr_image);
	    imageCurrImage.setOnClickListener(this);

	    // Imageview open camera
	    ImageView imageCamera = (ImageView) findViewById(R.id.imageView_edititem_camera);
	    imageCamera.setOnClickListener(this);

	    // Imageview open gallery
	    ImageView imageGallery = (ImageView) findViewById(R.id.imageView_edititem_gallery);
	    imageGallery.setOnClickListener(this);
	    
	    // OK button	    
	    ImageView imageOK = (ImageView) findViewById(R.id.imageView_edititem_ok);
		imageOK.setOnClickListener(this);

		// Back button
		ImageView imageBack = (ImageView) findViewById(R.id.imageView_edititem_back);	    	
		imageBack.setOnClickListener(this);

		final AutoCompleteTextView category = (AutoCompleteTextView) findViewById(R.id.spinner_edititem_category);
		
		int[] to = {android.R.id.text1};

	    // Create a simple cursor adapter for the category suggestions
	    SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
	    		android.R.layout.simple_list_item_1,
	    				null, new String[] { "name" },
	    		to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	    
	    // Writes the chosen suggestion's name into the text field rather than the row's default
	    // string form.
	    mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() 
	    {
	        @Override
	        public CharSequence convertToString(Cursor cursor) 
	        {
	            final int colIndex = cursor.getColumnIndexOrThrow("name");
	            return cursor.getString(colIndex);
	        }
	    });
	    
	    // Each typed prefix runs a fresh category query: typing "to" sets the argument "to%", so
	    // names beginning with "to" are offered, sorted by name.
	    mAdapter.setFilterQueryProvider(new FilterQueryProvider()  {
	        @Override
	        public Cursor runQuery(CharSequence constraint) {
	        	
	        	String txt = "";
	        	// A null constraint becomes an empty prefix, "%", which matches every category.
	        	if (constraint!=null)
	        		txt = constraint.toString();

        		String[] category_projection = new String[2];
	    		category_projection[0] = "_id";
	    		category_projection[1] = "name";
	      		        	
	    		StringBuffer selection = new StringBuffer("name");
	    		selection.append(" LIKE ?");	    		
	        	String[] selArgs = new String[1];
	        	selArgs[0] = txt + "%";
	        	
	            Cursor cursor = getContentResolver().query(CategoryProvider.CONTENT_URI,
	            		category_projection, selection.toString(), selArgs, "name");
	            return cursor;
	        }
	    });

	    //Set up the cursor adapter
	    category.setAdapter(mAdapter);
	    // Sets the field from the picked row's name column, so the text matches the stored
	    // category name exactly.
	    category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> listView, View view, int position,long id) {
	    		
	    		// Get the cursor, positioned to the corresponding row in the result set
	    		Cursor cursor = (Cursor) listView.getItemAtPosition(position);

	    		// Get the category name from this row in the database.	    		
	    		final String catname = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	    		category.setText(catname);
	    	}
	    });
	    
	    
	    EditText name = (EditText) findViewById(R.id.editText_edititem_name);
	    EditText description = (EditText) findViewById(R.id.editText_edititem_description);		

	    String locatorUri = null;
	    // Stays -1 if the locator row is missing, so the category query below then finds nothing
	    // and the field keeps its text.
	    long idcat = -1;
	    
	if (editMode==false)
	{
		// Read locator data from database
	    String[] mProjectionLoc = new String[6];
	    mProjectionLoc[0] = "_id";
	    mProjectionLoc[1] = "name";
	    mProjectionLoc[2] = "description";
	    mProjectionLoc[3] = "idcategory";
	    mProjectionLoc[4] = "uri";
	    mProjectionLoc[5] = "update_time";	    
	    
	    String selectionClauseLoc = "_id= ?";
	    String[] selectionArgsLoc = new String[1];
	    selectionArgsLoc[0] = Long.toString(idlocator);
	    
		Log.d(TAG, "idlocator="+idlocator);
	    
		// The row id is given both in the URI path and as the _id argument; at most the first
		// matching row is used.
		Cursor mCursorLoc = getContentResolver().query(Uri.parse(LocatorProvider.CONTENT_URI.toString() + "/" + idlocator), mProjectionLoc, selectionClauseLoc, selectionArgsLoc, null);
	    
	    if (mCursorLoc == null) {
	    	Log.e(TAG, "mCursor is null");
	    } else if (mCursorLoc.getCount() < 1) {
	    	Log.e(TAG, "mCursor - no record found");
	    } else {
	    	mCursorLoc.moveToFirst();
	    	name.setText(mCursorLoc.getString(mCursorLoc.getColumnIndex("name")));
	    	description.setText(mCursorLoc.getString(mCursorLoc.getColumnIndex("description")));
	    	// The stored value is handed to decodeURI and later parsed as the current and original
	    	// picture URI.
	    	locatorUri = mCursorLoc.getString(mCursorLoc.getColumnIndex("uri"));
	    	idcat = mCursorLoc.getLong(mCursorLoc.getColumnIndex("idcategory"));
	    }
	    mCursorLoc.close();
	    
	    
		// Read category data from database
	    String[] mProjectionCat = new String[2];
	    mProjectionCat[0] = "_id";
	    mProjectionCat[1] = "name";	    
	    
	    String selectionClauseCat = "_id= ?";
	    String[] selectionArgsCat = new String[1];
	    selectionArgsCat[0] = Long.toString(idcat);
	    
		// Looks up the item's category name by the id read above.
		Cursor mCursorCat = getContentResolver().query(Uri.parse(CategoryProvider.CONTENT_URI.toString() + "/" + idcat), mProjectionCat, selectionClauseCat, selectionArgsCat, null);
	    
	    if (mCursorCat == null) {
	    	Log.e(TAG, "mCursor is null");
	    } else if (mCursorCat.getCount() < 1) {
	    	Log.e(TAG, "mCursor - no record found");
	    } else {
	    	mCursorCat.moveToFirst();
	    	category.setText(mCursorCat.getString(mCursorCat.getColumnIndex("name")));
	    }
	    mCursorCat.close();	    
	    
	    	ImageInfo imageInfo = new ImageInfo();

	    	// Set locator picture
	        final TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_edititem_picture);
		
	        // Set view as read only
	        imagePicture.setReadOnly(true);
	        // Set scale mode
	        imagePicture.setScaleMode(2);
		
		
	        // decodeURI leaves the scale it applied in imageInfo, which the view needs to place
	        // pins.
	        imagePicture.setImageBitmap(decodeURI(locatorUri, true, imageInfo));
	        
	        // !!! Save image scale !!!
	        imagePicture.setRealScale(imageInfo.scale);

	        // Current and original picture start equal, so OK treats the picture as unchanged
	        // until a marking result replaces the current one.
	        mImageCaptureUri = Uri.parse(locatorUri);
	        mImageCaptureOrig = mImageCaptureUri;
	
	        // Set markings
	        String[] mProjection = new String[7];
	        mProjection[0] = "_id";
	        mProjection[1] = "coord_x";
	        mProjection[2] = "coord_y";
	        mProjection[3] = "type";
	        mProjection[4] = "idlocator";
	        mProjection[5] = "color";
	        mProjection[6] = "scale";
	        
	
	        String selectionClause = "idlocator= ?";
	        String[] selectionArgs = new String[1];
	        selectionArgs[0] = Long.toString(idlocator);

	        StringBuffer sx = new StringBuffer();
	        StringBuffer sy = new StringBuffer();
	        StringBuffer sid = new StringBuffer();
	        StringBuffer scolor = new StringBuffer();
	        StringBuffer sscale = new StringBuffer();

	        // Reset before counting, since the pins are rebuilt from scratch for this item.
	        no_pins = 0;
        
        // Delete all pins from image. 
        imagePicture.deleteAllPins();

		// Check records
		Cursor mCursor = getContentResolver().query(Uri.parse(PinsProvider.CONTENT_URI_LOCATOR.toString() + "/" + idlocator), mProjection, selectionClause, selectionArgs, null);
		// Each pin row is both drawn on the view and appended to the strings, giving them the same
		// form the marking screen sends and reads.
		while (mCursor.moveToNext()) 
		{
			int type = mCursor.getInt(mCursor.getColumnIndex("type"));
			int color = mCursor.getInt(mCursor.getColumnIndex("color"));
			float scale = mCursor.getFloat(mCursor.getColumnIndex("scale"));
			float x = mCursor.getFloat(mCursor.getColumnIndex("coord_x"));
			float y = mCursor.getFloat(mCursor.getColumnIndex("coord_y"));
			
        	// set pin on image
        	imagePicture.addPin(type, color, x, y, scale);
        	
        	//pin counter
        	no_pins++;
        	// Each value is followed by ';', so the lists stay aligned by index and split(";")
        	// yields exactly no_pins entries.
        	sx.append(x).append(";");
        	sy.append(y).append(";");
        	sid.append(type).append(";");
        	scolor.append(color).append(";");
        	sscale.append(scale).append(";");
		}
		mCursor.close();
		
		pins_x = sx.toString();
		pins_y = sy.toString();
		pins_id = sid.toString();
		pins_color = scolor.toString();
		pins_scale = sscale.toString();
	}
	else
	{
        ImageInfo imageInfo = new ImageInfo();

        // Set locator picture
        final TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_edititem_picture);
	
        // Set view as read only
        imagePicture.setReadOnly(true);
        // Set scale mode
        imagePicture.setScaleMode(2);
        
        // The picture comes from the restored current URI, which may be a newly picked, not yet
        // saved image.
        imagePicture.setImageBitmap(decodeURI(mImageCaptureUri, true, imageInfo));

        // !!! Save image scale !!!
        imagePicture.setRealScale(imageInfo.scale);
        
        // Set markings
        // string to array
        no_pins = extras.getInt("pins_no", 0);
        pins_x = extras.getString("pins_x");
        pins_y = extras.getString("pins_y");
        pins_id = extras.getString("pins_id");
        pins_color = extras.getString("pins_color");
        pins_scale = extras.getString("pins_scale");
        
        // split drops the trailing empty entry, so "10.5;20.0;" becomes two values; the loop reads
        // only the first no_pins of each.
        String[] apins_x = pins_x.split(";");
        String[] apins_y = pins_y.split(";");
        String[] apins_id = pins_id.split(";");
        String[] apins_color = pins_color.split(";");
        String[] apins_scale = pins_scale.split(";");     

        // Delete all pins from image.
        imagePicture.deleteAllPins();
        
        for (int i=0; i<no_pins; i++)
        {
        	// Add pin to image
        	imagePicture.addPin(Integer.parseInt(apins_id[i]), Integer.parseInt(apins_color[i]), Float.parseFloat(apins_x[i]), Float.parseFloat(apins_y[i]), Float.parseFloat(apins_scale[i]));
        }
	}		
	    
		// Show ads in free version
		if (isFree())
		{
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.linearLayout_edititem_body);
			showAds(body_layout);
		}
	}
	
	
	/**
	 * Removes pins and the drawable from the picture view, then passes the body layout to
	 * unbindDrawables.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		final TouchImageView mImageView = (TouchImageView) findViewById(R.id.imageView_edititem_picture);
		
		// Release resources
		mImageView.deleteAllPins();
		mImageView.setImageDrawable(null);

		unbindDrawables(findViewById(R.id.linearLayout_edititem_body));
	}


	@Override
	public void onClick(View v) 
	{
	    // All five image buttons share this listener and are told apart by view id.
	    int id = v.getId();
	    if (id == R.id.imageView_edititem_camera) 
	    {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The shared external-storage folder is created before the camera is told to write
			// into it.
			File folder = new File(Environment.getExternalStorageDirectory() + "/examplesoft_stufflocator/");
			if(!folder.exists())
				folder.mkdirs();
			
		    // The timestamp gives each capture its own file name; the URI is kept because the
		    // camera reply is not read for the image.
		    mImageCaptureUriTmp = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/examplesoft_stufflocator/tmp_avatar_" + System.currentTimeMillis() + ".jpg"));
		    
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriTmp);

			try {
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
	    } 
	    else if (id == R.id.imageView_edititem_gallery)
	    {
			Intent intent = new Intent();

			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			// A chooser lists every app that can return an image of any type.
			startActivityForResult(Intent.createChooser(intent, getString(R.string.images_chooser_file)), PICK_FROM_FILE);	    	
	    } 
	    else if (id == R.id.imageView_edititem_curr_image)
	    {
			// Start Item Marking activity with the current markings
			Intent intent = new Intent(this, ItemMarkingActivity.class);
			// Marking the current picture reuses the same result path as a new one, with the
			// current pins sent so they can be edited.
			mImageCaptureUriTmp = mImageCaptureUri;
			intent.setData(mImageCaptureUriTmp);
			intent.putExtra("pins_no", no_pins);
			intent.putExtra("pins_x", pins_x);
			intent.putExtra("pins_y", pins_y);
			intent.putExtra("pins_id", pins_id);
			intent.putExtra("pins_color", pins_color);
			intent.putExtra("pins_scale", pins_scale);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PICK_FROM_MARKING);
	    }
	    else if (id == R.id.imageView_edititem_ok)
	    {
	    	EditText name = (EditText) findViewById(R.id.editText_edititem_name);
	    	EditText desc = (EditText) findViewById(R.id.editText_edititem_description);
	    	final AutoCompleteTextView category = (AutoCompleteTextView) findViewById(R.id.spinner_edititem_category);

			long catid = -1;

			// Search for category_id for category_name
			String[] category_projection = new String[2];
			category_projection[0] = "_id";
			category_projection[1] = "name";
	        
	        String[] category_values = new String[1];
	        // Both sides are lowercased, so "Kitchen" typed matches a stored "kitchen" and no
	        // second category is created.
	        category_values[0] = category.getText().toString().toLowerCase();
	        
	        Cursor mCursor = getContentResolver().query(CategoryProvider.CONTENT_URI, category_projection, "lower(name)=?", category_values, null);
	        
	        if (mCursor == null) {
	        	Log.e(TAG, "mCursor is null");
	        } else if (mCursor.getCount() < 1) {
	        	Log.e(TAG, "mCursor - no record found");
	        } else {
	        	mCursor.moveToFirst();
	        	catid = mCursor.getLong(mCursor.getColumnIndex("_id"));
	        }
	        mCursor.close();

	        // For new category insert a new record into Category database
			if (catid==-1)
			{
				ContentValues cvCat = new ContentValues();
				cvCat.put("name", category.getText().toString());
				
				Uri insertCategory = getContentResolver().insert(CategoryProvider.CONTENT_URI, cvCat);
				
				//obtain the db record number on inserted category 
				if (insertCategory != null) {
					String path = insertCategory.getPath();
					catid = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
				}		
			}
			
			// Save locator data into Locator database
	    	ContentValues cvLoc = new ContentValues();
	            
			// Name, description, category and update time are written on every OK, whether or not
			// picture or pins changed.
			cvLoc.put("idcategory", catid);
			cvLoc.put("name", name.getText().toString());
			cvLoc.put("description", desc.getText().toString());
			cvLoc.put("update_time", System.currentTimeMillis());
	        String selectionLoc = "_id = ?";
	        String[] selectionArgsLoc = new String[1];
	        selectionArgsLoc[0] = Long.toString(idlocator);
	        getContentResolver().update(LocatorProvider.CONTENT_URI, cvLoc, selectionLoc, selectionArgsLoc);

			// If image changed then replace markings and picture
			if ((mImageCaptureUri != null || mImageCaptureOrig != null) && (mImageCaptureUri == null || !mImageCaptureUri.equals(mImageCaptureOrig)))
	        {
				// delete all markings
		        String pinSelection = "idlocator = ?";
			    String[] pinSelectionArgs = new String[1];
			    pinSelectionArgs[0] = Long.toString(idlocator);
			    // Old pins are deleted first, so the inserts below leave exactly no_pins rows for
			    // this item.
			    getContentResolver().delete(PinsProvider.CONTENT_URI, pinSelection, pinSelectionArgs);
	
			    float pinScaleOnImage = 1.0f;

				ImageInfo imageInfo = new ImageInfo();
				Bitmap bmp = null;
				if (mImageCaptureUri != null) {
					// Decoded with false rather than true as elsewhere, and its scale converts the
					// pin coordinates, e.g. x 100 with scale 2.0 is stored as 200.
					bmp = decodeURI(mImageCaptureUri, false, imageInfo);
					pinScaleOnImage = imageInfo.scale;
				}
				
				// Save coordinate form string X, Y to table
				String[] apins_x = pins_x.split(";");
				String[] apins_y = pins_y.split(";");
				String[] apins_id = pins_id.split(";");
				String[] apins_color = pins_color.split(";");
				String[] apins_scale = pins_scale.split(";");
			    
	    		// Save data into STUFFLocator database
		        for (int i=0; i<no_pins; i++)
		        {
		        	ContentValues cvGen = new ContentValues();
		            
		    		cvGen.put("idlocator", idlocator);
		    		cvGen.put("type", Integer.parseInt(apins_id[i]));
		    		cvGen.put("color", Integer.parseInt(apins_color[i]));
		    		cvGen.put("scale", Float.parseFloat(apins_scale[i]));
		    		cvGen.put("coord_x", Float.parseFloat(apins_x[i])*pinScaleOnImage);
		    		cvGen.put("coord_y", Float.parseFloat(apins_y[i])*pinScaleOnImage);

		    		getContentResolver().insert(PinsProvider.CONTENT_URI, cvGen);
		        }
		        
		        // Save new selected image to file
				if (mImageCaptureUri != null) {
					File picFile = null;
		    		StorageUtility storageUtil = new StorageUtility();
					if (storageUtil.checkExternalStorage())
					{
						File settingFileFolder = new File(Environment.getExternalStorageDirectory()+"/examplesoft_stufflocator");
						if(!settingFileFolder.exists())
						{
							if (!settingFileFolder.mkdirs())
								Log.w(TAG, "Faild to create storage folder: "+settingFileFolder.getAbsolutePath());
						}

						File folder = new File(Environment.getExternalStorageDirectory() + "/examplesoft_stufflocator/");
						if (!folder.exists()) {
							folder.mkdirs();
						}

						// One file per item, named by idlocator, so each new picture overwrites
						// the item's previous file.
						picFile = new File(Environment.getExternalStorageDirectory() + "/examplesoft_stufflocator/pic_" + idlocator + ".jpg");
					}
					// Without external storage picFile stays null, and the item keeps its picture.
					if (picFile != null) {
						ContentValues cvLoc1 = new ContentValues();
						// The item's uri column is set to this path before the bitmap is written
						// to it.
						cvLoc1.put("uri", picFile.getAbsolutePath());
						String where = "_id=?";
						String[] selectionArgs = new String[1];
						selectionArgs[0] = Long.toString(idlocator);
						getContentResolver().update(LocatorProvider.CONTENT_URI, cvLoc1, where, selectionArgs);

						storageUtil.saveBitmapImage(bmp, picFile, Bitmap.CompressFormat.JPEG, 90);
					}
				}
	        }
	        // !!!!!!!!!!!! If modified coordinates of markings then only update markings
	        else if (changePins)
	        {
				// delete all markings
		        String pinSelection = "idlocator = ?";
			    String[] pinSelectionArgs = new String[1];
			    pinSelectionArgs[0] = Long.toString(idlocator);
			    getContentResolver().delete(PinsProvider.CONTENT_URI, pinSelection, pinSelectionArgs);
			    
				// Save updated pins
				// Save coordinate form string X, Y to table
				String[] apins_x = pins_x.split(";");
				String[] apins_y = pins_y.split(";");
				String[] apins_id = pins_id.split(";");
				String[] apins_color = pins_color.split(";");
				String[] apins_scale = pins_scale.split(";");
			    
	    		// Save data into STUFFLocator database
		        for (int i=0; i<no_pins; i++)
		        {
		        	ContentValues cvGen = new ContentValues();
		            
		    		cvGen.put("idlocator", idlocator);
		    		cvGen.put("type", Integer.parseInt(apins_id[i]));
		    		cvGen.put("color", Integer.parseInt(apins_color[i]));
		    		cvGen.put("scale", Float.parseFloat(apins_scale[i]));
		    		cvGen.put("coord_x", Float.parseFloat(apins_x[i]));
		    		cvGen.put("coord_y", Float.parseFloat(apins_y[i]));

		    		getContentResolver().insert(PinsProvider.CONTENT_URI, cvGen);
		        }	        	
	        }
			
			// Results: OK.
			setResult(RESULT_OK);
			finish();
	    }
	    else if (id == R.id.imageView_edititem_back)
	    {
			// Results: Back.
			setResult(RESULT_CANCELED);
			finish();	    	
	    }
	}
	
	
	// *************************************** onActivityResult *********************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled or failed results change nothing; the current picture and pins stay as they
		// were.
		if (resultCode != RESULT_OK)
		{
			// nothing to do
		}
		else 
		{
			if (requestCode == PICK_FROM_FILE)
			{
				// The gallery reply carries the picked image URI; it stays temporary until marking
				// returns OK.
				mImageCaptureUriTmp = data.getData();
				
				// Start Item Marking activity
				makeMarking();
			}
			if (requestCode == PICK_FROM_CAMERA) 
			{
				// The captured image is read from the file given as EXTRA_OUTPUT, not from the
				// reply intent.
				// Start Item Marking activity
				makeMarking();
			}
			// The marking screen's reply replaces the whole pin list and its count, and the picture
			// it marked becomes the current one.
			if (requestCode == PICK_FROM_MARKING) 
			{
				// Only now does the temporary picture become current, so cancelling the marking
				// screen keeps the previous picture.
				mImageCaptureUri = mImageCaptureUriTmp;
		        // Read activity results
				no_pins = data.getIntExtra("pins_no", 0);
		        pins_x = data.getStringExtra("pins_x");
		        pins_y = data.getStringExtra("pins_y");
		        pins_id = data.getStringExtra("pins_id");
		        pins_color = data.getStringExtra("pins_color");
		        pins_scale = data.getStringExtra("pins_scale");

		        // Same layout as the launch extras: the strings are split and the first no_pins
		        // entries of each become pins on the view.
		        String[] apins_x = pins_x.split(";");
		        String[] apins_y = pins_y.split(";");
		        String[] apins_id = pins_id.split(";");
		        String[] apins_color = pins_color.split(";");
		        String[] apins_scale = pins_scale.split(";");
		        
		        
		        // Set locator picture
				ImageInfo imageInfo = new ImageInfo();

				final TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_edititem_picture);
		        // Set view as read only
		        imagePicture.setReadOnly(true);
		        // Set scale mode
		        imagePicture.setScaleMode(2);		        
		        
				// The view is reset with the new picture and its scale before the pins are added.
				final Bitmap bmp = decodeURI(mImageCaptureUri, true, imageInfo);
				 // !!! Set image scale !!!
		        imagePicture.setImageBitmap(bmp);
		        imagePicture.setRealScale(imageInfo.scale);
		    
		        // Delete all pins from image.
		        imagePicture.deleteAllPins();
		        
		        for (int i=0; i<no_pins; i++)
		        {
		        	// Add pin to image
		        	imagePicture.addPin(Integer.parseInt(apins_id[i]), Integer.parseInt(apins_color[i]), Float.parseFloat(apins_x[i]), Float.parseFloat(apins_y[i]), Float.parseFloat(apins_scale[i]));
		        }
		        
		        // !!!!!!!!!!! Set flag for changes pins coordinates
		        changePins = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	// ***************************************** makeMarking **********************************************************************************
	private boolean makeMarking()
	{
		// Opens the marking screen on the temporary picture without pins, so the user marks a new
		// image from scratch.
		Intent intent = new Intent(this, ItemMarkingActivity.class);

		// Prepare data
		intent.setData(mImageCaptureUriTmp);

		intent.putExtra("return-data", true);
		startActivityForResult(intent, PICK_FROM_MARKING);

		return true;
	}
}
