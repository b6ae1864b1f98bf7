/*
 * Standalone dialog that previews a blur effect on the current wallpaper thumbnail. Two seek bars
 * let the user tune the blur strength and the size of a sharp round area. onCreate sizes the
 * BlurImageView and loads saved values from GalleryWallpaper's shared preferences, and only then
 * attaches listeners. Each progress change rebuilds part of the preview. Pressing Back asks
 * whether to save the "blur" and "roundSize" values. The constructor publishes the new dialog in
 * the static _instance.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;

public class BlurCommonDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Holds the last constructed dialog; each new instance overwrites it.
	 */
	public static BlurCommonDialog _instance = null;
	
	private BlurImageView _bmpBlur = null;
	private SeekBar _sbSize = null;
	private SeekBar _sbBlur = null;
	private Context context = null;
	private Handler handler = null;
	
	public BlurCommonDialog(Context context) {
		super(context);
		this.context = context;
		BlurCommonDialog._instance = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_bmpBlur = (BlurImageView) this.findViewById(R.id.blur_image);
		_sbSize = (SeekBar) findViewById(R.id.seekBar_size);
		_sbBlur = (SeekBar) findViewById(R.id.seekBar_blur);
		
		ViewGroup.LayoutParams lp = _bmpBlur.getLayoutParams();
		int screenWidth = GalleryWallpaper.getInstance().getScreenWidth();
		int screenHeight = GalleryWallpaper.getInstance().getScreenHeight();
		// The preview is 80% of the screen width by 50% of its height, and init below is given the
		// same dimensions.
		lp.height = (int) (screenHeight * 0.5);
		lp.width = (int) (screenWidth * 0.8);
		_bmpBlur.setLayoutParams(lp);
		
		_sbBlur.setMax(10);
		_sbBlur.setProgress(GalleryWallpaper.getInstance().getSharedPreference().getInt(
							"blur", 10));
		// The size slider runs from 0 to width/4 - width/10. For example, a 480 px width gives a
		// max of 120 - 48 = 72, and the default progress is 36.
		int sbMaxSize = screenWidth / 4 - screenWidth / 10;
		_sbSize.setMax(sbMaxSize);
		_sbSize.setProgress(GalleryWallpaper.getInstance().getSharedPreference().getInt(
				"roundSize", sbMaxSize / 2));
		
		_bmpBlur.init((int) (screenWidth * 0.8), (int) (screenHeight * 0.5));
		
		// Listeners are attached after setProgress, so loading the saved values does not rebuild
		// the preview before init has run.
		_sbSize.setOnSeekBarChangeListener(this);
		_sbBlur.setOnSeekBarChangeListener(this);
		
		handler = new Handler();
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		if (sb == _sbSize) {
			_bmpBlur.resetSize();
		}
		if (sb == _sbBlur) {
			final SeekBar seekBar = sb;
			// The blur rebuild is posted to the handler rather than run inside the seek bar
			// callback. It reads the bar's progress when it runs, not the progress passed here.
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

	public int getSize() {
		// Gives the half-width of the round area: progress plus a tenth of the screen width, so on
		// a 480 px screen it runs from 48 to 120.
		return _sbSize.getProgress() + GalleryWallpaper.getInstance().getScreenWidth() / 10;
	}

	@Override
	public void onBackPressed() {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(R.string.blur_dialog_title);
		dialog.setButton(context.getText(R.string.blur_dialog_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor saver = GalleryWallpaper.getInstance().getSharedPreference().edit();
				saver.putInt("blur", _sbBlur.getProgress());
				// Stores the raw progress, not getSize(), so the width/10 offset is added again on
				// the next load.
				saver.putInt("roundSize", _sbSize.getProgress());
				saver.commit();
				// Bitmaps are freed and the reference cleared only on confirm; Cancel just
				// dismisses and leaves the view's bitmaps in place.
				_bmpBlur.release();
				_bmpBlur = null;
				BlurCommonDialog.this.dismiss();
			}
		});
		dialog.setButton2(context.getText(R.string.blur_dialog_cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BlurCommonDialog.this.dismiss();
			}
		});
		dialog.show();
		
	}
}
