package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its methods, so
 * WallpaperManager cannot load on the sdk 35 host without it. Only its name is needed.
 */
public final class WallpaperDescription {
}
