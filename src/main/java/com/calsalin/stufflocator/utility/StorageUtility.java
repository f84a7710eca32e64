package com.calsalin.stufflocator.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//*************************************************
//CLASS StorageUtility -- Contains Storage Functions
//*************************************************

public class StorageUtility {

    //FUNCTION: Check for external storage read/write access
    public boolean checkExternalStorage() {
        // Only MEDIA_MOUNTED yields true; read-only media counts as no access, because callers
        // need write access too.
        String ExternalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(ExternalStorageState)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(ExternalStorageState)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        //If we don't have access, return false
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return false;
        //Otherwise we have access, so return true
        } else {
            return true;
        }
    }

    //FUNCTION: Save raw data to disk
    public void saveRawData(byte[] rawData, File mediaFile){

        // Any failure is only logged, so the caller gets no signal that the save failed.
        FileOutputStream fos = null;
        try {
            //Create file to save to
            fos = new FileOutputStream(mediaFile.getAbsolutePath());
            fos.write(rawData);
            fos.flush();
            //Close file
            fos.close();

        } catch (Exception e) {
            Log.e("saveImage", "Error in saving image", e);
            close(fos);
        }
    }

    //FUNCTION: Save Bitmap Image data to disk
    public void saveBitmapImage(Bitmap mySavedImage, File mediaFile, Bitmap.CompressFormat fileFormat, int imageQuality){

        FileOutputStream fos = null;
        try {
            //Create file to save to
            fos = new FileOutputStream(mediaFile.getAbsolutePath());
            // Quality runs 0 to 100 and is ignored by lossless formats such as PNG.
            mySavedImage.compress(fileFormat, imageQuality, fos);
            fos.flush();
            //Close file
            fos.close();

        } catch (Exception e) {
            Log.e("saveImage", "Error in saving image", e);
            close(fos);
        }
    }

    //FUNCTION: Save Data to Internal storage
    public void saveToInternalStorage(byte[] notePadFile, String notePadFileName, Context myContext) {

        FileOutputStream outputStream = null;
        try {
            //Setup output stream to file
            outputStream = myContext.openFileOutput(notePadFileName, Context.MODE_PRIVATE);
            outputStream.write(notePadFile, 0, notePadFile.length);
            //close file
            outputStream.close();

        } catch (Exception e) {
            Log.e("saveFile", "Error in saving file", e);
            close(outputStream);
        }
    }


    //FUNCTION: Load Data from Internal storage
    public byte[] loadFromInternalStorage(String notePadFileName, Context myContext ) {
        // A missing file, an empty file or an exception all return null, so callers must check for
        // null.
        int length = 0;
        byte[] returnData = null;
        FileInputStream inputStream = null;

        try {
            //Attempt to get file.
            File localFile = new File(myContext.getFilesDir(), notePadFileName);

            //Calculate file size
            if (localFile.exists()) {
                // The size is cast to int, so this assumes files under 2 GB.
                length = (int) localFile.length();
            }

            //Extract data
            if (length != 0) {
                //Setup input stream of file
                inputStream = myContext.openFileInput(notePadFileName);
                returnData = new byte[length];
                //Read file into buffer
                inputStream.read(returnData, 0, length);
                //close file
                inputStream.close();

            }

        } catch (Exception ex) {

            Log.e("JAVA_DEBUGGING", "Exception while reading in saved data");
            ex.printStackTrace();
            close(inputStream);
        }

        //Return the file data
        return returnData;
    }

    // Closes a stream left open by a failed read or write; a second close does nothing.
    private void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            Log.e("close", "Error in closing file", e);
        }
    }
}
