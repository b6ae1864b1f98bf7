/*
 * Manages three wallpaper image slots and the bitmaps decoded from them. Each slot holds a file
 * path, a default image name, or a deletion marker, and the list is saved to SharedPreferences
 * under one key per slot. Bitmaps load lazily through loadBitmap, which tries the cache directory
 * first, then the slot's original file (copying it back into the cache), then the bundled default
 * copy in the cache, and finally copies the defaults out of assets again. Position setters and
 * edit methods recycle or drop the decoded bitmaps so the next getter reloads them. Public methods
 * synchronize on the instance, so the engine and the settings side can share one list.
 */
package com.quadetia.android.layerwallpaper;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageList {
	
	/**
	 * The full key is this prefix plus the slot index, e.g. "imagepathlist.0" to
	 * "imagepathlist.2".
	 */
	private static final String PREF_KEY = "imagepathlist.";
	
	public static final int TOTAL_IMAGS = 3;
	public static final String[] DEFAULT_IMG_ASSETS = { "bg_0.jpg", "bg_1.jpg", "bg_2.jpg" };
	/**
	 * Static, so every instance shares it; only the first constructor that finds it null decodes
	 * it, from DEFAULT_IMG_ASSETS[1].
	 */
	public static Bitmap defaultBitmap = null;
	public static final String TYPE_ORIGI = "";
	public static final String TYPE_BLUR = "_blur";
	public static final String TYPE_THUMB = "_thumb";
	
	private static final String TAG = "GalleryEngine";
	/**
	 * Stored in a slot in place of a path. loadBitmap returns null for such a slot, and restore
	 * moves currentPosition past it.
	 */
	private static final String DELETE_TOKEN = "!DELETED!";
	
	/**
	 * After restore this holds one entry per DEFAULT_IMG_ASSETS item, in the same order as the
	 * thumbnails array.
	 */
	private ArrayList<String> imagePathList = new ArrayList<String>(TOTAL_IMAGS);
	private int currentPosition = 0;
	/**
	 * Stays -1 until a position change happens while a blur bitmap is held.
	 */
	private int lastPosition = -1;
	
	private Bitmap currentBitmap = null;
	private Bitmap currentBlurBitmap = null;
	private Bitmap lastBitmap = null;
	private Bitmap lastBlurBitmap = null;
	private Bitmap[] thumbnails = null;
	private String cachedDir = null;
	private AssetManager assetManager = null;
	
	private Bitmap maskBitmap = null;
	private int blurRadius = 10;
	private Bitmap defaultThumbnail = null;
	private SharedPreferences prefs = null;
	private Bitmap[] corners = null;
	
	public ImageList(String cachedDir, AssetManager assets, int blurRadius) {
		this(cachedDir, assets, blurRadius, null);
	}

	/**
	 * Restores the slot list before anything else so currentPosition already skips deleted slots.
	 * Asset failures are only printed and leave the matching field null.
	 */
	public ImageList(String cachedDir, AssetManager assets, int blurRadius, SharedPreferences prefs) {
		this.cachedDir = cachedDir;
		this.assetManager = assets;
		this.prefs = prefs;
		thumbnails = new Bitmap[DEFAULT_IMG_ASSETS.length];
		// Restore the saved image list
		restoreImagePathList();
		
		try {
			InputStream is = assetManager.open("varblur128.png");
			maskBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		defaultThumbnail = loadDefaultThumbnail();
		if ( defaultBitmap == null ) {
			try {
				InputStream is = assets.open(DEFAULT_IMG_ASSETS[1]);
				defaultBitmap = BitmapFactory.decodeStream(is);
				is.close();
				Log.i(TAG, "Create default bitmap");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Recycles every held bitmap and returns null, so a caller can write list =
	 * list.recycleAllResources() to drop its reference in the same step.
	 */
	public ImageList recycleAllResources() {
		currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
		currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
		lastBitmap = BitmapHelper.recyleBitmap(lastBitmap);
		lastBlurBitmap = BitmapHelper.recyleBitmap(lastBlurBitmap);
		
		if ( thumbnails != null ) {
			for ( Bitmap t : thumbnails ) {
				// Array entries are recycled but not cleared; loadBitmap checks isRecycled, so
				// later getters decode them again.
				BitmapHelper.recyleBitmap(t);
			}
		}
		maskBitmap = BitmapHelper.recyleBitmap(maskBitmap);
		defaultThumbnail = BitmapHelper.recyleBitmap(defaultThumbnail);
		
		if (corners != null ) {
			for ( Bitmap t : corners ) {
				BitmapHelper.recyleBitmap(t);
			}
		}
		System.gc();
		return null;
	}
	
	/**
	 * @return the currentPosition
	 */
	public synchronized int getCurrentPosition() {
		return currentPosition;
	}
	
	public synchronized int getLastPosition() {
		return lastPosition;
	}
	
	/**
	 * Same as setCurrentPosition, except that this version drops the references to the current
	 * bitmaps without recycling them. Out-of-range indices are only logged.
	 */
	public synchronized void setCurrentPosition2(int newIndex) {
		if ( newIndex < 0 || newIndex >= imagePathList.size() ) {
			Log.i(TAG, "newIndex " + newIndex + " is outofrange " + imagePathList.size());
		} else {
			if ( !DELETE_TOKEN.equals(imagePathList.get(newIndex)) ) {
				if ( currentBlurBitmap != null ) {
					lastPosition = currentPosition;
					lastBitmap = currentBitmap;
					lastBlurBitmap = currentBlurBitmap;
					recyleLastBitmap();
				}
				//This image is not deleted.
				currentPosition = newIndex;
				//Don't clear the currentBitmap yet
				currentBitmap = null;
				currentBlurBitmap = null;
				Log.i(TAG, "set current position to " + newIndex);
			} else {
				//This is a deletion
				currentPosition = newIndex;
				currentBitmap = null;
				currentBlurBitmap = null;
				Log.i(TAG, "set current position to a delete node: " + newIndex);
			}					
		}
	}
	
	/**
	 * When a bitmap is held, the last pair is recycled and the current bitmap moves to the last
	 * fields, where the fade draws it until recyleLastBitmap. The current fields are then emptied
	 * so the next getter decodes the new slot. A deleted slot is still accepted as the position.
	 */
	public synchronized void setCurrentPosition(int newIndex) {
		if ( newIndex < 0 || newIndex >= imagePathList.size() ) {
			Log.i(TAG, "newIndex " + newIndex + " is outofrange " + imagePathList.size());
		} else {
			if ( !DELETE_TOKEN.equals(imagePathList.get(newIndex)) ) {
				if ( currentBitmap != null ) {
					recyleLastBitmap();
					lastPosition = currentPosition;
					lastBitmap = currentBitmap;
					// getCurrentBlurBitmap hands out the current bitmap itself.
					lastBlurBitmap = currentBitmap;
					currentBitmap = null;
				}
				//This image is not deleted.
				currentPosition = newIndex;
				currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
				currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
				Log.i(TAG, "dalvikvm set current position to " + newIndex);
			} else {
				//This is a deletion
				currentPosition = newIndex;
				currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
				currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
				Log.i(TAG, "dalvikvm set current position to a delete node: " + newIndex);
			}					
		}
	}
	public synchronized Bitmap getCurrentBitmap() {
		// Reuses the held bitmap unless it is null or recycled, in which case loadBitmap decodes
		// it for currentPosition.
		currentBitmap = loadBitmap(TYPE_ORIGI, currentBitmap, currentPosition);
		return currentBitmap;
	}
	
	public synchronized Bitmap getCurrentBlurBitmap() {
		// Returns the original-type bitmap; no separate blurred copy is loaded here.
		return getCurrentBitmap();
	}
	
	public synchronized Bitmap getLastBlurBitmap() {
		return lastBlurBitmap;
	}

	/**
	 * Return the thumbnail of current selected image.
	 * @return
	 */
	public synchronized Bitmap getCurrentThumbnail() {
		// Several slots can share the one default thumbnail object. If that object gets recycled
		// through one slot, loadDefaultThumbnail sees isRecycled and decodes it again.
		thumbnails[currentPosition] = loadBitmap(TYPE_THUMB, thumbnails[currentPosition], currentPosition);
		if ( thumbnails[currentPosition] == null ) {
			thumbnails[currentPosition] = loadDefaultThumbnail();
		}			
		return thumbnails[currentPosition];
	}
	
	public synchronized Bitmap[] getThumbnails() {
		for ( int i=0; i<thumbnails.length; i++ ) {
			thumbnails[i] = loadBitmap(TYPE_THUMB, thumbnails[i], i);
			if ( thumbnails[i] == null ) {
				thumbnails[i] = loadDefaultThumbnail();
			}
		}
		return thumbnails;
	}
	
	public synchronized Bitmap[] getCorners() {
		// Decoded once from corner_0.png to corner_3.png. Any failure sets the array back to null,
		// so the next call tries all four again.
		if ( corners == null ) {
			corners = new Bitmap[4];
			try {
				for ( int i=0; i<corners.length; i++ ) {
					if ( corners[i] == null || corners[i].isRecycled() ) {
						InputStream is = assetManager.open("corner_" + i + ".png");
						corners[i] = BitmapFactory.decodeStream(is);
						is.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				corners = null;
			}
		}
		return corners;
	}
	
	/**
	 * Delete the specific position image from imagePathList. If this operation
	 * removes all the images from system, throw a warning and don't execute.
	 * @param position
	 */
	public synchronized void deleteBitmap(int position) {
		if ( position >=0 && position < imagePathList.size() ) {
			//Perform the delete operation only if there are other images in system.
			boolean allOtherDeleted = true;
			for ( int i=0; i<imagePathList.size(); i++ ) {
				if ( (i != position) && !DELETE_TOKEN.equals( imagePathList.get(i) ) ) {
					allOtherDeleted = false;
					break;
				}
			}
			if ( allOtherDeleted ) {
				Log.w(TAG, "cannot delete all images from system");
			} else {
				deleteCacheFile(position, TYPE_ORIGI);
				deleteCacheFile(position, TYPE_BLUR);
				deleteCacheFile(position, TYPE_THUMB);
				
				if ( position == currentPosition ) {
					currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
					currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
					// Moves to the next slot that is not deleted, wrapping at the end (2 of 3 goes
					// to 0); the check above leaves at least one.
					do {
						currentPosition = (currentPosition+1)%imagePathList.size();
					} while ( DELETE_TOKEN.equals(imagePathList.get(currentPosition)) );
				}
				
				//Recycle the current thumbnail
				thumbnails[position] = BitmapHelper.recyleBitmap(thumbnails[position]);
				imagePathList.set(position, DELETE_TOKEN);
				storeImagePathList();
			}
		}
	}

	/**
	 * Replace an image with a new one.
	 * @param position
	 * @param newPath
	 */
	public synchronized void replaceBitmap(int position, String newPath) {
		if ( position >=0 && position < imagePathList.size() ) {
			File newImageFile = new File(newPath);
			Bitmap newImageBitmap = BitmapHelper.loadExternalBitmap(newImageFile);

			if ( position == currentPosition ) {
				currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
				currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);				
			}

			//Recycle the current thumbnail
			thumbnails[position] = BitmapHelper.recyleBitmap(thumbnails[position]);
			
			BitmapHelper.copyBitmap(newImageBitmap, cachedDir, position, 
					false, blurRadius, getCorners());				
			imagePathList.set(position, newImageFile.getAbsolutePath());
			storeImagePathList();
		}
	}
	
	/**
	 * Even if deleteBitmap refuses because this is the last live slot, the slot is still set to
	 * its non-default image name and saved.
	 */
	public synchronized void resetBitmap(int position) {
		deleteBitmap(position);
		imagePathList.set(position, BitmapHelper.getImageName(position, TYPE_ORIGI, false));
		storeImagePathList();
	}
	
	public synchronized void resetAllBitmaps() {
		Log.i(TAG, "Reset all bitmaps");
		for ( int i=0; i<imagePathList.size(); i++ ) {
			deleteCacheFile(i, TYPE_ORIGI);
			deleteCacheFile(i, TYPE_BLUR);
			deleteCacheFile(i, TYPE_THUMB);
			thumbnails[i] = BitmapHelper.recyleBitmap(thumbnails[i]);
			// Each slot goes back to its bundled asset name, using the same index in
			// DEFAULT_IMG_ASSETS, so the list must not be longer than that array.
			imagePathList.set(i, DEFAULT_IMG_ASSETS[i]);
			Log.i(TAG, "delete the " + i + " bitmap.");
		}
		currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
		currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
		currentPosition = (currentPosition+1)%imagePathList.size();
		Log.i(TAG, "recyle current resources.");
		storeImagePathList();
		Log.i(TAG, "Refresh prefrences.");
	}
	
	/**
	 * Returns true only when the file existed and was removed.
	 */
	private boolean deleteCacheFile(int position, String type) {
		String imageName = BitmapHelper.getImageName(position, type, false);
		File imageFile = new File(cachedDir, imageName);
		boolean deleted = false;
		if ( imageFile.exists() ) {
			Log.i(TAG, "Delete cache file from cachedir: " + imageFile.getAbsolutePath());
			deleted = imageFile.delete();
		}
		return deleted;
	}
	
	private Bitmap loadDefaultThumbnail() {
		// Decodes noImage.jpg with the shared decode options only when there is no usable copy. On
		// an IOException the old value is returned.
		if ( defaultThumbnail == null || defaultThumbnail.isRecycled() ) {
	    	InputStream is;
			try {
				is = assetManager.open(Constants.NO_IMAGE);
		    	defaultThumbnail = BitmapFactory.decodeStream(is, null, BitmapHelper.options);
		    	is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return defaultThumbnail;
	}
	
	/**
	 * @return the maskBitmap
	 */
	public synchronized Bitmap getMaskBitmap() {
		return maskBitmap;
	}
	
	/**
	 * @param maskBitmap the maskBitmap to set
	 */
	public synchronized void setMaskBitmap(Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
	}

	/**
	 * @return the blurRadius
	 */
	public synchronized int getBlurRadius() {
		return blurRadius;
	}

	/**
	 * @param blurRadius the blurRadius to set
	 */
	public synchronized void setBlurRadius(int blurRadius) {
		this.blurRadius = blurRadius;
	}

	
	/**
	 * @param forceClean - If true, compulsorily copy default images to cache dir.
	 */
	public synchronized boolean syncDefaultBitmap(boolean forceClean) throws IOException {
		Log.i(TAG, "sync default images to output dir.");
		boolean result = false;
		File cacheDirFile = new File(cachedDir);
		File[] childFiles = cacheDirFile.listFiles();
		if ( childFiles != null ) {
			for ( File child : childFiles ) {
				if ( forceClean || child.length() <= 0 ) {
					child.delete();
				}
			}
		}
		for ( int i=0; i<DEFAULT_IMG_ASSETS.length; i++ ) {
			File origFile = new File(cachedDir, BitmapHelper.getImageName(i, TYPE_ORIGI, true));
			File blurFile = new File(cachedDir, BitmapHelper.getImageName(i, TYPE_BLUR, true));
			File thumbFile = new File(cachedDir, BitmapHelper.getImageName(i, TYPE_THUMB, true));
			
			// All three variants must exist and be non-empty; a zero-length file counts as
			// missing.
			boolean fileExists = (origFile.exists() && blurFile.exists() && thumbFile.exists() &&
					origFile.length() > 0 && blurFile.length() > 0 && thumbFile.length() > 0);
			
			if ( !fileExists ) {
			    InputStream is = null;
				try {
					is = assetManager.open(DEFAULT_IMG_ASSETS[i]);
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, BitmapHelper.options);
				    result = BitmapHelper.copyBitmap(bitmap, cachedDir, i, true, blurRadius, getCorners());
				} catch (IOException e) {
					throw e;
				} finally {
					if ( is != null ) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				Log.i(TAG, origFile + " and " + blurFile + " and " + thumbFile + " all exists.");
			}
		}
		// Drops the bitmaps decoded from the files that were just replaced, so getters reload from
		// the new copies.
		if ( forceClean ) {
			currentBitmap = BitmapHelper.recyleBitmap(currentBitmap);
			currentBlurBitmap = BitmapHelper.recyleBitmap(currentBlurBitmap);
			thumbnails[currentPosition] = BitmapHelper.recyleBitmap(thumbnails[currentPosition]);
		}
		return result;
	}
	
	/**
	 * Writes one key per slot and commits synchronously. Exceptions are only printed, so a failed
	 * store leaves the saved values unchanged.
	 */
	private void storeImagePathList() {
		try {
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				for ( int i=0; i<DEFAULT_IMG_ASSETS.length; i++ ) {
					editor.putString(PREF_KEY + i, imagePathList.get(i));
					Log.i(TAG, "Store " + i + " with " + imagePathList.get(i));
				}
				editor.commit();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without prefs, every slot gets its non-default cache name. With prefs, each slot falls back
	 * to that name when its key is missing. The skip loop ends because deleteBitmap always leaves
	 * at least one live slot.
	 */
	private void restoreImagePathList() {
		try {
			if ( prefs == null ) {
				for ( int i=0; i<DEFAULT_IMG_ASSETS.length; i++ ) {
					imagePathList.add(i, BitmapHelper.getImageName(i, TYPE_ORIGI, false));
				}
			} else {
				for ( int i=0; i<DEFAULT_IMG_ASSETS.length; i++ ) {
					String path = BitmapHelper.getImageName(i, TYPE_ORIGI, false);
					path = prefs.getString(PREF_KEY + i, path);
					imagePathList.add(path);
					Log.i(TAG, "restore " + i + " with " + path);
				}
				while ( DELETE_TOKEN.equals( imagePathList.get(currentPosition) ) ) { 
					currentPosition = (currentPosition + 1)%imagePathList.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void recyleLastBitmap() {
		lastBitmap = BitmapHelper.recyleBitmap(lastBitmap);
		lastBlurBitmap = BitmapHelper.recyleBitmap(lastBlurBitmap);
	}

	/**
	 * Decoding order: the held bitmap, then the cache file for this type, then the slot's original
	 * file (which is copied into the cache), then the default file in the cache, then a fresh sync
	 * from assets.
	 */
	private Bitmap loadBitmap(String type, Bitmap bitmap, int position) {
		String imagePath = imagePathList.get(position);
		if ( DELETE_TOKEN.equals(imagePath) ) {
			bitmap = null;
		} else {
			if ( bitmap == null || bitmap.isRecycled() ) {
				if ( !GalleryWallpaper.isMounted() ) {
					Log.i(TAG, "ImageList.loadBitmap sdcard is unavailable");
					// With no external storage mounted, returns at once and skips the default
					// fallbacks.
					return null;
				}
				String imageName = BitmapHelper.getImageName(position, type, false);
				// load from cache dir
				bitmap = BitmapHelper.loadBitmap(cachedDir, imageName);
				if ( bitmap == null ) {
					// load from the original saved path
					String originalImageFilePath = imagePathList.get(position);
					File originalImageFile = new File(originalImageFilePath);
					if ( originalImageFile.exists() ) {
						bitmap = BitmapHelper.loadBitmap(originalImageFile.getParent(), originalImageFile.getName());
						if ( bitmap != null ) { 
			    			BitmapHelper.copyBitmap(bitmap, cachedDir, position, false, blurRadius,
			    					getCorners());
			    			
			    			// Compares references rather than contents, which holds as long as
			    			// callers pass the TYPE_ constants themselves.
			    			if ( type != TYPE_ORIGI ) {
			    				// The type doesn't match TYPE_ORIGI, so we load from cachedDir again
			    				bitmap = BitmapHelper.loadBitmap(cachedDir, imageName);
			    			}
						}
					}
				}
			}
			if ( bitmap == null ) {
				String imageDefaultName = BitmapHelper.getImageName(position, type, true);
				File imageDefaultFile = new File(cachedDir, imageDefaultName);
				if ( imageDefaultFile.exists() ) {
					//Load this bitmap if all above approaches failed
					bitmap = BitmapHelper.loadBitmap(imageDefaultFile.getParent(), imageDefaultFile.getName());
				}
				//After all of the approaches failed.
				if ( bitmap == null ) {
					try {
						boolean syncResult = syncDefaultBitmap(false);
						if ( syncResult ) {
							// The sync wrote the default files again, so this slot's copy is read.
							bitmap = BitmapHelper.loadBitmap(cachedDir, imageDefaultName);
						} else {
							Log.i(TAG, "Failed to sync default images.");
						}
					} catch (IOException e) {
						Log.i(TAG, e.getMessage(), e);
					}
				}
			}
		}
		return bitmap;
	}	
	
}
