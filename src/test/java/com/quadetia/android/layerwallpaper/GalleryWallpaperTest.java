/*
 * Tests of GalleryWallpaper through WallpaperHost, judged by the frames posted to a test surface.
 * They cover cycling with a fade, switching with no transition, the painting thread ending when
 * the surface goes, double-tap changes, panning by scroll offset, rotation, trimming, stretching,
 * falling back without storage, and reloading after a blur change. Each test starts through
 * startWith, which stores the preferences before the wallpaper starts. Colours are compared with
 * near, and fade frames are detected with mixed.
 */
package com.quadetia.android.layerwallpaper;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryWallpaperTest {

    private static final int RED = BUNDLED[0];
    private static final int GREEN = BUNDLED[1];
    private static final int BLUE = BUNDLED[2];
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    /** Mounts storage, stores the preferences (name, value pairs) and starts the wallpaper. */
    static WallpaperHost startWith(Bitmap picture, Object... prefs) {
        mount(true);
        // "interval" is stored as 60000 first, so a pair for "interval" overrides it. Pairs must
        // alternate name and value. A Boolean is stored as a boolean, and any other value is cast
        // to String, so an Integer would throw ClassCastException.
        android.content.SharedPreferences.Editor editor = prefs().edit().putString("interval", "60000");
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putString((String) prefs[i], (String) prefs[i + 1]);
            }
        }
        editor.commit();
        if (picture != null) {
            cachePicture(picture);
        }
        return start(GalleryWallpaper.class);
    }

    /**
     * A colour counts as a fade frame when it is near none of the bundled colours and its channels
     * spread by more than 30. A blend such as (128, 128, 0) qualifies, while a grey such as (128,
     * 128, 128) does not.
     */
    static boolean mixed(int colour) {
        for (int bundled : BUNDLED) {
            if (near(colour, bundled)) {
                return false;
            }
        }
        int r = Color.red(colour), g = Color.green(colour), b = Color.blue(colour);
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 30;
    }

    @Test
    public void cyclesThroughTheBundledImagesWithAFade() {
        WallpaperHost host = startWith(null, "interval", "1500");
        host.awaitCentre(GREEN);
        long shown = System.currentTimeMillis();
        // The original, blurred and thumbnail default files of all three positions must be in the
        // cache. After that, the order green, blue, red and green again shows that the list wraps
        // after the last position.
        for (int i = 0; i < 3; i++) {
            for (String type : new String[] { "", "_blur", "_thumb" }) {
                File cached = new File(cacheDir(), BitmapHelper.getImageName(i, type, true));
                assertTrue(cached + " written", cached.length() > 0);
            }
        }
        host.awaitCentre(BLUE);
        assertTrue("position 2 comes after one interval", System.currentTimeMillis() - shown < 2800);
        host.awaitCentre(RED);
        host.awaitCentre(GREEN);
        host.stop();
        assertTrue("a frame mixes two images", host.surface().postedCentres().stream().anyMatch(c -> mixed(c)));
    }

    @Test
    public void switchesAtOnceWithoutTheFade() {
        // With a 300 ms interval and transition "0", changes come quickly, and not one posted
        // frame may be a blend.
        WallpaperHost host = startWith(null, "interval", "300", "transition", "0");
        host.awaitCentre(BLUE);
        host.awaitCentre(RED);
        host.stop();
        assertFalse(host.surface().postedCentres().stream().anyMatch(c -> mixed(c)));
    }

    @Test
    public void aGoneSurfaceEndsThePaintingThreadAtOnceAndANewSurfaceIsDrawn() {
        // The thread set is taken before starting, so threads left by other tests don't count.
        // Afterwards no new painting thread may remain.
        Set<Thread> before = painters();
        WallpaperHost host = startWith(null);
        host.awaitCentre(GREEN);
        host.engine.onVisibilityChanged(false);
        // The pause gives the hidden engine's thread time to park before the surface is destroyed.
        pause(200);
        long start = System.currentTimeMillis();
        host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
        assertTrue("the parked thread ends at once", System.currentTimeMillis() - start < 500);
        assertTrue(before.containsAll(painters()));
        int posted = host.surface().postedCentres().size();
        host.engine.onSurfaceCreated(host.engine.getSurfaceHolder());
        host.engine.onVisibilityChanged(true);
        // After a new surface and visibility, frames beyond the count taken before must appear.
        host.awaitFrames(posted);
        host.stop();
        assertTrue(before.containsAll(painters()));
    }

    /**
     * Sends four events 60 ms apart, all at (100, 100): down at t, up at t+60, down at t+120 and
     * up at t+180. The second pair has its own down time of t+120, so it forms a new tap.
     */
    private static void doubleTap(WallpaperHost host) {
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            long at = t + i * 60;
            host.engine.onTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 120, at, actions[i], 100, 100, 0));
        }
    }

    @Test
    public void doubleTapChangesTheImageOnlyWhenAllowed() {
        WallpaperHost host = startWith(null, "clickToChange", true);
        host.awaitCentre(GREEN);
        doubleTap(host);
        host.awaitCentre(BLUE);
        // Turning clickToChange off while running must stop double taps: the centre is still blue
        // a second later.
        prefs().edit().putBoolean("clickToChange", false).commit();
        doubleTap(host);
        pause(1000);
        assertTrue(near(host.surface().posted().getPixel(WIDTH / 2, HEIGHT / 2), BLUE));
        host.stop();
    }

    /** Vertical bands of the given colours, side by side, of equal width. */
    private static Bitmap bands(int width, int height, int... colours) {
        Bitmap picture = picture(width, height, colours[0]);
        Paint paint = new Paint();
        // Integer division gives the band width, so bands(3 * WIDTH, ...) with three colours gives
        // bands WIDTH wide. Any columns the division leaves over stay colours[0], because only the
        // bands after the first are drawn over the background.
        int band = width / colours.length;
        for (int i = 1; i < colours.length; i++) {
            paint.setColor(colours[i]);
            new Canvas(picture).drawRect(i * band, 0, (i + 1) * band, height, paint);
        }
        return picture;
    }

    @Test
    public void scrollingPansThePictureByTheOffset() {
        Bitmap picture = bands(3 * WIDTH, HEIGHT, RED, GREEN, BLUE);
        WallpaperHost host = startWith(picture, "scrolling", true);
        host.awaitPixel(80, 200, RED);
        assertTrue(near(host.surface().posted().getPixel(240, 200), GREEN));
        // The offsets move to the last of three pages (xOffset 1, xStep 0.5, xPixels -WIDTH). With
        // scrolling, both checked points must now show the band to the right of what they showed
        // before.
        host.engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -WIDTH, 0);
        host.awaitPixel(240, 200, BLUE);
        assertTrue(near(host.surface().posted().getPixel(80, 200), GREEN));
        host.stop();

        host = startWith(picture, "scrolling", false);
        host.awaitPixel(80, 200, GREEN);
        // Without scrolling, the same offset change must not move the picture: both points stay
        // green.
        host.engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -WIDTH, 0);
        pause(300);
        assertTrue(near(host.surface().posted().getPixel(80, 200), GREEN));
        assertTrue(near(host.surface().posted().getPixel(240, 200), GREEN));
        host.stop();
    }

    @Test
    public void rotateTurnsAPictureOfTheOtherOrientation() {
        // bands(HEIGHT, WIDTH, RED, BLUE) has the screen's sides swapped, with red on the left
        // half and blue on the right. With rotate, the halves must come out one above the other:
        // red at y 100 and blue at y 370.
        Bitmap landscape = bands(HEIGHT, WIDTH, RED, BLUE);
        WallpaperHost host = startWith(landscape, "scrolling", false, "rotate", true);
        host.awaitPixel(240, 100, RED);
        assertTrue(near(host.surface().posted().getPixel(240, 370), BLUE));
        host.stop();

        // Without rotate, both the upper and the lower checked points are blue.
        host = startWith(landscape, "scrolling", false, "rotate", false);
        host.awaitPixel(240, 200, BLUE);
        assertTrue(near(host.surface().posted().getPixel(240, 100), BLUE));
        host.stop();
    }

    private static int whitePixels(Bitmap frame) {
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                count += near(frame.getPixel(x, y), WHITE) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void trimCutsAPlainBorder() {
        Bitmap bordered = picture(WIDTH, HEIGHT, WHITE);
        Paint paint = new Paint();
        paint.setColor(RED);
        // The red block is inset 60 pixels on every side, which leaves a white border 60 pixels
        // wide.
        new Canvas(bordered).drawRect(60, 60, WIDTH - 60, HEIGHT - 60, paint);

        WallpaperHost host = startWith(bordered, "scrolling", false, "trim", false);
        int untrimmed = whitePixels(host.awaitCentre(RED));
        host.stop();
        host = startWith(bordered, "scrolling", false, "trim", true);
        host.awaitCentre(RED);
        // The pause lets the engine post a later frame before the white pixels are counted.
        pause(300);
        int trimmed = whitePixels(host.surface().posted());
        host.stop();
        // Trimming must remove at least half of the white pixels counted without it.
        assertTrue(trimmed + " white pixels left of " + untrimmed, trimmed * 2 < untrimmed);
    }

    @Test
    public void stretchScalesThePictureToTheScreen() {
        // The picture is half the screen in each direction. When stretched, red reaches the corner
        // at (5, 5); unstretched, the centre is red but the corner is not.
        Bitmap small = picture(WIDTH / 2, HEIGHT / 2, RED);
        WallpaperHost host = startWith(small, "scrolling", false, "stretching", true);
        host.awaitPixel(5, 5, RED);
        host.stop();

        host = startWith(small, "scrolling", false, "stretching", false);
        host.awaitCentre(RED);
        pause(300);
        assertFalse(near(host.surface().posted().getPixel(5, 5), RED));
        host.stop();
    }

    @Test
    public void withoutStorageKeepsTheLastImageElseTheDefaultElseTheText() {
        WallpaperHost host = startWith(null);
        host.awaitCentre(GREEN);
        // After unmounting, frames keep coming, and the last one still shows green.
        mount(false);
        int posted = host.surface().postedCentres().size();
        pause(300);
        List<Integer> centres = host.surface().postedCentres();
        host.stop();
        assertTrue(centres.size() > posted);
        assertTrue(near(centres.get(centres.size() - 1), GREEN));

        // Storage is still unmounted from mount(false), and the fresh start must still show green.
        // Once ImageList.defaultBitmap is cleared, the frame needs a black corner and, on the row
        // 10 pixels above the centre, some grey pixel brighter than 60 with equal channels, which
        // is taken as the drawn text.
        host = start(GalleryWallpaper.class);
        host.awaitCentre(GREEN);
        ImageList.defaultBitmap = null;
        Bitmap text = host.awaitPixel(5, 5, BLACK);
        host.stop();
        boolean grey = false;
        for (int x = 0; x < WIDTH; x++) {
            int c = text.getPixel(x, HEIGHT / 2 - 10);
            grey |= Color.red(c) > 60 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
        }
        assertTrue("the text is drawn", grey);
    }

    @Test
    public void aNewBlurReloadsTheImages() {
        WallpaperHost host = startWith(null);
        host.awaitCentre(GREEN);
        // A white picture goes into the cache before the blur level changes. The reload shows as a
        // black frame at (5, 5), followed by green again.
        cachePicture(picture(WIDTH, HEIGHT, WHITE));
        prefs().edit().putInt("blur", 5).commit();
        host.awaitPixel(5, 5, BLACK);
        host.awaitCentre(GREEN);
        host.stop();
        // After the reload, the cached default original of position 1 must still be green, not
        // white.
        Bitmap cached = BitmapFactory.decodeFile(new File(cacheDir(), BitmapHelper.getImageName(1, "", true)).getPath());
        assertTrue(near(cached.getPixel(10, 10), GREEN));
    }
}
