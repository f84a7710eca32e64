package com.calsalin.stufflocator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.calsalin.stufflocator.container.ImageInfo;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;

public class BaseActivity extends FragmentActivity {
	protected void unbindDrawables(View view) {

		if (view.getBackground() != null) {
			// Clearing the callback stops the drawable from holding a reference back to this view.
			view.getBackground().setCallback(null);
		}

		// AdapterView does not support removeAllViews, so its children are left in place.
		if ( (view instanceof ViewGroup) && !(view instanceof AdapterView) ) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	protected boolean isFree() {
		// Разберемся FREE или PRO ??? 
		SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
		int app_type = sharedPref.getInt("APPLICATION_TYPE", 0); 
	    // True only when the stored type is 1. A missing key reads as 0, giving false.
	    return app_type == 1;
	}

	protected void showAds(LinearLayout body_layout) {
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		LinearLayout.LayoutParams adParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,  // Width
						LinearLayout.LayoutParams.WRAP_CONTENT); // Height

		// Add the adView to it
		body_layout.addView(adView,adParams);

		// Initiate a generic request to load it with an ad
		AdRequest re = new AdRequest();
		adView.loadAd(re);
	}


	protected Bitmap decodeURI(String filePath, boolean adapt, ImageInfo imageInfo){
		return prepareBitmap(filePath, adapt, imageInfo);
	}   

	protected Bitmap decodeURI(Uri imageUri, boolean adapt, ImageInfo imageInfo){
		String[] medData = { MediaStore.Images.Media.DATA };
		Cursor picCursor = getContentResolver().query(imageUri, medData, null, null, null); 
		String imgPath = null;
		if (picCursor!=null){
			int index = picCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// No row, e.g. for a deleted image, leaves imgPath null, and no bitmap is decoded.
			if (picCursor.moveToFirst())
				imgPath = picCursor.getString(index);
			picCursor.close();
		} else {
			// Without a cursor the URI's own path is used as the file path.
			imgPath = imageUri.getPath(); 
		}
		return prepareBitmap(imgPath, adapt, imageInfo);
	}   



	protected Bitmap prepareBitmap(String imgPath, boolean adapt, ImageInfo imageInfo) {
		int IMAGE_MAX_SIZE = 1400;

		int width_tmp, height_tmp;

// ****************************************************************
// Этот код позволяет узнать размеры фотографии.
// ****************************************************************
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		// Получаем размеры ORIGINAL файла
		BitmapFactory.decodeFile(imgPath, bmpOptions);
		// Размеры оригинального изображения из файла
		height_tmp=bmpOptions.outHeight;
		width_tmp=bmpOptions.outWidth;
		// Сохраняем данные в принемаемый класс
		imageInfo.orig_height = height_tmp;
		imageInfo.orig_width = width_tmp;

// *****************************************************************
// Определим какое уменьшение оригинала нужно для получения 1400px.
// *****************************************************************
		int scale = 1; 
		while(true){
			// Strict less-than, so an image exactly 1400 px wide still gets halved. Example:
			// 3000x2000 fails at 1 and at 2 (1500), and passes at 4 (750x500), so scale is 4.
			if (	(width_tmp/scale < IMAGE_MAX_SIZE) && (height_tmp/scale < IMAGE_MAX_SIZE)	){
				break;
			}
			// Doubling keeps scale a power of two, which is the step inSampleSize decodes by. A
			// failed bounds read leaves -1 sizes, which pass at once with scale 1.
			scale*=2;
		}
		// Сохраняем данные в принемаемый класс новые данные
		imageInfo.need_scale = scale;

// *****************************************************************
// Этот код позволяет получить bitmap с уменьшенным x4, x2 раз
// *****************************************************************
		bmpOptions.inSampleSize = scale; 
		bmpOptions.inJustDecodeBounds = false;


// *****************************************************************
// Получаем РЕАЛЬНЫЙ bitmap
// *****************************************************************
		Bitmap pic = BitmapFactory.decodeFile(imgPath, bmpOptions);

// *****************************************************************
// Ищем его реальные размеры
// *****************************************************************
		Bitmap bitmap=null;

		// Returns null when the file cannot be decoded. The new_ and orig_ sizes stored in
		// imageInfo stay unrotated.
		if (pic!=null)
		{
			// Сохраняем данные в принемаемый класс новые данные
			imageInfo.new_height = pic.getHeight();
			imageInfo.new_width = pic.getWidth();
			// Ratio of decoded width to original width, taken before rotation, e.g. 750 / 3000 =
			// 0.25.
			imageInfo.scale = (float)pic.getWidth() / width_tmp;

			// опредляем применение поворота
			Matrix matrix = new Matrix();

			// If the EXIF data cannot be read, the image is returned unrotated rather than
			// failing.
			try {

				ExifInterface exif = new ExifInterface(imgPath);
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

				// EXIF codes 6, 3 and 8 map to 90, 180 and 270 degree turns. Any other code,
				// including the mirrored ones, leaves the identity matrix.
				if (orientation == null || orientation.equals(String.valueOf(ExifInterface.ORIENTATION_NORMAL))) {
					// На фотографии - нет инструкции по повороту 
				} else if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
					matrix.postRotate(90);
				} else if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
					matrix.postRotate(180);
				} else if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
					matrix.postRotate(270);
				} 


			} catch (IOException e) {
				// Ошибка программная, не нужно делать поворот изображения.
			}

			// Применяем поворот !! Если был назначен выше.
			bitmap = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), matrix, true);


		}

		return bitmap;
	}

}
