/*
 * Test shim, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class
 * in its methods, and the Android 15 runtime the tests use lacks it, so WallpaperManager fails to
 * load under Robolectric without it. Nothing calls it.
 */
package android.app.wallpaper;

/**
 * It has no members; only that the class name resolves matters.
 */
public final class WallpaperDescription {
}
