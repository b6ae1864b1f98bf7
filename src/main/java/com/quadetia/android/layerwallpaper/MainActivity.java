/*
 * Shows a full-screen activity with no title bar whose background cycles through three bundled
 * images, changing once a minute.
 */
package com.quadetia.android.layerwallpaper;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

public class MainActivity extends Activity {

	Drawable[] bg = new Drawable[3];
	int index = 0;
	Runnable anim = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ImageView iv = new ImageView(this);
        
        try {
			InputStream is = this.getResources().getAssets().open("bg_0.jpg");
			bg[0] = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			is = this.getResources().getAssets().open("bg_1.jpg");
			bg[1] = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			is = this.getResources().getAssets().open("bg_2.jpg");
			bg[2] = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();
			// The runnable posts itself again through the anim field, so the cycle keeps repeating
			// while the view exists.
			anim = new Runnable() {
				public void run() {
					// index is increased before the modulo: index 1 shows bg[1], 2 shows bg[2], 3
					// shows bg[0], and so on.
					iv.setBackgroundDrawable(bg[++index%3]);
					iv.postInvalidate();
					iv.postDelayed(anim, 60 * 1000);
				}
			};
	        // The first image shows at once; the first change comes 60,000 ms later.
	        iv.setBackgroundDrawable(bg[index]);
	        iv.postDelayed(anim, 60 * 1000);
		
        } catch (Throwable e) {
			e.printStackTrace();
		}

        this.setContentView(iv);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
