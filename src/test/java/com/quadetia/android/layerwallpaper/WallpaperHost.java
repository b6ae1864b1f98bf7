/*
 * Test-side wallpaper host: builds a wallpaper service, makes the calls Android's host makes on
 * its engine, on a surface whose frames are kept, and reads those frames back.
 */
package com.quadetia.android.layerwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

public final class WallpaperHost {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 470;
    /** The colours of the bundled bg_0, bg_1 and bg_2. */
    public static final int[] BUNDLED = { 0xffc82828, 0xff28a03c, 0xff2850c8 };

    public final WallpaperService service;
    public final WallpaperService.Engine engine;

    private WallpaperHost(WallpaperService service, WallpaperService.Engine engine) {
        this.service = service;
        this.engine = engine;
    }

    public static WallpaperHost start(Class<? extends WallpaperService> type) {
        return attach(Robolectric.buildService(type).create().get());
    }

    /** Makes a new engine of the running service and shows it, as for a preview or a home screen. */
    public static WallpaperHost attach(WallpaperService service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        holder.getSurfaceFrame().set(0, 0, WIDTH, HEIGHT);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        return new WallpaperHost(service, engine);
    }

    /** Mounts storage and starts GalleryWallpaper with a long interval, once it shows picture 1. */
    public static WallpaperHost startShowing() {
        mount(true);
        prefs().edit().putString("interval", "60000").commit();
        WallpaperHost host = start(GalleryWallpaper.class);
        host.awaitCentre(BUNDLED[1]);
        return host;
    }

    public void stop() {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
    }

    public ShadowSurfaceHolder surface() {
        return Shadow.extract(engine.getSurfaceHolder());
    }

    /** Waits until a posted frame has the colour at (x, y) and returns that frame. */
    public Bitmap awaitPixel(int x, int y, int colour) {
        long end = System.currentTimeMillis() + 20000;
        Bitmap frame = null;
        while (System.currentTimeMillis() < end) {
            frame = surface().posted();
            if (frame != null && near(frame.getPixel(x, y), colour)) {
                return frame;
            }
            pause(10);
        }
        throw new AssertionError(String.format("no frame with %08x at (%d, %d), last %s", colour, x, y,
                frame == null ? "none" : String.format("%08x", frame.getPixel(x, y))));
    }

    /** Waits until more than the given number of frames have been posted. */
    public void awaitFrames(int count) {
        long end = System.currentTimeMillis() + 20000;
        while (surface().postedCentres().size() <= count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no frame after " + count);
            }
            pause(10);
        }
    }

    /** The painting threads that run now. */
    public static Set<Thread> painters() {
        Set<Thread> painters = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("LiveWallpaperPainting") && thread.isAlive()) {
                painters.add(thread);
            }
        }
        return painters;
    }

    public Bitmap awaitCentre(int colour) {
        return awaitPixel(WIDTH / 2, HEIGHT / 2, colour);
    }

    public static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16
                && Math.abs(Color.blue(a) - Color.blue(b)) < 16;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void mount(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GalleryWallpaper.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /** The wallpaper's cache folder, LayerManager2 under external storage. */
    public static File cacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "LayerManager2");
    }

    /** Makes the picture the cached default image of every slot, as the app writes it. */
    public static void cachePicture(Bitmap picture) {
        for (int i = 0; i < 3; i++) {
            BitmapHelper.copyBitmap(picture, cacheDir().getAbsolutePath(), i, true, 0, null);
        }
    }

    public static Bitmap picture(int width, int height, int colour) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    /** Writes the picture to the file as a JPEG, as a camera or another app leaves it. */
    public static File writeJpeg(Bitmap picture, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
