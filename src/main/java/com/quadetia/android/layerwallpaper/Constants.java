/*
 * Shared string constants: the hidden cache directory name, prefixes and file names for cached
 * wallpaper images, bundled asset names, and the keys used for stored settings. The class holds
 * only static final fields.
 */
package com.quadetia.android.layerwallpaper;

public abstract class Constants {

	/**
	 * The leading dot hides the directory from normal listings on Unix-like file systems such as
	 * Android's.
	 */
	public static final String TEMP_DIR = ".LayerWallpaper";
	
	//Default constants
	public static final String DELETE_IMAGE = "delete.jpg";
	public static final String NO_IMAGE = "noImage.jpg";
	public static final String TEMP_MASK_FILE = "mask_";
	public static final String TEMP_BG_FILE = "bg_";
	public static final String TEMP_STRING = "temp";
	public static final String TEMP_PREVIEW_BG_FILE = "bg_preview_";
	public static final String TEMP_PREVIEW_MASK_FILE = "mask_preview_";
	public static final String TEMP_THUMB_BG_FILE = "thumbbg_";
	public static final String BG_NAME_STRING = "bg_";
	/**
	 * These names start at bg_1, while ImageList keeps its own default list starting at bg_0.
	 */
	public static final String[] DEFAULT_IMG = {"bg_1.jpg", "bg_2.jpg", "bg_3.jpg"};
	public static final String TEMP_LIST_FILE = "listFile.txt";
	
	public static final String ASSET_DIR = "asset/";
	
	//Preference Parameters
	public static final String ROUND_SIZE_STRING = "roundSize";
	public static final String BLUR_STRING = "blur";
	public static final String IMAGE_STRING = "image";
	public static final String INTERVAL = "interval";
	public static final String CURRENT_POS = "currentposition";

}
