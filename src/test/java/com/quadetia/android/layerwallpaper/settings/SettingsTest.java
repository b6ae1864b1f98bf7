/*
 * Tests the Settings activity against a running gallery wallpaper: the interval summary, the three
 * covers with reflections and a page counter, the missing-storage dialog, and picking and cropping
 * a new image. It also covers deleting and resetting covers, and passing the selected cover to the
 * wallpaper on close. Each test starts the wallpaper showing picture 1 with a one-minute interval,
 * opens the activity through open(), and steps the main looper with idle() after each action.
 * Results are read from shared preferences, the cover adapter, files in the cache folder and the
 * frames the wallpaper posts.
 */
package com.quadetia.android.layerwallpaper.settings;

import static com.quadetia.android.layerwallpaper.WallpaperHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetia.android.layerwallpaper.BitmapHelper;
import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.R;
import com.quadetia.android.layerwallpaper.WallpaperHost;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private static final int PURPLE = 0xff8040c0;
    private static final int GREY = 0xff808080;

    /** Plays a gallery's provider: the picked image's row, with its file path in the _data column. */
    public static class PickedImages extends ContentProvider {
        /**
         * The test sets this before registering the provider; every query returns this one row,
         * whatever URI or selection it asks for.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
            cursor.addRow(new Object[] { 1, "picked.jpg", path });
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private WallpaperHost host;

    @Before
    public void startWallpaper() {
        host = startShowing();
    }

    @After
    public void stopWallpaper() {
        host.stop();
    }

    static void idle() {
        // Moves the main looper's clock forward 100 ms and runs anything posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static ActivityController<Settings> open() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        idle();
        return controller;
    }

    static CoverFlow coverFlow(Activity settings) {
        return (CoverFlow) settings.findViewById(R.id.coverflowReflect);
    }

    static void select(Activity settings, int position) {
        coverFlow(settings).setSelection(position);
        idle();
    }

    static int coverColour(int position) {
        // (50, 70) lies in the cover image itself, above the reflection probed at y = 150.
        return Settings.getUnderlyingCoverFlowAdapter().getItem(position).getPixel(50, 70);
    }

    static String summary(Settings settings) {
        return settings.findPreference("interval").getSummary().toString();
    }

    @Test
    public void opensWithTheIntervalThreeReflectedCoversThePageAndReset() {
        Settings settings = open().get();
        // startShowing stored an interval of 60000 ms, which the summary words as one minute.
        assertTrue(summary(settings), summary(settings).endsWith(" for 1 minute"));
        assertEquals(3, Settings.getUnderlyingCoverFlowAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            Bitmap cover = Settings.getUnderlyingCoverFlowAdapter().getItem(i);
            assertTrue(near(cover.getPixel(50, 70), BUNDLED[i]));
            // Below the cover, the reflection keeps the picture's colour once made opaque, with an
            // alpha strictly between 0 and 255.
            int reflection = cover.getPixel(50, 150);
            assertTrue("a faded reflection", cover.getHeight() > 150 && near(reflection | 0xff000000, BUNDLED[i])
                    && (reflection >>> 24) > 0 && (reflection >>> 24) < 0xff);
        }
        TextView page = (TextView) settings.findViewById(R.id.page_text_view);
        // The counter is one-based: the wallpaper shows picture 1, which reads as 2/3.
        assertEquals("2/3", page.getText().toString());
        select(settings, 2);
        assertEquals("3/3", page.getText().toString());
        assertTrue(settings.findViewById(R.id.reset_button).isShown());
    }

    @Test
    public void withoutStorageShowsTheMessageAndOkCloses() {
        // Storage is removed before the activity starts, so the dialog is already up once setup
        // returns.
        mount(false);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.sd_card_not_available),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choosingAnIntervalUpdatesTheSummaryAndTheWallpaper() throws Exception {
        Settings settings = open().get();
        ListView list = settings.getListView();
        // Row 0 of the preference list is the interval; entry 1 of its dialog is the 10-second
        // choice.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(summary(settings), summary(settings).endsWith(" for 10 seconds"));
        // The engine's private timer field holds the interval in milliseconds and is read by
        // reflection.
        java.lang.reflect.Field timer = host.engine.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        assertEquals(10000L, timer.get(host.engine));
    }

    @Test
    public void tappingTheSelectedCoverReplacesItsImageThroughThePickerAndCrop() throws IOException {
        ActivityController<Settings> controller = open();
        Settings settings = controller.get();
        ShadowActivity shadow = shadowOf(settings);
        CoverFlow covers = coverFlow(settings);
        // Tapping the cover that is already selected asks for a new image, through a chooser,
        // instead of moving the selection.
        covers.performItemClick(covers.getSelectedView(), 1, 1);

        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(1, chooser.requestCode);

        // The picked file sits under DCIM next to the cache folder and is served through
        // PickedImages, whose row gives its path in _data.
        File picked = new File(cacheDir().getParentFile(), "DCIM/picked.jpg");
        writeJpeg(picture(800, 600, PURPLE), picked);
        PickedImages.path = picked.getPath();
        Robolectric.setupContentProvider(PickedImages.class, "picked.images");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.images/1")));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request uses the picked file's own path as a file URI, taken from the provider
        // row, with request code 101.
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        assertEquals(101, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra("output");
        // Writes the cropped result where the crop intent's output extra points, as a crop app
        // would.
        writeJpeg(picture(1440, 1280, PURPLE), new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();

        // The plain, _blur and _thumb files of slot 1 must all hold the new picture.
        for (String type : new String[] { "", "_blur", "_thumb" }) {
            File cached = new File(cacheDir(), BitmapHelper.getImageName(1, type, false));
            assertTrue(near(BitmapFactory.decodeFile(cached.getPath()).getPixel(250, 360), PURPLE));
        }
        assertTrue(near(coverColour(1), PURPLE));
        host.awaitCentre(PURPLE);
    }

    static void deleteSelected(Settings settings) {
        CoverFlow covers = coverFlow(settings);
        int position = covers.getSelectedItemPosition();
        // Calls the long-click listener directly with the selected view and position, then checks
        // the delete dialog by its title and confirms it.
        covers.getOnItemLongClickListener().onItemLongClick(covers, covers.getSelectedView(), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.dialog_delete_image_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void longPressDeletesTheSelectedImageButNotTheLastOne() {
        // A 300 ms interval makes the wallpaper change pictures several times during the 2 s pause
        // below.
        prefs().edit().putString("interval", "300").commit();
        Settings settings = open().get();
        deleteSelected(settings);
        assertTrue(near(coverColour(1), GREY));
        int shown = host.surface().postedCentres().size();
        pause(2000);
        List<Integer> centres = host.surface().postedCentres();
        // Only frames posted after the delete count here: they show pictures 0 and 2 and never the
        // deleted 1.
        centres = centres.subList(shown, centres.size());
        assertTrue(centres.stream().anyMatch(c -> near(c, BUNDLED[0])));
        assertTrue(centres.stream().anyMatch(c -> near(c, BUNDLED[2])));
        assertFalse(centres.stream().anyMatch(c -> near(c, BUNDLED[1])));

        select(settings, 0);
        deleteSelected(settings);
        select(settings, 2);
        deleteSelected(settings);
        // Deleting 0 greys it, but deleting 2, the last image left, is refused, so it keeps its
        // colour.
        assertTrue(near(coverColour(0), GREY));
        assertTrue(near(coverColour(2), BUNDLED[2]));
    }

    @Test
    public void resetRestoresTheIntervalAndTheBundledImages() {
        prefs().edit().putString("interval", "10000").commit();
        Settings settings = open().get();
        deleteSelected(settings);
        // Reset replaces the adapter instance, so the loop waits, for up to 20 s of wall time,
        // until the adapter differs from this one.
        Object covers = Settings.getUnderlyingCoverFlowAdapter();
        settings.findViewById(R.id.reset_button).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (Settings.getUnderlyingCoverFlowAdapter() == covers && System.currentTimeMillis() < end) {
            pause(20);
            // Each round sleeps 20 ms and then runs 100 ms of main looper time so that posted work
            // can finish.
            idle();
        }
        // Reset sets the interval to 5000 ms in the preferences, the summary and the
        // ListPreference alike.
        assertEquals("5000", prefs().getString("interval", null));
        assertTrue(summary(settings), summary(settings).endsWith(" for 5 seconds"));
        assertEquals("5000", ((ListPreference) settings.findPreference("interval")).getValue());
        for (int i = 0; i < 3; i++) {
            assertTrue(near(coverColour(i), BUNDLED[i]));
        }
    }

    @Test
    public void theCoverSelectedOnCloseBecomesTheWallpaperImage() {
        ActivityController<Settings> controller = open();
        select(controller.get(), 2);
        // Closing the activity through pause, stop and destroy saves the selected position 2 as
        // currentposition, and the wallpaper then shows that picture.
        controller.pause().stop().destroy();
        assertEquals(2, prefs().getInt("currentposition", -1));
        host.awaitCentre(BUNDLED[2]);
    }
}
