/*
 * Cover-flow adapter whose items are the thumbnails of GalleryWallpaper's image list, which it
 * reads again on every call. cleanup recycles whichever bitmaps in the inherited bitmapMap are
 * still weakly reachable, then requests garbage collection.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.quadetia.android.layerwallpaper.BitmapHelper;
import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.ImageList;
import com.quadetia.android.layerwallpaper.settings.coverflow.AbstractCoverFlowImageAdapter;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class LayerPreviewCoverFlowAdaper extends AbstractCoverFlowImageAdapter {
	
	public LayerPreviewCoverFlowAdaper(Context context) {
		
	}
	
	@Override
	protected Bitmap createBitmap(int position) {
		Bitmap[] thumbnails = GalleryWallpaper.getInstance().getImageList().getThumbnails();
		// There is no bounds check here: position must be below getCount(), which reads the same
		// array.
		return thumbnails[position];
	}

	@Override
	public int getCount() {
		ImageList imageList = GalleryWallpaper.getInstance().getImageList();
		Bitmap[] thumbnails = imageList.getThumbnails();
		return thumbnails.length;
	}
	
	/**
	 * Bitmaps already collected come back null from their weak reference and are skipped.
	 */
	public void cleanup() {
		if (bitmapMap != null) {
			Collection<WeakReference<Bitmap>> col = bitmapMap.values();
			for (WeakReference<Bitmap> ref : col) {
				Bitmap bitmap = ref.get();
				if (bitmap != null) {
					BitmapHelper.recyleBitmap(bitmap);
					Log.i("GalleryEngine", "cleanup recycle coverflow bitmap");
				}
			}
			System.gc();
		}
	}

}
