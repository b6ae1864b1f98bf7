/*
 * Loads, resizes, crops, blurs, masks and saves wallpaper bitmaps on Android through static
 * methods that share one set of decode options and one white Paint. Images come in through
 * loadBitmap or loadExternalBitmap, which limit memory by subsampling while decoding. They go out
 * through copyBitmap, which writes a full JPEG, a second JPEG under a _blur name and a
 * center-cropped, corner-masked PNG thumbnail, or through saveTempFile into the external-storage
 * cache directory. The helpers build new bitmaps with Bitmap.createBitmap and recycle the
 * intermediates they create, and some also recycle bitmaps passed in, so each method's ownership
 * rule matters. The sizeTrimmable* scans return border widths as fractions, which become the pixel
 * margins the five-argument doTrim takes once multiplied by the bitmap's size.
 */
package com.quadetia.android.layerwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BitmapHelper {
	
    private static final String TAG = "GalleryEngine";
    /**
     * colorDistance runs from 0 to about 1.73 (sqrt(3)*255/256), so 0.1 marks two pixels as
     * different once their RGB distance exceeds 25.6.
     */
    private final static double FUZZ = 0.1d;

    //Shared decode options and paint
    public static final BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * inSampleSize 4 keeps every fourth pixel in each direction, so the decode holds 1/16 of the
     * pixels; loadBitmap uses it only for the retry after an OutOfMemoryError.
     */
    public static final BitmapFactory.Options optionsScale = new BitmapFactory.Options();
    /**
     * RGB_565 takes 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
     */
    public static final Bitmap.Config defaultConfig = Bitmap.Config.RGB_565;
    /**
     * Thumbnail canvases use this config so the corner pixels doRoundCorner sets to 0 stay
     * transparent in the saved PNG.
     */
    public static final Bitmap.Config pngConfig = Bitmap.Config.ARGB_8888;
    public static final Paint defaultPaint = new Paint();
    static {
    	// These Options and the Paint are shared static mutable objects, so changing a field
    	// changes every later decode or draw that uses them.
    	options.inPreferredConfig = defaultConfig;
    	optionsScale.inSampleSize = 4;
    	defaultPaint.setColor(Color.WHITE);
    }
    

    //Image max size
    public final static int IMAGE_MAX_SIZE = 1280;
    /**
     * loadExternalBitmap checks the 1440 width only for an exact 1440x1280 match; everything else
     * is judged against IMAGE_MAX_SIZE.
     */
    public final static int IMAGE_MAX_WIDTH_SIZE = 1440;
    //Thumb max size
    public final static int THUMB_WIDTH = 500;
	/**
	 * The crop size copyBitmap passes to doTrim for the thumbnail file.
	 */
	public final static int THUMB_HEIGHT = 724;
	
	//存放内部缓存数据的目录	.internalCache
    public static String internalCacheDirPath = ".internalCache";

	
	/**
	 * Decodes dirname/filename as RGB_565 and returns null when the file is missing, the decode
	 * fails or both decode attempts run out of memory.
	 */
	public static final Bitmap loadBitmap(String dirname, String filename) {

		File imageFile = new File(dirname, filename);
		String bitmapPath = imageFile.getAbsolutePath();

		Log.i(TAG, "Load image from path: " + bitmapPath);

		Bitmap rst = null;
		// The outer try catches an OutOfMemoryError thrown by the subsampled retry inside the
		// inner catch.
		try {
			try {
				if ( imageFile.exists() ) {
					rst = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				} else {
					Log.i(TAG, bitmapPath + " does not exist.");
				}
			} catch (OutOfMemoryError e) {
				// Asks for a collection before the retry so the failed first allocation's memory
				// can be reclaimed.
				System.gc();
				Log.i(TAG, "Image too big, attempting to scale.");
				rst = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), optionsScale);
				Log.i(TAG, "Scale successful.");
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Scale failed: " + imageFile.getAbsolutePath());
		}
		
		return rst;
	}
	
	
	/**
	 * Load the bitmap and scale the bitmap.
	 */
	public final static Bitmap loadExternalBitmap(File bitmapFile) {
		// Any exception, such as a missing file, is printed and the result stays null, or keeps
		// whatever bitmap was decoded before the failure.
		Bitmap rst = null;
		try {
			//1. Check the image's width and height;
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(bitmapFile);
	        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
	        // allocated; the stream is used up, so step 3 opens the file again.
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	        
	        //2. Calculate the scale factor depending on the width and height
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inPreferredConfig = defaultConfig;
	        o2.inPreferQualityOverSpeed = true;
	        o2.inDither = true;
	        Log.i(TAG, "Bitmap "+ bitmapFile + " width: "+o.outWidth+", height: "+o.outHeight);
	        // The exact target wallpaper size keeps the default sample size of 1.
	        if ( o.outHeight == IMAGE_MAX_SIZE && o.outWidth == IMAGE_MAX_WIDTH_SIZE ) {
	        	Log.i(TAG, "It's the 1440x1280 right size wallpaper.");
	        } else {
		        if ( o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE ) {
		            // Rounds log2(longest side / 1280) to the nearest power of two: a 4000x3000
		            // image gives log2(3.125)=1.64, rounded to 2, scale 4, decoding 1000x750; a
		            // 1700-pixel side gives 0.41, rounded to 0, scale 1, so results can stay above
		            // 1280.
		            int scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth))/Math.log(0.5)));
		            Log.i(TAG, "scale factor: "+ scale);
		            o2.inSampleSize = scale;
		        }
	        }
	        
	        //3. Scale the bitmap
	        in = new FileInputStream(bitmapFile);
	        rst = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        
	        // This tests the height from the bounds pass, not the decoded height: an 800x600 file
	        // is enlarged by 1280/600=2.13 to about 1707x1280, while a 4000x3000 file subsampled
	        // to 750 high is not. The factor comes from the decoded height, so a 4000x1000 file
	        // subsampled to 1000x250 is enlarged by 5.12 to 1280 high too.
	        if ( o.outHeight < IMAGE_MAX_SIZE-200 ) {
	        	try {
	                float scale = IMAGE_MAX_SIZE / (float) rst.getHeight();
	                Log.i(TAG, "Try to enlarge the bitmap. It is a dangerous operation. scale: "+scale);
		        	Bitmap scaled = doScale(rst, scale);
	        		// Guards against recycling the bitmap that is about to be returned when
	        		// createBitmap hands back its source.
	        		if ( scaled != rst ) {
	        			recyleBitmap(rst);
	        			rst = scaled;
	        		}
	        	} catch (Throwable e) {
	        		e.printStackTrace();
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rst;
		
	}
	
	/**
	 * Write the full, blur and thumb images of the bitmap into the given directory.
	 */
	public static final boolean copyBitmap(Bitmap fromBitmap, String imagePath,
		int defaultIndex, boolean isDefault, int blurMaskId, Bitmap[] corners) {

		// Returns before any directory is created, so a null bitmap leaves the file system
		// untouched.
		if (fromBitmap == null) {
			Log.w(TAG, "copyBitmap()'s fromBitmap is null ");
			return false;
		}
		
		File toImagePath = new File(imagePath);
		if ( ! toImagePath.exists() ) {
			// A failed mkdirs is only logged; the file writes that follow then throw IOException
			// and the method returns false.
			boolean isCreated = toImagePath.mkdirs();
			if ( ! isCreated ) {
				Log.w(TAG, "Failed to create toImagePath: "+toImagePath);
			}
		}
		
		FileOutputStream fos = null;
		//Write the full bitmap
		try {
			// For index 3 this writes bg_3.jpg, or bg_default_3.jpg when isDefault is set.
			File bitmapFile = new File(toImagePath, getImageName(defaultIndex, "", isDefault));
			bitmapFile.createNewFile();
			fos = new FileOutputStream(bitmapFile);
			fromBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//Write the blur bitmap
		try {
			// Names the file bg_<default_>_blur<index>.jpg, at JPEG quality 100 like the full
			// image.
			File bitmapFile = new File(toImagePath, getImageName(defaultIndex, "_blur", isDefault));
			bitmapFile.createNewFile();
			fos = new FileOutputStream(bitmapFile);
			fromBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.i(TAG, e.getMessage());
				}
			}
		}
		
		//Write the thumb bitmap
		Bitmap thumbBitmap = null;
		try {
			File bitmapFile = new File(toImagePath, getImageName(defaultIndex, "_thumb", isDefault));
			// doTrim returns a new 500x724 ARGB_8888 bitmap, and doRoundCorner masks that same
			// bitmap in place, so the reassignment keeps the same object.
			thumbBitmap = doTrim(fromBitmap, THUMB_WIDTH, THUMB_HEIGHT);
			if ( corners != null ) {
				thumbBitmap = doRoundCorner(thumbBitmap, corners);
			}
			fos = new FileOutputStream(bitmapFile);
			// PNG keeps the transparent corners even though getImageName gives the file a .jpg
			// suffix.
			thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			Log.i(TAG, e.getMessage());
			return false;
		} finally {
			// Only the thumbnail is recycled; copyBitmap never recycles fromBitmap, which stays
			// the caller's to release.
			if ( thumbBitmap != null ) {
				try {
					thumbBitmap.recycle();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Blur bitmap partially
	 */
	public static final Bitmap blurBitmap(Bitmap fromBitmap, Bitmap maskBitmap, int radius) {
		
		VariableBlurFilter filter = new VariableBlurFilter();
		
		int width = fromBitmap.getWidth();
		int height = fromBitmap.getHeight();

		// The mask is fitted to the source size: a 360x640 mask on a 720x1280 source is centered
		// at offset (180, 320) on a white background.
		if ( maskBitmap.getWidth() != width ||
				maskBitmap.getHeight() != height ) {
    		Bitmap newMask = Bitmap.createBitmap(width, height, defaultConfig);
    		Canvas canvas = new Canvas(newMask);
    		canvas.drawColor(Color.WHITE);
    		int mWidth = maskBitmap.getWidth();
    		int mHeight = maskBitmap.getHeight();
    		
    		if ( mWidth <= width && mHeight <= height ) {
	    		int xOffset = (width - mWidth) / 2;
	    		int yOffset = (height-mHeight) / 2;
	    		int[] pixels = new int[mWidth*mHeight];
	    		maskBitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
	    		canvas.drawBitmap(pixels, 0, mWidth, xOffset, yOffset, mWidth, mHeight, false, defaultPaint);
    		} else {
    			// When either side of the mask is larger, the whole mask is stretched to the
    			// source size without keeping its aspect ratio.
    			Rect fromRect = new Rect(0,0,mWidth, mHeight);
    			Rect toRect = new Rect(0,0,width, height);
    			canvas.drawBitmap(maskBitmap, fromRect, toRect, defaultPaint);
    		}
    		
    		maskBitmap = newMask;
    	}
		
		int[] pixels = new int[width * height];
		maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// When the sizes already matched, this recycles the caller's mask bitmap; otherwise it
		// recycles only the temporary resized copy.
		recyleBitmap(maskBitmap);
		
        // The filter gets one mask value per source pixel, width*height in row order, the same
        // radius for both axes and a single pass.
        filter.setBlurMaskPixels(pixels);
        filter.setHRadius(radius);
        filter.setVRadius(radius);
        filter.setIterations(1);
		
		return filter.filter(fromBitmap);
	}
	
	/**
	 * Blurs at full resolution with an all-white mask over every pixel, so the work grows with the
	 * full pixel count.
	 */
	public static final Bitmap blurWholeBitmap2(Bitmap bitmap, int radius) {
		
		VariableBlurFilter filter = new VariableBlurFilter();
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		// Color.WHITE is opaque white (0xFFFFFFFF), so the mask covers every pixel.
		for(int i=0; i<pixels.length; i++) {
			pixels[i] = Color.WHITE;
		}
		
        filter.setBlurMaskPixels(pixels);
        filter.setHRadius(radius);
        filter.setVRadius(radius);
        filter.setIterations(1);
		
		return filter.filter(bitmap);
	}
	
	public static final Bitmap blurWholeBitmap(Bitmap bitmap, int radius) {
		
		// A 720x1280 bitmap is blurred as a 180x320 copy and scaled back by 4, so radius counts
		// pixels of the quarter-size copy.
		Bitmap scaledBitmap = doScale(bitmap, 1/4f);
		
		VariableBlurFilter filter = new VariableBlurFilter();
		
		int width = scaledBitmap.getWidth();
		int height = scaledBitmap.getHeight();

		int[] pixels = new int[width * height];
		for(int i=0; i<pixels.length; i++) {
			pixels[i] = Color.WHITE;
		}
		
        filter.setBlurMaskPixels(pixels);
        filter.setHRadius(radius);
        filter.setVRadius(radius);
        filter.setIterations(1);
		
		Bitmap blured = filter.filter(scaledBitmap);
		// The quarter-size intermediate is recycled; the input bitmap is left for the caller.
		recyleBitmap(scaledBitmap);
		return doScale(blured, 4.0f);
	}
	
	/**
	 * Null-safe, and always returns null so callers can write b = recyleBitmap(b) to drop the
	 * reference in the same statement.
	 */
	public static final Bitmap recyleBitmap(Bitmap bitmap) {
		if ( bitmap != null ) {
			bitmap.recycle();
			System.gc();
		}
		return null;
	}

	/**
	 * 获取对应的壁纸bitmap的文件名
	 * @param index
	 * @param type
	 * @param isDefault
	 * @return
	 */
	public static final String getImageName(int index, String type, boolean isDefault) {
		// Joins prefix, type and index: (3, "_thumb", true) gives bg_default__thumb3.jpg and (3,
		// "", false) gives bg_3.jpg.
		final StringBuilder buf = new StringBuilder(32);
	    buf.append("bg_");
		if (isDefault) {
			buf.append("default_");
		}		
		buf.append(type);
		buf.append(index);
		buf.append(".jpg");
		return buf.toString();
	}
	
    /**
     * 计算颜色距离
     */
    private final static double colorDistance(int color1, int color2) {
    	// Only RGB is compared; alpha differences never count.
    	int dr = Color.red(color1) - Color.red(color2);
    	int dg = Color.green(color1) - Color.green(color2);
    	int db = Color.blue(color1) - Color.blue(color2);
    	// Black against white gives sqrt(3*255*255)/256 = 1.73, and a difference of 20 in one
    	// channel gives 0.078, below FUZZ.
    	return Math.sqrt(dr * dr + dg * dg + db * db) / 256;
    }
    
    /**
     * 检查左边界拐点
     */
    public final static float sizeTrimmableLeft(Bitmap b) {
    	// Scans columns from the left, comparing vertical neighbours inside each column; a
    	// 1000-wide bitmap whose first change is in column 50 returns 0.05.
    	for (int i = 0; i < b.getWidth() - 1; i++) {
    		for (int j = 0; j < b.getHeight() - 1; j++) {
    			if (colorDistance(b.getPixel(i, j), b.getPixel(i, j + 1)) > FUZZ) {
    				return ((float) i) / b.getWidth();
    			}
    		}
    		// Also compares the top pixel of this column with the next column, so a change from
    		// one flat column to the next is caught too.
    		if (colorDistance(b.getPixel(i, 0), b.getPixel(i + 1, 0)) > FUZZ) {
				return ((float) i) / b.getWidth();
			}
    	}
    	// Returns 0 both for a uniform image and for a change in column 0; the two cases can't be
    	// told apart.
    	return 0;
    }
    
    /**
     * 检查右边界拐点
     */
    public final static float sizeTrimmableRight(Bitmap b) {
    	// Mirrors the left scan from the last column inward; i starts at 1 because column width-i
    	// is the i-th column from the right.
    	for (int i = 1; i < b.getWidth(); i++) {
    		for (int j = 0; j < b.getHeight() - 1; j++) {
    			if (colorDistance(b.getPixel(b.getWidth() - i, j), b.getPixel(b.getWidth() - i, j + 1)) > FUZZ) {
    				// Subtracting 1 makes a change in the very last column report 0.
    				return ((float) i - 1) / b.getWidth();
    			}
    		}
    		if (colorDistance(b.getPixel(b.getWidth() - i, 0), b.getPixel(b.getWidth() - i - 1, 0)) > FUZZ) {
				return ((float) i - 1) / b.getWidth();
			}
    	}    	
		return 0;
    }
    
    /**
     * 检查上边界拐点
     */
    public final static float sizeTrimmableTop(Bitmap b) {
    	// Scans rows from the top, comparing horizontal neighbours in each row and then the left
    	// pixel of the next row.
    	for (int i = 0; i < b.getHeight() - 1; i++) {
    		for (int j = 0; j < b.getWidth() - 1; j++) {
    			if (colorDistance(b.getPixel(j, i), b.getPixel(j + 1, i)) > FUZZ) {
    				return ((float) i) / b.getHeight();
    			}
    		}
    		if (colorDistance(b.getPixel(0, i), b.getPixel(0, i + 1)) > FUZZ) {
				return ((float) i) / b.getHeight();
			}
    	}    	
		return 0;
    }
    
    /**
     * 检查下边界拐点
     */
    public final static float sizeTrimmableBottom(Bitmap b) {
    	// Mirrors the top scan from the bottom row upward, again reporting i-1 so a change in the
    	// last row gives 0.
    	for (int i = 1; i < b.getHeight(); i++) {
    		for (int j = 0; j < b.getWidth() - 1; j++) {
    			if (colorDistance(b.getPixel(j, b.getHeight() - i), b.getPixel(j + 1, b.getHeight() - i)) > FUZZ) {
    				return ((float) i - 1) / b.getHeight();
    			}
    		}
    		if (colorDistance(b.getPixel(0, b.getHeight() - i), b.getPixel(0, b.getHeight() - i - 1)) > FUZZ) {
				return ((float) i - 1) / b.getHeight();
			}
    	}    	
		return 0;
    }
    
    /**
     * Scale the bitmap up when it is lower than the target and
     * crop its center into a new bitmap of the target size.
     */
    public static Bitmap doTrim(Bitmap fromBitmap, int toWidth, int toHeight) {
    	// Every pixel of the result is copied 1:1 from the center of the source, after an upscale
    	// when the source is shorter than the target.
    	float fromWidth = fromBitmap.getWidth();
    	float fromHeight = fromBitmap.getHeight();
    	Bitmap toBitmap = Bitmap.createBitmap(toWidth, toHeight, pngConfig);
    	Bitmap middleBitmap = fromBitmap;
    	
    	//0. Check whether the target height is larger than fromHeight
    	//Scale up the bitmap
    	Log.i(TAG, "targetWidth: "+toWidth+" fromWidth: "+fromWidth+", targetHeight: "+toHeight+", fromHeight: "+fromHeight);
    	// The scale factor comes from the height alone, so the width is enlarged by the same
    	// factor and the aspect ratio is kept.
    	if ( ( toHeight > fromHeight ) ) {
    		float scale = (float)toHeight / fromHeight;
    		middleBitmap = doScale(fromBitmap, scale, scale);
    		fromWidth = middleBitmap.getWidth();
    		fromHeight = middleBitmap.getHeight();
    	}
    	
    	// A 1440x1280 source cropped to 500x724 gives left=470, top=278, copying the rectangle
    	// 470..970 by 278..1002; an 800x600 source is first scaled by 1.207 to about 965x724,
    	// giving left=232, top=0.
    	int left = (int) (fromWidth-toWidth)/2;
    	int top = (int) (fromHeight-toHeight)/2;
    	int right = left+toWidth;
    	int bottom = top+toHeight;
    	Log.i(TAG, "left: "+left+" right: "+right+" top: "+top+" bottom: "+bottom);
    	
    	Canvas canvas = new Canvas(toBitmap);
    	Rect srcRect = new Rect(left, top, right, bottom);
    	Rect destRect = new Rect(0, 0, toWidth, toHeight);
    	canvas.drawBitmap(middleBitmap, srcRect, destRect, defaultPaint);
    	// Only the scaled intermediate is recycled; fromBitmap stays the caller's.
    	if ( middleBitmap != fromBitmap ) {
    		recyleBitmap(middleBitmap);
    	}
    	
    	return toBitmap;
    }
    
    /**
     * Scale the bitmap up when it is lower than the target and draw it
     * into a bitmap of the target size; returns the source bitmap.
     */
    public static Bitmap doTrim2(Bitmap fromBitmap, int toWidth, int toHeight) {
    	float fromWidth = fromBitmap.getWidth();
    	float fromHeight = fromBitmap.getHeight();
    	Bitmap toBitmap = Bitmap.createBitmap(toWidth, toHeight, pngConfig);
    	Bitmap middleBitmap = fromBitmap;
    	
    	//0. Check whether the target height is larger than fromHeight
    	//Scale up the bitmap
    	if ( toHeight > fromHeight ) {
    		float scale = (float)toHeight / fromHeight;
    		Log.i(TAG, "target height "+toHeight+" is larger than fromHeight: "+fromHeight+", scale: "+scale);
    		middleBitmap = doScale(fromBitmap, scale, scale);
    		fromWidth = middleBitmap.getWidth();
    		fromHeight = middleBitmap.getHeight();
    	}
    	
    	// left and top appear only in the log; the bitmap is drawn at the origin.
    	float left = Math.abs(fromWidth-toWidth)/2f;
    	float top = Math.abs(fromHeight-toHeight)/2f;
    	Log.i(TAG, "left: "+left+" top: "+top);
    	
    	Canvas canvas = new Canvas(toBitmap);
    	canvas.drawBitmap(middleBitmap, 0f, 0f, defaultPaint);
    	if ( middleBitmap != fromBitmap ) {
    		recyleBitmap(middleBitmap);
    	}
    	
    	return fromBitmap;
    }
	
	/**
	 * Round the corner for bitmap
	 */
	public static Bitmap doRoundCorner(Bitmap bitmap, Bitmap[] corners) {
		
		// Expects corners in the order top-left, bottom-left, top-right, bottom-right, all the
		// size of corners[0].
		int lt_wid = corners[0].getWidth();
		int lt_hgt = corners[0].getHeight();
		
		// Origins of the right and bottom corners: a 500x724 thumbnail with 20x20 corners gives
		// w=480 and h=704.
		int w = bitmap.getWidth()-lt_wid;
		int h = bitmap.getHeight()-lt_hgt;
		int[] tbuffer = new int[lt_wid * lt_hgt];
		
		//Do left up corner
		corners[0].getPixels(tbuffer, 0, lt_wid, 0, 0, lt_wid, lt_hgt);
		for(int i=0; i<lt_wid; i++) {
			for(int j=0; j<lt_hgt; j++) {
				// Shifting right by 24 and masking with 0xff takes the alpha byte; where it is 0,
				// the pixel becomes 0, transparent black, which needs a mutable bitmap with alpha.
				int trans = (tbuffer[j*lt_wid + i] >> (8*3)) & 0xff;
				if ( trans == 0 ) {
					bitmap.setPixel(i, j, 0);
				}
			}
		}
		
		//Do right up corner
		corners[2].getPixels(tbuffer, 0, lt_wid, 0, 0, lt_wid, lt_hgt);
		for(int i=0; i<lt_wid; i++) {
			for(int j=0; j<lt_hgt; j++) {
				int trans = (tbuffer[j*lt_wid + i] >> (8*3)) & 0xff;
				if ( trans == 0 ) {
					bitmap.setPixel(w+i, j, 0);
				}
			}
		}
		
		//Do left down corner
		corners[1].getPixels(tbuffer, 0, lt_wid, 0, 0, lt_wid, lt_hgt);
		for(int i=0; i<lt_wid; i++) {
			for(int j=0; j<lt_hgt; j++) {
				int trans = (tbuffer[j*lt_wid + i] >> (8*3)) & 0xff;
				if ( trans == 0 ) {
					bitmap.setPixel(i, h+j, 0);
				}
			}
		}
		
		//Do right down corner
		corners[3].getPixels(tbuffer, 0, lt_wid, 0, 0, lt_wid, lt_hgt);
		for(int i=0; i<lt_wid; i++) {
			for(int j=0; j<lt_hgt; j++) {
				int trans = (tbuffer[j*lt_wid + i] >> (8*3)) & 0xff;
				if ( trans == 0 ) {
					bitmap.setPixel(w+i, h+j, 0);
				}
			}
		}
		
		return bitmap;
	}
	
	
	/**
	 * Save the bitmap in the temporary cache file.
	 * @return the absolute path of the file, or null on failure
	 */
	public static String saveTempFile(Bitmap bitmap) {
		String outputFileName = null;
		// Returns null for a null or recycled bitmap and for any exception during the write.
		if ( bitmap != null && bitmap.isRecycled() == false ) {
			try {
				// The name comes from the current millisecond, so two saves in the same
				// millisecond use the same file.
				final File outputFile = new File(Environment.getExternalStorageDirectory(), 
						internalCacheDirPath+"/crop_"+System.currentTimeMillis()+".jpg");
				outputFile.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(outputFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				outputFileName = outputFile.getAbsolutePath();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return outputFileName;
	}
	
	/**
	 * Return a temp file name for store the cropped image
	 */
	public static File getTempFile() {
		try {
			// Only the path is built and its parent directories made; the file itself is not
			// created, and null is returned if that fails.
			final File outputFile = new File(Environment.getExternalStorageDirectory(), 
					internalCacheDirPath+"/crop_"+System.currentTimeMillis()+".jpg");
			outputFile.getParentFile().mkdirs();
			return outputFile;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * 按照给定的边界拐点裁剪位图
     * @param b
     * @param left
     * @param right
     * @param top
     * @param bottom
     * @return
     */
    public static Bitmap doTrim(Bitmap b, int left, int right, int top, int bottom) {
    	Log.d(TAG, "doTrim " + left + " " + right + " " + top + " " + bottom);
    	// Negative margins count as 0.
    	if (left < 0) left = 0;
    	if (right < 0) right = 0;
    	if (top < 0) top = 0;
    	if (bottom < 0) bottom = 0;
    	// A 1000x800 bitmap with left 100, right 50, top 0, bottom 20 becomes 850x780 starting at
    	// (100, 0); margins that use up a whole dimension return the original object itself.
    	if (left + right < b.getWidth() && top + bottom < b.getHeight()) {
    		return Bitmap.createBitmap(b, left, top, b.getWidth() - right - left, b.getHeight() - bottom - top, null, true);
    	}
    	return b;
    }
    
    /**
     * 按照给定的角度旋转位图
     * @param b Normally only small bitmap
     * @param degree
     * @return
     */
    public static Bitmap doRotate(Bitmap b, float degree) {
		final Matrix matrix = new Matrix();
		// The rotation is about the origin, and createBitmap moves the result into its bounding
		// box, so a 200x100 bitmap turned by 90 degrees comes back 100x200.
		matrix.postRotate(degree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }
    
	public static Bitmap doScale(Bitmap b, float scale) {
		final Matrix matrix = new Matrix();
		// Passing true filters the result: scale 0.25 turns 720x1280 into 180x320, and 4 turns it
		// back.
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	}
	
	/**
	 * Scale the bitmap with separate horizontal and vertical factors.
	 */
	public static Bitmap doScale(Bitmap b, float scaleX, float scaleY) {
		final Matrix matrix = new Matrix();
		// Separate factors stretch each axis on its own; doTrim passes the same value for both.
		matrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	}
	
}
