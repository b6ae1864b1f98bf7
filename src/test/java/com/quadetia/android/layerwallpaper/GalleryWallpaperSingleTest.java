/*
 * Tests of GalleryWallpaperSingle driven through WallpaperHost. They cover cycling the bundled
 * images at the stored interval, fading between them, carrying on when storage is unmounted, and
 * falling back to drawn text when no default bitmap is left. They also check that the painting
 * passes from a hidden engine to a preview and back. The interval preference is a string of
 * milliseconds.
 */
package com.quadetia.android.layerwallpaper;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryWallpaperSingleTest {

    @Test
    public void cyclesAndFallsBackWithoutStorage() {
        mount(true);
        prefs().edit().putString("interval", "1500").commit();
        WallpaperHost host = start(GalleryWallpaperSingle.class);
        host.awaitCentre(BUNDLED[1]);
        long shown = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Once the first image is shown, the default thumbnails of all three bundled positions
            // must be in the cache.
            assertTrue(new File(cacheDir(), BitmapHelper.getImageName(i, "_thumb", true)).length() > 0);
        }
        host.awaitCentre(BUNDLED[2]);
        // 2800 ms leaves slack over one 1500 ms interval but is less than two.
        assertTrue("position 2 comes after one interval", System.currentTimeMillis() - shown < 2800);
        host.awaitCentre(BUNDLED[0]);
        mount(false);
        assertTrue("a frame mixes two images", host.surface().postedCentres().stream()
                .anyMatch(c -> GalleryWallpaperTest.mixed(c)));
        int posted = host.surface().postedCentres().size();
        pause(1500);
        List<Integer> centres = host.surface().postedCentres();
        assertTrue(centres.size() > posted);
        assertTrue("keeps the last image", near(centres.get(centres.size() - 1), BUNDLED[0]));

        GalleryWallpaperSingle.getImageList().setCurrentPosition(2);
        host.awaitCentre(BUNDLED[1]);
        // With the default bitmap cleared, the frame must have a black corner pixel and a centre
        // that is not the image shown before.
        ImageList.defaultBitmap = null;
        Bitmap text = host.awaitPixel(5, 5, 0xff000000);
        host.stop();
        assertFalse(near(text.getPixel(WIDTH / 2, HEIGHT / 2), BUNDLED[1]));
    }

    @Test
    public void theShownEngineGetsTheSharedPainting() {
        mount(true);
        // With a 60000 ms interval the image does not change during the test.
        prefs().edit().putString("interval", "60000").commit();
        WallpaperHost home = start(GalleryWallpaperSingle.class);
        home.awaitCentre(BUNDLED[GalleryWallpaperSingle.getImageList().getCurrentPosition()]);
        home.engine.onVisibilityChanged(false);
        // A preview engine on the same service must draw while the home engine is hidden. The home
        // engine must post new frames again once it is shown.
        WallpaperHost preview = attach(home.service);
        preview.awaitFrames(0);
        preview.stop();
        int posted = home.surface().postedCentres().size();
        home.engine.onVisibilityChanged(true);
        home.awaitFrames(posted);
        home.stop();
    }
}
