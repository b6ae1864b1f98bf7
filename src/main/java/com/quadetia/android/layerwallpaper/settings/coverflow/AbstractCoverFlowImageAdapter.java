/*
 * Base adapter of the cover flow: one ImageView per cover, showing the bitmap that createBitmap
 * makes for its position. The bitmaps are cached in bitmapMap by position through weak
 * references, so a cover is made once until notifyUpdate drops the cache.
 */
package com.quadetia.android.layerwallpaper.settings.coverflow;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	protected final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

	protected abstract Bitmap createBitmap(int position);

	/**
	 * Returns the cached bitmap of the position, making it again when it was collected or
	 * recycled.
	 */
	public final synchronized Bitmap getItem(int position) {
		WeakReference<Bitmap> ref = bitmapMap.get(position);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = createBitmap(position);
			bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(parent.getContext());
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}

	/**
	 * Drops the cached bitmaps, so the covers are made again from the current images.
	 */
	public synchronized void notifyUpdate() {
		bitmapMap.clear();
		notifyDataSetChanged();
	}
}
