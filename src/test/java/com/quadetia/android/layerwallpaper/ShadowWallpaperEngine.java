/*
 * Test-side stand-in for the wallpaper host's part of an engine: Robolectric never attaches the
 * engine, so the desired size that the host would report comes from here.
 */
package com.quadetia.android.layerwallpaper;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    public static int desiredWidth = 2 * WallpaperHost.WIDTH;

    @Implementation
    protected int getDesiredMinimumWidth() {
        return desiredWidth;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return WallpaperHost.HEIGHT;
    }
}
