/*
 * Sends a double tap on the wallpaper to the gallery engine, which shows a new image only when the
 * engine allows click-to-change.
 */
package com.quadetia.android.layerwallpaper;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    
    private final GalleryWallpaper.GalleryEngine galleryEngine;

    public DoubleTapGestureListener(GalleryWallpaper.GalleryEngine galleryEngine) {
        this.galleryEngine = galleryEngine;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(galleryEngine.allowClickToChange()) {
            galleryEngine.showNewImage();
        }
        // Returns true either way, so the double tap counts as handled even when no image change
        // happens.
        return true;
    }
}
