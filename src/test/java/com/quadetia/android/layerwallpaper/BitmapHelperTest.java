/*
 * Tests of BitmapHelper run under Robolectric with native graphics, so drawing and pixel reads
 * work on real bitmaps. They cover border scans and trims on a small drawn block, loading pictures
 * of several sizes from files, image file names, and the rounded corners of a written thumbnail.
 * Pictures, storage and the cache directory come from WallpaperHost's static helpers.
 */
package com.quadetia.android.layerwallpaper;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

    /** White 10x10 with red in columns 3 to 7 and rows 2 to 8. */
    private static Bitmap block() {
        Bitmap b = picture(10, 10, Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The right and bottom edges of drawRect are exclusive, so 8 and 9 make column 7 and row 8
        // the last red ones.
        new Canvas(b).drawRect(3, 2, 8, 9, red);
        return b;
    }

    @Test
    public void borderScansGiveThePlainMarginsAsFractions() {
        Bitmap b = block();
        // Margins are whole plain lines divided by the size. The 3 white columns on the left of 10
        // give 0.3, columns 8 and 9 give 0.2 on the right, rows 0 and 1 give 0.2 at the top, and
        // row 9 gives 0.1 at the bottom.
        assertEquals(0.3f, BitmapHelper.sizeTrimmableLeft(b), 1e-6);
        assertEquals(0.2f, BitmapHelper.sizeTrimmableRight(b), 1e-6);
        assertEquals(0.2f, BitmapHelper.sizeTrimmableTop(b), 1e-6);
        assertEquals(0.1f, BitmapHelper.sizeTrimmableBottom(b), 1e-6);
        // A picture of a single colour must report no margin at all, not its whole size.
        Bitmap plain = picture(10, 10, Color.WHITE);
        assertEquals(0f, BitmapHelper.sizeTrimmableLeft(plain), 0);
        assertEquals(0f, BitmapHelper.sizeTrimmableBottom(plain), 0);
    }

    @Test
    public void doTrimCutsTheMarginsAndKeepsTooLargeOnes() {
        Bitmap b = block();
        // Cutting 3 left, 2 right, 2 top and 1 bottom leaves 10-3-2 = 5 by 10-2-1 = 7, which is
        // exactly the red block, so both opposite corners are red.
        Bitmap trimmed = BitmapHelper.doTrim(b, 3, 2, 2, 1);
        assertEquals(5, trimmed.getWidth());
        assertEquals(7, trimmed.getHeight());
        assertEquals(Color.RED, trimmed.getPixel(0, 0));
        assertEquals(Color.RED, trimmed.getPixel(4, 6));
        // Negative margins must leave the width at 10.
        assertEquals(10, BitmapHelper.doTrim(b, -3, 0, -1, 0).getWidth());
        // Left and right margins of 6 and 4 add up to the full width of 10, and the same bitmap
        // must come back uncut.
        assertSame(b, BitmapHelper.doTrim(b, 6, 4, 0, 0));

        // The 800 by 362 picture must become a 500 by 724 thumb, twice its height. A blue
        // bottom-left pixel shows that the picture reaches the bottom edge.
        Bitmap thumb = BitmapHelper.doTrim(picture(800, 362, Color.BLUE), BitmapHelper.THUMB_WIDTH, BitmapHelper.THUMB_HEIGHT);
        assertEquals(500, thumb.getWidth());
        assertEquals(724, thumb.getHeight());
        assertEquals(Color.BLUE, thumb.getPixel(0, 723));
    }

    private static Bitmap load(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".jpg");
        return BitmapHelper.loadExternalBitmap(writeJpeg(picture(width, height, Color.BLUE), file));
    }

    @Test
    public void loadExternalBitmapSubsamplesLargeAndEnlargesLowPictures() throws IOException {
        // A 2600 by 2000 picture comes back halved, 1440 by 1280 keeps its size, and 800 by 600
        // comes back 1280 high. A file that does not exist gives null.
        Bitmap large = load(2600, 2000);
        assertEquals(1300, large.getWidth());
        assertEquals(1000, large.getHeight());
        Bitmap exact = load(1440, 1280);
        assertEquals(1440, exact.getWidth());
        Bitmap low = load(800, 600);
        assertEquals(1280, low.getHeight());
        assertNull(BitmapHelper.loadExternalBitmap(new File("missing.jpg")));
    }

    @Test
    public void getImageNameJoinsPrefixTypeAndIndex() {
        // A name is "bg_", then "default_" for a default image, then the type, the index and
        // ".jpg". TYPE_ORIGI adds nothing, as "bg_0.jpg" shows.
        assertEquals("bg_default__thumb3.jpg", BitmapHelper.getImageName(3, ImageList.TYPE_THUMB, true));
        assertEquals("bg_0.jpg", BitmapHelper.getImageName(0, ImageList.TYPE_ORIGI, false));
        assertEquals("bg__blur2.jpg", BitmapHelper.getImageName(2, ImageList.TYPE_BLUR, false));
    }

    @Test
    public void thumbnailsComeOutRoundAtAllFourCorners() {
        mount(true);
        ImageList list = new ImageList(cacheDir().getPath(), RuntimeEnvironment.getApplication().getAssets(), 10);
        BitmapHelper.copyBitmap(picture(800, 600, Color.BLUE), cacheDir().getPath(), 0, false, 10, list.getCorners());
        Bitmap thumb = BitmapFactory.decodeFile(new File(cacheDir(), "bg__thumb0.jpg").getPath());
        int w = thumb.getWidth() - 1, h = thumb.getHeight() - 1;
        int[][] corners = { { 0, 0 }, { 0, h }, { w, 0 }, { w, h } };
        for (int[] c : corners) {
            assertEquals("corner " + c[0] + "," + c[1], 0, Color.alpha(thumb.getPixel(c[0], c[1])));
            // Every corner pixel must be transparent. Points 3 pixels in from the side and 20 from
            // the top or bottom must stay opaque, so the rounding is narrow.
            int x = c[0] == 0 ? 3 : w - 3, y = c[1] == 0 ? 20 : h - 20;
            assertEquals("inside the disc at " + x + "," + y, 255, Color.alpha(thumb.getPixel(x, y)));
        }
        // Only the corners are cut: the middle of the top row, at x 250, stays opaque.
        assertEquals(255, Color.alpha(thumb.getPixel(250, 0)));
    }
}
