/*
 * Lets the user place numbered, coloured pins on a picture and hands the pin list back to the
 * caller. Pins travel as a count plus five parallel semicolon-joined strings (x, y, id, colour,
 * scale). They are read from the launching intent or from saved state in onCreate, written to
 * saved state in onSaveInstanceState, and returned as result extras when OK is tapped. onClick
 * serves every button. The current tool colour picks the pin icons through setPinImages and is
 * kept in shared preferences under START_COLOR.
 */
package com.calsalin.stufflocator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calsalin.stufflocator.container.ImageInfo;
import com.calsalin.stufflocator.view.TouchImageView;

import java.util.List;

//============================================================================================
public class ItemMarkingActivity extends BaseActivity implements View.OnClickListener
//============================================================================================
{
	/**
	 * Non-null while the colour popup is showing; swatch clicks and the colours button reset it to
	 * null.
	 */
	public PopupWindow popupWindow;
	TouchImageView imagePinView = null;
	/**
	 * 1 to 4 map to the red, yellow, green and blue swatches and icon sets.
	 */
	int tool_color = 1;
	/**
	 * Lets the colours button toggle the popup: open when false, close when true.
	 */
	boolean color_window_open = false;

	// If the system needs to kill the activity, this saves its state.
@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The launching extras are copied first so the pin keys written below replace the
		// originals with the current pins.
		if (getIntent().getExtras() != null)
			outState.putAll(getIntent().getExtras());

		// For save current pins
		String   sx = "";
		String   sy = "";
		String  sid = "";
		String  scolor = "";
		String  sscale = "";
		// Each value gets a trailing ';'. For example, pins at (10.5, 20.0) and (3.0, 4.0) give sx
		// "10.5;3.0;", and all five strings keep the same order.
		List<TouchImageView.PinDesc>  pins = imagePinView.getPins();
		for (int i=0;i<pins.size();i++) {
			TouchImageView.PinDesc pin = pins.get(i);
			sx += pin._x + ";"; 
			sy += pin._y + ";"; 
			sid += pin.pin_id + ";" ;
			scolor += pin.pin_color + ";" ;
			sscale += pin.pin_scale + ";" ;
		}
		// The count is stored apart from the strings because onCreate only splits when it is above
		// zero and loops exactly that many times.
		outState.putInt("pins_no", pins.size());
		outState.putString("pins_x", sx);
		outState.putString("pins_y", sy);
		outState.putString("pins_id", sid);
		outState.putString("pins_color", scolor);
		outState.putString("pins_scale", sscale);
		outState.putInt("tool_color", tool_color);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_marking);

        String   sx;
        String   sy;
        String  sid;
        String  scolor;
        String  sscale;
        int 	pins_no;
		// A fresh launch takes pins from the caller's extras, in the same format this activity
		// returns. After recreation the saved bundle is used instead, which also carries
		// tool_color.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			pins_no =  extras.getInt("pins_no");
			sx =  extras.getString("pins_x");
			sy =  extras.getString("pins_y");
			sid =  extras.getString("pins_id");
			scolor =  extras.getString("pins_color");
			sscale =  extras.getString("pins_scale");
		} else {
			pins_no =  savedInstanceState.getInt("pins_no");
			sx =  savedInstanceState.getString("pins_x");
			sy =  savedInstanceState.getString("pins_y");
			sid =  savedInstanceState.getString("pins_id");
			scolor =  savedInstanceState.getString("pins_color");
			sscale =  savedInstanceState.getString("pins_scale");
			tool_color =  savedInstanceState.getInt("tool_color");
		}

        // The intent's data URI is the picture being marked.
        Uri imageUri = getIntent ().getData ();

        ImageView imgOK = (ImageView)findViewById(R.id.imageView_marking_ok);
		imgOK.setOnClickListener(this);
	    ImageView imgBack = (ImageView)findViewById(R.id.imageView_marking_back);
		imgBack.setOnClickListener(this);
	    ImageView pin1 = (ImageView)findViewById(R.id.imageView_marking_pin1);
		pin1.setOnClickListener(this);
	    ImageView pin2 = (ImageView)findViewById(R.id.imageView_marking_pin2);
		pin2.setOnClickListener(this);
	    ImageView pin3 = (ImageView)findViewById(R.id.imageView_marking_pin3);
		pin3.setOnClickListener(this);
	    ImageView pin4 = (ImageView)findViewById(R.id.imageView_marking_pin4);
		pin4.setOnClickListener(this);
	    ImageView pin5 = (ImageView)findViewById(R.id.imageView_marking_pin5);
		pin5.setOnClickListener(this);
	    ImageView pin_colors = (ImageView)findViewById(R.id.imageView_marking_pin_colors);
		pin_colors.setOnClickListener(this);
	    ImageView pin_trash = (ImageView)findViewById(R.id.imageView_marking_pin_trash);
		pin_trash.setOnClickListener(this);

		ImageInfo imageInfo = new ImageInfo();
		imagePinView = (TouchImageView)findViewById(R.id.imageView_marking_picture);
        // imageInfo goes through decodeURI before its scale is read, so these two calls must stay
        // in this order.
        imagePinView.setImageBitmap(decodeURI(imageUri, true, imageInfo));
		imagePinView.setRealScale(imageInfo.scale);

		if (pins_no > 0) {
			// String.split drops the trailing empty entry, so "10.5;3.0;" yields two values. Each
			// array needs at least pins_no entries or the loop below indexes past its end.
			String[]   apins_x = sx.split(";");
			String[]   apins_y = sy.split(";");
			String[]  apins_id = sid.split(";");
			String[]  apins_color = scolor.split(";");
			String[]  apins_scale = sscale.split(";");
	        // Each pin is rebuilt from the same index in all five arrays, so the strings must stay
	        // aligned.
	        for (int i=0;i<pins_no;i++) {
				// Add pin to pin list
				imagePinView.addPin(
						Integer.parseInt(apins_id[i]),
						Integer.parseInt(apins_color[i]), 
						Float.parseFloat(apins_x[i]), 
						Float.parseFloat(apins_y[i]),
						Float.parseFloat(apins_scale[i])
						);
			}
		}

        // Read after the pin restore, so a stored START_COLOR replaces any tool_color taken from
        // saved state. The default of 1 shows the red icons.
        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
    	tool_color = pref.getInt("START_COLOR", 1);
    	// Must run after tool_color is final so the five buttons show icons in the matching
    	// colour.
    	setPinImages();

		// For AD support...
		if (isFree()) {
			// Ads are placed inside the main body layout only in the free build.
			LinearLayout body_layout = (LinearLayout)findViewById(R.id.linearLayout_marking_body);
			showAds(body_layout);
		}
	}


    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	TouchImageView imagePicture = (TouchImageView)findViewById(R.id.imageView_marking_picture);
    	// Pins and the bitmap are dropped before the view tree is unbound, so nothing keeps the
    	// picture alive after the activity goes.
    	imagePicture.deleteAllPins();
   	
    	// force images cleared to allow GC to clear.
    	imagePicture.setImageDrawable(null);
    	unbindDrawables(findViewById(R.id.linearLayout_marking_body));
    	// A colour popup still open would outlive this activity's window.
    	if (popupWindow != null)
    		popupWindow.dismiss();
    } 


	@Override
	public void onClick(View v) {
		// Handle item selection
		int id = v.getId();
		// Each of the five pin buttons adds the pin with its own number (1 to 5) in the current
		// tool colour.
		if (id == R.id.imageView_marking_pin1) {
			imagePinView.addPin(1, tool_color);
		}
		
		else if (id == R.id.imageView_marking_pin2) {
			imagePinView.addPin(2, tool_color);
		}
		
		else if (id == R.id.imageView_marking_pin3) {
			imagePinView.addPin(3, tool_color);
		}
		
		else if (id == R.id.imageView_marking_pin4) {
			imagePinView.addPin(4, tool_color);
		}
		
		else if (id == R.id.imageView_marking_pin5) {
			imagePinView.addPin(5, tool_color);
		}
		
		else if (id == R.id.imageView_marking_pin_trash) {
			// The trash button removes a pin through the view; the view decides which one.
			imagePinView.deletePin();
		}
		
		else if (id == R.id.imageView_marking_pin_colors) {
			// The colours button toggles: the first tap builds and shows the popup, the next tap
			// closes it.
			if (!color_window_open) {
				LayoutInflater layoutInflater 
	                	     = (LayoutInflater)getBaseContext()
	                	      .getSystemService(LAYOUT_INFLATER_SERVICE);  
				// Inflated without a parent; the popup supplies the window, sized to wrap its
				// content.
				View popupView = layoutInflater.inflate(R.layout.window_colors, null);
		        popupWindow = new PopupWindow(popupView, 
                        WindowManager.LayoutParams.WRAP_CONTENT, 
                        WindowManager.LayoutParams.WRAP_CONTENT);

		        ImageView color_red = (ImageView)popupView.findViewById(R.id.imageView_colors_red);
		        // Every swatch does the same steps with its own number. It sets tool_color, closes
		        // the popup, clears both popup fields, saves START_COLOR so the next onCreate
		        // starts in this colour, then refreshes the icons.
		        color_red.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
        				tool_color = 1;
        				popupWindow.dismiss(); 
        		        popupWindow = null;
        		        color_window_open = false;

        		        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        	        	// commit writes synchronously, so the colour is on disk before the icons
        	        	// change.
        	        	pref.edit().putInt("START_COLOR", tool_color).commit();

        		        setPinImages();
                    }
                });
		        
		        ImageView color_yellow = (ImageView)popupView.findViewById(R.id.imageView_colors_yellow);
		        color_yellow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
        				tool_color = 2;
        				popupWindow.dismiss(); 
        		        popupWindow = null;
        		        color_window_open = false;

        		        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        	        	pref.edit().putInt("START_COLOR", tool_color).commit();
        	        	
        		        setPinImages();
                    }
                });

		        ImageView color_green = (ImageView)popupView.findViewById(R.id.imageView_colors_green);
		        color_green.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
        				tool_color = 3;
        				popupWindow.dismiss(); 
        		        popupWindow = null;
        		        color_window_open = false;

        		        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        	        	pref.edit().putInt("START_COLOR", tool_color).commit();

        		        setPinImages();
                    }
                });

		        ImageView color_blue = (ImageView)popupView.findViewById(R.id.imageView_colors_blue);
		        color_blue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
        				tool_color = 4;
        				popupWindow.dismiss(); 
        		        popupWindow = null;
        		        color_window_open = false;

        		        SharedPreferences pref = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        	        	pref.edit().putInt("START_COLOR", tool_color).commit();

        		        setPinImages();
                    }
                });
		        
			    ImageView pin_colors = (ImageView)findViewById(R.id.imageView_marking_pin_colors);
                // Anchored directly under the colours button with no offset. The flag is set only
                // after the popup is shown.
                popupWindow.showAsDropDown(pin_colors, 0, 0);
                color_window_open = true;

			} else {
				
				// Guarded because a swatch click may already have dismissed and nulled the popup.
				if (popupWindow != null) {
					popupWindow.dismiss(); 
			        popupWindow = null;
				}
				color_window_open = false;
			}
		}
		
		else if (id == R.id.imageView_marking_ok) {
			// For save current pins
			String   sx = "";
			String   sy = "";
			String  sid = "";
			String  scolor = "";
			String  sscale = "";
			List<TouchImageView.PinDesc>  pins = imagePinView.getPins();
			for (int i=0;i<pins.size();i++) {
				TouchImageView.PinDesc pin = pins.get(i);
				sx += pin._x + ";"; 
				sy += pin._y + ";"; 
				sid += pin.pin_id + ";" ;
				scolor += pin.pin_color + ";" ;
				sscale += pin.pin_scale + ";" ;
			}
			
			Intent result = new Intent();
			// The count goes with the strings so the receiver knows how many entries to take from
			// each split.
			result.putExtra("pins_no", pins.size());
			result.putExtra("pins_x", sx);
			result.putExtra("pins_y", sy);
			result.putExtra("pins_id", sid);
			result.putExtra("pins_color", scolor);
			result.putExtra("pins_scale", sscale);
			// The result must be set before finish for the caller to receive it.
			setResult (RESULT_OK, result);
			
			finish();
		}
		
		else if (id == R.id.imageView_marking_back) {
			// Back returns no pin data, so the caller keeps whatever pins it had.
			setResult (RESULT_CANCELED);
			finish();
		}
	}

	
	/**
	 * Swaps all five pin button icons to the set for tool_color; it reads only that field and the
	 * views.
	 */
	private void setPinImages() {
		
	    ImageView pin1 = (ImageView)findViewById(R.id.imageView_marking_pin1);
	    ImageView pin2 = (ImageView)findViewById(R.id.imageView_marking_pin2);
	    ImageView pin3 = (ImageView)findViewById(R.id.imageView_marking_pin3);
	    ImageView pin4 = (ImageView)findViewById(R.id.imageView_marking_pin4);
	    ImageView pin5 = (ImageView)findViewById(R.id.imageView_marking_pin5);
		
		// A tool_color outside 1 to 4 matches no branch and leaves the icons as they were.
		if (tool_color == 1) {
			pin1.setImageResource(R.drawable.pin1r_40);
			pin2.setImageResource(R.drawable.pin2r_40);
			pin3.setImageResource(R.drawable.pin3r_40);
			pin4.setImageResource(R.drawable.pin4r_40);
			pin5.setImageResource(R.drawable.pin5r_40);
		} else if (tool_color == 2) {
			pin1.setImageResource(R.drawable.pin1y_40);
			pin2.setImageResource(R.drawable.pin2y_40);
			pin3.setImageResource(R.drawable.pin3y_40);
			pin4.setImageResource(R.drawable.pin4y_40);
			pin5.setImageResource(R.drawable.pin5y_40);
		} else if (tool_color == 3) {
			pin1.setImageResource(R.drawable.pin1g_40);
			pin2.setImageResource(R.drawable.pin2g_40);
			pin3.setImageResource(R.drawable.pin3g_40);
			pin4.setImageResource(R.drawable.pin4g_40);
			pin5.setImageResource(R.drawable.pin5g_40);
		} else if (tool_color == 4) {
			pin1.setImageResource(R.drawable.pin1b_40);
			pin2.setImageResource(R.drawable.pin2b_40);
			pin3.setImageResource(R.drawable.pin3b_40);
			pin4.setImageResource(R.drawable.pin4b_40);
			pin5.setImageResource(R.drawable.pin5b_40);
		}
	}


}
