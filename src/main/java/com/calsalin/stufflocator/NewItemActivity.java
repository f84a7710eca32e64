/*
 * Creates a new stored item: the user takes or picks a picture, marks pins on it in a separate
 * marking screen, enters a name, description and category, and saves. A camera or gallery click
 * starts an outside activity, and onActivityResult passes the chosen picture to makeMarking. When
 * marking succeeds, the temporary Uri becomes mImageCaptureUri and the returned pin strings are
 * kept. The pin count and five semicolon-joined pin strings are written in onSaveInstanceState and
 * read back in onCreate, so recreation keeps the picture and its pins. The OK click finds or
 * inserts the category, inserts the item row, inserts one pin row per pin, then writes the picture
 * path and the JPEG.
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

public class NewItemActivity extends BaseActivity implements View.OnClickListener {
	public static String TAG = "NewLocator";
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult, so each of
	 * the three must stay distinct.
	 */
	private final int PICK_FROM_CAMERA = 1;
    private final int PICK_FROM_FILE = 2;
    private final int PICK_FROM_MARKING = 3;

    /**
     * The accepted picture, which stays null until a marking returns RESULT_OK. While it is null,
     * onCreate draws no picture and the OK click saves no image file.
     */
    private Uri mImageCaptureUri;
    /**
     * The picture being marked: the camera's output target or the gallery's pick, promoted to
     * mImageCaptureUri only when the marking screen returns RESULT_OK, so a cancelled capture or
     * marking keeps the previous picture.
     */
    private Uri mImageCaptureUriTmp;
    
    /**
     * no_pins counts the entries in each of the five strings below. Each string holds one value
     * per pin joined by ';', all in the same pin order, so index i of every split array describes
     * pin i.
     */
    int no_pins = 0;
	String pins_x = "";
	String pins_y = "";
	String pins_id = "";
	String pins_color = "";
	String pins_scale = "";
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The launch extras are copied first, so the keys put below override same-named extras,
    	// and onCreate can use this bundle in place of the intent extras.
    	if (getIntent().getExtras() != null)
    		outState.putAll(getIntent().getExtras()); 
    	
    	outState.putParcelable("imageCaptureUri", mImageCaptureUri);
    	outState.putParcelable("imageCaptureUriTmp", mImageCaptureUriTmp);
    	
    	outState.putInt("pins_no", no_pins);
		outState.putString("pins_x", pins_x);
		outState.putString("pins_y", pins_y);
		outState.putString("pins_id", pins_id);
		outState.putString("pins_color", pins_color);
		outState.putString("pins_scale", pins_scale);
    }    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_item);
		Bundle extras = null;
		// On first launch the intent extras are the source. After recreation the saved bundle is,
		// and only then are the two picture Uris restored.
		if (savedInstanceState == null) {
    		extras = getIntent().getExtras();
    	} else {
    		extras = savedInstanceState;
    		mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
    		mImageCaptureUriTmp = savedInstanceState.getParcelable("imageCaptureUriTmp");
    	}		

	    ImageView imageCamera = (ImageView) findViewById(R.id.imageView_additem_camera);
	    imageCamera.setOnClickListener(this);   
	    
	    ImageView imageGallery = (ImageView) findViewById(R.id.imageView_additem_gallery);
	    imageGallery.setOnClickListener(this);   
	    
	    ImageView imageOK = (ImageView) findViewById(R.id.imageView_additem_ok);
	    imageOK.setOnClickListener(this);   

	    ImageView imageBack = (ImageView) findViewById(R.id.imageView_additem_back);
	    imageBack.setOnClickListener(this);   
	    
	    final AutoCompleteTextView category = (AutoCompleteTextView) findViewById(R.id.spinner_additem_category);
	    
	    int[] to = new int[] {
	    		android.R.id.text1	           
	    };
	    
	    // Starts with a null cursor. The filter query provider below supplies cursors as the user
	    // types, and FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch them for changes.
	    SimpleCursorAdapter cursorAdapter  = new SimpleCursorAdapter(
                this,
                android.R.layout.simple_list_item_1,
                null,
                new String[] {"name"},
                to,
                android.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // AutocompleteTextView uses CursorToStringConverter to convert any row of its data into a String. 
        // Since we use SimpleCursorAdapter as an adapter, each list item is map to a layout resource 
        // containing TextView. By default, list items will be mapped to only one TextView, and this TextView 
        // sets contents to data in string format (by "value".toString()). This process can be customized by 
        // implementing setViewBinder(SimpleCursorAdapter.ViewBinder viewBinder). 
        // This is useful when data contains TABs or Carriage Return Line Feeds.
        cursorAdapter.setCursorToStringConverter(
        	new SimpleCursorAdapter.CursorToStringConverter(){
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    // Supplies the text put into the field when a suggestion is chosen: the row's
                    // name column rather than the cursor's toString.
                    final int colIndex = cursor.getColumnIndexOrThrow("name");
                    return cursor.getString(colIndex);
                }
            }
        );
        
        // FilterQueryProvider is used to perform filtering in a background thread. 
        // This is useful for example when the data source is a database. Using database queries 
        // in the UI thread can delay the application launch, for example AutoCompleteTextView 
        // created when the application is first started. 
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint becomes "", which binds the pattern "%" and so matches every
                // category.
                String txt = "";
                if (constraint != null)
                    txt = constraint.toString();

                final String category_projection[] = new String[]{
                        "_id",
                        "name"
                    };
                
            	// Prefix match: typing "ki" binds "ki%" and returns the categories whose names
            	// start with "ki", sorted by name. A '%' or '_' the user types still acts as a
            	// LIKE wildcard.
            	StringBuffer selection = new StringBuffer("name")
            		.append(" LIKE ?");
            	final String selectionArgs[] = new String[]{ txt + "%" };

                final Cursor cursor = getContentResolver().query(CategoryProvider.CONTENT_URI, 
                		category_projection, 
                		selection.toString(), 
                		selectionArgs, 
                		"name");
               
                return cursor;
            }
        });
        category.setAdapter(cursorAdapter);
        category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The clicked item is the adapter's cursor, already moved to that row, so the name
                // is read straight from it.
                final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                final String catname = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                category.setText(catname);
            }
        });
	    
	    // This branch only runs after recreation with an accepted picture. It redraws that picture
	    // read-only and rebuilds its pins from the restored strings.
	    if (mImageCaptureUri != null) {
    	    ImageInfo imageInfo = new ImageInfo();
		    TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_additem_picture);
		    imagePicture.setReadOnly(true);
		    imagePicture.setScaleMode(2);
		    // decodeURI fills imageInfo.scale, and setRealScale then hands that value to the view.
		    imagePicture.setImageBitmap(decodeURI(mImageCaptureUri, true, imageInfo));
		    imagePicture.setRealScale(imageInfo.scale);
		    
		    // Each pin string must hold at least no_pins ';'-separated entries, or the indexed
		    // reads in the loop below throw.
		    no_pins = extras.getInt("pins_no", 0);
			pins_x = extras.getString("pins_x");
			pins_y = extras.getString("pins_y");
			pins_id = extras.getString("pins_id");
			pins_color = extras.getString("pins_color");
			pins_scale = extras.getString("pins_scale");

	        String[] apins_x = pins_x.split(";");
	        String[] apins_y = pins_y.split(";");
	        String[] apins_id = pins_id.split(";");
	        String[] apins_color = pins_color.split(";");
	        String[] apins_scale = pins_scale.split(";");
			
			// Clearing first ensures each pin is added to the view exactly once.
			imagePicture.deleteAllPins();
			for (int i=0; i< no_pins; i++) {
				imagePicture.addPin(Integer.parseInt(apins_id[i]), 
						Integer.parseInt(apins_color[i]), 
						Float.parseFloat(apins_x[i]),
						Float.parseFloat(apins_y[i]),
						Float.parseFloat(apins_scale[i])
						); 
			}
	    }
		
        // Show ads in the free version.
        if (isFree())
        {
    		LinearLayout body_layout = (LinearLayout)findViewById(R.id.linearLayout_additem_body); 
        	showAds(body_layout);
        }
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
		
	     // Drops the pins and the bitmap from the picture view before the rest of the layout is
	     // unbound.
	     TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_additem_picture);
			imagePicture.deleteAllPins();
			imagePicture.setImageDrawable(null);
        
		unbindDrawables(findViewById(R.id.linearLayout_additem_body));
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_additem_camera:
			{
				// The capture app writes the full photo to the file named by EXTRA_OUTPUT. The
				// folder is created first so that this path exists.
				Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		        
				File folder = new File(Environment.getExternalStorageDirectory() + "/acmeapps_stufflocator/");
		        if(!folder.exists()) 
		        	folder.mkdirs();

		        // The current time in milliseconds makes the file name unique. The file goes in
		        // the Tmp field so a cancelled capture leaves the accepted picture untouched. The
		        // PICK_FROM_CAMERA result branch relies on this field already pointing at the
		        // file.
		        mImageCaptureUriTmp = Uri.fromFile(new File(Environment.getExternalStorageDirectory() 
		        		+ "/acmeapps_stufflocator/"
		        		+ "tmp_avatar_" + System.currentTimeMillis() 
		        		+ ".jpg"));
		         
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriTmp);
		        try {
		            intent.putExtra("return-data", true);
		             
		            startActivityForResult(intent, PICK_FROM_CAMERA);
		        } catch (ActivityNotFoundException e) {
		            // If no camera app can handle the intent, the stack trace is printed and
		            // nothing else changes.
		            e.printStackTrace();
		        }

			}
	        
			break;
		case R.id.imageView_additem_gallery:
			{
				Intent intent = new Intent();
		         
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		         
		        // The chooser lets the user pick which app answers ACTION_GET_CONTENT for any
		        // image type.
		        startActivityForResult(Intent.createChooser(intent, this.getString(R.string.images_chooser_file)), 
		        		PICK_FROM_FILE);
			}
	        
			break;
			
		case R.id.imageView_additem_ok:
			{
			    EditText name = (EditText) findViewById(R.id.editText_additem_name);
			    EditText desc = (EditText) findViewById(R.id.editText_additem_description);
			    AutoCompleteTextView category = (AutoCompleteTextView) findViewById(R.id.spinner_additem_category);
			    
			    // -1 means no matching category was found, and it triggers the insert below.
			    long catid = -1;

				final String category_projection[] = new String[]{
						"_id",
				        "name"
				    };
				
				final String category_values[] = new String[]{
					category.getText().toString().toLowerCase()
				};
			    
				// Case-insensitive exact match: typing "Kitchen" finds a stored "kitchen" or
				// "KITCHEN", because both sides are lower-cased before comparing.
				Cursor mCursor = getContentResolver().query(
	                
					CategoryProvider.CONTENT_URI, category_projection, "lower("
	                    + "name" + ")=?", category_values, null);
				
				if (mCursor == null) {
					Log.e(TAG, "mCursor is null");
				} else if (mCursor.getCount() < 1) {
					Log.e(TAG, "mCursor - no record found");
				} else {
					mCursor.moveToFirst();
					catid = mCursor.getLong(mCursor.getColumnIndex("_id"));
				}
				// The cursor is closed whether or not a row was found.
				if (mCursor != null)
					mCursor.close();
				
				// Create the category if it does not exist yet
				if (catid == -1) 
				{
					ContentValues cvCat = new ContentValues();
		            cvCat.put("name", category.getText().toString()); 
		            
		            // The category is inserted with the text exactly as typed, keeping its case.
		            Uri insertCategory = this.getContentResolver().insert(CategoryProvider.CONTENT_URI, cvCat);
		            if (insertCategory != null) {
		            	String path = insertCategory.getPath();
		            	// The Uri the provider returns ends in the new row id, so a path ending in
		            	// "/12" gives catid 12. If the insert returns null, catid stays -1 and the
		            	// item is stored with -1.
		            	catid = Long.parseLong(path.substring(path.lastIndexOf('/')+1));
		            }
				}
				
				ContentValues cvLoc = new ContentValues();
	            cvLoc.put("idcategory", catid); 
	            cvLoc.put("name", name.getText().toString()); 
	            cvLoc.put("description", desc.getText().toString());
	            cvLoc.put("update_time", System.currentTimeMillis());

	            // Stays empty until the update further down writes the picture file path.
	            cvLoc.put("uri", "");
	            
	            Uri insertLocator = this.getContentResolver().insert(LocatorProvider.CONTENT_URI, cvLoc);
	            // Stays 0 if the insert returns null, and the pins and picture file then use id 0.
	            long idDataLoc = 0;
	            if (insertLocator != null) {
	            	String path = insertLocator.getPath();
					idDataLoc = Long.parseLong(path.substring(path.lastIndexOf('/')+1));
				}

				// The default of 1 leaves pin coordinates unchanged when there is no picture.
				float pinScaleOnImage = 1;
	            ImageInfo imageInfo = new ImageInfo();
				Bitmap bmp = null;
				if (mImageCaptureUri != null)
				{
					// Decodes with false, unlike the true used for display, to get the bitmap that
					// is saved. Its imageInfo.scale multiplies the marked coordinates: a pin at
					// x=100 with scale 2.5 is stored at 250.
					bmp = decodeURI(mImageCaptureUri, false, imageInfo);
					pinScaleOnImage = imageInfo.scale;
				}
				
		        String[] apins_x = pins_x.split(";");
		        String[] apins_y = pins_y.split(";");
		        String[] apins_id = pins_id.split(";");
		        String[] apins_color = pins_color.split(";");
		        String[] apins_scale = pins_scale.split(";");
				
				// Inserts one pin row per pin, linked through idlocator to the item just inserted.
				// Only the coordinates are multiplied; the pin's own scale is stored as marked.
				for (int i=0; i< no_pins; i++) {
					ContentValues cvPin = new ContentValues();
					cvPin.put("idlocator", idDataLoc); 
					cvPin.put("type", Integer.parseInt(apins_id[i])); 
					cvPin.put("color", Integer.parseInt(apins_color[i])); 
					cvPin.put("scale", Float.parseFloat(apins_scale[i])); 
					cvPin.put("coord_x", Float.parseFloat(apins_x[i]) * pinScaleOnImage); 
					cvPin.put("coord_y", Float.parseFloat(apins_y[i]) * pinScaleOnImage); 

					this.getContentResolver().insert(PinsProvider.CONTENT_URI, cvPin);
				}
					
				if (mImageCaptureUri != null)
				{
					File picFile = null;
		        	StorageUtility storageUtil = new StorageUtility(); 
		        	// If the storage check fails, picFile stays null. Then neither the path nor
		        	// the image is saved, and the item row keeps its empty uri.
		        	if (storageUtil.checkExternalStorage()) {
		        		File settingFileFolder = new File(Environment.getExternalStorageDirectory() + "/acmeapps_stufflocator");
		                if (!settingFileFolder.exists()) {
		                    if (!settingFileFolder.mkdirs()) {
		                        Log.w(TAG, "Faild to create storage folder: " + settingFileFolder.getAbsolutePath());
		                    }
		                }
		                
		    			File folder = new File(Environment.getExternalStorageDirectory() + "/acmeapps_stufflocator/");
		    	        if(!folder.exists()) 
		    	        	folder.mkdirs();
		    	        
			    		// The file name comes from the new row id, e.g. pic_42.jpg for id 42, so
			    		// each item gets its own file.
			    		picFile = new File(Environment.getExternalStorageDirectory() + "/acmeapps_stufflocator/" + "pic_"+idDataLoc+".jpg");
		        	}		
					
		        	if (picFile != null) {
						// Save Uri in DB
			            ContentValues cvLoc1 = new ContentValues();
			            cvLoc1.put("uri", picFile.getAbsolutePath());
			            
			            String where = "_id" + "=?";
						String[] selectionArgs = { Long.toString(idDataLoc) }; 
						// The path is written to the item row before the bitmap is compressed to
						// JPEG at quality 90.
						getContentResolver().update(LocatorProvider.CONTENT_URI, cvLoc1, where, selectionArgs);
									
						storageUtil.saveBitmapImage(bmp, picFile, Bitmap.CompressFormat.JPEG, 90);
		        	}
				}
				
				// RESULT_OK tells the calling screen that an item was added.
				setResult(RESULT_OK);
				this.finish();
			}
	        
			break;
			
		case R.id.imageView_additem_back:
			setResult(RESULT_CANCELED);
			this.finish();
			break;
	        
		default:
			break;
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A result other than RESULT_OK, such as a cancelled capture, pick or marking, changes
	    // nothing, so the previous picture and pins stay.
	    if (resultCode == RESULT_OK) 
	    {
		    if (requestCode == PICK_FROM_FILE)
		    {
		        // The gallery returns the chosen picture's Uri in the intent data. The camera
		        // branch does not read data and uses the Uri set before the capture.
		        mImageCaptureUriTmp = data.getData();
				makeMarking();
		    }
		    if (requestCode == PICK_FROM_CAMERA)
		    {
				makeMarking();
		    }
		    
		    if (requestCode == PICK_FROM_MARKING) 
		    {
				// Only here does the candidate picture become the accepted one. The pin strings
				// come back under the same keys that onSaveInstanceState writes.
				mImageCaptureUri = mImageCaptureUriTmp;
				no_pins = data.getIntExtra("pins_no", 0);
				pins_x = data.getStringExtra("pins_x");
				pins_y = data.getStringExtra("pins_y");
				pins_id = data.getStringExtra("pins_id");
				pins_color = data.getStringExtra("pins_color");
				pins_scale = data.getStringExtra("pins_scale");

		        String[] apins_x = pins_x.split(";");
		        String[] apins_y = pins_y.split(";");
		        String[] apins_id = pins_id.split(";");
		        String[] apins_color = pins_color.split(";");
		        String[] apins_scale = pins_scale.split(";");

				ImageInfo imageInfo = new ImageInfo();
			    TouchImageView imagePicture = (TouchImageView) findViewById(R.id.imageView_additem_picture);
			    imagePicture.setReadOnly(true);
			    imagePicture.setScaleMode(2);
			    // Same redraw as in onCreate: decode for display, pass the scale to the view, then
			    // rebuild the pins.
			    imagePicture.setImageBitmap(decodeURI(mImageCaptureUri, true, imageInfo));
			    imagePicture.setRealScale(imageInfo.scale);
				
				imagePicture.deleteAllPins();
				for (int i=0; i< no_pins; i++) {
					imagePicture.addPin(Integer.parseInt(apins_id[i]), 
							Integer.parseInt(apins_color[i]), 
							Float.parseFloat(apins_x[i]),
							Float.parseFloat(apins_y[i]),
							Float.parseFloat(apins_scale[i])
							); 
				}
		    }
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the marking screen for the new picture; its result arrives as PICK_FROM_MARKING.
	 * Always returns true.
	 */
	private boolean makeMarking() {
		
	    Intent intent = new Intent(this, ItemMarkingActivity.class);
	    // The marking screen receives the candidate picture as the intent data.
	    intent.setData(mImageCaptureUriTmp);
	    intent.putExtra("return-data", true);

	    startActivityForResult(intent, PICK_FROM_MARKING);
	    
		return true;
	}	

}
