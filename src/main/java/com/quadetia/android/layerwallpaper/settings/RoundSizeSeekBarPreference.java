/*
 * Holds a dialog preference whose slider edits the integer "roundSize" in the wallpaper's shared
 * preferences. When the dialog view is bound, the slider's range is set to half the screen width
 * and the stored value is clamped into it. The label shows a percentage of the maximum, then the
 * raw value over the maximum, and it refreshes while the slider moves. The value is written back
 * only when the dialog closes with the positive button.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;

// Custom SeekBar preference.
public class RoundSizeSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{

	/**
	 * Both views are assigned in onBindDialogView, so onProgressChanged and onDialogClosed depend
	 * on the dialog view having been bound first.
	 */
	TextView	tv		= null;
	SeekBar		seek	= null;

	/**
	 * The preference store is read once, when the preference object is constructed, and the same
	 * store is used both to read and to save "roundSize".
	 */
	SharedPreferences sp = GalleryWallpaper.getInstance().getSharedPreference();

	public RoundSizeSeekBarPreference( Context context, AttributeSet attr )
	{
		super( context, attr );

	}

	@Override
	protected void onBindDialogView( View view )
	{
		super.onBindDialogView( view );

		seek = (SeekBar) view.findViewById( R.id.seekBar1 );
		// The range is 0 to half the screen width; for example, a 1080-pixel-wide screen gives a
		// maximum of 540.
		seek.setMax( GalleryWallpaper.getInstance().getScreenWidth() / 2 );
		// The default is 100 when nothing has been saved yet; values saved under a different
		// screen width may fall outside the current range, which the two checks below handle.
		int progress = sp.getInt( "roundSize", 100 );
		if ( progress < 0 )
		{
			progress = 0;
		}
		if ( progress > seek.getMax() )
		{
			progress = seek.getMax();
		}
		seek.setProgress( progress );
		seek.setOnSeekBarChangeListener( this );
		tv = (TextView) view.findViewById( R.id.round_seek_text );
		// Percentage uses integer division, so with progress 100 and max 540 the label reads
		// "18%100/540".
		tv.setText( progress * 100 / seek.getMax() + "%" + progress + "/" + seek.getMax() );

	}

	/**
	 * Refreshes the label in the same format as the bind step; nothing is stored until the dialog
	 * closes.
	 */
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		tv.setText( progress * 100 / seek.getMax() + "%" + progress + "/" + seek.getMax() );
	}

	public void onStartTrackingTouch( SeekBar seekBar )
	{

	}

	public void onStopTrackingTouch( SeekBar seekBar )
	{

	}

	@Override
	protected void onDialogClosed( boolean positiveResult )
	{
		super.onDialogClosed( positiveResult );

		// If the positive button was clicked, we persist the value.
		if ( positiveResult )
		{
			// commit writes synchronously, so the new size is on disk before this method returns.
			SharedPreferences.Editor saver = sp.edit();
			saver.putInt( "roundSize", seek.getProgress() );
			saver.commit();
		}
	}
}
