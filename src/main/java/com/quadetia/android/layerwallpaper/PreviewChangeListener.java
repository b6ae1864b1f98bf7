/*
 * Callback for preview changes, and for deleting, resetting or replacing the image at a slot.
 */
package com.quadetia.android.layerwallpaper;

public interface PreviewChangeListener {

	public void onPreviewChange(PreviewChangeEvent event);
	public void onImageDelete(int position);
	public void onImageReset(int position);
	public void onImageReplace(int position, String newPath);
}
