/*
 * Image helpers for camera YUV frames: one compresses a YuvImage to a JPEG file under external
 * storage, and the other converts it to an ARGB bitmap through native code. File and conversion
 * errors are printed or logged, not thrown.
 */
package sdt.barcode.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

public class BarcodeReaderUtil {
	
	static {
		System.loadLibrary("jsdtbarcode-arm");
	}

	/**
	 * Builds the path as the storage root, then directory_name joined with exactly one slash, then
	 * a trailing slash if missing, then file_name; for example "scans" and "a.jpg" give
	 * root/scans/a.jpg. A non-null directory_name must be non-empty, since its first character is
	 * read. If the directories cannot be created, this shows up as a FileNotFoundException when
	 * the stream opens.
	 */
	public static void savePictureToJpegOnSDCard(YuvImage image, int quality, String directory_name, String file_name) {	
		 
		 FileOutputStream os = null;
		 
         try {
	        	 String directory = Environment.getExternalStorageDirectory().toString(); 
	        	 
	        	 if (directory_name != null) {
	        		 if (directory_name.charAt(0) == '/')
	        			 directory += directory_name;
	        		 else
	        			 directory += "/" + directory_name;
	        	 }
	        	 
	        	 File dir = new File(directory);
	        	 if (dir != null)
	        		 dir.mkdirs();
	        	 
	        	 Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
	        	 
	        	 if (directory.charAt(directory.length() - 1) != '/')
	        		 directory += "/";
	        	 
	        	 String file_path = directory + file_name;
	        	 
	        	 os = new FileOutputStream(file_path);
	        	 
	        	 
	        	 // The whole frame is compressed, and quality is passed straight through as the
	        	 // JPEG quality.
	        	 image.compressToJpeg(rect, quality, os);
				 os.close();
				
		 } catch (FileNotFoundException e) {
				
			 e.printStackTrace();
				
		 } catch (IOException e) {
				
			 e.printStackTrace();
				
		 }
	}
	
	private static native void decodeYUV(int[] out, byte[] fg, int width, int height);  
	
	/**
	 * Returns null for a null image, or when an exception is thrown before the bitmap is created.
	 * The native decoder fills one ARGB int per pixel, width*height in all, which setPixels copies
	 * row by row with a stride of width.
	 */
	public static Bitmap decodeImageToBitmap(YuvImage image) {
		 
		Bitmap bm = null;  
		
        if (image != null) {
        	IntBuffer buf = IntBuffer.allocate(image.getWidth() * image.getHeight());  
        	if (buf != null && buf.array() != null) {
    	        try {
	    	        int[] out = buf.array();  
	    	        
	    	        byte[] yuv_data = image.getYuvData();
	    	        int width = image.getWidth();  
	    	        int height = image.getHeight(); 
	    	        
	    	        decodeYUV(out, yuv_data, width, height);  
	    			
	    	        bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	        if (bm != null)
	    	        	bm.setPixels(out, 0, width, 0, 0, width, height);
    	        } catch (Exception ex) {
    	        	Log.d("STD-BRC", "YUV Decode Exception: " + ex.getMessage());
    	        }
    		
        	}
        }
        
        return bm;  
	}
}
