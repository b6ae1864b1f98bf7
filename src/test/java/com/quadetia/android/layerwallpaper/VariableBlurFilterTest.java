/*
 * Runs VariableBlurFilter on a 5 x 5 black image with one white centre pixel and checks that the
 * per-pixel mask decides the blur: white mask pixels get the full radius and black ones stay
 * sharp.
 */
package com.quadetia.android.layerwallpaper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VariableBlurFilterTest {

    /** A black 5x5 bitmap with one white pixel in the middle, through the filter. */
    private static Bitmap filterDot(int radius, int centreMask, int otherMask) {
        Bitmap dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        dot.setPixel(2, 2, Color.WHITE);
        int[] mask = new int[25];
        Arrays.fill(mask, otherMask);
        // Index 12 is (2, 2) in a row-major array five wide, which is the white pixel's own mask
        // entry.
        mask[12] = centreMask;
        VariableBlurFilter filter = new VariableBlurFilter();
        filter.setBlurMaskPixels(mask);
        filter.setHRadius(radius);
        filter.setVRadius(radius);
        filter.setIterations(1);
        Bitmap blurred = filter.filter(dot);
        assertEquals(5, blurred.getWidth());
        assertEquals(5, blurred.getHeight());
        return blurred;
    }

    @Test
    public void theMaskSetsEachPixelsRadius() {
        Bitmap white = filterDot(2, Color.WHITE, Color.WHITE);
        // With radius 2 the box covers all 25 pixels and only one of them is white, so the centre
        // averages to 255 / 25 = 10 in integer arithmetic.
        assertEquals(255 / 25, Color.red(white.getPixel(2, 2)));
        assertTrue("blurred by the full radius", Color.red(white.getPixel(2, 0)) > 0);
        assertTrue(Color.red(white.getPixel(0, 0)) > 0);

        Bitmap sharpCentre = filterDot(2, Color.BLACK, Color.WHITE);
        // A black mask at the centre keeps it at 255, while its white-masked neighbours still pick
        // up the dot.
        assertEquals(255, Color.red(sharpCentre.getPixel(2, 2)));
        assertTrue(Color.red(sharpCentre.getPixel(3, 3)) > 0);

        // A black mask everywhere and a zero radius must each leave every pixel exactly as it was.
        Bitmap black = filterDot(2, Color.BLACK, Color.BLACK);
        Bitmap none = filterDot(0, Color.WHITE, Color.WHITE);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                int expected = x == 2 && y == 2 ? Color.WHITE : Color.BLACK;
                assertEquals(expected, black.getPixel(x, y));
                assertEquals(expected, none.getPixel(x, y));
            }
        }
    }
}
