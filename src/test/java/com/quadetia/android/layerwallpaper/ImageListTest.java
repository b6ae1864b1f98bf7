/*
 * Tests of ImageList against a mounted cache directory, each test mounting storage first. They
 * cover the order of sources a bitmap is loaded from and thumbnails synced from the assets. They
 * also cover deleting and replacing images, with the state stored in the preferences and read back
 * by a new list, and a forced sync of the default files.
 */
package com.quadetia.android.layerwallpaper;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageListTest {

    private static final int WHITE = 0xffffffff;
    private static final int PURPLE = 0xff8040c0;

    @Before
    public void mountStorage() {
        mount(true);
    }

    private static ImageList newList() {
        return new ImageList(cacheDir().getPath(), RuntimeEnvironment.getApplication().getAssets(), 10, prefs());
    }

    private static String pictureFile(String name, int colour) throws IOException {
        // The 1440 by 1280 JPEG goes into the cache directory's parent, outside the cache, so it
        // serves as an original file rather than a cached copy.
        return writeJpeg(picture(1440, 1280, colour), new File(cacheDir().getParentFile(), name)).getPath();
    }

    private static int shown(ImageList list) {
        // Samples the current bitmap at (100, 100); a list with no bitmap at its position would
        // throw here.
        return list.getCurrentBitmap().getPixel(100, 100);
    }

    @Test
    public void loadsFromTheCacheThenTheOriginalThenTheDefaultThenTheAssets() throws IOException {
        ImageList list = newList();
        list.setCurrentPosition(1);
        // The first load comes from the assets: bundled image 1 is shown and its default file is
        // written to the cache.
        assertTrue("synced from the assets", near(shown(list), BUNDLED[1]));
        assertTrue(new File(cacheDir(), "bg_default_1.jpg").exists());

        // The true flag writes the purple picture as slot 1's default file, and the next load must
        // prefer it over the assets.
        BitmapHelper.copyBitmap(picture(800, 600, PURPLE), cacheDir().getPath(), 1, true, 10, null);
        list.setCurrentPosition(1);
        assertTrue("the default file in the cache", near(shown(list), PURPLE));

        list.replaceBitmap(1, pictureFile("white.jpg", WHITE));
        list.setCurrentPosition(1);
        assertTrue("the cached copy", near(shown(list), WHITE));

        // After removing the cached copy, the next load must come from the original file and copy
        // it back into the cache.
        File cached = new File(cacheDir(), "bg_1.jpg");
        assertTrue(cached.delete());
        list.setCurrentPosition(1);
        assertTrue("the original file", near(shown(list), WHITE));
        assertTrue("copied back into the cache", cached.exists());
    }

    @Test
    public void thumbnailsSyncedFromTheAssetsKeepTheirSlots() {
        ImageList list = newList();
        list.setCurrentPosition(1);
        Bitmap[] thumbnails = list.getThumbnails();
        for (int i = 0; i < 3; i++) {
            // (250, 362) is the centre of a 500 by 724 thumbnail. Each slot must hold its own
            // bundled image, in asset order.
            assertTrue("slot " + i, near(thumbnails[i].getPixel(250, 362), BUNDLED[i]));
        }
    }

    @Test
    public void deletingMovesOnAndTheStoredListSurvives() throws IOException {
        ImageList list = newList();
        list.setCurrentPosition(0);
        // Deleting the shown slot 0 moves the position on to 1.
        list.deleteBitmap(0);
        assertEquals(1, list.getCurrentPosition());
        list.replaceBitmap(2, pictureFile("purple.jpg", PURPLE));

        // A new list on the same preferences must restore position 1, a null bitmap for the
        // deleted slot 0, and slot 2's replacement path. With the cached copy removed, slot 2
        // still shows purple.
        ImageList restored = newList();
        assertEquals("the restored list skips the deleted slot", 1, restored.getCurrentPosition());
        restored.setCurrentPosition(0);
        assertNull(restored.getCurrentBitmap());
        assertTrue(new File(cacheDir(), "bg_2.jpg").delete());
        restored.setCurrentPosition(2);
        assertTrue("the stored path of slot 2", near(shown(restored), PURPLE));
        // Deleting slot 2 wraps past the deleted slot 0 to slot 1.
        restored.deleteBitmap(2);
        assertEquals("past the deleted slot 0", 1, restored.getCurrentPosition());
    }

    @Test
    public void aForcedSyncLeavesTheDefaultFilesOfAllSlots() throws IOException {
        ImageList list = newList();
        list.replaceBitmap(1, pictureFile("white.jpg", WHITE));
        // The forced sync must return true and leave non-empty default original, blur and
        // thumbnail files for all three slots, including slot 1, which was replaced.
        assertTrue(list.syncDefaultBitmap(true));
        for (int i = 0; i < 3; i++) {
            for (String type : new String[] {ImageList.TYPE_ORIGI, ImageList.TYPE_BLUR, ImageList.TYPE_THUMB}) {
                File file = new File(cacheDir(), BitmapHelper.getImageName(i, type, true));
                assertTrue(file.getName(), file.length() > 0);
            }
        }
    }
}
