/*
 * Starts MainActivity under Robolectric and checks that its window is full screen. It then checks
 * that the first child of the content view shows the bundled pictures in turn, moving the main
 * looper's clock forward to see which one is the background at each time.
 */
package com.quadetia.android.layerwallpaper;

import static com.quadetia.android.layerwallpaper.WallpaperHost.BUNDLED;
import static com.quadetia.android.layerwallpaper.WallpaperHost.near;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void showsTheBundledImagesFullScreenOneAMinute() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] shown = { 0, 0, 1, 2, 0 };
        for (int i = 0; i < shown.length; i++) {
            // Steps of 0, 59, 1, 60 and 60 seconds put the checks at 0, 59, 60, 120 and 180
            // seconds: picture 0 holds through 59 seconds, then comes 1, then 2, then 0 again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i == 1 ? 59 : i == 2 ? 1 : i == 0 ? 0 : 60));
            BitmapDrawable background = (BitmapDrawable) view.getBackground();
            assertTrue("step " + i, near(background.getBitmap().getPixel(10, 10), BUNDLED[shown[i]]));
        }
    }
}
