package android.app.wallpaper;

/**
 * Test-scope stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 type in
 * its method signatures, which android-all for SDK 35 lacks, so WallpaperManager fails to load
 * without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
