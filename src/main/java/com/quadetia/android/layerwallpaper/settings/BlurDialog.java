/*
 * Preference-screen version of the blur editor. onBindDialogView wires the BlurImageView and the
 * two seek bars from the inflated dialog view. onDialogClosed writes "blur" and "roundSize" only
 * when the dialog is confirmed. Saved values are read from GalleryWallpaper's shared preferences
 * but written to this preference's own SharedPreferences.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;

public class BlurDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Static handle that BlurImageView reads for the seek bars and getSize(). It is replaced
	 * whenever a new preference is constructed.
	 */
	public static BlurDialog _instance = null;
	
	private BlurImageView _bmpBlur = null;
	private SeekBar _sbSize = null;
	private SeekBar _sbBlur = null;
	private Handler handler = null;
	
	public BlurDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		BlurDialog._instance = this;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		_bmpBlur = (BlurImageView) view.findViewById(R.id.blur_image);
		_sbSize = (SeekBar) view.findViewById(R.id.seekBar_size);
		_sbBlur = (SeekBar) view.findViewById(R.id.seekBar_blur);

		int screenWidth = GalleryWallpaper.getInstance().getScreenWidth();
		int screenHeight = GalleryWallpaper.getInstance().getScreenHeight();
		_sbBlur.setMax(10);
		_sbBlur.setProgress(GalleryWallpaper.getInstance().getSharedPreference().getInt(
							"blur", 10));
		_sbSize.setMax(screenWidth / 4 - screenWidth / 10);
		// The default here is a fixed 50 rather than half the slider range.
		_sbSize.setProgress(GalleryWallpaper.getInstance().getSharedPreference().getInt(
				"roundSize", 50));
		
		_bmpBlur.init((int) (screenWidth * 0.8), (int) (screenHeight * 0.5));
		
		_sbSize.setOnSeekBarChangeListener(this);
		_sbBlur.setOnSeekBarChangeListener(this);
		
		handler = new Handler();
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		if (sb == _sbSize) {
			// A zero progress is pushed back to 10. That setProgress call re-enters this listener
			// with 10, and then resetSize runs.
			if (progress <= 0) {
				sb.setProgress(10);
			}
			_bmpBlur.resetSize();
		}
		if (sb == _sbBlur) {
			final SeekBar seekBar = sb;
			handler.post(new Runnable() {
				@Override
				public void run() {
					_bmpBlur.resetBlur(seekBar.getProgress());					
				}
			});
			
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	public SeekBar getSeekBarSize() {
		return _sbSize;
	}

	public SeekBar getSeekBarBlur() {
		return _sbBlur;
	}

	/**
	 * Returns the round area's half-width in pixels: progress plus screenWidth/10. For example,
	 * progress 30 on a 480 px screen gives 78.
	 */
	public int getSize() {
		return _sbSize.getProgress() + GalleryWallpaper.getInstance().getScreenWidth() / 10;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			SharedPreferences prefs = this.getSharedPreferences();
			SharedPreferences.Editor saver = prefs.edit();
			saver.putInt("blur", _sbBlur.getProgress());
			saver.putInt("roundSize", _sbSize.getProgress());
			saver.commit();
			// Bitmaps are freed only on a positive result; a cancelled dialog keeps them.
			_bmpBlur.release();
		}
	}
}
