/*
 * Sets the device wallpaper from a bitmap through WallpaperManager, passing any IOException it
 * raises on to the caller.
 */
package eu.inmite.android.vodafone.mms.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class WallpaperWrapper
{
	private static final String LOGTAG = "WallpaperWrapper";

	public static void setWallpaper(Context context, Bitmap bgImage) throws IOException {
		WallpaperManager.getInstance(context).setBitmap(bgImage);
	}

}
