/*
 * Starts each program of the app under Robolectric, doing the Android host's part and no more,
 * and writes what it shows to target/screens/<program>.png. Run by the README's start command.
 */
package com.quadetia.android.layerwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quadetia.android.layerwallpaper.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Writes the screen as a PNG under target/screens, relative to the working directory, making
     * the directory first, and prints the file's path. PNG is lossless, so the quality of 100 has
     * no effect.
     */
    private static void write(String program, Bitmap screen) throws IOException {
        File file = new File("target/screens", program + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(program + ": " + file.getPath());
    }

    /**
     * Runs the main looper's tasks that fall due within 100 ms of simulated time, so the activity
     * lays out. It then draws the decor view into a bitmap of the decor's size;
     * Bitmap.createBitmap throws if the decor still has a zero width or height.
     */
    static Bitmap screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /**
     * Mounts storage, starts the wallpaper and saves the first frame whose centre shows bundled
     * image 1. It then stops the host so its painting ends before the next test.
     */
    private static void wallpaper(Class<? extends android.service.wallpaper.WallpaperService> type) throws IOException {
        WallpaperHost.mount(true);
        WallpaperHost host = WallpaperHost.start(type);
        write(type.getSimpleName(), host.awaitCentre(WallpaperHost.BUNDLED[1]));
        host.stop();
    }

    @Test
    public void mainActivity() throws IOException {
        write("MainActivity", screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void galleryWallpaper() throws IOException {
        wallpaper(GalleryWallpaper.class);
    }

    @Test
    public void galleryWallpaperSingle() throws IOException {
        wallpaper(GalleryWallpaperSingle.class);
    }

    @Test
    public void settings() throws IOException {
        // The Settings activity is built while a wallpaper host started by startShowing is
        // running. That host is stopped only after the screen has been taken.
        WallpaperHost host = WallpaperHost.startShowing();
        write("Settings", screen(Robolectric.buildActivity(Settings.class).setup().get()));
        host.stop();
    }
}
