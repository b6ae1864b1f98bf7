/*
 * Single-method callback interface for signalling that a blur has finished.
 */
package com.quadetia.android.layerwallpaper.settings;

public interface BlurListener {
	
	public void blurCompleted();

}
