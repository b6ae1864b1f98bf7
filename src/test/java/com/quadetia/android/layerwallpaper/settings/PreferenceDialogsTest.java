/*
 * Drives two dialogs of the Settings screen while the gallery wallpaper runs: the corner-rounding
 * slider and the blur preview. Each test clicks a preference in the list to open its AlertDialog,
 * changes its bars and closes it with OK or Cancel. It then reads the stored value back from the
 * wallpaper's shared preferences. The blur test gives the wallpaper a striped picture and measures
 * sharpness as the spread of red along a row of the rendered preview.
 */
package com.quadetia.android.layerwallpaper.settings;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static com.quadetia.android.layerwallpaper.settings.SettingsTest.idle;
import static com.quadetia.android.layerwallpaper.settings.SettingsTest.open;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;
import com.quadetia.android.layerwallpaper.WallpaperHost;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceDialogsTest {

    /**
     * Red is 0xc8 in one stripe colour and 0x28 in the other, a spread of 160, so a sharp row of
     * stripes gives a large contrast and a blurred row gives a small one.
     */
    private static final int STRIPE_A = BUNDLED[0];
    private static final int STRIPE_B = BUNDLED[2];

    private WallpaperHost host;

    @Before
    public void startWallpaper() {
        host = startShowing();
    }

    @After
    public void stopWallpaper() {
        host.stop();
    }

    /** Clicks the preference in the settings list, as a person does, and returns its dialog. */
    static AlertDialog openPreference(Settings settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the preference by key, not by position, and fails with the key as the
            // message if the list has no such row.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // idle() runs the work the click posted before the latest dialog is taken.
                idle();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError(key);
    }

    static void close(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void roundSizeSliderRunsToHalfTheScreenAndOkStoresIt() {
        prefs().edit().putInt("roundSize", 500).commit();
        Settings settings = open().get();
        AlertDialog dialog = openPreference(settings, "roundSize");
        SeekBar seek = dialog.findViewById(R.id.seekBar1);
        TextView label = dialog.findViewById(R.id.round_seek_text);
        // The stored 500 is above the slider's maximum of WIDTH / 2 = 160, so the slider shows it
        // as full; 40 out of 160 then reads 25%.
        assertEquals(WIDTH / 2, seek.getMax());
        assertEquals(WIDTH / 2, seek.getProgress());
        assertEquals("100%160/160", label.getText().toString());
        seek.setProgress(40);
        assertEquals("25%40/160", label.getText().toString());
        // Cancel keeps the 500 stored before; only the OK below writes the slider's 40.
        close(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(500, prefs().getInt("roundSize", -1));

        dialog = openPreference(settings, "roundSize");
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(40);
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(40, prefs().getInt("roundSize", -1));
    }

    /** The largest difference of red along 16 pixels to the right of (x, y). */
    private static int contrast(Bitmap shown, int x, int y) {
        int min = 255, max = 0;
        // Sixteen pixels span one whole stripe period of 8 + 8, so any sharp sample includes both
        // colours.
        for (int i = 0; i < 16; i++) {
            int red = Color.red(shown.getPixel(x + i, y));
            min = Math.min(min, red);
            max = Math.max(max, red);
        }
        return max - min;
    }

    private static Bitmap shown(BlurImageView view) {
        Bitmap shown = Bitmap.createBitmap(500, 724, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    private static void touch(BlurImageView view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void blurPreviewsTheThumbnailWithADraggableSharpWindowAndOkStoresIt() throws IOException {
        Bitmap stripes = Bitmap.createBitmap(1440, 1280, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(STRIPE_A);
        Paint paint = new Paint();
        paint.setColor(STRIPE_B);
        for (int x = 8; x < 1440; x += 16) {
            new Canvas(stripes).drawRect(x, 0, x + 8, 1280, paint);
        }
        // Slot 1 is the picture on show; the wait at (5, 5), inside the first 8-pixel stripe,
        // lasts until the wallpaper posts the striped picture.
        File file = writeJpeg(stripes, new File(cacheDir().getParentFile(), "stripes.jpg"));
        ((GalleryWallpaper.GalleryEngine) host.engine).onImageReplace(1, file.getPath());
        host.awaitPixel(5, 5, STRIPE_A);

        Settings settings = open().get();
        AlertDialog dialog = openPreference(settings, "blur");
        BlurImageView view = dialog.findViewById(R.id.blur_image);
        SeekBar size = dialog.findViewById(R.id.seekBar_size);
        SeekBar blur = dialog.findViewById(R.id.seekBar_blur);
        assertEquals(10, blur.getProgress());
        // The window opens at half of 0.8 x 0.5 of the 320 x 470 screen: its corner is at (128, 117).
        Bitmap shown = shown(view);
        // (200, 197) lies inside the window whose corner is at (128, 117); (300, 600) lies outside
        // it.
        assertTrue("sharp in the window", contrast(shown, 200, 197) > 100);
        assertTrue("blurred outside", contrast(shown, 300, 600) < 40);

        // Dragging from (208, 197) to (280, 380) moves the window by (72, 183), so the old probe
        // point blurs and (272, 380) and (322, 380) become sharp.
        touch(view, MotionEvent.ACTION_DOWN, 208, 197);
        touch(view, MotionEvent.ACTION_MOVE, 280, 380);
        touch(view, MotionEvent.ACTION_UP, 280, 380);
        shown = shown(view);
        assertTrue("the window moved", contrast(shown, 272, 380) > 100);
        assertTrue(contrast(shown, 200, 197) < 40);
        assertTrue(contrast(shown, 322, 380) > 100);

        // A size of 10 shrinks the window until (322, 380) falls outside it.
        size.setProgress(10);
        assertTrue("a smaller window", contrast(shown(view), 322, 380) < 40);
        blur.setProgress(0);
        idle();
        assertTrue("no blur", contrast(shown(view), 300, 600) > 100);

        blur.setProgress(3);
        idle();
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("blur", -1));
        // OK also stores the size bar's 10, under the roundSize key.
        assertEquals(10, prefs().getInt("roundSize", -1));
        // After OK the wallpaper posts a black frame at (5, 5) and then the striped picture again;
        // the test waits for both, in that order.
        host.awaitPixel(5, 5, 0xff000000);
        host.awaitPixel(5, 5, STRIPE_A);

        dialog = openPreference(settings, "blur");
        ((SeekBar) dialog.findViewById(R.id.seekBar_blur)).setProgress(7);
        // Cancel leaves the stored 3 in place.
        close(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, prefs().getInt("blur", -1));

        // The same view in a dialog of its own, as BlurCommonDialog holds it, takes that dialog's bars.
        Dialog standalone = new Dialog(settings);
        standalone.setContentView(R.layout.blur_settings);
        ((SeekBar) standalone.findViewById(R.id.seekBar_blur)).setProgress(0);
        BlurImageView own = standalone.findViewById(R.id.blur_image);
        // 256 x 235 is 0.8 x 320 by 0.5 x 470, the same fractions of the screen that the
        // preference's preview uses.
        own.init(256, 235);
        // The standalone dialog's blur bar was set to 0, so its preview stays sharp outside the
        // window as well.
        assertTrue("its own blur bar", contrast(shown(own), 300, 600) > 100);
    }
}
