/*
 * Accepts the names of image files by their extension, whatever its case.
 */
package com.quadetia.android.layerwallpaper;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFilenameFilter implements FilenameFilter {

	private static final String[] EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		for (String extension : EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
