/*
 * Image view that draws a blurred copy of the current wallpaper thumbnail with a draggable round
 * window, through which the sharp image shows with a faded edge. init takes the seek bars from the
 * dialog view that holds it, BlurDialog's or BlurCommonDialog's, and builds the blurred and round
 * bitmaps. resetBlur and resetSize each rebuild one of those bitmaps, and onTouchEvent moves the
 * window. release recycles all three bitmaps.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quadetia.android.layerwallpaper.BitmapHelper;
import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;

public class BlurImageView extends ImageView {

	/**
	 * These are the blurred full copy, the sharp source, and a square scratch bitmap, 2*getSize()
	 * on a side, that holds the round window.
	 */
	private Bitmap _bmpBlur = null;
	private Bitmap _bmpOrgin = null;
	private Bitmap _bmpRound = null;
	
	private SeekBar _sbSize = null;
	private SeekBar _sbBlur = null;
	private int _screenWidth = 0;
	private int _screenHeight = 0;
	
	private Paint _paint = null;
	
	/**
	 * Top-left corner of the round window in view coordinates. The fields below record that corner
	 * and the touch point at ACTION_DOWN.
	 */
	private int _roundX = 0;
	private int _roundY = 0;
	private int _pressX = 0;
	private int _pressY = 0;
	private int _initRoundX = 0;
	private int _initRoundY = 0;
	private boolean _isMoved = false;

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(_bmpBlur, 0, 0, _paint);
		// A fresh Canvas is made on each draw, so the clips added in the loop never carry over
		// between frames.
		Canvas c = new Canvas(_bmpRound);
		// The window starts with the blurred pixels beneath it, so the area outside the circles
		// matches the background.
		c.drawBitmap(_bmpBlur, -_roundX, -_roundY, _paint);
		
		// Fade the sharp image into the round area through shrinking circles of rising alpha
		int img_add = getSize() / 3;
		int img_size = getSize() - img_add;
		// Each pass clips to a smaller circle centred in the window and draws the sharp image at a
		// higher alpha, so opacity builds toward the centre. With size 84: img_add is 28 and
		// img_size is 56. Pass 1 uses radius 82 at alpha 15, and pass 15 uses radius 57 at alpha
		// 239.
		for (int i = 1; i < 16; i++) {
			_paint.setAlpha(255 - (16 - i) * 16);
			Path path = new Path();
			path.addCircle(getSize(), getSize(), (int) (img_add * (16f - i) / 16f) + img_size, Path.Direction.CW);
			c.clipPath(path);
			c.drawBitmap(_bmpOrgin, -_roundX, -_roundY, _paint);
		}
		// Restores full opacity because _paint is shared with the final draw and with later
		// frames.
		_paint.setAlpha(255);
		
		Path path = new Path();
		path.addRect(0, 0, _bmpBlur.getWidth(), _bmpBlur.getHeight(), Path.Direction.CW);
		// Keeps the window from painting outside the blurred image's bounds.
		canvas.clipPath(path);
		canvas.drawBitmap(_bmpRound, _roundX, _roundY, _paint);
	}

	public void init(int width, int height) {
		_screenWidth = width;
		_screenHeight = height;
		_sbBlur = (SeekBar) getRootView().findViewById(R.id.seekBar_blur);
		_sbSize = (SeekBar) getRootView().findViewById(R.id.seekBar_size);
		if (_bmpOrgin == null || _bmpOrgin.isRecycled()) {
			_bmpOrgin = GalleryWallpaper.getInstance().getImageList().getCurrentThumbnail();
		}
		_bmpBlur = BitmapHelper.recyleBitmap(_bmpBlur);
		// The blur strength is the blur bar's current progress, from 0 to 10.
		_bmpBlur = BitmapHelper.blurWholeBitmap(_bmpOrgin, _sbBlur.getProgress());
		_bmpRound = BitmapHelper.recyleBitmap(_bmpRound);
		// RGB_565 has no alpha channel. The square's side is twice getSize().
		_bmpRound = Bitmap.createBitmap(getSize() * 2, 
				getSize() * 2, Bitmap.Config.RGB_565);
		_paint = new Paint();

		_roundY = _screenHeight / 2;
		_roundX = _screenWidth / 2;
	}

	/**
	 * The round window's half-width, as both dialogs count it: the size bar's progress plus a tenth
	 * of the screen width.
	 */
	private int getSize() {
		return _sbSize.getProgress() + GalleryWallpaper.getInstance().getScreenWidth() / 10;
	}

	public void resetBlur(int value) {
		_bmpBlur = BitmapHelper.recyleBitmap(_bmpBlur);
		// Reads the blur level from the seek bar, then redraws asynchronously.
		_bmpBlur = BitmapHelper.blurWholeBitmap(_bmpOrgin, _sbBlur.getProgress());
		this.postInvalidate();
	}

	public void resetSize() {
		_bmpRound = BitmapHelper.recyleBitmap(_bmpRound);
		// The bitmap is reallocated because the window's side depends on getSize(); its old
		// contents are dropped.
		_bmpRound = Bitmap.createBitmap(getSize() * 2, getSize() * 2, Bitmap.Config.RGB_565);
		this.postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A redraw is requested on every touch event, including ones that do not move the window.
		this.postInvalidate();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hit test uses the window's bounding square, so its corners outside the circle
			// also start a drag.
			if (event.getX() >= _roundX 
					&& event.getX() <= _roundX + getSize() * 2
					&& event.getY() >= _roundY
					&& event.getY() <= _roundY + getSize() * 2) {
				_isMoved = true;
				_pressX = (int) event.getX();
				_pressY = (int) event.getY();
				_initRoundX = _roundX;
				_initRoundY = _roundY;
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			_isMoved = false;
			return true;
			
		case MotionEvent.ACTION_MOVE:
			if (_isMoved) {
				// The new origin is the origin at press time plus the finger's total offset, so no
				// drift builds up across moves.
				_roundX = (int) (_initRoundX + (event.getX() - _pressX));
				_roundY = (int) (_initRoundY + (event.getY() - _pressY));
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void release() {
		if (_bmpOrgin != null && !_bmpOrgin.isRecycled()) {
			_bmpOrgin.recycle();
		}
		_bmpOrgin = null;
		
		if (_bmpBlur != null && !_bmpBlur.isRecycled()) {
			_bmpBlur.recycle();
		}
		_bmpBlur = null;
		
		if (_bmpRound != null && !_bmpRound.isRecycled()) {
			_bmpRound.recycle();
		}
		_bmpRound = null;

	}
}
