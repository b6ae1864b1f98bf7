/*
 * Test-side stand-in for the wallpaper's surface: once the surface frame has a size, lockCanvas
 * draws on a kept bitmap of that size, and each post keeps a copy of it and its centre colour.
 * With an empty frame it answers as the unattached surface does, with no canvas.
 */
package com.quadetia.android.layerwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder {

    @RealObject
    private SurfaceHolder holder;
    private Bitmap frame;
    private Bitmap posted;
    private final List<Integer> postedCentres = new ArrayList<>();

    @Implementation
    protected Canvas lockCanvas() {
        Rect size = holder.getSurfaceFrame();
        if (size.isEmpty()) {
            return null;
        }
        if (frame == null || frame.getWidth() != size.width() || frame.getHeight() != size.height()) {
            frame = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
        }
        return new Canvas(frame);
    }

    @Implementation
    protected synchronized void unlockCanvasAndPost(Canvas canvas) {
        posted = frame.copy(Bitmap.Config.ARGB_8888, false);
        postedCentres.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    /** The last posted frame, or null before the first post. */
    public synchronized Bitmap posted() {
        return posted;
    }

    /** The centre colour of every frame posted so far. */
    public synchronized List<Integer> postedCentres() {
        return new ArrayList<>(postedCentres);
    }
}
