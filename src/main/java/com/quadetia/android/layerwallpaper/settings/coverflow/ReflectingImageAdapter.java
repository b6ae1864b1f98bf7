/*
 * Wraps another cover adapter and shows each of its bitmaps scaled to the cover size, with a
 * mirrored copy of its lower part below it that fades out. The wrapped adapter keeps its own
 * bitmaps in its own cache.
 */
package com.quadetia.android.layerwallpaper.settings.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {

	private final AbstractCoverFlowImageAdapter linkedAdapter;
	private float width = 0;
	private float height = 0;
	private float reflectionGap = 0;
	private float imageReflectionRatio = 0;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
		this.linkedAdapter = linkedAdapter;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setReflectionGap(float reflectionGap) {
		this.reflectionGap = reflectionGap;
	}

	public void setImageReflectionRatio(float imageReflectionRatio) {
		this.imageReflectionRatio = imageReflectionRatio;
	}

	public int getCount() {
		return linkedAdapter.getCount();
	}

	/**
	 * The cover, scaled to width by height (its own size while they are unset), then the gap, then
	 * the reflection, imageReflectionRatio of the cover's height.
	 */
	@Override
	protected Bitmap createBitmap(int position) {
		Bitmap original = linkedAdapter.getItem(position);
		int w = width > 0 ? (int) width : original.getWidth();
		int h = height > 0 ? (int) height : original.getHeight();
		int gap = (int) reflectionGap;
		int reflectionHeight = (int) (h * imageReflectionRatio);
		Bitmap result = Bitmap.createBitmap(w, h + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Rect cover = new Rect(0, 0, w, h);
		canvas.drawBitmap(original, null, cover, null);
		if (reflectionHeight > 0) {
			// Mirrors the cover about the middle of the gap; the bitmap's bottom cuts it off.
			canvas.save();
			canvas.scale(1f, -1f, 0, h + gap / 2f);
			canvas.drawBitmap(original, null, cover, null);
			canvas.restore();
			Paint fade = new Paint();
			fade.setShader(new LinearGradient(0, h + gap, 0, result.getHeight(), 0x70ffffff, 0x00ffffff,
					Shader.TileMode.CLAMP));
			fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, h + gap, w, result.getHeight(), fade);
		}
		return result;
	}
}
